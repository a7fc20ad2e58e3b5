/*
 * Fixed two-color gradient palette, parsed from hex strings when the class loads.
 */
package com.bramevik.livewallpaper.setter;

import android.graphics.Color;

public class ThemeColors {

	public static final int[] gradientColors = new int[] { Color.parseColor("#45c8ff"), Color.parseColor("#7c54ff") };
}
