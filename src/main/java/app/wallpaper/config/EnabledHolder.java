/*
 * Holds a package-visible enabled flag, read through isEnabled.
 */
package app.wallpaper.config;

public class EnabledHolder {
	boolean enabled;

	public boolean isEnabled() {
		return this.enabled;
	}
}
