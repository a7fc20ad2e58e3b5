/*
 * Stores an int mode and an active flag, set at construction.
 */
package app.wallpaper.config;

public class ModeSetting {

	private int mode;
	private boolean active;

	public ModeSetting(int mode, boolean active) {
		this.mode = mode;
		this.active = active;
	}
}
