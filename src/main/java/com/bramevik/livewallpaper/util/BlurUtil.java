package com.bramevik.livewallpaper.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs bitmaps in Java on their pixels, so it works on any API level and off the main thread.
 */
public class BlurUtil {

    /**
     * Returns a new bitmap: the source scaled by scale (0.5 halves each side), then blurred with
     * the given radius in pixels of the scaled image. Three box blur passes approximate a
     * Gaussian. The source is left as it is.
     */
    public static Bitmap blurBitmapScaled(Context context, Bitmap source, float radius, float scale) {
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        if (scaled != source) {
            scaled.recycle();
        }

        int r = Math.round(radius);
        if (r > 0) {
            int[] tmp = new int[pixels.length];
            for (int pass = 0; pass < 3; pass++) {
                // Each call blurs the rows and writes them transposed, so two calls cover both axes.
                blurRowsTransposed(pixels, tmp, width, height, r);
                blurRowsTransposed(tmp, pixels, height, width, r);
            }
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each channel over a window of 2r+1 pixels along each row, repeating the edge
     * pixels beyond the ends, and writes row y of in as column y of out.
     */
    private static void blurRowsTransposed(int[] in, int[] out, int width, int height, int r) {
        int window = 2 * r + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int c = in[row + Math.min(Math.max(i, 0), width - 1)];
                a += c >>> 24;
                red += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int x = 0; x < width; x++) {
                out[x * height + y] = ((a / window) << 24) | ((red / window) << 16) | ((g / window) << 8) | (b / window);
                int leaving = in[row + Math.max(x - r, 0)];
                int entering = in[row + Math.min(x + r + 1, width - 1)];
                a += (entering >>> 24) - (leaving >>> 24);
                red += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }
}
