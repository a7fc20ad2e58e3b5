/*
 * Drives the engine of BrameVikService with SDK_INT forced to 15, reading its private fields by
 * reflection to follow its blur states. setUp fixes the SDK level and pauses the Choreographer, so
 * animators advance only when fade idles the main looper; tearDown restores the level and detaches
 * the engine. The first test walks through the blur fading in, a double tap clearing it, scrolling
 * by offset on the draw thread, a double tap blurring again, and an image change sent through
 * WallpaperEventBus. The second test checks that an image change during a running blur keeps the
 * bitmap that the blur reads.
 */
package com.bramevik.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;

import com.android.internal.view.BaseSurfaceHolder;
import com.bramevik.livewallpaper.prefs.PrefsUtil;
import com.bramevik.livewallpaper.setter.WallpaperEventBus;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LegacyEngineTest {
    private WallpaperService.Engine engine;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        // Animation frames then come only as the test advances the clock.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        // engine stays null when attach fails, and detach is then skipped.
        if (engine != null) {
            ReflectionHelpers.callInstanceMethod(engine, "detach");
        }
    }

    @Test
    public void drawsClearImageFadesBlurOnDoubleTapAndLoadsDispatchedImage() {
        PrefsUtil.setBoolean(RuntimeEnvironment.getApplication(), "sp_switcher_use_blur_wallpaper", true);
        engine = EngineHost.attach(Robolectric.setupService(BrameVikService.class), false);
        // A surface whose canvas draws into a bitmap the test reads.
        final Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        // Holds the thread that last locked the canvas, so a wait can require that the draw came
        // from the engine's drawThread rather than the test thread.
        final Thread[] drawnOn = new Thread[1];
        ((BaseSurfaceHolder) engine.getSurfaceHolder()).mSurface = new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                drawnOn[0] = Thread.currentThread();
                return new Canvas(screen);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
            }
        };

        // The blur made at start fades in over 1 s.
        EngineHost.waitFor(() -> field("blurredBitmap") != null);
        // The first 20 ms frame in fade fixes the animator's start, and 1100 ms then passes the 1
        // s fade with 100 ms to spare.
        fade(1100);
        assertEquals(BrameVikService.BlurState.BLURRED, field("blurState"));

        doubleTap();
        fade(1100);
        assertEquals(BrameVikService.BlurState.CLEARED, field("blurState"));

        // Offset 0.5 on a 640 px bitmap shows its columns 160..480; the draw thread paints them.
        Bitmap clear = (Bitmap) field("clearBitmap");
        // Clearing drawnOn first makes the wait below accept only a draw that happens after the
        // offset change.
        drawnOn[0] = null;
        engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, 0, 0);
        // The screen is 320 px wide and the bitmap 640 px, so offset 0.5 shifts columns by (640 -
        // 320) * 0.5 = 160, and screen x 10 must show bitmap x 170. Row 235 is the middle of the
        // 470 rows.
        EngineHost.waitFor(() -> drawnOn[0] == field("drawThread")
                && screen.getPixel(10, 235) == clear.getPixel(170, 235));

        doubleTap();
        // After 500 ms of the 1 s fade the state is still BLURRING and the blur paint's alpha lies
        // strictly between 0 and 255; 600 ms more ends the fade.
        fade(500);
        assertEquals(BrameVikService.BlurState.BLURRING, field("blurState"));
        int alpha = ((Paint) field("blurPaint")).getAlpha();
        assertTrue(alpha > 0 && alpha < 255);
        fade(600);
        assertEquals(BrameVikService.BlurState.BLURRED, field("blurState"));

        Bitmap oldBlur = (Bitmap) field("blurredBitmap");
        // The checks follow the dispatch without idling, so switching to index 1 must finish on
        // this thread. By then the old clear bitmap is recycled and replaced.
        WallpaperEventBus.getInstance().dispatchProgress(1);
        assertEquals(1, (int) (Integer) field("currentIndex"));
        assertTrue(clear.isRecycled());
        assertNotSame(clear, field("clearBitmap"));
        // With the blur switch on, the new image is blurred again.
        EngineHost.waitFor(() -> field("blurredBitmap") != oldBlur);
    }

    @Test
    public void hourlyChangeKeepsTheImageARunningBlurReads() {
        PrefsUtil.setBoolean(RuntimeEnvironment.getApplication(), "sp_switcher_use_blur_wallpaper", true);
        engine = EngineHost.attach(Robolectric.setupService(BrameVikService.class), false);
        PrefsUtil.setLong(RuntimeEnvironment.getApplication(), "sp_last_loop_change_wallpaper_time",
                System.currentTimeMillis() - 2 * 3600 * 1000L);
        // blurCurrent starts a blur of the current clear bitmap. The last change time, set two
        // hours back, makes onVisibilityChanged move to index 1, and the bitmap held in read must
        // not be recycled meanwhile.
        ReflectionHelpers.callInstanceMethod(engine, "blurCurrent");
        Bitmap read = (Bitmap) field("clearBitmap");
        engine.onVisibilityChanged(true);
        assertEquals(1, (int) (Integer) field("currentIndex"));
        assertFalse(read.isRecycled());
    }

    /** The first frame fixes an animator's start, the next comes ms later. */
    private static void fade(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * ReflectionHelpers throws if no such field exists, so a renamed field fails the test at run
     * time.
     */
    private Object field(String name) {
        return ReflectionHelpers.getField(engine, name);
    }

    private void doubleTap() {
        // Two taps at one point, each held 50 ms and starting 150 ms apart, make the gesture the
        // engine must treat as a double tap.
        long t = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        engine.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        engine.onTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100, 0));
        engine.onTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100, 0));
    }
}
