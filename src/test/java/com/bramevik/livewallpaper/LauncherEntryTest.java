/*
 * Attaches two engines of BrameVikService through EngineHost and checks which activity each one
 * starts. A preview engine at the normal SDK level starts MainActivity on its recommend page at
 * once. A non-preview engine attached while SDK_INT reads 15 starts a launcher entry activity only
 * after a delay. Each engine is detached once its checks are done.
 */
package com.bramevik.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherEntryTest {

    @Test
    public void previewOpensRecommendPageAndLegacyEngineStartsLauncherAfter300ms() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        WallpaperService.Engine preview = EngineHost.attach(Robolectric.setupService(BrameVikService.class), true);
        Intent started = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(MainActivity.EXTRA_RECOMMEND_PAGE, false));
        // Masking checks only the NEW_TASK bit, which an activity started from a service context
        // needs. Other flags on this intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        ReflectionHelpers.callInstanceMethod(preview, "detach");

        // SDK_INT reads 15 only while the second engine attaches, and finally restores 35 so that
        // a failed attach does not leave the field changed for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        WallpaperService.Engine legacy;
        try {
            legacy = EngineHost.attach(Robolectric.setupService(BrameVikService.class), false);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Idling 250 ms and then 100 ms brackets the launch: nothing has started at 250 ms, and
        // the launch has happened by 350 ms, so its delay lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertNull(app.getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        started = app.getNextStartedActivity();
        assertEquals("com.apusapps.launcher.app.VirtualEntryActivity", started.getComponent().getClassName());
        // Here the flags must equal NEW_TASK exactly, unlike the masked check on the preview
        // intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        ReflectionHelpers.callInstanceMethod(legacy, "detach");
    }
}
