/*
 * Decodes rectangles of an image stream as if the image were turned by a fixed right angle.
 * decodeRegion maps a rect given in turned coordinates back to source pixels and decodes that
 * area. It then trims a reused inBitmap result to the area's size and turns the bitmap. getWidth
 * and getHeight report the turned size, and close releases the decoder and the stream.
 */
package app.blur;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;

import app.anim.TagHelper;

import java.io.IOException;
import java.io.InputStream;

public class RotatedRegionDecoder {

	private static final String TAG = TagHelper.tagFor(RotatedRegionDecoder.class);

	private InputStream stream;
	private volatile BitmapRegionDecoder decoder;
	private int imageWidth;
	private int imageHeight;
	private int rotation;
	private Matrix rotationMatrix;
	/**
	 * Scratch rect reused by every decodeRegion call; the synchronized methods keep one call from
	 * overwriting it during another.
	 */
	private Rect regionRect;
	private boolean loaded;

	private RotatedRegionDecoder(InputStream is) {
		this.loaded = false;
		this.rotation = 0;
		this.regionRect = new Rect();
		this.stream = is;

		// If opening fails, loaded stays false and create returns null.
		try {
			this.decoder = BitmapRegionDecoder.newInstance(is, false);
			this.imageWidth = this.decoder.getWidth();
			this.imageHeight = this.decoder.getHeight();
			this.loaded = true;
		} catch(IOException e) {

		}
	}

	public static RotatedRegionDecoder create(InputStream is, int rotation) {
		if(is == null) return null;

		RotatedRegionDecoder rd = new RotatedRegionDecoder(is);
		if(!rd.loaded) return null;

		rd.rotation = rotation;
		// Only a nonzero angle builds a matrix, so angle 0 skips the turn step in decodeRegion.
		if(rd.rotation != 0) {
			rd.rotationMatrix = new Matrix();
			rd.rotationMatrix.postRotate(rotation);
		}

		return rd;
	}

	public synchronized Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {

		// Null options or an inSampleSize below 1 both count as 1.
		int sampleSize = Math.max(1, options != null ? options.inSampleSize : 1);

		int inBitmapRegionWidth = -1;
		int inBitmapRegionHeight = -1;
		if(options != null && options.inBitmap != null) {
			// Source-pixel area the reused bitmap can hold; for example, 256x256 at sample 2
			// covers 512x512.
			inBitmapRegionWidth = options.inBitmap.getWidth() * sampleSize;
			inBitmapRegionHeight = options.inBitmap.getHeight() * sampleSize;
		}

		switch(this.rotation) {
			case 90:
				// A 400x300 image at 90 with rect (0,0,100,50) maps to (0,200,50,300). Any angle
				// other than 90, 180 or 270 uses the rect as it is.
				this.regionRect.set(rect.top, this.imageHeight - rect.right, rect.bottom, this.imageHeight - rect.left);
				break;
			case 180:
				this.regionRect.set(this.imageWidth - rect.right, this.imageHeight - rect.bottom, this.imageWidth - rect.left, this.imageHeight - rect.top);
				break;
			case 270:
				this.regionRect.set(this.imageWidth - rect.bottom, rect.left, this.imageWidth - rect.top, rect.right);
				break;
			default:
				this.regionRect.set(rect);
				break;
		}

		Bitmap result = decoder.decodeRegion(this.regionRect, options);

		// Adjust result
		if(options != null && options.inBitmap != null) {
			// A region of a different size, say 300x512 at sample 2, is cropped to 150x256; the
			// caller's inBitmap is not recycled here.
			if(this.regionRect.width() != inBitmapRegionWidth || this.regionRect.height() != inBitmapRegionHeight) {
				if(!result.isRecycled()) {
					Bitmap tmp = Bitmap.createBitmap(result, 0, 0, this.regionRect.width() / sampleSize, this.regionRect.height() / sampleSize);
					if(result != options.inBitmap) {
						result.recycle();
					}
					result = tmp;
				}
				// If the decoded bitmap was already recycled, an empty one of the wanted size
				// takes its place.
				if(result.isRecycled()) {
					result = Bitmap.createBitmap(this.regionRect.width() / sampleSize, this.regionRect.height() / sampleSize, options.inPreferredConfig);
				}
			}
		}

		if(this.rotationMatrix != null) {
			// The filtered turn yields a new bitmap, and the old one is recycled unless it is the
			// caller's inBitmap.
			Bitmap tmp = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), this.rotationMatrix, true);
			if(options == null || result != options.inBitmap) {
				result.recycle();
			}
			result = tmp;
		}

		return result;
	}

	public synchronized int getWidth() {
		// A quarter turn swaps the reported width and height.
		if(this.rotation == 90 || this.rotation == 270) {
			return this.imageHeight;
		} else {
			return this.imageWidth;
		}
	}

	public synchronized int getHeight() {
		if(this.rotation == 90 || this.rotation == 270) {
			return this.imageWidth;
		} else {
			return this.imageHeight;
		}
	}

	public synchronized void close() {
		// A failure while closing the stream is ignored.
		this.decoder.recycle();
		this.decoder = null;
		try {
			this.stream.close();
		} catch(IOException e) {

		}
	}

}
