package com.bramevik.livewallpaper.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;

import com.bramevik.livewallpaper.MainActivity;

/**
 * Device checks and small UI helpers shared by the service and the screens.
 */
public class DeviceUtil {
    private static final String LAUNCHER_PACKAGE = "com.apusapps.launcher";

    /**
     * Low memory means a heap limit below 64 MB: too little for the engines' clear and blurred
     * bitmaps at twice the screen width.
     */
    public static boolean isLowMemoryDevice() {
        return Runtime.getRuntime().maxMemory() < 64L * 1024 * 1024;
    }

    public static boolean isLauncherInstalled(Context context) {
        return isApusLauncherInstalled(context);
    }

    public static boolean isApusLauncherInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(LAUNCHER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts MainActivity on its recommend page; usable from a service context.
     */
    public static void openRecommendPage(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(MainActivity.EXTRA_RECOMMEND_PAGE, true);
        context.startActivity(intent);
    }

    /**
     * Returns the largest size within width x height that has the aspect of maxWidth x maxHeight.
     * For example 1000x1000 with 2160x1920 gives 1000x888.
     */
    public static Point fitDimensions(int width, int height, int maxWidth, int maxHeight) {
        if ((long) width * maxHeight > (long) height * maxWidth) {
            return new Point((int) ((long) height * maxWidth / maxHeight), height);
        }
        return new Point(width, (int) ((long) width * maxHeight / maxWidth));
    }

    public static void showDialogSafely(Dialog dialog) {
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    public static void dismissDialogSafely(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }
}
