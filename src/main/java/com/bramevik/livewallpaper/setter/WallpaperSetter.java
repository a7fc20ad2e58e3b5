/*
 * Sets the device wallpaper from one of the bundled images on a background thread. The image at
 * the given index is fitted to twice the screen width by the screen height, optionally blurred,
 * compressed to JPEG and handed to WallpaperManager. Back on the main thread, a success also
 * suggests those dimensions, and the callback gets the outcome unless the task was cancelled.
 */
package com.bramevik.livewallpaper.setter;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.bramevik.livewallpaper.util.BlurUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class WallpaperSetter extends AsyncTask<Integer, Void, Boolean> {

	private Context context;
	private Callback callback;
	private boolean blur;

	public interface Callback {
		public void onResult(boolean result);
	}

	public WallpaperSetter(Context context, boolean blur) {
		this.context = context;
		this.blur = blur;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	private Bitmap loadBitmap(int index) {
		Bitmap src = null;
		try {
			// Twice the display width: 2160x1920 on a 1080x1920 screen. suggestDimensions uses the
			// same size.
			int maxWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 2f);
			int maxHeight = context.getResources().getDisplayMetrics().heightPixels;
			src = BitmapUtils.loadFittedBitmap(context, index, maxWidth, maxHeight);
			System.gc();
		} catch (Throwable e) {
		}

		return src;
	}

	private Bitmap blurBitmap(Bitmap src, float ratio, float blurRadius) {
		Bitmap blurred = BlurUtil.blurBitmapScaled(context, src, blurRadius, ratio);
		if (blurred != null && !blurred.isRecycled()) {
			Matrix matrix = new Matrix();
			// Scales the blur output by 1/ratio, which is 2.0 for the 0.5 used here, and recycles
			// the intermediate bitmap.
			float scale = 1.0f / ratio;
			matrix.setScale(scale, scale);
			Bitmap result = Bitmap.createBitmap(blurred, 0, 0, blurred.getWidth(), blurred.getHeight(), matrix, true);
			blurred.recycle();
			return result;
		}
		return null;
	}

	private boolean applyWallpaper(Bitmap bitmap) {
		boolean result = false;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * 2);
			// Quality-100 JPEG; the buffer starts at 2 KB and grows as needed.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {
				WallpaperManager wpm = WallpaperManager.getInstance(context);
				if (wpm != null) {
					byte[] bytes = bos.toByteArray();
					wpm.setStream(new ByteArrayInputStream(bytes));
					result = true;
				}
			}
		} catch (Throwable e) {
			result = false;
		}

		return result;
	}

	private void suggestDimensions() {
		WallpaperManager wpm = WallpaperManager.getInstance(context);
		if (wpm != null) {
			int maxWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 2f);
			int maxHeight = context.getResources().getDisplayMetrics().heightPixels;
			wpm.suggestDesiredDimensions(maxWidth, maxHeight);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		boolean ok = false;
		try {
			// params[0] is the image index; an index past the end falls back to the first image in
			// BitmapUtils.
			Bitmap src = loadBitmap(params[0]);
			if (null == src || src.isRecycled()) {
				return ok;
			}
			Bitmap wallpaper = null;
			if (blur) {
				wallpaper = blurBitmap(src, 0.5f, 5);
			}

			// If blurring was off or failed, the unblurred source is used; otherwise the source is
			// no longer needed and is recycled.
			if (null == wallpaper || wallpaper.isRecycled()) {
				wallpaper = src;
			} else {
				src.recycle();
			}

			ok = applyWallpaper(wallpaper);

			// The bitmap can be recycled here because its bytes were already copied into the
			// stream.
			wallpaper.recycle();
		} catch (Throwable e) {
			ok = false;
		}

		return ok;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		notifyResult(result);
	}

	protected void notifyResult(Boolean result) {
		// A cancelled task reports nothing, not even failure.
		if (isCancelled()) {
			return;
		}
		if (result) {
			suggestDimensions();
		}
		if (callback != null) {
			callback.onResult(result);
		}
	}

}
