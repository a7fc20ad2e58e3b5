/*
 * Decodes wallpaper images listed in a resource array and reshapes them into bitmaps of a
 * requested size. Images are decoded in two passes, with a sample size from calculateInSampleSize
 * to limit memory. A centered source rectangle sized by DeviceUtil.fitDimensions is then scaled
 * onto a new ARGB bitmap of the target size. cropRounded does the same for a given bitmap and also
 * masks its corners. Resource ids are read once and kept in a static array.
 */
package com.bramevik.livewallpaper.setter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bramevik.livewallpaper.no1.R;
import com.bramevik.livewallpaper.util.DeviceUtil;

public class BitmapUtils {
	/**
	 * Filled lazily by getResourceIds and kept for the life of the process.
	 */
	private static int[] resourceIds = null;

	public static Bitmap loadFittedBitmap(Context context, int index, int maxWidth, int maxHeight) {
		Bitmap bitmap = null;

		// Any Throwable, including an out-of-memory error, is swallowed, so the method returns
		// null instead of failing.
		try {
			Bitmap src = decodeSampledResource(context, index, maxWidth, maxHeight);
			if (null == src || src.isRecycled()) {
				return null;
			}

			int width = src.getWidth();
			int height = src.getHeight();
			Point p = DeviceUtil.fitDimensions(width, height, maxWidth, maxHeight);
			// Centering example: for a 2000-wide source and a 1500-wide crop, left is 250, so 250
			// pixels are trimmed on each side.
			int left = (width - p.x) / 2;
			int top = (height - p.y) / 2;
			Rect srcRect = new Rect(left, top, left + p.x, top + p.y);
			Rect dst = new Rect(0, 0, maxWidth, maxHeight);
			bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			canvas.drawBitmap(src, srcRect, dst, paint);

			System.gc();
		} catch (Throwable e) {
		}

		return bitmap;
	}

	public static Bitmap decodeSampledResource(Context context, int index, int reqWidth, int reqHeight) {
		int sourceResId = getResourceIdAt(context, index);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight and allocates no pixels; those values
		// set the sample size for the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), sourceResId, options);

		options.inJustDecodeBounds = false;
		options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		return BitmapFactory.decodeResource(context.getResources(), sourceResId, options);
	}

	public static Bitmap roundCorners(Bitmap bitmap, float roundPx) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, width, height);
		RectF rectF = new RectF(rect);

		paint.setColor(0xff424242);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps bitmap pixels only where the rounded rectangle was drawn, so the corners
		// stay transparent; only the mask's alpha matters, not its gray color.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	public static Bitmap cropRounded(Bitmap src, int maxWidth, int maxHeight, int cornerPx) {
		Bitmap bitmap = null;
		try {
			int width = src.getWidth();
			int height = src.getHeight();
			Point p = DeviceUtil.fitDimensions(width, height, maxWidth, maxHeight);
			int left = (width - p.x) / 2;
			int top = (height - p.y) / 2;
			Rect srcRect = new Rect(left, top, left + p.x, top + p.y);
			Rect dst = new Rect(0, 0, maxWidth, maxHeight);
			Bitmap tmpBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(tmpBitmap);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			canvas.drawBitmap(src, srcRect, dst, paint);

			bitmap = roundCorners(tmpBitmap, cornerPx);
			tmpBitmap.recycle();
		} catch (Throwable e) {
		}
		return bitmap;
	}

	public static int getResourceIdAt(Context context, int index) {
		int[] ids = getResourceIds(context);
		// An index at or past the end falls back to the first image; a negative index is not
		// handled and must not be passed.
		if (index < ids.length) {
			return ids[index];
		} else {
			return ids[0];
		}
	}

	public static int[] getResourceIds(Context context) {
		if (resourceIds == null) {
			TypedArray array = context.getResources().obtainTypedArray(R.array.pagers_image_id);
			if (array != null) {
				resourceIds = new int[array.length()];
				for (int i = 0; i < array.length(); i++) {
					// Entries that are not resource references fall back to wallpaper_image1.
					resourceIds[i] = array.getResourceId(i, R.drawable.wallpaper_image1);
				}
				array.recycle();
			}
		}
		return resourceIds;
	}

	public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;

		// A zero target dimension disables sampling and avoids division by zero below.
		if (reqHeight == 0 || reqWidth == 0)
			return inSampleSize;

		if (height > reqHeight || width > reqWidth) {
			float hScale = height / (float) reqHeight;
			float wScale = width / (float) reqWidth;
			float minScale = Math.min(hScale, wScale);
			// Sampling is skipped unless both ratios reach 2. For example, 4000x3000 against
			// 1080x1920 gives scales of 3.70 and 1.56, so 1 is returned.
			if (minScale < 2) {
				return inSampleSize;
			}
			if (width > height) {
				inSampleSize = Math.round(hScale);
			} else {
				inSampleSize = Math.round(wScale);
			}

			final float totalPixels = width * height;
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			// Raises the factor until the decoded pixel count fits within twice the target area.
			// For example, 4000x3000 against 1000x1000 starts at round(3) = 3, and 12,000,000 / 9
			// is under 2,000,000, so 3 stays.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}
}
