/*
 * Reads host and path settings from a properties asset and builds service URLs from them; if the
 * asset can't be read, every lookup returns null.
 */
package com.bramevik.livewallpaper.setter;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {
	private final Properties props = new Properties();

	public Config(Context context) {
		InputStream is = null;
		try {
			AssetManager asset = context.getAssets();
			is = asset.open("bramevik.prop");
			props.load(is);
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public String readProperty(String name) {
		return props.getProperty(name);
	}

	public String pickRtHost() {
		// Current millis modulo 4, plus 1, picks rt.host1 to rt.host4; for example, 1003 ms gives
		// 1003 % 4 = 3, so rt.host4. pickAdHost does the same over two hosts.
		int index = (int) (System.currentTimeMillis() % 4 + 1);
		return readProperty("rt.host" + index);
	}

	public String pickAdHost() {
		int index = (int) (System.currentTimeMillis() % 2 + 1);
		return readProperty("ad.host" + index);
	}

	public String buildRtUrl() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("http://");
		buffer.append(pickRtHost());
		buffer.append(readProperty("rt.path"));

		return buffer.toString();
	}

	public String buildStaticPageUrl() {
		String host = readProperty("static.host");

		StringBuffer buffer = new StringBuffer();
		buffer.append("http://www.");
		buffer.append(host);
		buffer.append("/");
		buffer.append("wallpaper_en.html");

		return buffer.toString();
	}
}
