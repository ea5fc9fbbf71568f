package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in a method signature;
 * android-all 15 lacks it, and WallpaperManager then fails to load. This empty class lets it load.
 */
public final class WallpaperDescription {
}
