/*
 * Tests the renderer both inside a running engine and on its own. The engine tests reach the
 * renderer through the engine's private renderer field and poll with EngineHost.waitFor, because
 * loading and drawing happen on other threads. A RefreshCounter subscribed to the EventBus shows
 * when a refresh has been posted. The last test calls onDrawFrame directly and counts frame
 * requests through the callback passed to the constructor.
 */
package app.wallpaper.core.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;

import app.wallpaper.core.RefreshEvent;
import com.bramevik.livewallpaper.BrameVikService;
import com.bramevik.livewallpaper.EngineHost;
import com.bramevik.livewallpaper.prefs.PrefsUtil;
import com.bramevik.livewallpaper.setter.BitmapUtils;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WallpaperRendererTest {

	/**
	 * count is volatile so the polling lambda sees increments made during event delivery.
	 */
	public static class RefreshCounter {
		volatile int count;

		public void onEventMainThread(RefreshEvent event) {
			count++;
		}
	}

	private static WallpaperService.Engine attach(boolean preview) {
		return EngineHost.attach(Robolectric.setupService(BrameVikService.class), preview);
	}

	private static WallpaperRenderer rendererOf(WallpaperService.Engine engine) throws Exception {
		Field field = engine.getClass().getDeclaredField("renderer");
		field.setAccessible(true);
		return (WallpaperRenderer) field.get(engine);
	}

	@Test
	public void engineShowsStoredImageWithBlurredCopy() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Records index 2 as the last wallpaper shown, so the engine loads that image and the test
		// can compare it with the resource at the same index.
		PrefsUtil.setInt(context, "sp_last_wallpaper_index", 2);
		RefreshCounter refreshes = new RefreshCounter();
		EventBus.getDefault().register(refreshes);
		WallpaperService.Engine engine = attach(false);
		try {
			WallpaperRenderer renderer = rendererOf(engine);
			// Attached while the display is off; showing it starts the loader.
			engine.onVisibilityChanged(true);
			// The frame asked for by RefreshEvent makes the textures.
			EngineHost.waitFor(() -> refreshes.count > 0 && renderer.clearTexture != 0 && renderer.blurredTexture != 0);

			Bitmap stored = BitmapFactory.decodeResource(context.getResources(), BitmapUtils.getResourceIdAt(context, 2));
			assertEquals(stored.getPixel(2, 2), renderer.clearBitmap.getPixel(2, 2));
			// The clear bitmap should have the aspect of a screen twice as wide, within 0.05. For
			// example, 1080x1920 gives 2160 / 1920 = 1.125.
			float screenAspect = 2f * context.getResources().getDisplayMetrics().widthPixels
					/ context.getResources().getDisplayMetrics().heightPixels;
			int width = renderer.clearBitmap.getWidth();
			assertEquals(screenAspect, width / (float) renderer.clearBitmap.getHeight(), 0.05f);
			// The blurred copy is made at half scale, so its width is the clear width times 0.5,
			// rounded.
			assertEquals(Math.round(width * 0.5f), renderer.blurredBitmap.getWidth());
		} finally {
			EventBus.getDefault().unregister(refreshes);
			engine.onDestroy();
		}
	}

	@Test
	public void homeScreenOffsetMovesWindowButPreviewStaysCentred() throws Exception {
		WallpaperService.Engine home = attach(false);
		WallpaperService.Engine preview = attach(true);
		try {
			// On the home screen the x offset moves the texture window: 1 maps to 0.5 and 0 maps
			// to 0. The preview engine keeps 0.25 even for offset 1.
			home.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
			assertEquals(0.5f, rendererOf(home).textureOffset, 1e-6f);
			home.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
			assertEquals(0f, rendererOf(home).textureOffset, 1e-6f);
			preview.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
			assertEquals(0.25f, rendererOf(preview).textureOffset, 1e-6f);
		} finally {
			home.onDestroy();
			preview.onDestroy();
		}
	}

	@Test
	public void fadeRequestsFramesUntilDoneWhileImmediateSwitchesAtOnce() {
		int[] requests = {0};
		WallpaperRenderer renderer = new WallpaperRenderer(RuntimeEnvironment.getApplication(), () -> requests[0]++);

		// Starting the fade asks for one frame, and each frame drawn mid-fade asks for another,
		// which makes 3 after two frames. Alpha of 0.5 at about 500 ms fits a linear fade of about
		// one second.
		renderer.setBlurred(true, false);
		assertTrue(renderer.isBlurred());
		renderer.onDrawFrame(null);
		SystemClock.sleep(500);
		renderer.onDrawFrame(null);
		assertEquals(0.5f, renderer.blurAlpha, 0.01f);
		assertEquals(3, requests[0]);
		SystemClock.sleep(600);
		// Once the fade is past its end, alpha is exactly 1 and neither frame asks for another.
		renderer.onDrawFrame(null);
		renderer.onDrawFrame(null);
		assertEquals(1f, renderer.blurAlpha, 0f);
		assertEquals(3, requests[0]);

		// The immediate switch sets alpha to 0 at once, and exactly one more request is counted by
		// the time the next frame is drawn.
		renderer.setBlurred(false, true);
		assertFalse(renderer.isBlurred());
		assertEquals(0f, renderer.blurAlpha, 0f);
		renderer.onDrawFrame(null);
		assertEquals(4, requests[0]);
	}
}
