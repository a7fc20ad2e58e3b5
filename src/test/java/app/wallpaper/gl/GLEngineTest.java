/*
 * Drives the real engine's GL thread through a surface loss and return, queued events, and a pause
 * and resume. The thread's private renderer is swapped for a reflection proxy that records each
 * callback's name, calling thread and arguments before forwarding to the engine's own renderer.
 * The checks cover callback order, that every call runs on that thread, and which EGL config was
 * chosen. Detaching the engine must end the thread.
 */
package app.wallpaper.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView.Renderer;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.bramevik.livewallpaper.BrameVikService;
import com.bramevik.livewallpaper.EngineHost;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GLEngineTest {

	/**
	 * Reads private fields of the engine and the thread, made accessible for the test.
	 */
	private static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void mainEngineDrivesRendererAndEventsOnGlThread() throws Exception {
		WallpaperService.Engine engine = EngineHost.attach(Robolectric.setupService(BrameVikService.class), false);
		assertTrue(engine instanceof BrameVikService.MainEngine);
		GLThread thread = (GLThread) field(GLWallpaperService.GLEngine.class, "glThread").get(engine);
		assertTrue(thread.isAlive());

		// The surface goes and comes back; a recording renderer wraps the engine's own meanwhile.
		SurfaceHolder holder = engine.getSurfaceHolder();
		// The surface is destroyed first so the proxy is in place before the next
		// onSurfaceCreated, which lets the recording capture the whole start-up sequence.
		engine.onSurfaceDestroyed(holder);
		Field rendererField = field(GLThread.class, "renderer");
		Renderer renderer = (Renderer) rendererField.get(thread);
		List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
		rendererField.set(thread, Proxy.newProxyInstance(Renderer.class.getClassLoader(), new Class<?>[] {Renderer.class},
				(proxy, method, args) -> {
					calls.add(new Object[] {method.getName(), Thread.currentThread(), args});
					// Forwards to the original renderer so drawing still happens, passing args
					// unchanged.
					return method.invoke(renderer, args);
				}));
		engine.onSurfaceCreated(holder);
		EngineHost.waitFor(() -> calls.size() >= 3);
		List<String> order = Arrays.asList("onSurfaceCreated", "onSurfaceChanged", "onDrawFrame");
		for (int i = 0; i < 3; i++) {
			assertEquals(order.get(i), calls.get(i)[0]);
			assertSame(thread, calls.get(i)[1]);
		}
		// onSurfaceChanged receives (gl, width, height), so indexes 1 and 2 hold the surface size.
		Object[] size = (Object[]) calls.get(1)[2];
		assertTrue((Integer) size[1] > 0 && (Integer) size[2] > 0);
		// The config given to onSurfaceCreated is MainEngine's: RGB 888, no alpha, OpenGL ES 2.
		EGL10 egl = (EGL10) EGLContext.getEGL();
		// Index 1 of onSurfaceCreated's arguments is the EGLConfig the thread chose.
		EGLConfig config = (EGLConfig) ((Object[]) calls.get(0)[2])[1];
		int[] value = new int[1];
		for (int[] attrib : new int[][] {{EGL10.EGL_RED_SIZE, 8}, {EGL10.EGL_ALPHA_SIZE, 0}, {EGL10.EGL_RENDERABLE_TYPE, 4}}) {
			egl.eglGetConfigAttrib(egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), config, attrib[0], value);
			assertEquals(attrib[1], value[0]);
		}

		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		for (int i = 0; i < 3; i++) {
			// name is copied into a local so each lambda captures its own value. The recorded
			// string shows both the order and whether the event ran on the GL thread.
			String name = "event" + i;
			((GLWallpaperService.GLEngine) engine).queueEvent(() -> events.add(name + (Thread.currentThread() == thread)));
		}
		EngineHost.waitFor(() -> events.size() == 3);
		assertEquals(Arrays.asList("event0true", "event1true", "event2true"), events);

		// Paused, the thread holds no EGL; resumed, the fresh context gets onSurfaceCreated even
		// when the pass that started it runs queued events first.
		GLWallpaperService.GLEngine gl = (GLWallpaperService.GLEngine) engine;
		gl.onPause();
		Object[] heldWhilePaused = new Object[1];
		// Runs on the GL thread while paused. It reads eglHeld, then resumes and queues an empty
		// event, so the pass that brings EGL back also has a queued event to run first.
		gl.queueEvent(() -> {
			calls.clear();
			heldWhilePaused[0] = ReflectionHelpers.getField(thread, "eglHeld");
			gl.onResume();
			gl.queueEvent(() -> { });
		});
		EngineHost.waitFor(() -> heldWhilePaused[0] != null && calls.size() >= 3);
		// Getting false rather than null shows the field was read while paused and that it held no
		// EGL.
		assertEquals(false, heldWhilePaused[0]);
		for (int i = 0; i < 3; i++) {
			assertEquals(order.get(i), calls.get(i)[0]);
		}

		// isAlive is checked right afterwards with no wait, so detach must return only after the
		// thread has ended.
		engine.detach();
		assertFalse(thread.isAlive());
	}
}
