package android.app.wallpaper;

/**
 * Host stand-in, not project code: Robolectric 4.18.1's ShadowWallpaperManager names this API 36
 * class in its method signatures, and android-all 15 (sdk 35) has no such class, so without it
 * WallpaperManager cannot even be initialised under Robolectric. Nothing on sdk 35 calls it.
 */
public final class WallpaperDescription {
}
