/*
 * Runs a live wallpaper service that chooses its engine by API level. From API 16 up, an OpenGL
 * engine hands drawing to WallpaperRenderer and image loading to RawResourceLoader. On older
 * devices, a Canvas engine holds a clear and a blurred bitmap itself and paints them from a
 * DrawThread. Both engines read the stored wallpaper index and the blur and loop switches through
 * PrefsUtil, take index changes and finish results from WallpaperEventBus, and register a receiver
 * for one broadcast action that asks for the blurred look. A double tap toggles blur while the
 * blur switch is on, and each time an engine becomes visible it moves to the next wallpaper once
 * more than an hour has passed.
 */
package com.bramevik.livewallpaper;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import app.wallpaper.core.RefreshEvent;
import app.blur.AsyncImageLoader;
import app.blur.RawResourceLoader;
import app.wallpaper.core.blur.WallpaperRenderer;
import app.wallpaper.config.ChangeFlag;
import app.wallpaper.config.EnabledHolder;
import app.wallpaper.config.IntRange;
import app.wallpaper.config.OptionFlag;
import app.wallpaper.gl.GLWallpaperService;

import com.bramevik.livewallpaper.anim.SimpleAnimatorListener;
import com.bramevik.livewallpaper.config.AppConfig;
import com.bramevik.livewallpaper.setter.BitmapUtils;
import com.bramevik.livewallpaper.setter.WallpaperEventBus;
import com.bramevik.livewallpaper.setter.WallpaperListener;
import com.bramevik.livewallpaper.setter.WallpaperSetter;
import com.bramevik.livewallpaper.prefs.PrefsUtil;
import com.bramevik.livewallpaper.stats.ActivationTracker;
import com.bramevik.livewallpaper.util.BlurUtil;
import com.bramevik.livewallpaper.util.DeviceUtil;
import com.bramevik.livewallpaper.no1.R;

public class BrameVikService extends GLWallpaperService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        // Each call returns a new engine, so a preview and the active wallpaper never share engine
        // state. Below API 16 the Canvas-based LegacyEngine is used, and otherwise the GL-based
        // MainEngine.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return new LegacyEngine();
        } else {
            return new MainEngine();
        }
    }

    /**
     * Acts only on low-memory devices. There it passes the stored index (default 0) and the blur
     * switch (default false) to applyWallpaper. Both engines call it from onCreate, and only when
     * not in preview.
     */
    private void restoreLastWallpaper() {
        if (DeviceUtil.isLowMemoryDevice()) {
            applyWallpaper(
                    PrefsUtil.getInt(
                            getApplicationContext(),
                            "sp_last_wallpaper_index",
                            0),
                    PrefsUtil.getBoolean(
                            getApplicationContext(),
                            "sp_switcher_use_blur_wallpaper",
                            false));
        }
    }

    /**
     * Builds a WallpaperSetter for this position and blur choice and starts it. The callback shows
     * a short toast only when the result is true; on failure nothing is shown.
     */
    public void applyWallpaper(int position, boolean useBlur) {
        WallpaperSetter setter = new WallpaperSetter(this, useBlur);
        setter.setCallback(new WallpaperSetter.Callback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    Toast.makeText(
                            getApplicationContext(),
                            getApplicationContext().getString(R.string.toast_change_to_static_wallpaper),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        setter.execute(position);
    }

    /**
     * API 16+ engine
     */
    public class MainEngine extends GLEngine implements WallpaperRenderer.Callback, AsyncImageLoader.Scheduler {
        private GestureDetector gestureDetector;
        private boolean tapPending;
        /**
         * Index of the image the loader was last asked for. loadPreferences sets it from
         * PrefsUtil, and afterwards only IndexListener.onProgress changes it. changeWallpaperIfDue
         * reads it to compute the next index.
         */
        private int wallpaperIndex;
        private WallpaperRenderer renderer;
        /**
         * Loads the image for an index into the renderer. It receives this engine as its
         * scheduler, so work it hands to post runs through queueEvent.
         */
        private AsyncImageLoader imageLoader;
        private IndexListener indexListener;
        private WallpaperChangeReceiver changeReceiver;
        /**
         * Bound to the thread that builds the engine. The delayed blur tasks run here and then
         * queue their renderer work onto the GL queue.
         */
        private Handler handler = new Handler();
        /**
         * Last value taken from an EnabledHolder. While it is true, scheduleEnableBlur posts no
         * automatic re-blur.
         */
        private boolean blurEnabled = false;

        /**
         * 当前Engine是否可见
         */
        private boolean visible = true;

        private EmptyReceiver placeholderReceiver = null;

        long lastOffsetTime = 0;
        long unusedTimestamp = 0;
        int unusedCounter = 0;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            // The renderer is built before the loader and before setRenderer, because both of them
            // take it.
            renderer = new WallpaperRenderer(BrameVikService.this, this);
            renderer.setPreview(isPreview());
            imageLoader = new RawResourceLoader(BrameVikService.this, renderer, this);

            setEGLContextClientVersion(2);
            setEGLConfigChooser(8, 8, 8, 0, 0, 0);
            setRenderer(renderer);
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            requestRender();
            // Double taps from forwarded touch events reach doubleTapListener.
            gestureDetector = new GestureDetector(BrameVikService.this, doubleTapListener);

            if (!isPreview()) {
                // Only the real wallpaper sends OptionFlag(true). onDestroy sends
                // OptionFlag(false) under the same check, so the two calls stay paired.
                EventBus.getDefault().post(new OptionFlag(true));
            }
            setTouchEventsEnabled(true);
            // Without offset notifications, onOffsetsChanged would not get the home screen scroll
            // position that it forwards to the renderer.
            setOffsetNotificationsEnabled(true);
            EventBus.getDefault().register(this);

            //未安装桌面并且处在预览模式下时, 自动打开推荐介绍页面
            if (!DeviceUtil.isLauncherInstalled(getApplicationContext()) && isPreview()) {
                DeviceUtil.openRecommendPage(getApplicationContext());
            }

            changeReceiver = new WallpaperChangeReceiver();
            // Registered on the application context and removed in onDestroy. Unregistering a
            // receiver that is not registered throws, so registration and removal must stay
            // one-to-one per engine.
            registerChangeReceiver();

            indexListener = new IndexListener();
            // Removed again in onDestroy. Until then, every dispatched index and finish result
            // reaches this engine.
            WallpaperEventBus.getInstance().addListener(indexListener);

            //激活标识打点
            ActivationTracker.activate(getApplicationContext());

            // Runs before restoreLastWallpaper and before onSurfaceChanged triggers the first
            // load, so wallpaperIndex already holds the stored index by then.
            loadPreferences();
            if (!isPreview()) {
                restoreLastWallpaper();
            }
        }

        /**
         * Listens for one action only. Its receiver forces the blurred look at once.
         */
        private void registerChangeReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.apusapps.launcher.action.WALLPAPER_CHAGNE_TO_BLUR");
            getApplicationContext().registerReceiver(changeReceiver, filter);
        }

        private void unregisterChangeReceiver() {
            getApplicationContext().unregisterReceiver(changeReceiver);
        }

        /**
         * Reads the index (default 0) and the blur switch (default false). The switch goes into
         * AppConfig.doubleTapBlurEnabled, which gates double taps. For the real wallpaper with
         * looping on (default true), a missing timestamp (0) is replaced with the current time.
         * Without that, the check in changeWallpaperIfDue would compare now minus 0, exceed one
         * hour and switch on the very first visibility.
         */
        public void loadPreferences() {
            wallpaperIndex = PrefsUtil.getInt(
                    getApplicationContext(),
                    "sp_last_wallpaper_index",
                    0);

            AppConfig.doubleTapBlurEnabled = PrefsUtil.getBoolean(
                    getApplicationContext(),
                    "sp_switcher_use_blur_wallpaper",
                    false);

            if (!isPreview() && PrefsUtil.getBoolean(getApplicationContext(), "sp_switcher_use_loop_wallpaper", true)) {
                if (PrefsUtil.getLong(getApplicationContext(), "sp_last_loop_change_wallpaper_time", 0L) == 0L) {
                    PrefsUtil.setLong(getApplicationContext(), "sp_last_loop_change_wallpaper_time", System.currentTimeMillis());
                }
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            if (!isPreview()) {
                // The surface size is passed on only outside preview.
                EventBus.getDefault().post(new IntRange(width, height));
            }
            // Reloads the current index on every surface change, for example after a rotation, not
            // just the first time.
            imageLoader.loadAsync(true, wallpaperIndex);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            EventBus.getDefault().unregister(this);

            if (!isPreview()) {
                EventBus.getDefault().post(new OptionFlag(false));
            }

            // Release is queued with queueEvent, so it runs in order after renderer work already
            // queued, not on this thread.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (renderer != null) {
                        renderer.release();
                    }
                }
            });

            // The loader is stopped and the listener and receiver removed after the release is
            // queued. After this, index changes and broadcasts no longer reach this engine.
            imageLoader.stop();
            WallpaperEventBus.getInstance().removeListener(indexListener);
            unregisterChangeReceiver();
        }

        /**
         * Only a change from the last seen value acts, so repeated equal values do nothing. A
         * pending automatic blur is cancelled first. The renderer then becomes blurred when the
         * holder reports false and clear when it reports true, with true as the second argument,
         * unlike every other setBlurred call here.
         */
        public void onEventMainThread(EnabledHolder holder) {
            if (holder.isEnabled() != blurEnabled) {
                blurEnabled = holder.isEnabled();

                cancelEnableBlur();
                queueEvent(new Runnable() {
                    public void run() {
                        renderer.setBlurred(!holder.isEnabled(), true);
                    }
                });
            }
        }

        public void onEventMainThread(RefreshEvent event) {
            // Goes through the requestRender override, so a refresh while hidden is dropped.
            requestRender();
        }

        public void onEventMainThread(ChangeFlag flag) {
            // The flag value is read into a final local before the runnable captures it. Any
            // pending automatic blur is cancelled, so it cannot undo this setting later.
            final boolean changed = flag.isChanged();
            cancelEnableBlur();
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.setBlurred(changed, false);
                }
            });
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // The stored flag gates requestRender. The loader is started or stopped with the same
            // value.
            this.visible = visible;
            imageLoader.setStarted(visible);
            if (visible) {
                //如果动态壁纸变为可见了，则立即打点一次激活标识
                ActivationTracker.activate(getApplicationContext());

                //每小时切换一次静态图片
                changeWallpaperIfDue();
            }
        }

        /**
         * 每隔一小时切换下一张壁纸
         */
        private void changeWallpaperIfDue() {
            // Loads nothing itself. It dispatches the next index on WallpaperEventBus, and
            // IndexListener.onProgress then updates wallpaperIndex and loads the image. Example:
            // with 12 resources and index 11, (11 + 1) % 12 gives 0, wrapping to the first image.
            // The timestamp is saved only when a switch is dispatched, so a hidden period longer
            // than an hour still causes just one step.
            if (!PrefsUtil.getBoolean(getApplicationContext(), "sp_switcher_use_loop_wallpaper", true)) return;
            long lastReplaceTime = PrefsUtil.getLong(getApplicationContext(),
                    "sp_last_loop_change_wallpaper_time", 0L);
            long curTime = System.currentTimeMillis();

            //间隔超过1小时
            if (curTime - lastReplaceTime > DateUtils.HOUR_IN_MILLIS) {
                int index = wallpaperIndex;
                int maxSize = BitmapUtils.getResourceIds(getApplicationContext()).length;
                index = (index + 1) % maxSize;
                WallpaperEventBus.getInstance().dispatchProgress(index);
                PrefsUtil.setLong(getApplicationContext(),
                        "sp_last_loop_change_wallpaper_time", curTime);
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            lastOffsetTime = System.currentTimeMillis();
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            // Only the horizontal offset reaches the renderer; vertical scrolling has no effect.
            renderer.setOffset(xOffset);
        }

        @Override
        public Bundle onCommand(final String action, final int x, final int y, final int z,
                                final Bundle extras, final boolean resultRequested) {
            if ("android.wallpaper.tap".equals(action) && tapPending) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.setBlurred(!renderer.isBlurred(), false);
                        scheduleEnableBlur();
                    }
                });
                tapPending = false;
            }
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);

            gestureDetector.onTouchEvent(event);
        }

        /**
         * Both pending tasks are removed, so only one toggle is ever queued. Then the opposite of
         * the renderer's current state is posted for 300 ms later. Two double taps within 300 ms
         * read the same unchanged state, so the second replaces the first and they collapse into
         * one toggle.
         */
        private void scheduleBlurChange() {
            handler.removeCallbacks(enableBlurTask);
            handler.removeCallbacks(disableBlurTask);
            if (renderer.isBlurred()) {
                handler.postDelayed(disableBlurTask, 300);
            } else {
                handler.postDelayed(enableBlurTask, 300);
            }
        }

        /**
         * Removes only the enable task; a pending disable still runs.
         */
        private void cancelEnableBlur() {
            handler.removeCallbacks(enableBlurTask);
        }

        /**
         * Posts a re-blur after 1000 ms only when blurEnabled is false and the renderer is
         * currently clear. Any earlier pending enable is removed first, so only one stays queued.
         */
        private void scheduleEnableBlur() {
            if (!blurEnabled && !renderer.isBlurred()) {
                cancelEnableBlur();
                handler.postDelayed(enableBlurTask, 1000);
            }
        }

        private GestureDetector.OnGestureListener doubleTapListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap seen by the engine arms the launcher's "android.wallpaper.tap" command.
                tapPending = true;
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // AppConfig.doubleTapBlurEnabled comes from the blur switch in loadPreferences, or
                // from the last IndexListener.onFinished result.
                if (AppConfig.doubleTapBlurEnabled) {
                    scheduleBlurChange();
                }
                return true;
            }
        };

        /**
         * Runs on handler and then queues the setBlurred call, so the delay is counted on
         * handler's thread while the renderer is changed on the GL queue.
         */
        private Runnable enableBlurTask = new Runnable() {
            @Override
            public void run() {
                queueEvent(new Runnable() {
                    public void run() {
                        renderer.setBlurred(true, false);
                    }
                });
            }
        };

        private Runnable disableBlurTask = new Runnable() {
            @Override
            public void run() {
                queueEvent(new Runnable() {
                    public void run() {
                        renderer.setBlurred(false, false);
                    }
                });
            }
        };

        /**
         * Renders are requested only while visible.
         */
        @Override
        public void requestRender() {
            if (visible) {
                super.requestRender();
            }
        }

        /**
         * Serves as AsyncImageLoader.Scheduler by forwarding to queueEvent, so loader work posted
         * here runs on the GL queue.
         */
        @Override
        public void post(Runnable runnable) {
            queueEvent(runnable);
        }

        class WallpaperChangeReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                // Both pending tasks are removed and the enable task is posted with no delay. The
                // engine therefore always ends blurred, overriding a pending disable, and neither
                // blurEnabled nor AppConfig.doubleTapBlurEnabled is checked.
                if ("com.apusapps.launcher.action.WALLPAPER_CHAGNE_TO_BLUR".equals(action)) {
                    handler.removeCallbacks(enableBlurTask);
                    handler.removeCallbacks(disableBlurTask);
                    handler.postDelayed(enableBlurTask, 0);
                }
            }
        }

        class IndexListener implements WallpaperListener {

            @Override
            public void onProgress(int index) {
                // The same index is ignored, so a repeated dispatch causes no reload.
                if (wallpaperIndex == index) {
                    return;
                }

                wallpaperIndex = index;
                imageLoader.loadAsync(true, wallpaperIndex);
            }

            @Override
            public void onFinished(boolean success) {
                // Double-tap toggling is allowed only after a successful finish. The current index
                // is reloaded either way.
                AppConfig.doubleTapBlurEnabled = success;
                imageLoader.loadAsync(true, wallpaperIndex);
            }
        }

        private class EmptyReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        }
    }

    /**
     * Engine for API levels below 16
     */
    private class LegacyEngine extends Engine implements RedrawCallback {
        /**
         * clearBitmap is loaded at twice the screen width so it can scroll. blurredBitmap comes
         * from BlurTask. Each one is recycled when replaced and in onDestroy (the clear one not
         * while a BlurTask still reads it), and drawLayers skips a layer that is null or recycled.
         */
        private Bitmap clearBitmap, blurredBitmap;
        private GestureDetector gestureDetector;
        private RectF screenRect;
        private Rect sourceRect;
        private Paint clearPaint = new Paint();
        private Paint blurPaint = new Paint();
        /**
         * scrollOffsetX is the left edge, in bitmap pixels, of the window copied to the screen.
         * currentIndex is the last index asked for, even when its load failed.
         */
        private int scrollOffsetX, currentIndex;
        /**
         * Starts CLEARED. The animators move it through BLURRING or CLEARING to their end state,
         * and drawLayers picks which layers to paint from it.
         */
        private BlurState blurState = BlurState.CLEARED;
        private float bitmapWidth;
        private ValueAnimator blurInAnimator, blurOutAnimator;
        /**
         * A new thread is made for each created surface and told to stop when that surface is
         * destroyed.
         */
        private DrawThread drawThread = null;
        private BlurTask blurTask;
        private LegacyWallpaperListener listener;
        /**
         * Taken once from the display metrics in initRendering, not updated by onSurfaceChanged.
         */
        private int screenWidth, screenHeight;
        private BlurChangeReceiver blurChangeReceiver;

        public LegacyEngine() {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            if (isPreview()) {
                //未安装桌面时, 在预览模式下自动打开推荐介绍页面
                if (!DeviceUtil.isLauncherInstalled(getApplicationContext())) {
                    DeviceUtil.openRecommendPage(getApplicationContext());
                }
            } else {
                // onDestroy removes message 0, so an engine destroyed within 300 ms never starts
                // the activity.
                launchHandler.sendMessageDelayed(launchHandler.obtainMessage(0), 300);

                if (PrefsUtil.getBoolean(getApplicationContext(), "sp_switcher_use_loop_wallpaper", true)) {
                    // Seeds the loop timestamp the same way as MainEngine.loadPreferences, so the
                    // first switch comes an hour after first start.
                    if (PrefsUtil.getLong(getApplicationContext(), "sp_last_loop_change_wallpaper_time", 0L) == 0L) {
                        PrefsUtil.setLong(getApplicationContext(), "sp_last_loop_change_wallpaper_time", System.currentTimeMillis());
                    }
                }
            }

            setTouchEventsEnabled(true);
            initRendering();

            //激活标识打点
            ActivationTracker.activate(getApplicationContext());

            if (!isPreview()) {
                restoreLastWallpaper();
            }
        }

        /**
         * Loads the stored index into clearBitmap and sets up the gesture detector, listener and
         * receiver. Because loading runs inside onCreate, the first frame in onSurfaceChanged
         * already has a bitmap when the load succeeds.
         */
        private void initRendering() {
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            screenHeight = getResources().getDisplayMetrics().heightPixels;

            gestureDetector = new GestureDetector(
                    getApplicationContext(),
                    tapListener,
                    new Handler(),
                    true
            );

            listener = new LegacyWallpaperListener();
            WallpaperEventBus.getInstance().addListener(listener);

            screenRect = new RectF(0, 0, screenWidth, screenHeight);
            sourceRect = new Rect();

            currentIndex = PrefsUtil.getInt(
                    getApplicationContext(),
                    "sp_last_wallpaper_index",
                    0);
            clearBitmap = loadBitmap(currentIndex);

            if (clearBitmap == null || clearBitmap.isRecycled()) {
                // When loading fails, the width falls back to the width loadBitmap asks for, so
                // offsets still span the expected range. For example, a 720 px screen gives 1440.
                bitmapWidth = (int) (screenWidth * 2.0f);
            } else {
                bitmapWidth = clearBitmap.getWidth();
            }

            if (PrefsUtil.getBoolean(
                    getApplicationContext(),
                    "sp_switcher_use_blur_wallpaper",
                    false))
            {
                // With the blur switch on, BlurTask starts at once and fades the blurred layer in
                // when it finishes.
                blurCurrent();
            }

            blurChangeReceiver = new BlurChangeReceiver();
            registerBlurReceiver();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Clears the pending launch message and stops listening before the bitmaps are
            // recycled. Both fields are nulled so any later draw skips them.
            launchHandler.removeMessages(0);
            WallpaperEventBus.getInstance().removeListener(listener);
            unregisterBlurReceiver();

            if (clearBitmap != null && !clearBitmap.isRecycled()) {
                if (blurTask == null || blurTask.getStatus() != AsyncTask.Status.RUNNING) {
                    clearBitmap.recycle();
                }
                clearBitmap = null;
            }
            if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                blurredBitmap.recycle();
                blurredBitmap = null;
            }
            System.gc();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Visibility does not change drawing here; it only records activation and checks the
            // hourly switch.
            if (visible) {
                //如果动态壁纸变为可见了，则立即打点一次激活标识
                ActivationTracker.activate(getApplicationContext());

                //每小时切换一次静态图片
                changeLoopWallpaper();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Draws one frame directly on the calling thread, not through the DrawThread.
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);

            // The thread draws once as soon as it starts and again on every wakeUp.
            drawThread = new DrawThread(this);
            drawThread.start();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // The draw thread is released from its wait and exits its loop. Ending the animators
            // jumps them to their last value and runs their end listeners, so blurState settles on
            // BLURRED or CLEARED.
            drawThread.requestStop();

            if (blurInAnimator != null) {
                blurInAnimator.end();
                blurInAnimator = null;
            }

            if (blurOutAnimator != null) {
                blurOutAnimator.end();
                blurOutAnimator = null;
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // Example: bitmapWidth 1440, screenWidth 720 and xOffset 0.25 give (1440 - 720) * 0.25
            // = 180. The visible window then starts 180 px into the bitmap, and the draw thread is
            // woken to repaint.
            scrollOffsetX = (int) ((bitmapWidth - screenWidth) * xOffset);
            drawThread.wakeUp();
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            super.onTouchEvent(event);
        }

        private GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Acts only with the blur switch on. During BLURRING or CLEARING a double tap is
                // ignored, so fades are never stacked.
                if (PrefsUtil.getBoolean(getApplicationContext(), "sp_switcher_use_blur_wallpaper", false)) {
                    if (blurState == BlurState.BLURRED) {
                        animateBlurOut();
                    } else if (blurState == BlurState.CLEARED) {
                        animateBlurIn();
                    }
                }

                return super.onDoubleTap(e);
            }
        };

        /**
         * 每隔一小时切换下一张壁纸
         */
        private void changeLoopWallpaper() {
            // Same hourly rule as in MainEngine, stepping from currentIndex.
            // LegacyWallpaperListener.onProgress then loads the image and updates currentIndex.
            if (!PrefsUtil.getBoolean(getApplicationContext(), "sp_switcher_use_loop_wallpaper", true)) return;
            long lastReplaceTime = PrefsUtil.getLong(getApplicationContext(),
                    "sp_last_loop_change_wallpaper_time", 0L);
            long curTime = System.currentTimeMillis();

            //间隔超过1小时
            if (curTime - lastReplaceTime > DateUtils.HOUR_IN_MILLIS) {
                int index = currentIndex;
                int maxSize = BitmapUtils.getResourceIds(getApplicationContext()).length;
                index = (index + 1) % maxSize;
                WallpaperEventBus.getInstance().dispatchProgress(index);
                PrefsUtil.setLong(getApplicationContext(),
                        "sp_last_loop_change_wallpaper_time", curTime);
            }
        }

        // 消息0: 延迟打开桌面的入口页面
        private Handler launchHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                    case 0:
                        // Builds an explicit intent for a fixed launcher activity.
                        // FLAG_ACTIVITY_NEW_TASK is required because it is started from a service
                        // context. Any Throwable, such as the package being absent, is swallowed.
                        try {
                            Intent i = new Intent();
                            i.setClassName("com.apusapps.launcher", "com.apusapps.launcher.app.VirtualEntryActivity");
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        } catch (Throwable e) {
                            //Empty
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        /**
         * Asks for a bitmap fitted to twice the screen width and the full screen height; a
         * 1080x1920 screen asks for 2160x1920. Any Throwable, including running out of memory,
         * yields null, and callers treat null as keeping the current image.
         */
        public Bitmap loadBitmap(int index) {
            Bitmap bitmap = null;
            try {
                int width = (int) (screenWidth * 2.0f);
                int height = screenHeight;
                bitmap = BitmapUtils.loadFittedBitmap(getApplicationContext(), index, width, height);
                System.gc();
            } catch (Throwable e) {
                //Empty
            }
            return bitmap;
        }

        /**
         * Fades the blurred layer in by animating blurPaint alpha from 0 to 255 over 1000 ms,
         * drawing a frame on each update. The state becomes BLURRING only at the first update and
         * BLURRED at the end. Each call replaces the stored animator.
         */
        private void animateBlurIn() {
            blurInAnimator = ValueAnimator.ofInt(0, 255);
            blurInAnimator.setDuration(1000);
            blurInAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            blurInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    blurState = BlurState.BLURRING;
                    int value = (Integer) animation.getAnimatedValue();
                    blurPaint.setAlpha(value);
                    drawFrame();
                }
            });
            blurInAnimator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    blurState = BlurState.BLURRED;
                }
            });
            blurInAnimator.start();
        }

        /**
         * Mirror of animateBlurIn. Alpha goes from 255 to 0, the state is CLEARING during updates
         * and CLEARED at the end.
         */
        private void animateBlurOut() {
            blurOutAnimator = ValueAnimator.ofInt(255, 0);
            blurOutAnimator.setDuration(1000);
            blurOutAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            blurOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    blurState = BlurState.CLEARING;
                    int value = (Integer) animation.getAnimatedValue();
                    blurPaint.setAlpha(value);
                    drawFrame();
                }
            });
            blurOutAnimator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    blurState = BlurState.CLEARED;
                }
            });
            blurOutAnimator.start();
        }

        /**
         * lockCanvas can return null, for example before the surface exists; the frame is then
         * skipped. The canvas is unlocked only when it was locked. Any Throwable during drawing or
         * posting is swallowed, so a failed frame is simply lost.
         */
        private void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.save();
                    drawLayers(canvas);
                    canvas.restore();
                }
            } catch (Throwable t) {
                // Empty
            } finally {
                try {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                } catch (Throwable ignorable) {
                    //Empty
                }
            }
        }

        private void drawLayers(Canvas canvas) {
            // Copies the screen-sized window starting at scrollOffsetX. With a 720x1280 screen and
            // offset 180, the source is 180..900 by 0..1280, scaled onto screenRect.
            sourceRect.set(scrollOffsetX, 0, scrollOffsetX + screenWidth, screenHeight);
            switch (blurState) {
                case CLEARED:
                    if (clearBitmap != null && !clearBitmap.isRecycled()) {
                        canvas.drawBitmap(clearBitmap, sourceRect, screenRect, clearPaint);
                    }
                    break;
                case BLURRED:
                    if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                        canvas.drawBitmap(blurredBitmap, sourceRect, screenRect, blurPaint);
                    }
                    break;
                // During a fade the clear layer is drawn at full opacity and the blurred layer
                // above it at the animated alpha, which gives a crossfade.
                case BLURRING:
                case CLEARING:
                    if (clearBitmap != null && !clearBitmap.isRecycled()) {
                        canvas.drawBitmap(clearBitmap, sourceRect, screenRect, clearPaint);
                    }
                    if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                        canvas.drawBitmap(blurredBitmap, sourceRect, screenRect, blurPaint);
                    }
                    break;
            }
        }

        /**
         * Works only from a usable clearBitmap. A task still running is cancelled before a new one
         * starts on the current clear bitmap, so at most one result is meant to land.
         */
        private void blurCurrent() {
            if (clearBitmap != null && !clearBitmap.isRecycled()) {
                if (blurTask != null && blurTask.getStatus() == AsyncTask.Status.RUNNING) {
                    blurTask.cancel(true);
                    blurTask = null;
                }
                blurTask = new BlurTask();
                blurTask.execute(clearBitmap);
            }
        }

        private void registerBlurReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.apusapps.launcher.action.WALLPAPER_CHAGNE_TO_BLUR");
            getApplicationContext().registerReceiver(blurChangeReceiver, filter);
        }

        private void unregisterBlurReceiver() {
            getApplicationContext().unregisterReceiver(blurChangeReceiver);
        }

        @Override
        public void redraw() {
            drawFrame();
        }

        class BlurTask extends AsyncTask<Bitmap, Void, Bitmap> {

            @Override
            protected Bitmap doInBackground(Bitmap... params) {
                // Runs off the main thread. onPostExecute below then runs on the main thread with
                // the result.
                return blurBitmaps(params);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                showBlurred(result);
            }

            @Override
            protected void onCancelled(Bitmap result) {
                showBlurred(result);
            }

            /**
             * Blurs with radius 5 at a 0.5 scale. The 2.0 matrix then doubles the returned size,
             * so a 1080x960 result becomes 2160x1920 to match the clear bitmap. The intermediate
             * bitmap is recycled. If the blur returns nothing usable, null is returned.
             */
            protected Bitmap blurBitmaps(Bitmap... originals) {
                float radius = 5;
                float scaleDown = 0.5f;
                Bitmap blurred = BlurUtil.blurBitmapScaled(getApplicationContext(), originals[0], radius, scaleDown);
                Bitmap scaledUp = null;
                if (blurred != null && !blurred.isRecycled()) {
                    Matrix matrix = new Matrix();
                    matrix.setScale(2.0f, 2.0f);
                    scaledUp = Bitmap.createBitmap(blurred, 0, 0, blurred.getWidth(), blurred.getHeight(), matrix, true);
                    blurred.recycle();
                }
                return scaledUp;
            }

            /**
             * A usable result replaces blurredBitmap, and the old one is recycled first. The blur
             * then always fades in from alpha 0, even when the state was already BLURRED. If the
             * task was cancelled, the result is recycled instead.
             */
            protected void showBlurred(Bitmap blurred) {
                super.onPostExecute(blurred);
                if (blurred != null && !blurred.isRecycled()) {
                    if (!isCancelled()) {
                        if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                            blurredBitmap.recycle();
                            blurredBitmap = null;
                        }
                        blurredBitmap = blurred;
                        animateBlurIn();
                    } else {
                        blurred.recycle();
                    }
                }
            }
        }

        class BlurChangeReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                boolean blurWallpaper = PrefsUtil.getBoolean(
                        getApplicationContext(),
                        "sp_switcher_use_blur_wallpaper", false);

                // Acts only when the action matches and the blur switch is on. From CLEARED it
                // fades in. From CLEARING it ends the fade-out, whose end listener sets CLEARED,
                // and then fades in. BLURRING and BLURRED are left alone.
                if ("com.apusapps.launcher.action.WALLPAPER_CHAGNE_TO_BLUR".equals(action) && blurWallpaper) {
                    if (blurState == BlurState.CLEARED) {
                        animateBlurIn();
                    } else if (blurState == BlurState.CLEARING) {
                        blurOutAnimator.end();
                        animateBlurIn();
                    }
                }
            }
        }

        class LegacyWallpaperListener implements WallpaperListener {

            @Override
            public void onProgress(int index) {
                if (currentIndex == index) {
                    return;
                }

                // The old clear bitmap is recycled only after the new one loaded. bitmapWidth
                // follows the new width so scroll offsets match it, and with the blur switch on a
                // new blur is made from the new image.
                Bitmap newBitmap = loadBitmap(index);
                if (newBitmap != null && !newBitmap.isRecycled()) {
                    if (clearBitmap != null && !clearBitmap.isRecycled()) {
                        // A blur still running reads the old bitmap, which is then left to the GC.
                        if (blurTask == null || blurTask.getStatus() != AsyncTask.Status.RUNNING) {
                            clearBitmap.recycle();
                        }
                        clearBitmap = null;
                    }

                    bitmapWidth = newBitmap.getWidth();
                    clearBitmap = newBitmap;
                    drawFrame();

                    if (PrefsUtil.getBoolean(
                            getApplicationContext(),
                            "sp_switcher_use_blur_wallpaper",
                            false))
                    {
                        blurCurrent();
                    }
                }

                // Set even when loading failed, so the next hourly step continues from the
                // requested index.
                currentIndex = index;
            }

            @Override
            public void onFinished(boolean success) {
                // On success a fresh blur is made and faded in. Otherwise the blurred bitmap is
                // dropped and the state forced to CLEARED, so the next frame shows only the clear
                // image.
                if (success) {
                    blurCurrent();
                } else {
                    if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                        blurredBitmap.recycle();
                        blurredBitmap = null;
                    }
                    blurState = BlurState.CLEARED;
                    drawFrame();
                }
            }
        }
    }

    /**
     * Redraw loop for the legacy engine. redraw is called while holding lock, so wakeUp and
     * requestStop block until the thread is back in wait, and a notify sent during a redraw is not
     * missed. Each notify causes exactly one redraw.
     */
    class DrawThread extends Thread {
        private boolean stopRequested = false;
        private Object lock = new Object();
        private RedrawCallback callback = null;

        public DrawThread(RedrawCallback callback) {
            this.callback = callback;
        }

        public void requestStop() {
            // 唤醒等待中的线程, 使其能够退出循环
            synchronized (lock) {
                stopRequested = true;
                lock.notifyAll();
            }
        }

        public void wakeUp() {
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        public boolean isStopRequested() {
            return stopRequested;
        }

        @Override
        public void run() {
            super.run();
            try {
                // A stop requested before run starts skips drawing entirely. Otherwise one frame
                // is drawn at once and the loop then waits. An interrupt during wait lands in the
                // catch and ends the thread.
                if (!this.isStopRequested()) {
                    synchronized (lock) {
                        while(!stopRequested){
                            callback.redraw();
                            lock.wait();
                        }
                        callback = null;
                    }
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * LegacyEngine implements this, so DrawThread can repaint it without knowing the engine.
     */
    interface RedrawCallback {
        void redraw();
    }

    /**
     * CLEARED and BLURRED each draw one layer; BLURRING and CLEARING draw both layers while a fade
     * runs.
     */
    public enum BlurState {
        CLEARED,
        BLURRING,
        CLEARING,
        BLURRED
    }
}
