/*
 * Creates and destroys the EGL contexts of the GL engine's thread, with the client version given
 * at construction deciding the attribute list.
 */
package app.wallpaper.gl;

import android.opengl.GLSurfaceView.EGLContextFactory;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Default context factory: a context of the given client version, or the EGL default when the
 * version is 0.
 */
public class ContextFactory implements EGLContextFactory {

	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	private final int clientVersion;

	public ContextFactory(int clientVersion) {
		this.clientVersion = clientVersion;
	}

	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
		int[] attribs = {EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL10.EGL_NONE};
		// Version 0 passes a null attribute list, so EGL uses its default. EGL_NO_CONTEXT shares
		// nothing, so textures from an earlier context are gone in the new one.
		return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, clientVersion != 0 ? attribs : null);
	}

	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
		egl.eglDestroyContext(display, context);
	}
}
