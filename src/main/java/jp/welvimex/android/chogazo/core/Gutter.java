package jp.welvimex.android.chogazo.core;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.chogazo.core.util.Gl;
import jp.welvimex.android.chogazo.core.util.GlPaint;
import jp.welvimex.android.mars.core.util.Size;

/**
 * Draws the fold between the two pages of a spread as a thin band of colour.
 */
public class Gutter {

    public final GlPaint paint = new GlPaint();

    public final float width;

    public Gutter(@ColorInt int color, float width) {
        paint.setColor(color);
        this.width = width;
    }

    /**
     * @param x the fold's x in sheet pixels, before scaling
     * @param top the top of the sheet on the surface
     * @param scale the sheet's scale
     * @param sheetWidthScaled unused height reference: the band is as tall as the surface
     */
    public void draw(@NonNull GL10 gl, @Nullable Size surface, float x, float top, float scale,
                     float sheetWidthScaled) {
        // With no surface nothing is drawn.
        if (surface == null) {
            return;
        }
        // The band is centred on the scaled fold and runs from top to the bottom of the surface.
        // For example, x=500, scale=2 and width=4 give a left edge of 998.
        Gl.drawPaintedRect(gl, surface, x * scale - width / 2, top, width, surface.height - top,
                paint);
    }
}
