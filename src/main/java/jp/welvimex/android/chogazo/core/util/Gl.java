/*
 * Draws filled or outlined rectangles through GL10 using a GlPaint, sending every quad to
 * Ramen.drawTextureQuad after clearing the 2D texture binding and setting the paint's color;
 * packed ARGB ints become 0 to 1 floats.
 */
package jp.welvimex.android.chogazo.core.util;

import android.graphics.Color;
import android.graphics.RectF;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.ramen.Ramen;
import jp.welvimex.android.mars.core.util.Size;

public class Gl {
    public static void setColor(@NonNull GL10 gl, @ColorInt int color) {
        // Each channel from 0 to 255 is divided by 255, so 0x80 gives about 0.502.
        gl.glColor4f(
                (float) Color.red(color) / 0xFF,
                (float) Color.green(color) / 0xFF,
                (float) Color.blue(color) / 0xFF,
                (float) Color.alpha(color) / 0xFF);
    }

    public static void drawPaintedRect(@NonNull GL10 gl,
                                       @NonNull Size bufferSize,
                                       float l, float t, float w, float h,
                                       @NonNull GlPaint paint) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        setColor(gl, paint.getColor());

        if (paint.getStyle() == GlPaint.Style.FILL) {
            Ramen.drawTextureQuad(gl, bufferSize, l, t, w, h);
        } else {
            // Bands are centered on the edges, reaching half the stroke width outside; th and tw
            // cap band thickness at half the stroked size so opposite bands meet instead of
            // overlapping. Example: sw=10, h=6 gives th=8, top band t-5 to t+3, bottom t+3 to
            // t+11, dh=3 and ph=0.
            float sw = paint.getStrokeWidth();
            float hsw = sw / 2;
            float th = sw > (sw + h) / 2 ? (sw + h) / 2 : sw;
            float tw = sw > (sw + w) / 2 ? (sw + w) / 2 : sw;
            float dh = th - hsw;
            // Height between the top and bottom bands, filled by the side bands.
            float ph = h - dh * 2;
            // top
            Ramen.drawTextureQuad(gl, bufferSize, l - hsw, t - hsw, w + sw, th);
            // bottom
            Ramen.drawTextureQuad(gl, bufferSize, l - hsw, t + h - dh, w + sw, th);
            // left
            Ramen.drawTextureQuad(gl, bufferSize, l - hsw, t + dh, tw, ph);
            // right
            Ramen.drawTextureQuad(gl, bufferSize, l + w - (tw - hsw), t + dh, tw, ph);
        }
    }

    public static void drawPaintedRectBounds(@NonNull GL10 gl,
                                             @NonNull Size bufferSize,
                                             @NonNull RectF bounds,
                                             @NonNull GlPaint paint) {
        drawPaintedRect(gl, bufferSize, bounds.left, bounds.top, bounds.width(), bounds.height(), paint);
    }
}
