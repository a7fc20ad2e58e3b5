package app.wallpaper.gl;

import android.opengl.GLSurfaceView.EGLConfigChooser;
import android.opengl.GLSurfaceView.EGLContextFactory;
import android.opengl.GLSurfaceView.EGLWindowSurfaceFactory;
import android.opengl.GLSurfaceView.GLWrapper;
import android.opengl.GLSurfaceView.Renderer;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Wallpaper service whose engines draw on a GLThread.
 */
public class GLWallpaperService extends WallpaperService{

	@Override
	public Engine onCreateEngine(){
		return new GLEngine();
	}

	public class GLEngine extends Engine{

		private GLThread glThread;
		private EGLConfigChooser configChooser;
		private EGLContextFactory contextFactory;
		private EGLWindowSurfaceFactory windowSurfaceFactory;
		private GLWrapper glWrapper;
		private int eglContextClientVersion;

		/**
		 * Hiding the wallpaper pauses the thread, so it releases its EGL surface and stops
		 * drawing.
		 */
		@Override
		public void onVisibilityChanged(boolean visible){
			if(visible){
				onResume();
			}else{
				onPause();
			}
			super.onVisibilityChanged(visible);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder){
			super.onCreate(surfaceHolder);
		}

		@Override
		public void onDestroy(){
			super.onDestroy();
			// setRenderer must have run first, because glThread is null until then. Blocks until
			// the render thread ends.
			glThread.requestExitAndWait();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,int height){
			// A new size marks the EGL surface for recreation and triggers onSurfaceChanged before
			// the next frame.
			glThread.setSize(width, height);
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder){
			glThread.surfaceCreated(holder);
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder){
			// Blocks until the render thread lets go of the surface, so the holder is not drawn to
			// after it is destroyed.
			glThread.onSurfaceDestroyed();
			super.onSurfaceDestroyed(holder);
		}

		/**
		 * Set the renderer and start the GL thread.
		 * Can only be called once, and must be called before a surface is created.
		 * The renderer's methods are called on the GL thread.
		 * A config chooser, context factory or window surface factory that has not
		 * been set is replaced by a default one.
		 * 
		 * @param renderer the renderer drawing the wallpaper
		 */
		public void setRenderer(Renderer renderer){
			checkRenderThreadState();
			if(configChooser == null){
				// The defaults are built from eglContextClientVersion, so
				// setEGLContextClientVersion must be called before this to take effect.
				configChooser = new ConfigChoosers.ComponentSizeChooser(true,eglContextClientVersion);
			}
			if(contextFactory == null){
				contextFactory = new ContextFactory(eglContextClientVersion);
			}
			if(windowSurfaceFactory == null){
				windowSurfaceFactory = new DefaultWindowSurfaceFactory();
			}
			glThread = new GLThread(renderer, configChooser, contextFactory, windowSurfaceFactory, glWrapper);
			glThread.start();
		}

		/**
		 * Set the configChooser
		 * @param configChooser
		 */
		public void setEGLConfigChooser(EGLConfigChooser configChooser){
			checkRenderThreadState();
			this.configChooser = configChooser;
		}
		
		/**
		 * Set the configChooser from the given component sizes
		 */
		public void setEGLConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
	        // The chooser captures the client version set at the time of this call.
	        setEGLConfigChooser(new ConfigChoosers.SimpleConfigChooser(r, g, b, a, depth, stencil, eglContextClientVersion));
	    }

		 
	    /**
	     * Set the EGL context client version
		 * @param version
		 */
		public void setEGLContextClientVersion(int version){
			checkRenderThreadState();
			this.eglContextClientVersion = version;
		}

	    /**
	     * Set the rendering mode. When renderMode is
	     * RENDERMODE_CONTINUOUSLY, the renderer is called
	     * repeatedly to re-render the scene. When renderMode
	     * is RENDERMODE_WHEN_DIRTY, the renderer only rendered when the surface
	     * is created, or when requestRender is called. Defaults to RENDERMODE_WHEN_DIRTY.
	     * 
	     * @param renderMode one of the RENDERMODE_X constants
	     * @see GLThread#RENDERMODE_CONTINUOUSLY
	     * @see GLThread#RENDERMODE_WHEN_DIRTY
	     */
		public void setRenderMode(int renderMode){
			// glThread is null until setRenderer has been called.
			glThread.setRenderMode(renderMode);
		}

		/**
		 * Request that the renderer render a frame.
		 * This method is typically used when the render mode has been set to
		 * RENDERMODE_WHEN_DIRTY.
		 */
		public void requestRender(){
			glThread.requestRender();
		}

		public void onPause(){
			glThread.onPause();
		}

		public void onResume(){
			glThread.onResume();
		}

	    /**
	     * Queue a runnable to be run on the GL rendering thread.
	     * Must not be called before a renderer has been set.
	     * @param r the runnable to be run on the GL rendering thread.
	     */
		public void queueEvent(Runnable r){
			glThread.queueEvent(r);
		}

		private void checkRenderThreadState(){
			// Configuration setters work only before the render thread exists.
			if(glThread != null){
				throw new IllegalStateException("setRenderer has already been called for this instance.");
			}
		}

	}

}
