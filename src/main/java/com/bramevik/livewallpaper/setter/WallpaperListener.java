/*
 * Receives progress for an index and a final success flag from the event bus.
 */
package com.bramevik.livewallpaper.setter;

public interface WallpaperListener {
	void onProgress(int index);

	void onFinished(boolean ok);
}
