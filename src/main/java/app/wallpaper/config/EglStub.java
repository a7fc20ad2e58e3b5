package app.wallpaper.config;

/**
 * Empty class with no state or behavior.
 */
public class EglStub {
}
