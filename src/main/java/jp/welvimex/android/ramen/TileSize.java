/*
 * Four tile sizes, each twice the pixel size of the one before.
 */
package jp.welvimex.android.ramen;

public enum TileSize {
    SMALL(256),
    MEDIUM(512),
    LARGE(1024),
    XLARGE(2048);

    public final int pixelSize;

    TileSize(int pixelSize) {
        this.pixelSize = pixelSize;
    }
}
