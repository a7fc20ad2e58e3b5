/*
 * Loads ads on a background thread and hands a filtered list to a listener on the main thread.
 * loadAds picks the cached JSON file or a network fetch, based on a timestamp kept in preferences.
 * A successful fetch records the time, deletes files named after the previous ads' packages, and
 * rewrites the cache. deliverAds drops this app's own package and keeps at most four entries.
 */
package com.bramevik.livewallpaper.ad;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.bramevik.livewallpaper.net.HttpPoster;
import com.bramevik.livewallpaper.prefs.PrefsUtil;
import com.bramevik.livewallpaper.setter.Config;
import com.bramevik.livewallpaper.util.UrlParams;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdLoader extends AsyncTask<Void, Void, List<AdItem>> {

	private Context context;
	private AdLoadListener listener;

	public AdLoader(Context context, AdLoadListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected List<AdItem> doInBackground(Void... params) {
		return loadAds(params);
	}

	@Override
	protected void onPostExecute(List<AdItem> result) {
		deliverAds(result);
	}

	protected List<AdItem> loadAds(Void... params) {
		// A missing timestamp reads as 0, so the age becomes the whole current epoch time and
		// forces a fetch.
		long loadTime = PrefsUtil.getFreshLong(context, "sp_load_ad_data_time", 0L);
		long age = System.currentTimeMillis() - loadTime;
		File adFile = getCacheFile();
		// The cache is used only when the last successful fetch is under one hour old and the file
		// exists; a negative age, as when the clock moved backwards, also forces a fetch. A failed
		// fetch returns null with no cache fallback, and deliverAds reports that as no data.
		if (!(age >= 0 && age < DateUtils.HOUR_IN_MILLIS) || adFile == null || !adFile.exists()) {
			return fetchAds();
		} else {
			return readCache();
		}
	}

	protected void deliverAds(List<AdItem> result) {
		// An empty list also counts as no data, so a reply with an empty result array is cached
		// but still triggers onNoData.
		if (result == null || result.size() == 0) {
			if (listener != null) {
				listener.onNoData();
			}
		} else {
			if (listener != null) {
				int size = result.size();
				String packageName = context.getPackageName();
				List<AdItem> newResult = new ArrayList<AdItem>();
				for (int i = 0; i < size; i++) {
					AdItem item = result.get(i);
					if (!item.packageName.equals(packageName)) {
						newResult.add(item);
					}
				}
				// Example: six ads, one of them this app's package, leave five after filtering,
				// and the first four are delivered in a new list detached from the larger one.
				if (newResult.size() > 4) {
					newResult = new ArrayList<AdItem>(newResult.subList(0, 4));
				}
				listener.onAdsLoaded(newResult);
			}
		}
	}

	private File getCacheFile() {
		return new File(context.getFilesDir(), "wallpaper_ad.dat");
	}

	private List<AdItem> fetchAds() {
		ByteArrayOutputStream bos = null;
		try {
			HttpPoster httpPoster = new HttpPoster();
			bos = new ByteArrayOutputStream();
			String params = buildRequestParams();
			// The host is one of two ad hosts that Config picks from the current time.
			httpPoster.postData(String.format("https://%s/getApk/v1", new Config(context).pickAdHost()), params.getBytes(), bos);
			if (bos != null) {
				String content = bos.toString();
				// Only a parsable ad list is cached and refreshes the timestamp.
				List<AdItem> adItems = parseAds(content);
				if (!TextUtils.isEmpty(content) && adItems != null) {
					PrefsUtil.setLong(context, "sp_load_ad_data_time", System.currentTimeMillis());
					
					// The old list must be read before saveCache overwrites the file, because it
					// names the files to remove.
					List<AdItem> oldList = readCache();
					if (null != oldList && !oldList.isEmpty()) {
						int oldListSize = oldList.size();
						for (int i = 0; i < oldListSize; i++) {
							File filesDir = context.getFilesDir();
							File file = new File(filesDir, oldList.get(i).packageName);
							// Each package name is resolved under the files directory, and its
							// file is deleted only if the canonical path stays inside that
							// directory.
							if (null != file && isInsideDir(filesDir, file) && file.exists()) {
								file.delete();
							}
						}
					}
					
					saveCache(content);
					
					return adItems;
				}
			}
		} catch (Exception e) {
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Appending the separator stops a sibling such as files2 from matching files, and canonical
	 * paths resolve ../ segments, so ../x yields false; the directory itself also yields false. An
	 * IOException while resolving counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void saveCache(String content) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(getCacheFile());
			fos.write(content.getBytes());
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Expects an object whose result array holds entries with name, icon, info, packagename,
	 * gp_url and web_url; one missing key, or any other JSON error, makes the whole parse return
	 * null.
	 */
	private List<AdItem> parseAds(String result) {
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject json = new JSONObject(result);
				JSONArray items = json.getJSONArray("result");
				if (items != null) {
					int len = items.length();
					List<AdItem> list = new ArrayList<AdItem>();
					for (int i = 0; i < len; i++) {
						JSONObject object = items.getJSONObject(i);

						if (object != null) {
							AdItem item = new AdItem();
							item.name = object.getString("name");
							item.icon = object.getString("icon");
							item.info = object.getString("info");
							item.packageName = object.getString("packagename");
							item.gpUrl = object.getString("gp_url");
							item.webUrl = object.getString("web_url");

							list.add(item);
						}
					}

					return list;
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	private List<AdItem> readCache() {
		List<AdItem> result = null;
		FileInputStream fis = null;
		BufferedReader reader = null;
		try {
			File file = getCacheFile();
			if (file != null && file.exists()) {
				fis = new FileInputStream(file);
				reader = new BufferedReader(new InputStreamReader(fis));
				StringBuffer buffer = new StringBuffer();
				String line = null;
				// Lines are joined without separators, which leaves the JSON content intact.
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}

				String data = buffer.toString();
				if (!TextUtils.isEmpty(data)) {
					result = parseAds(data);
				}
			}

		} catch (Exception e) {
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
		}
		return result;
	}

	private String buildRequestParams() {
		return UrlParams.buildEncodedParams(context);
	}

	public interface AdLoadListener {
		public void onNoData();

		public void onAdsLoaded(List<AdItem> result);
	}

}
