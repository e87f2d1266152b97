package android.app.wallpaper;

/**
 * Test-only shim for the host: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 type
 * in its members, and the sdk 35 framework that the tests run on lacks it, so WallpaperManager
 * could not be loaded at all. Only its name is needed; nothing makes or reads one on sdk 35.
 */
public final class WallpaperDescription {
    /**
     * Private and empty: the type exists only so that classes naming it can load.
     */
    private WallpaperDescription() {
    }
}
