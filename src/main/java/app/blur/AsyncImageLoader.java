package app.blur;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by index on one worker thread and hands each result over through a Scheduler.
 * While stopped, the newest result waits and is handed over when started again.
 */
public abstract class AsyncImageLoader {

	/**
	 * Runs hand-overs where the renderer may be changed, for example on the GL queue.
	 */
	public interface Scheduler {
		void post(Runnable runnable);
	}

	private final Scheduler scheduler;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private int requestedIndex = -1;
	private boolean started = true;
	/** The hand-over held back while stopped; a newer one replaces it. */
	Runnable pending;

	protected AsyncImageLoader(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	/**
	 * Loads the image at index on the worker. Without force, a request for the index asked for
	 * last is skipped; with force it is loaded again.
	 */
	public void loadAsync(boolean force, final int index) {
		if (!force && index == requestedIndex) {
			return;
		}
		requestedIndex = index;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				Runnable handOver = load(index);
				if (handOver != null) {
					handOver(handOver);
				}
			}
		});
	}

	/**
	 * Runs on the worker. Returns the work that hands the loaded image over, to be run through
	 * the scheduler, or null when nothing could be loaded.
	 */
	protected abstract Runnable load(int index);

	private synchronized void handOver(Runnable handOver) {
		if (started) {
			scheduler.post(handOver);
		} else {
			pending = handOver;
		}
	}

	public synchronized void setStarted(boolean started) {
		this.started = started;
		if (started && pending != null) {
			scheduler.post(pending);
			pending = null;
		}
	}

	/**
	 * Ends the worker for good; nothing is handed over afterwards.
	 */
	public synchronized void stop() {
		worker.shutdownNow();
		started = false;
		pending = null;
	}
}
