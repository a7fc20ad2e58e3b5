// Robolectric-4.18.1 host workaround: its wallpaper shadows name this API-36 class, absent from SDK 35.
package android.app.wallpaper;

public final class WallpaperDescription {
}
