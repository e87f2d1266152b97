package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.mars.core.util.Size;
import jp.welvimex.android.ramen.Ramen;

/**
 * A whole-page bitmap shown as a texture while a page's tiles are not ready.
 */
public class Image extends BitmapTexture {

    public Image(@NonNull Bitmap bitmap) {
        super(bitmap);
    }

    @NonNull
    public Size getSize() {
        return new Size(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Draws the image over bounds of a layer of layerWidth x layerHeight page pixels, scaled by
     * scale.
     */
    public void draw(@NonNull GL10 gl, @NonNull Size surface, @NonNull Rect bounds,
                     float layerWidth, float layerHeight, float scale) {
        // The texture must exist before its id is passed to drawTile.
        createTexture(gl);
        // Bounds as a fraction of the layer. For example, bounds 600 wide in a 1200 layer give
        // sx=0.5, so a 400 px bitmap is drawn 200 wide.
        final float sx = bounds.width() / layerWidth;
        final float sy = bounds.height() / layerHeight;
        Ramen.drawTile(gl, getTextureId(), getWidth2(), surface,
                new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, bitmap.getWidth() * sx, bitmap.getHeight() * sy),
                bounds.left * scale, bounds.top * scale, scale);
    }

    /**
     * Draws the image at (x, y) scaled by scale.
     */
    public void draw(@NonNull GL10 gl, @NonNull Size surface, float x, float y, float scale) {
        createTexture(gl);
        Ramen.drawTile(gl, getTextureId(), getWidth2(), surface,
                new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), x, y, scale);
    }
}
