package app.wallpaper.core;

/**
 * Posted on the event bus when a new image has reached the renderer, so a frame is requested.
 */
public class RefreshEvent {
}
