/*
 * Runs a render loop on its own thread that drives a Renderer on an EGL surface. Public methods,
 * called from other threads, set flags under the threadManager monitor and call notifyAll. The
 * loop waits on that monitor until it has a surface, is not paused, has a positive size, and has
 * either a render request or continuous mode. Each pass either runs queued events or draws a
 * frame, and requestExitAndWait stops the loop and joins the thread.
 */
package app.wallpaper.gl;

import android.opengl.GLSurfaceView.EGLConfigChooser;
import android.opengl.GLSurfaceView.EGLContextFactory;
import android.opengl.GLSurfaceView.EGLWindowSurfaceFactory;
import android.opengl.GLSurfaceView.GLWrapper;
import android.opengl.GLSurfaceView.Renderer;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

class GLThread extends Thread {

	/**
	 * Monitor that guards every state flag below; all waits and wakeups go through it.
	 */
	private final GLThreadManager threadManager;
	private boolean paused;
	private boolean hasSurface;
	public SurfaceHolder surfaceHolder;
	/**
	 * Set once the EGL surface is dropped after surface loss; onSurfaceDestroyed blocks until it
	 * is true.
	 */
	private boolean surfaceReleased;
	private boolean eglHeld;
	private EglHelper eglHelper;
	/**
	 * Starts true so the first drawn pass creates the EGL surface.
	 */
	private boolean sizeChanged = true;
	private boolean workPending;
	private ArrayList<Runnable> eventQueue = new ArrayList<Runnable>();

	GLThread(Renderer renderer, EGLConfigChooser chooser, EGLContextFactory factory, EGLWindowSurfaceFactory surfaceFactory, GLWrapper wrapper) {
		threadManager = new GLThreadManager();
		this.renderer = renderer;
		this.configChooser = chooser;
		this.contextFactory = factory;
		this.surfaceFactory = surfaceFactory;
		this.glWrapper = wrapper;
	}

	@Override
	public void run() {
		setName("GLThread " + getId());
		try {
			guardedRunLoop();
		} catch (InterruptedException e) {
		} finally {
			// Marks the exit and wakes any caller blocked in onSurfaceDestroyed.
			threadManager.threadExiting(this);
		}
	}

	/**
	 * Caller must hold the threadManager lock; eglHeld makes a repeat call do nothing.
	 */
	private void releaseEglSurfaceLocked() {
		if (eglHeld) {
			eglHeld = false;
			eglHelper.destroySurface();
			threadManager.releaseEglContextLocked(this);
		}
	}

	private void guardedRunLoop() throws InterruptedException {
		eglHelper = new EglHelper(configChooser, contextFactory, surfaceFactory, glWrapper);

		// Renderer callbacks still owed; both are due before the first frame.
		boolean callSurfaceChanged = true;
		boolean callSurfaceCreated = true;
		GL10 gl = null;
		// Kept across passes, so a fresh EGL start still forces onSurfaceCreated when its pass
		// breaks out to run queued events first.
		boolean createEglContext = false;
		try {
			renderLoop:
			while (true) {
				if (shouldExit()) {
					return;
				}

				boolean createEglSurface;
				boolean runEvents;
				int w;
				int h;
				synchronized (threadManager) {
					while (true) {

						// Manage acquiring and releasing the SurfaceView
						// surface and the EGL surface.
						if (paused) {
							releaseEglSurfaceLocked();
						}
						if (!hasSurface) {
							if (!surfaceReleased) {
								releaseEglSurfaceLocked();
								surfaceReleased = true;
								threadManager.notifyAll();
							}
						} else if (!paused && !eglHeld && threadManager.tryAcquire(this)) {
							eglHeld = true;
							eglHelper.start();
							requestRender = true;
							createEglContext = true;
						}

						// Check if we need to wait. If not, we break
						// and execute the code below to do work.
						if (exitRequested) {
							return;
						}
						// Queued events take priority over drawing; w and h are zeroed because no
						// frame is drawn.
						if (workPending) {
							workPending = false;
							runEvents = true;
							createEglSurface = false;
							h = 0;
							w = 0;
							break;
						}
						if (paused || !hasSurface || !eglHeld || width <= 0 || height <= 0
								|| (!requestRender && renderMode != RENDERMODE_CONTINUOUSLY)) {
							threadManager.wait();
							continue;
						}
						// Size and flags are snapshotted under the lock so drawing runs without
						// holding it.
						createEglSurface = sizeChanged;
						w = width;
						h = height;
						sizeChanged = false;
						requestRender = false;
						// A surface that returns after release needs a new EGL surface.
						if (hasSurface && surfaceReleased) {
							surfaceReleased = false;
							threadManager.notifyAll();
							createEglSurface = true;
						}
						runEvents = false;
						break;
					}
				}

				if (runEvents) {
					// Drains the queue in order; when it is empty the outer loop resumes, and if
					// an exit is requested the thread ends.
					do {
						Runnable event = takeEvent();
						if (event == null) {
							continue renderLoop;
						}
						event.run();
					} while (!shouldExit());
					return;
				}

				if (createEglContext) {
					createEglSurface = true;
					callSurfaceCreated = true;
					createEglContext = false;
				}

				// A new surface always triggers onSurfaceChanged with the snapshotted size.
				if (createEglSurface) {
					gl = (GL10) eglHelper.createSurface(surfaceHolder);
					callSurfaceChanged = true;
				}

				if (callSurfaceCreated) {
					renderer.onSurfaceCreated(gl, eglHelper.config);
					callSurfaceCreated = false;
				}

				if (callSurfaceChanged) {
					renderer.onSurfaceChanged(gl, w, h);
					callSurfaceChanged = false;
				}

				if ((w > 0) && (h > 0)) {
					renderer.onDrawFrame(gl);
					eglHelper.swap();

					// Pauses between frames, limiting continuous mode to about 100 frames per
					// second.
					Thread.sleep(10);
				}

			}
		} finally {
			// Teardown runs on every exit path, including an interrupt.
			synchronized (threadManager) {

				releaseEglSurfaceLocked();

				eglHelper.finish();
			}
		}
	}

	private boolean shouldExit() {
		synchronized (threadManager) {
			return exitRequested;
		}
	}

	public void setRenderMode(int renderMode) {
		// Only 0 and 1 are accepted.
		if (!((RENDERMODE_WHEN_DIRTY <= renderMode && renderMode <= RENDERMODE_CONTINUOUSLY))) {
			throw new IllegalArgumentException("renderMode");
		}
		synchronized (threadManager) {
			this.renderMode = renderMode;
			if (renderMode == RENDERMODE_CONTINUOUSLY) {
				threadManager.notifyAll();
			}
		}
	}

	public void requestRender() {
		synchronized (threadManager) {
			requestRender = true;
			threadManager.notifyAll();
		}
	}

	public void surfaceCreated(SurfaceHolder hld) {
		// Set outside the lock; the loop reads it when it creates the EGL surface.
		this.surfaceHolder = hld;
		synchronized (threadManager) {
			hasSurface = true;
			threadManager.notifyAll();
		}
	}

	public void onSurfaceDestroyed() {
		synchronized (threadManager) {
			hasSurface = false;
			threadManager.notifyAll();
			// Blocks the caller until the loop has released the surface, the thread has died or an
			// exit is requested.
			while ((!surfaceReleased) && (isAlive()) && (!exitRequested)) {
				try {
					threadManager.wait();
                } catch (InterruptedException e) {
                    currentThread().interrupt();
                }
			}
		}
	}

	public void onPause() {
		synchronized (threadManager) {
			paused = true;
			threadManager.notifyAll();
		}
	}

	public void onResume() {
		synchronized (threadManager) {
			paused = false;
			requestRender = true;
			threadManager.notifyAll();
		}
	}

	public void setSize(int w, int h) {
		synchronized (threadManager) {
			width = w;
			height = h;
			sizeChanged = true;
			threadManager.notifyAll();
		}
	}

	public void requestExitAndWait() {
		synchronized (threadManager) {
			exitRequested = true;
			threadManager.notifyAll();
		}
		try {
			join();
        } catch (InterruptedException ex) {
            currentThread().interrupt();
        }
	}

	public void queueEvent(Runnable r) {
		// Lock order is this, then threadManager; takeEvent locks only this.
		synchronized (this) {
			eventQueue.add(r);
			synchronized (threadManager) {
				workPending = true;
				threadManager.notifyAll();
			}
		}
	}

	private Runnable takeEvent() {
		synchronized (this) {
			return eventQueue.size() > 0 ? eventQueue.remove(0) : null;
		}
	}

	public boolean exitRequested = false;
	private boolean requestRender = true;
	public static final int RENDERMODE_WHEN_DIRTY = 0;
	public static final int RENDERMODE_CONTINUOUSLY = 1;
	private int renderMode = RENDERMODE_WHEN_DIRTY;
	private int width = 0;
	private int height = 0;
	private Renderer renderer;
	private EGLConfigChooser configChooser;
	private EGLContextFactory contextFactory;
	private EGLWindowSurfaceFactory surfaceFactory;
	private GLWrapper glWrapper;

	private class GLThreadManager {

		public synchronized void threadExiting(GLThread thread) {
			thread.exitRequested = true;
			if (eglOwner == thread) {
				eglOwner = null;
			}
			notifyAll();
		}

		/**
		 * Ownership is kept in eglOwner of the enclosing thread; a repeat acquire by the owner
		 * succeeds.
		 */
		public synchronized boolean tryAcquire(GLThread thread) {
			if ((eglOwner == thread) || (eglOwner == null)) {
				eglOwner = thread;
				notifyAll();
				return true;
			}

			return false;
		}

		public synchronized void releaseEglContextLocked(GLThread thread) {
			if (eglOwner == thread) {
				eglOwner = null;
			}
			notifyAll();
		}

	}

	private GLThread eglOwner;

}
