package android.app.wallpaper;

/**
 * Robolectric 4.18's wallpaper shadow refers to this API 36 class, which android-all 15 lacks;
 * without it WallpaperManager cannot load under sdk 35.
 */
public final class WallpaperDescription {
}
