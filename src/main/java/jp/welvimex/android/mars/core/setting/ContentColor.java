package jp.welvimex.android.mars.core.setting;

import android.graphics.Color;

public class ContentColor {

    /**
     * Unset marker; color holds -1 and isSet() returns false.
     */
    public static final ContentColor UNSET = new ContentColor();

    public static final ContentColor BLACK = ContentColor.fromArgb(255, 0, 0, 0);

    public int color;

    public boolean set;

    public ContentColor(int color) {
        this.color = color;
        set = true;
    }

    public static ContentColor fromArgb(int alpha, int red, int green, int blue) {
        return new ContentColor(Color.argb(alpha, red, green, blue));
    }

    /**
     * Return the alpha component of a color int. This is the same as saying
     * color >>> 24
     */
    public int getAlpha() {
        return Color.alpha(color);
    }

    /**
     * Return the red component of a color int. This is the same as saying
     * (color >> 16) & 0xFF
     */
    public int getRed() {
        return Color.red(color);
    }

    /**
     * Return the green component of a color int. This is the same as saying
     * (color >> 8) & 0xFF
     */
    public int getGreen() {
        return Color.green(color);
    }

    /**
     * Return the blue component of a color int. This is the same as saying
     * color & 0xFF
     */
    public int getBlue() {
        return Color.blue(color);
    }

    /**
     * Return the color int as rgba format (endian independent)
     */
    public int getRgba() {
        // Moves alpha from the top byte to the low byte, so ARGB 0xFF112233 becomes 0x112233FF.
        return getRed() << 24 | getGreen() << 16 | getBlue() << 8 | getAlpha();
    }

    public boolean isSet() {
        return set;
    }

    /**
     * Creates an unset color; -1 has no meaning while set is false.
     */
    public ContentColor() {
        color = -1;
        set = false;
    }
}
