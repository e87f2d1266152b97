/*
 * Parses viewport content text such as "width=device-width, initial-scale=1" into width, height,
 * scale and scalability fields. parse creates an instance with every number NaN and the
 * scalability flag null. parseContent then walks the text, parseProperty cuts out one name and
 * value at a time, and setProperty sends the value through parseValueAsLength, parseValueAsScale
 * or parseValueAsScalability. A value that parses to NaN leaves its field untouched, so NaN or
 * null means the property was absent or rejected, and a repeated name overwrites the earlier
 * value. Equality treats NaN as equal to NaN.
 */
package com.talbeza.bookreader.container;

public class ViewportProperties {
    public static final String NAME_WIDTH = "width";
    public static final String NAME_HEIGHT = "height";
    public static final String NAME_INITIAL_SCALE = "initial-scale";
    public static final String NAME_MINIMUM_SCALE = "minimum-scale";
    public static final String NAME_MAXIMUM_SCALE = "maximum-scale";
    public static final String NAME_USER_SCALABLE = "user-scalable";
    public static final String NAME_TARGET_DENSITY_DPI = "target-densityDpi";

    /**
     * The negative sentinels keep the symbolic device sizes apart from real lengths, which
     * parseValueAsLength clamps to at least 1.0.
     */
    public static final double DEVICE_WIDTH = -1.0;
    public static final String VALUE_TYPE_DEVICE_WIDTH = "device-width";
    public static final double DEVICE_HEIGHT = -2.0;
    public static final String VALUE_TYPE_DEVICE_HEIGHT = "device-height";
    public static final String VALUE_TYPE_YES = "yes";
    public static final String VALUE_TYPE_NO = "no";

    public double mWidth = Double.NaN;             // Double.NaN, -1.0(DEVICE_WIDTH), -2.0(DEVICE_HEIGHT), or positive value
    public double mHeight = Double.NaN;            // Double.NaN, -1.0(DEVICE_WIDTH), -2.0(DEVICE_HEIGHT), or positive value
    public double mInitialScale = Double.NaN;      // Double.NaN or [0.1,10] value
    public double mMinimumScale = Double.NaN;      // Double.NaN or [0.1,10] value
    public double mMaximumScale = Double.NaN;      // Double.NaN or [0.1,10] value
    /**
     * Stays null until a user-scalable property is parsed.
     */
    public Boolean mUserScalable = null;
    /**
     * Never assigned by the parser, so it stays NaN unless set directly, yet equals and hashCode
     * both include it.
     */
    public double mTargetDensityDpi = Double.NaN;  // not implemented

    // parser
    private static final int CR = 0x0d;             // Carriage Return
    private static final int LF = 0x0a;             // Line Feed
    private static final int TAB = 0x09;            // Character Tabulation
    private static final int SP = 0x20;             // Space
    private static final int COMMA = 0x2c;          // Comma
    private static final int SEMICOLON = 0x3b;      // Semicolon
    private static final int EQ = 0x3d;             // Equals

    public static boolean isWhitespace(int ch) {
        return CR == ch || LF == ch || TAB == ch || SP == ch;
    }
    public static boolean isSeparator(int ch) {
        return COMMA == ch || SEMICOLON == ch;
    }
    /**
     * A delimiter ends a name or a value. The delimiters are comma, semicolon, CR, LF, tab, space
     * and '='.
     */
    public static boolean isDelimiter(int ch) {
        return isSeparator(ch) || isWhitespaceOrEqual(ch);
    }
    public static boolean isWhitespaceOrEqual(int ch) {
        return isWhitespace(ch) || EQ == ch;
    }
    public static boolean isSeparatorOrEqual(int ch) {
        return isSeparator(ch) || EQ == ch;
    }

    /**
     * A null content throws NullPointerException from content.length(). An empty or all-delimiter
     * string yields an instance with every field unset.
     */
    public static ViewportProperties parse(String content) {
        ViewportProperties props = new ViewportProperties();
        props.parseContent(content);
        return props;
    }

    /**
     * Skips runs of delimiters and hands each token start to parseProperty. That position is never
     * a delimiter, so parseProperty always consumes at least one character and the loop
     * terminates.
     */
    private void parseContent(String content) {
        int len = content.length();
        int i = 0;
        while (i < len) {
            while (i < len && isDelimiter(content.charAt(i))) { i++; }
            if (i < len) {
                i = parseProperty(content, i);
            }
        }
    }

    /**
     * Returns the index just past what it consumed. Trace of "width=device-width, height=600": the
     * name stops at '=' and gives "width", the '=' is skipped, and the value runs to the comma and
     * gives "device-width". parseContent then skips ", " and parses "height".
     */
    private int parseProperty(String content, int i) {
        final int len = content.length();
        final int begName = i;
        while (i < len && !isDelimiter(content.charAt(i))) { i++; }
        // A name ended by a comma, a semicolon or the end of the text has no value and is dropped,
        // as "width" is in "width, height=600".
        if (i < len && !isSeparator(content.charAt(i))) {
            final int endName = i;
            final String name = content.substring(begName, endName);
            // Skips whatever follows the name up to '=' or a separator, so "width = 800" still
            // reaches its value. In "width 800" no '=' is found before the end, so nothing is set.
            while (i < len && !isSeparatorOrEqual(content.charAt(i))) { i++; }
            if (i < len && !isSeparator(content.charAt(i))) {
                // Skips spaces and repeated '=' signs, so "width==800" yields "800". A separator
                // right after them means an empty value, and nothing is set.
                while (i < len && isWhitespaceOrEqual(content.charAt(i))) { i++; }
                if (i < len && !isSeparator(content.charAt(i))) {
                    final int begValue = i;
                    while (i < len && !isDelimiter(content.charAt(i))) { i++; }
                    final int endValue = i;
                    final String value = content.substring(begValue, endValue);
                    setProperty(name, value);
                }
            }
        }
        return i;
    }

    /**
     * Keywords ignore case. Examples: "device-width" gives -1.0, "800" gives 800.0, "0" is raised
     * to 1.0, "20000" is capped at 10000.0, "-5" gives NaN so setProperty ignores it, and
     * non-numeric text such as "auto" gives 1.0.
     */
    public static double parseValueAsLength(String value) {
        if (VALUE_TYPE_DEVICE_WIDTH.equalsIgnoreCase(value)) {
            return DEVICE_WIDTH;
        }
        if (VALUE_TYPE_DEVICE_HEIGHT.equalsIgnoreCase(value)) {
            return DEVICE_HEIGHT;
        }
        try {
            double length = Double.parseDouble(value);
            if (0 <= length) {
                return Math.min(Math.max(length, 1.0), 10000.0);
            }
            return Double.NaN;
        }
        catch (NumberFormatException ex) {
            return 1.0;
        }
    }

    /**
     * Keywords ignore case. A number counts as scalable when it is at most -1.0 or at least 1.0,
     * so "2" and "-1" give true, while "0.5" or unparseable text gives false.
     */
    public static boolean parseValueAsScalability(String value) {
        if (VALUE_TYPE_YES.equalsIgnoreCase(value) ||
            VALUE_TYPE_DEVICE_WIDTH.equalsIgnoreCase(value) ||
            VALUE_TYPE_DEVICE_HEIGHT.equalsIgnoreCase(value)) {
            return true;
        }
        if (VALUE_TYPE_NO.equalsIgnoreCase(value)) {
            return false;
        }
        try {
            double scalability = Double.parseDouble(value);
            return scalability <= DEVICE_WIDTH || 1.0 <= scalability;
        }
        catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Examples: "yes" gives 1.0, "device-width" or "device-height" gives 10.0, "0.05" rises to
     * 0.1, "20" falls to 10.0, "-1" gives NaN and setProperty ignores it, and unparseable text
     * gives 0.1.
     */
    public static double parseValueAsScale(String value) {
        if (VALUE_TYPE_YES.equalsIgnoreCase(value)) {
            return 1.0;
        }
        if (VALUE_TYPE_DEVICE_WIDTH.equalsIgnoreCase(value) ||
            VALUE_TYPE_DEVICE_HEIGHT.equalsIgnoreCase(value)) {
            return 10.0;
        }
        try {
            double scale = Double.parseDouble(value);
            if (0 <= scale) {
                return Math.min(Math.max(scale, 0.1), 10.0);
            }
            return Double.NaN;
        }
        catch (NumberFormatException ex) {
            return 0.1;
        }
    }

    /**
     * Names match without regard to case. Unknown names and target-densityDpi are ignored, and a
     * NaN result keeps the previous value.
     */
    private void setProperty(String name, String value) {
        if (NAME_WIDTH.equalsIgnoreCase(name)) {
            double width = parseValueAsLength(value);
            if (!Double.isNaN(width)) {
                mWidth = width;
            }
        }
        else if (NAME_HEIGHT.equalsIgnoreCase(name)) {
            double height = parseValueAsLength(value);
            if (!Double.isNaN(height)) {
                mHeight = height;
            }
        }
        else if (NAME_INITIAL_SCALE.equalsIgnoreCase(name)) {
            double scale = parseValueAsScale(value);
            if (!Double.isNaN(scale)) {
                mInitialScale = scale;
            }
        }
        else if (NAME_MINIMUM_SCALE.equalsIgnoreCase(name)) {
            double scale = parseValueAsScale(value);
            if (!Double.isNaN(scale)) {
                mMinimumScale = scale;
            }
        }
        else if (NAME_MAXIMUM_SCALE.equalsIgnoreCase(name)) {
            double scale = parseValueAsScale(value);
            if (!Double.isNaN(scale)) {
                mMaximumScale = scale;
            }
        }
        else if (NAME_USER_SCALABLE.equalsIgnoreCase(name)) {
            Boolean scalability = parseValueAsScalability(value);
            if (null != scalability) {
                mUserScalable = scalability;
            }
        }
        else if (NAME_TARGET_DENSITY_DPI.equalsIgnoreCase(name)) {
            // not support
        }
    }

    public double getWidth() { return mWidth; }
    public double getHeight() { return mHeight; }
    public double getInitialScale() { return mInitialScale; }
    public double getMinimumScale() { return mMinimumScale; }
    public double getMaximumScale() { return mMaximumScale; }
    public Boolean getUserScalable() { return mUserScalable; }
    public double getTargetDensityDpi() { return mTargetDensityDpi; }

    /**
     * Unlike ==, this treats two NaN values as equal, so two unset fields compare equal.
     */
    public static boolean equals(double v1, double v2) {
        return (Double.isNaN(v1) ? Double.isNaN(v2) : v1 == v2);
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ViewportProperties)) {
            return false;
        }
        ViewportProperties other = (ViewportProperties)o;
        return equals(mWidth, other.mWidth)
            && equals(mHeight, other.mHeight)
            && equals(mInitialScale, other.mInitialScale)
            && equals(mMinimumScale, other.mMinimumScale)
            && equals(mMaximumScale, other.mMaximumScale)
            && equals(mTargetDensityDpi, other.mTargetDensityDpi)
            && (mUserScalable == null ? other.mUserScalable == null : mUserScalable.equals(other.mUserScalable));
    }

    @Override
    public int hashCode() {
        // Double.doubleToLongBits maps every NaN to one bit pattern, so unset fields hash alike,
        // as equals requires. A null scalability flag skips its step. The final XOR of the high
        // and low halves folds the long into an int.
        long prime = 31;
        long result = Double.doubleToLongBits(mWidth);
        result = result * prime ^ Double.doubleToLongBits(mHeight);
        result = result * prime ^ Double.doubleToLongBits(mInitialScale);
        result = result * prime ^ Double.doubleToLongBits(mMinimumScale);
        result = result * prime ^ Double.doubleToLongBits(mMaximumScale);
        result = result * prime ^ Double.doubleToLongBits(mTargetDensityDpi);
        if (null != mUserScalable) {
            result = result * prime ^ mUserScalable.hashCode();
        }
        return (int)(result ^ result >>> 32);
    }
}
