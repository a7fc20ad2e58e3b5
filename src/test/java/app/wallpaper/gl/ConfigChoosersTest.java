/*
 * Tests the EGL config choosers against a fake EGL10 built with a dynamic proxy. The proxy answers
 * eglChooseConfig with a fixed list of configs and keeps the attribute list it was given in spec.
 * It treats every other call as an attribute query and writes the size from the table for that
 * config and attribute. Each assertion checks which config a chooser returns and, where useful,
 * what it asked for.
 */
package app.wallpaper.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigChoosersTest {

	/**
	 * The attribute list from the most recent eglChooseConfig call; every chooser call overwrites
	 * it.
	 */
	private int[] spec;

	/** An EGL offering these configs, each given as r, g, b, a, depth, stencil. */
	private EGL10 egl(EGLConfig[] configs, int[][] sizes) {
		int[] attribs = {EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE,
				EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE};
		return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
			if (method.getName().equals("eglChooseConfig")) {
				spec = (int[]) args[1];
				// A null config array means the caller only wants the count, and the count is
				// reported either way.
				if (args[2] != null) {
					System.arraycopy(configs, 0, args[2], 0, configs.length);
				}
				((int[]) args[4])[0] = configs.length;
				return true;
			}
			// Any other call is taken as eglGetConfigAttrib(display, config, attribute, value):
			// args[1] is the config, args[2] the attribute and args[3] the one-element output. An
			// attribute outside the six leaves the output untouched.
			int c = Arrays.asList(configs).indexOf(args[1]);
			for (int k = 0; k < attribs.length; k++) {
				if (attribs[k] == (Integer) args[2]) {
					((int[]) args[3])[0] = sizes[c][k];
				}
			}
			return true;
		});
	}

	@Test
	public void choosersPickTheConfigClosestToTheAskedSizes() {
		int[][] sizes = {{8, 8, 8, 8, 24, 8}, {8, 8, 8, 0, 24, 8}, {8, 8, 8, 0, 16, 0}, {8, 8, 8, 0, 0, 0}, {5, 6, 5, 0, 0, 0}};
		EGLConfig[] configs = new EGLConfig[sizes.length];
		for (int i = 0; i < configs.length; i++) {
			configs[i] = new EGLConfig() {
			};
		}
		EGL10 egl = egl(configs, sizes);

		// MainEngine's chooser: the exact RGB 888 config without depth, asked for OpenGL ES 2.
		assertSame(configs[3], new ConfigChoosers.SimpleConfigChooser(8, 8, 8, 0, 0, 0, 2).chooseConfig(egl, null));
		assertArrayEquals(new int[] {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_ALPHA_SIZE, 0, EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_STENCIL_SIZE, 0,
				EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_NONE}, spec);
		// Asking for 5, 6, 5 with nothing else matches only the last config exactly.
		assertSame(configs[4], new ConfigChoosers.SimpleConfigChooser(5, 6, 5, 0, 0, 0, 2).chooseConfig(egl, null));
		// The default chooser: RGB 888 with a 16-bit depth buffer, no renderable type for version 0.
		assertSame(configs[2], new ConfigChoosers.ComponentSizeChooser(true, 0).chooseConfig(egl, null));
		// Index 12 is where EGL_RENDERABLE_TYPE would begin after the six size pairs, so EGL_NONE
		// there shows that version 0 adds no renderable type.
		assertEquals(EGL10.EGL_NONE, spec[12]);

		try {
			// With no configs on offer, the chooser throws IllegalArgumentException rather than
			// returning null.
			new ConfigChoosers.ComponentSizeChooser(false, 2).chooseConfig(egl(new EGLConfig[0], new int[0][]), null);
			fail("no config to choose");
		} catch (IllegalArgumentException expected) {
		}
	}
}
