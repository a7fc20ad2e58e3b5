package app.wallpaper.gl;

import android.opengl.GLSurfaceView.EGLConfigChooser;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * EGL config choosers for GLEngine.
 */
public class ConfigChoosers {

	private static final int EGL_OPENGL_ES2_BIT = 4;

	private ConfigChoosers() {
	}

	/**
	 * Asks EGL for configs with at least the given sizes (renderable by OpenGL ES 2 when the
	 * client version is 2) and picks the one closest to them: the smallest sum of differences over
	 * red, green, blue, alpha, depth and stencil, the first on a tie.
	 */
	public static class SimpleConfigChooser implements EGLConfigChooser {

		private final int[] sizes;
		private final int[] configSpec;

		public SimpleConfigChooser(int r, int g, int b, int a, int depth, int stencil, int clientVersion) {
			sizes = new int[] {r, g, b, a, depth, stencil};
			int[] spec = {
					EGL10.EGL_RED_SIZE, r,
					EGL10.EGL_GREEN_SIZE, g,
					EGL10.EGL_BLUE_SIZE, b,
					EGL10.EGL_ALPHA_SIZE, a,
					EGL10.EGL_DEPTH_SIZE, depth,
					EGL10.EGL_STENCIL_SIZE, stencil,
					EGL10.EGL_NONE};
			if (clientVersion == 2) {
				spec = Arrays.copyOf(spec, spec.length + 2);
				spec[12] = EGL10.EGL_RENDERABLE_TYPE;
				spec[13] = EGL_OPENGL_ES2_BIT;
				spec[14] = EGL10.EGL_NONE;
			}
			configSpec = spec;
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			int[] num = new int[1];
			if (!egl.eglChooseConfig(display, configSpec, null, 0, num) || num[0] <= 0) {
				throw new IllegalArgumentException("No configs match configSpec");
			}
			EGLConfig[] configs = new EGLConfig[num[0]];
			if (!egl.eglChooseConfig(display, configSpec, configs, configs.length, num)) {
				throw new IllegalArgumentException("eglChooseConfig failed");
			}
			int[] attribs = {
					EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE,
					EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE};
			int[] value = new int[1];
			EGLConfig best = null;
			int bestDistance = Integer.MAX_VALUE;
			for (int i = 0; i < num[0]; i++) {
				int distance = 0;
				for (int k = 0; k < attribs.length; k++) {
					value[0] = 0;
					egl.eglGetConfigAttrib(display, configs[i], attribs[k], value);
					distance += Math.abs(value[0] - sizes[k]);
				}
				if (distance < bestDistance) {
					best = configs[i];
					bestDistance = distance;
				}
			}
			return best;
		}
	}

	/**
	 * Default chooser: 8 bits each for red, green and blue, no alpha or stencil, and a 16-bit
	 * depth buffer when withDepthBuffer is true.
	 */
	public static class ComponentSizeChooser extends SimpleConfigChooser {

		public ComponentSizeChooser(boolean withDepthBuffer, int clientVersion) {
			super(8, 8, 8, 0, withDepthBuffer ? 16 : 0, 0, clientVersion);
		}
	}
}
