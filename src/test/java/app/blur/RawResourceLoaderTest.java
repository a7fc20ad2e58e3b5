/*
 * Checks that the loader holds back a finished load while it is stopped and hands it over once it
 * is started. Posted runnables are collected in a list rather than run, so the test can count the
 * hand-overs.
 */
package app.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.wallpaper.core.blur.WallpaperRenderer;
import com.bramevik.livewallpaper.EngineHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RawResourceLoaderTest {

	@Test
	public void handOverWaitsWhileStopped() {
		Context context = RuntimeEnvironment.getApplication();
		List<Runnable> posted = new CopyOnWriteArrayList<>();
		RawResourceLoader loader = new RawResourceLoader(context, new WallpaperRenderer(context, () -> { }), posted::add);
		loader.setStarted(false);
		loader.loadAsync(true, 1);
		// Polls under the loader's monitor until the background load has parked its result in
		// pending.
		EngineHost.waitFor(() -> {
			synchronized (loader) {
				return loader.pending != null;
			}
		});
		assertTrue(posted.isEmpty());

		// Starting the loader posts the parked result exactly once.
		loader.setStarted(true);
		assertEquals(1, posted.size());
		loader.stop();
	}
}
