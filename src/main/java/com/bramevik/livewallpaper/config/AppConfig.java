package com.bramevik.livewallpaper.config;

/**
 * Process-wide switches shared by the wallpaper engines.
 */
public class AppConfig {
    /** Whether a double tap on the GL engine toggles blur. */
    public static boolean doubleTapBlurEnabled = false;
}
