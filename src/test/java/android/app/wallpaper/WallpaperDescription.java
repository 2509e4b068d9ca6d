package android.app.wallpaper;

/**
 * An Android 16 class that Robolectric 4.18.1's ShadowWallpaperManager names in its methods;
 * android-all 15 lacks it, and without it WallpaperManager cannot load under Robolectric.
 */
public final class WallpaperDescription {
}
