/*
 * Checks BlurUtil.blurBitmapScaled on an 80x20 bitmap that is black in columns 0 to 39 and white
 * beyond. Scaled by 0.5, the result is 40x10 and keeps pure colours at its outer columns. Black
 * and white mix across the edge, and the source bitmap is left unchanged.
 */
package com.bramevik.livewallpaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlurUtilTest {

    @Test
    public void scalesAndBlursASharpEdge() {
        Bitmap src = Bitmap.createBitmap(80, 20, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.WHITE);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                src.setPixel(x, y, Color.BLACK);
            }
        }

        // With scale 0.5 the 80x20 source becomes 40x10, and the black to white edge falls between
        // columns 19 and 20.
        Bitmap out = BlurUtil.blurBitmapScaled(RuntimeEnvironment.getApplication(), src, 3, 0.5f);

        assertEquals(40, out.getWidth());
        assertEquals(10, out.getHeight());
        // Far from the edge the colours stay; next to it black and white mix.
        assertEquals(0, Color.red(out.getPixel(0, 5)));
        assertEquals(255, Color.red(out.getPixel(39, 5)));
        // Both edge columns must be grey, more than 20 away from either extreme, with the left one
        // darker.
        int left = Color.red(out.getPixel(19, 5));
        int right = Color.red(out.getPixel(20, 5));
        assertTrue(left + " " + right, left > 20 && left < right && right < 235);
        // Source pixel 39 is still black, so the blur wrote into a new bitmap.
        assertEquals(Color.BLACK, src.getPixel(39, 5));
    }
}
