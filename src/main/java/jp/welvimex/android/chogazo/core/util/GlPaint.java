/*
 * Holds the color, stroke width and fill-or-stroke style that Gl reads when drawing rectangles;
 * defaults are opaque black, width 1 and fill.
 */
package jp.welvimex.android.chogazo.core.util;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

public class GlPaint {

    public enum Style {
        FILL,
        STROKE,
    }

    public int color = Color.BLACK;
    /**
     * Read only when style is STROKE; Gl centers the stroke on the edges.
     */
    public float strokeWidth = 1;
    public Style style = Style.FILL;

    public GlPaint() {
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @NonNull
    public Style getStyle() {
        return style;
    }

    public void setColor(@ColorInt int color) {
        this.color = color;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    public void setStyle(@NonNull Style style) {
        this.style = style;
    }
}
