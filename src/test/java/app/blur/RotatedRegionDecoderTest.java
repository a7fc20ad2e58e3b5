/*
 * Checks that the decoder swaps width and height for quarter turns, and that a region given in
 * rotated coordinates returns the matching source pixels. A four-quadrant PNG is encoded once and
 * decoded afresh for each rotation.
 */
package app.blur;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RotatedRegionDecoderTest {

	@Test
	public void decodesTopHalfInRotatedCoordinates() {
		// 40x20 PNG: red top-left, green top-right, blue bottom-left, white bottom-right.
		Bitmap src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(src);
		int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
		Paint paint = new Paint();
		for (int i = 0; i < 4; i++) {
			paint.setColor(colours[i]);
			// Quadrant i sits at column i % 2 and row i / 2, each 20x10. For i = 3 that gives the
			// rectangle from (20, 10) to (40, 20).
			canvas.drawRect(i % 2 * 20, i / 2 * 10, i % 2 * 20 + 20, i / 2 * 10 + 10, paint);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		src.compress(Bitmap.CompressFormat.PNG, 100, png);

		// rotation, then the colours of the left and right quarter of the rotated top half
		int[][] cases = {
				{0, Color.RED, Color.GREEN},
				{90, Color.BLUE, Color.RED},
				{180, Color.WHITE, Color.BLUE},
				{270, Color.GREEN, Color.WHITE},
		};
		for (int[] c : cases) {
			// Each case wraps the same bytes in a new stream, because a stream that has been read
			// once is at its end.
			RotatedRegionDecoder decoder = RotatedRegionDecoder.create(new ByteArrayInputStream(png.toByteArray()), c[0]);
			int w = decoder.getWidth();
			int h = decoder.getHeight();
			assertEquals("width at " + c[0], c[0] % 180 == 0 ? 40 : 20, w);
			assertEquals("height at " + c[0], c[0] % 180 == 0 ? 20 : 40, h);

			Bitmap top = decoder.decodeRegion(new Rect(0, 0, w, h / 2), new BitmapFactory.Options());
			assertEquals(w, top.getWidth());
			assertEquals(h / 2, top.getHeight());
			// Samples at a quarter of the width and height land in the middle of each quadrant of
			// the rotated top half. At 90 degrees w is 20 and h is 40, so the samples fall at (5,
			// 10) and (15, 10).
			assertEquals("left at " + c[0], c[1], top.getPixel(w / 4, h / 4));
			assertEquals("right at " + c[0], c[2], top.getPixel(w * 3 / 4, h / 4));
			decoder.close();
		}
	}
}
