package jp.welvimex.android.chogazo.core;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.chogazo.core.util.Gl;
import jp.welvimex.android.chogazo.core.util.GlPaint;
import jp.welvimex.android.mars.core.util.Size;

/**
 * Marks a sheet whose pages are still loading with a small square at its centre.
 */
public class LoadIndicator {

    public final GlPaint paint = new GlPaint();

    public final float size;

    public LoadIndicator(@ColorInt int color, float size) {
        paint.setColor(color);
        this.size = size;
    }

    /**
     * Draws the mark at the centre of the area; false when the area is outside the surface.
     */
    public boolean draw(@NonNull GL10 gl, @NonNull Size surface, float left, float top,
                        float width, float height) {
        final float cx = left + width / 2;
        final float cy = top + height / 2;
        // Only the centre is tested, so a centre near an edge can leave the mark partly off the
        // surface.
        if (cx < 0 || cy < 0 || cx > surface.width || cy > surface.height) {
            return false;
        }
        // For example, size 20 at centre (100, 50) gives a square from 90 to 110 across and 40 to
        // 60 down.
        Gl.drawPaintedRect(gl, surface, cx - size / 2, cy - size / 2, size, size, paint);
        return true;
    }
}
