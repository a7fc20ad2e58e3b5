package com.bramevik.livewallpaper.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens app store pages, with a web page when no store app is there.
 */
public class StoreUtil {

    /**
     * Opens marketUrl when an activity handles it, else fallbackUrl in a browser. Both start
     * from the application context in a new task.
     */
    public static void openStoreOrUrl(Context context, String marketUrl, String fallbackUrl) {
        Context appContext = context.getApplicationContext();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (market.resolveActivity(appContext.getPackageManager()) != null) {
            appContext.startActivity(market);
        } else {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
            browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(browser);
        }
    }
}
