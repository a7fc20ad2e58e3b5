/*
 * Runs the real wallpaper service and engine under Robolectric and checks, end to end, what
 * switches blur and which image is shown. The triggers covered are double taps, the tap command, a
 * broadcast, bus events, the hourly image loop, choosing in the app, and the static wallpaper
 * fallback. Private engine and renderer fields are read by reflection. Main-looper time is
 * advanced by hand with after, and GL-thread work is awaited with glIdle or EngineHost.waitFor.
 * The @After hook destroys whatever engine a test leaves in engine.
 */
package com.bramevik.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import app.wallpaper.config.ChangeFlag;
import app.wallpaper.config.EnabledHolder;
import app.wallpaper.config.IntRange;
import app.wallpaper.config.OptionFlag;
import app.wallpaper.core.blur.WallpaperRenderer;

import com.bramevik.livewallpaper.config.AppConfig;
import com.bramevik.livewallpaper.no1.R;
import com.bramevik.livewallpaper.prefs.PrefsUtil;
import com.bramevik.livewallpaper.setter.WallpaperEventBus;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The GL wallpaper engine as the system runs it (jobs 4 to 9 and 17). */
@RunWith(RobolectricTestRunner.class)
public class BrameVikServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BrameVikService service;
    private WallpaperService.Engine engine;
    private WallpaperRenderer renderer;

    /**
     * A bus subscriber that records OptionFlag values and IntRange start and end as strings in
     * arrival order, so one assertion can check the whole sequence the engine posts.
     */
    public static class Events {
        public final List<Object> seen = new ArrayList<>();

        public void onEvent(OptionFlag e) { seen.add("option " + field(e, "value")); }

        public void onEvent(IntRange e) { seen.add("size " + field(e, "start") + "x" + field(e, "end")); }
    }

    private void start() {
        service = Robolectric.setupService(BrameVikService.class);
        engine = EngineHost.attach(service, false);
        renderer = (WallpaperRenderer) field(engine, "renderer");
        // Becoming visible is what starts loading, so start shows the engine before any test waits
        // on the picture.
        engine.onVisibilityChanged(true);
    }

    @After
    public void stop() {
        if (engine != null) {
            engine.onDestroy();
        }
    }

    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void after(long ms) {
        // Runs the main-looper tasks that fall due within ms of fake time, so delayed work can be
        // stepped through without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tap(long at) {
        // A down and an up 50 ms apart at the same point make one tap. The times are uptime
        // milliseconds, matching the clock the engine compares against.
        engine.onTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
        engine.onTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private int shownColor() {
        Bitmap clear = (Bitmap) field(renderer, "clearBitmap");
        // Returns 0 when no clear bitmap is loaded or it has been recycled, so a wait on a colour
        // simply keeps polling.
        return clear == null || clear.isRecycled() ? 0 : clear.getPixel(1, 1);
    }

    /** Returns once every runnable queued on the GL thread so far has run. */
    private void glIdle() {
        boolean[] done = new boolean[1];
        ((app.wallpaper.gl.GLWallpaperService.GLEngine) engine).queueEvent(() -> done[0] = true);
        EngineHost.waitFor(() -> done[0]);
    }

    @Test
    public void doubleTapAndTapCommandToggleBlur() {
        PrefsUtil.setBoolean(app, "sp_switcher_use_blur_wallpaper", true);
        start();
        // The tap command on its own leaves the picture clear.
        engine.onCommand("android.wallpaper.tap", 100, 100, 0, null, false);
        glIdle();
        assertFalse(renderer.isBlurred());

        long now = SystemClock.uptimeMillis();
        tap(now);
        // Two taps 150 ms apart make a double tap. The picture is still clear after 250 ms of
        // looper time and blurs only after 100 ms more, so the switch waits on a delayed
        // main-looper task.
        tap(now + 150);
        after(250);
        glIdle();
        assertFalse(renderer.isBlurred());
        after(100);
        EngineHost.waitFor(renderer::isBlurred);

        // Right after a touch tap and the tap command the renderer reads as not blurred, and it is
        // blurred again after 1000 ms of looper time.
        tap(SystemClock.uptimeMillis() + 1000);
        engine.onCommand("android.wallpaper.tap", 100, 100, 0, null, false);
        glIdle();
        assertFalse(renderer.isBlurred());
        after(1000);
        EngineHost.waitFor(renderer::isBlurred);
    }

    @Test
    public void doubleTapDoesNothingWithBlurSwitchOff() {
        start();
        long now = SystemClock.uptimeMillis();
        tap(now);
        tap(now + 150);
        after(1000);
        assertFalse(renderer.isBlurred());
    }

    @Test
    public void launcherBroadcastBlurs() {
        start();
        // The broadcast is delivered on the main looper, which after(10) runs, and the renderer
        // then switches to blurred.
        app.sendBroadcast(new Intent("com.apusapps.launcher.action.WALLPAPER_CHAGNE_TO_BLUR"));
        after(10);
        EngineHost.waitFor(renderer::isBlurred);
    }

    @Test
    public void busEventsChangeBlurAndEngineAnnouncesItself() throws Exception {
        Events events = new Events();
        EventBus.getDefault().register(events);
        start();
        ChangeFlag flag = new ChangeFlag();
        flag.changed = true;
        EventBus.getDefault().post(flag);
        EngineHost.waitFor(renderer::isBlurred);

        EnabledHolder holder = new EnabledHolder();
        Field enabled = EnabledHolder.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        // enabled is private, so reflection sets it. With true the renderer goes clear with alpha
        // 0, and with false it goes blurred with alpha 1. Waiting on alpha as well as the flag
        // shows the transition has finished.
        enabled.set(holder, true);
        EventBus.getDefault().post(holder);
        EngineHost.waitFor(() -> !renderer.isBlurred() && (float) field(renderer, "blurAlpha") == 0f);
        enabled.set(holder, false);
        EventBus.getDefault().post(holder);
        EngineHost.waitFor(() -> renderer.isBlurred() && (float) field(renderer, "blurAlpha") == 1f);

        engine.onDestroy();
        engine = null;
        EventBus.getDefault().unregister(events);
        android.util.DisplayMetrics screen = app.getResources().getDisplayMetrics();
        // Expected order: option true and the screen size when the engine starts, then option
        // false by the time the engine has been destroyed.
        assertEquals("[option true, size " + screen.widthPixels + "x" + screen.heightPixels + ", option false]",
                events.seen.toString());
    }

    @Test
    public void hourlyLoopStepsToNextImageOnce() {
        // Puts the last loop time two hours in the past so the hourly interval has already passed
        // when the engine starts.
        long twoHoursAgo = System.currentTimeMillis() - 7200000L;
        PrefsUtil.setLong(app, "sp_last_loop_change_wallpaper_time", twoHoursAgo);
        start();
        // Waits for the pixel of the image after the stored one, then checks that the saved loop
        // time has moved forward.
        EngineHost.waitFor(() -> shownColor() == 0xFF14783C);
        assertTrue(PrefsUtil.getLong(app, "sp_last_loop_change_wallpaper_time", 0) > twoHoursAgo);

        long stepped = PrefsUtil.getLong(app, "sp_last_loop_change_wallpaper_time", 0);
        // Hiding and showing again within the hour must not step again, so the time stays the same
        // and the index stays at 1.
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        assertEquals(stepped, PrefsUtil.getLong(app, "sp_last_loop_change_wallpaper_time", 0));
        assertEquals(1, field(engine, "wallpaperIndex"));
    }

    @Test
    public void choosingInTheAppReachesRunningEngine() {
        start();
        // Waits for the first image, then pages the activity to item 1 and presses set, and the
        // running engine has to switch to that image.
        EngineHost.waitFor(() -> shownColor() == 0xFF1E3C8C);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        activity.findViewById(R.id.btn_set_wallpaper).performClick();
        EngineHost.waitFor(() -> shownColor() == 0xFF14783C);
        // Setting from the app leaves doubleTapBlurEnabled off until WallpaperEventBus reports a
        // finished result of true. Progress 2 then moves the engine to image 2.
        assertFalse(AppConfig.doubleTapBlurEnabled);

        WallpaperEventBus.getInstance().dispatchFinished(true);
        assertTrue(AppConfig.doubleTapBlurEnabled);
        WallpaperEventBus.getInstance().dispatchProgress(2);
        EngineHost.waitFor(() -> shownColor() == 0xFF961E28);
    }

    @Test
    public void staticFallbackSetsSystemWallpaperAndToasts() {
        service = Robolectric.setupService(BrameVikService.class);
        WallpaperManager manager = WallpaperManager.getInstance(app);
        // Called with no engine attached, applyWallpaper sets the system wallpaper and shows a
        // toast. The second call, with blur on, must give a bitmap of the same width with
        // different pixels.
        service.applyWallpaper(0, false);
        EngineHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.toast_change_to_static_wallpaper), ShadowToast.getTextOfLatestToast());
        // Taken before the second call, which replaces the system bitmap.
        Bitmap clear = shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM);

        service.applyWallpaper(0, true);
        EngineHost.waitFor(() -> ShadowToast.shownToastCount() == 2);
        Bitmap blurred = shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(clear.getWidth(), blurred.getWidth());
        assertFalse(clear.sameAs(blurred));
    }
}
