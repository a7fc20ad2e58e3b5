package com.bramevik.livewallpaper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.WindowManager;

import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Attaches wallpaper engines the way the system's wallpaper manager does, and waits on other threads.
 */
public final class EngineHost {

    private EngineHost() {
    }

    /**
     * Binds the service, attaches an engine and idles the main looper, so the returned engine has
     * had onCreate, onSurfaceCreated and onSurfaceChanged.
     */
    public static WallpaperService.Engine attach(WallpaperService service, boolean preview) {
        final IWallpaperEngine[] attached = new IWallpaperEngine[1];
        IWallpaperConnection connection = new IWallpaperConnection.Stub() {
            @Override
            public void attachEngine(IWallpaperEngine engine, int displayId) {
                attached[0] = engine;
            }

            @Override
            public void engineShown(IWallpaperEngine engine) {
            }

            @Override
            public ParcelFileDescriptor setWallpaper(String name) {
                return null;
            }

            @Override
            public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
            }

            @Override
            public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {
            }
        };
        // With native graphics the engine's surface is made only while real draw traversals are on;
        // the surface, once made, stays valid after switching them back off.
        ShadowView.setUseRealDrawTraversals(true);
        try {
            IBinder binder = service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE));
            IWallpaperService.Stub.asInterface(binder).attach(connection, new Binder(),
                    WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 480, 800, new Rect(),
                    Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull("engine not attached", attached[0]);
            Field field = attached[0].getClass().getDeclaredField("mEngine");
            field.setAccessible(true);
            WallpaperService.Engine engine = (WallpaperService.Engine) field.get(attached[0]);
            assertNotNull("engine not created", engine);
            assertTrue("surface not created", engine.getSurfaceHolder().getSurface().isValid());
            return engine;
        } catch (Exception e) {
            throw new AssertionError("attach failed", e);
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    /**
     * Polls cond, idling the main looper between polls, and fails after about 5 s.
     */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 5 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }
}
