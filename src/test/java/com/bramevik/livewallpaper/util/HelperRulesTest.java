/*
 * Checks small helpers on fixed inputs. It covers DeviceUtil.fitDimensions and
 * BitmapUtils.loadFittedBitmap for a centre crop, and StoreUtil.openStoreOrUrl for the choice
 * between a store link and a web page. It also checks PrefsUtil values, which its plain and fresh
 * getters must read alike.
 */
package com.bramevik.livewallpaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;

import com.bramevik.livewallpaper.prefs.PrefsUtil;
import com.bramevik.livewallpaper.setter.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fittedBitmapIsTheCentreCropWithTheTargetAspect() {
        // fitDimensions gives the largest size inside the source with the target's aspect. For
        // 1000x1000 to 2160:1920 the width stays 1000 and the height is 1000 * 1920 / 2160 =
        // 888.9, cut to 888. For 128x96 to 40:96 the height stays 96 and the width is 40.
        assertEquals(new Point(1000, 888), DeviceUtil.fitDimensions(1000, 1000, 2160, 1920));
        assertEquals(new Point(40, 96), DeviceUtil.fitDimensions(128, 96, 40, 96));
        // Image 1 is 128x96: blue with a yellow disc in the middle. The 40x96 result keeps
        // columns 44..84, so its left edge lies inside the disc at mid height.
        Bitmap fitted = BitmapUtils.loadFittedBitmap(app, 0, 40, 96);
        // The crop starts at source column (128 - 40) / 2 = 44, so x 0 of the result is source
        // column 44.
        assertEquals(96, fitted.getHeight());
        int edge = fitted.getPixel(0, 48);
        // Row 2, near the top, lies outside the disc and must read blue.
        int top = fitted.getPixel(0, 2);
        assertTrue(Color.red(edge) > 200 && Color.blue(edge) < 100);
        assertTrue(Color.red(top) < 100 && Color.blue(top) > 100);
    }

    @Test
    public void storeLinkOpensWhenHandledElseTheWebPage() {
        String market = "market://details?id=com.example.app";
        // When no activity resolves the market link, the web address opens instead, with NEW_TASK
        // as its only flag.
        StoreUtil.openStoreOrUrl(app, market, "http://www.example.com/page");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("http://www.example.com/page"), started.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "com.example.store.Details";
        // Once a store activity resolves ACTION_VIEW on the market link, the helper opens the
        // market link itself.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(market)), store);
        StoreUtil.openStoreOrUrl(app, market, "http://www.example.com/page");
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse(market), started.getData());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
    }

    @Test
    public void screensAndServiceReadTheSameStore() {
        // A value just written must read back through both the plain and the fresh getters.
        PrefsUtil.setBoolean(app, "sp_switcher_use_blur_wallpaper", true);
        PrefsUtil.setLong(app, "sp_last_loop_change_wallpaper_time", 1234L);
        assertTrue(PrefsUtil.getBoolean(app, "sp_switcher_use_blur_wallpaper", false));
        assertTrue(PrefsUtil.getFreshBoolean(app, "sp_switcher_use_blur_wallpaper", false));
        assertEquals(1234L, PrefsUtil.getLong(app, "sp_last_loop_change_wallpaper_time", 0L));
        assertEquals(1234L, PrefsUtil.getFreshLong(app, "sp_last_loop_change_wallpaper_time", 0L));
    }
}
