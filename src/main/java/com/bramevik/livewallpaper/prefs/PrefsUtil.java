package com.bramevik.livewallpaper.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One preferences store for the app's screens and the wallpaper service. The "fresh" reads are
 * used by the screens: they open the store in multi-process mode, so a value the wallpaper service
 * wrote from its own process is re-read from disk rather than taken from this process's cache.
 * Writes commit at once, so the other process finds them on disk.
 */
public class PrefsUtil {
    private static final String PREFS_NAME = "livewallpaper_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("deprecation")
    private static SharedPreferences freshPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static boolean getFreshBoolean(Context context, String key, boolean defValue) {
        return freshPrefs(context).getBoolean(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static long getFreshLong(Context context, String key, long defValue) {
        return freshPrefs(context).getLong(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void setLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }
}
