/*
 * Process-wide singleton that fans wallpaper progress and finish events out to registered
 * listeners, with registration and dispatch synchronized on the one instance.
 */
package com.bramevik.livewallpaper.setter;

import java.util.ArrayList;
import java.util.List;

public final class WallpaperEventBus {
	private static WallpaperEventBus instance;
	private static List<WallpaperListener> listeners;

	public synchronized static WallpaperEventBus getInstance() {
		if (instance == null) {
			instance = new WallpaperEventBus();
		}
		return instance;
	}

	private WallpaperEventBus() {
		listeners = new ArrayList<WallpaperListener>();
	}

	public synchronized void addListener(WallpaperListener l) {
		// Duplicates are kept, so a listener added twice is called twice, and remove drops only
		// one occurrence.
		listeners.add(l);
	}

	public synchronized void removeListener(WallpaperListener l) {
		listeners.remove(l);
	}

	public synchronized void dispatchProgress(int index) {
		// Callbacks run inside this loop while the lock is held, so they must not add or remove
		// listeners.
		for (WallpaperListener l : listeners) {
			if (l != null) {
				l.onProgress(index);
			}
		}
	}

	public synchronized void dispatchFinished(boolean ok) {
		for (WallpaperListener l : listeners) {
			if (l != null) {
				l.onFinished(ok);
			}
		}
	}
}
