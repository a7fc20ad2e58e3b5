package app.wallpaper.gl;

import android.opengl.GLSurfaceView.EGLConfigChooser;
import android.opengl.GLSurfaceView.EGLContextFactory;
import android.opengl.GLSurfaceView.EGLWindowSurfaceFactory;
import android.opengl.GLSurfaceView.GLWrapper;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * EGL display, config, context and window surface of one GLThread. Every method runs on that
 * thread.
 */
class EglHelper {

	private final EGLConfigChooser configChooser;
	private final EGLContextFactory contextFactory;
	private final EGLWindowSurfaceFactory surfaceFactory;
	private final GLWrapper glWrapper;

	private EGL10 egl;
	private EGLDisplay display;
	private EGLContext context;
	private EGLSurface surface;
	/** The config chosen on the first start; GLThread hands it to onSurfaceCreated. */
	EGLConfig config;

	EglHelper(EGLConfigChooser chooser, EGLContextFactory contextFactory, EGLWindowSurfaceFactory surfaceFactory, GLWrapper wrapper) {
		this.configChooser = chooser;
		this.contextFactory = contextFactory;
		this.surfaceFactory = surfaceFactory;
		this.glWrapper = wrapper;
	}

	/**
	 * Initializes the display and chooses the config when not done yet, then makes a new context.
	 * A context left from an earlier start is destroyed first, so each start gives a fresh one.
	 */
	public void start() {
		if (egl == null) {
			egl = (EGL10) EGLContext.getEGL();
		}
		if (display == null) {
			display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			if (display == EGL10.EGL_NO_DISPLAY) {
				display = null;
				throw new RuntimeException("eglGetDisplay failed");
			}
			if (!egl.eglInitialize(display, new int[2])) {
				throw new RuntimeException("eglInitialize failed");
			}
		}
		if (config == null) {
			config = configChooser.chooseConfig(egl, display);
		}
		if (context != null) {
			contextFactory.destroyContext(egl, display, context);
		}
		context = contextFactory.createContext(egl, display, config);
		if (context == null || context == EGL10.EGL_NO_CONTEXT) {
			context = null;
			throw new RuntimeException("createContext failed");
		}
	}

	/**
	 * Replaces the window surface with one for the holder and makes it current with the context.
	 * Returns the context's GL, wrapped when a GLWrapper was given.
	 */
	public GL createSurface(SurfaceHolder holder) {
		destroySurface();
		surface = surfaceFactory.createWindowSurface(egl, display, config, holder);
		if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
			surface = null;
			throw new RuntimeException("createWindowSurface failed");
		}
		if (!egl.eglMakeCurrent(display, surface, surface, context)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
		GL gl = context.getGL();
		if (glWrapper != null) {
			gl = glWrapper.wrap(gl);
		}
		return gl;
	}

	/**
	 * Posts the frame drawn on the current surface.
	 */
	public void swap() {
		egl.eglSwapBuffers(display, surface);
	}

	/**
	 * Unbinds the context and destroys the window surface, if there is one.
	 */
	public void destroySurface() {
		if (surface != null) {
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			surfaceFactory.destroySurface(egl, display, surface);
			surface = null;
		}
	}

	/**
	 * Destroys the context and terminates the display. Safe when start never ran.
	 */
	public void finish() {
		if (context != null) {
			contextFactory.destroyContext(egl, display, context);
			context = null;
		}
		if (display != null) {
			egl.eglTerminate(display);
			display = null;
		}
	}
}
