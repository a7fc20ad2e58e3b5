/*
 * Wraps one boolean value, set once by the constructor.
 */
package app.wallpaper.config;

public class OptionFlag {
	private boolean value;

	public OptionFlag(boolean value) {
		this.value = value;
	}
}
