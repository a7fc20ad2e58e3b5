/*
 * Builds one URL-encoded form string from the package name, its version code and name, the SDK
 * level, the device model and the default locale. If the package lookup fails, the version code
 * stays 0 and the version name stays empty. append writes each pair in the order it is called.
 */
package com.bramevik.livewallpaper.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Form parameters that describe this app and device for the ad and stats servers.
 */
public class UrlParams {

    /** Returns "k=v&k=v" with every value URL-encoded. */
    public static String buildEncodedParams(Context context) {
        String pkg = context.getPackageName();
        int versionCode = 0;
        String versionName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
            // versionName can be null, and encode turns a null into an empty value.
            versionCode = info.versionCode;
            versionName = info.versionName;
        } catch (Exception e) {
        }
        Locale locale = Locale.getDefault();
        StringBuilder sb = new StringBuilder();
        append(sb, "pn", pkg);
        append(sb, "vc", String.valueOf(versionCode));
        append(sb, "vn", versionName);
        append(sb, "sdk", String.valueOf(Build.VERSION.SDK_INT));
        append(sb, "model", Build.MODEL);
        append(sb, "locale", locale.toString());
        append(sb, "lang", locale.getLanguage());
        return sb.toString();
    }

    /** Adds one encoded pair, with "&" before all but the first. */
    public static void append(StringBuilder sb, String key, String value) {
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append(key).append('=').append(encode(value));
    }

    /**
     * A null value encodes as empty, so a pair such as "vn=" is still written. UTF-8 is a standard
     * charset, so the catch exists only because the exception is checked.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
