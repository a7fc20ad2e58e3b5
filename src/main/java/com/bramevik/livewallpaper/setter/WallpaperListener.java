package com.bramevik.livewallpaper.setter;

public interface WallpaperListener {
	void onProgress(int percent);

	void onFinished(boolean ok);
}
