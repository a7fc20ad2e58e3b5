/*
 * Stores a width and height, set only at construction.
 */
package app.wallpaper.config;

public class IntPair {
	private int width;
	private int height;

	public IntPair(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
