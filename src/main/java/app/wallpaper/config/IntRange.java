/*
 * Stores a start and end value, set only at construction.
 */
package app.wallpaper.config;

public class IntRange {

	private int start;
	private int end;

	public IntRange(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
