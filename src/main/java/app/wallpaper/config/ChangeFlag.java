/*
 * Holds a public mutable changed flag, read through isChanged.
 */
package app.wallpaper.config;

public class ChangeFlag {
	public boolean changed;

	public boolean isChanged() {
		return this.changed;
	}
}
