package com.talbeza.android.sh_jumpstore.viewer.common;

/**
 * Defines a variety of enums and values for both novel and comic viewers.
 *
 */
public class ViewerConfig {
    public enum ScrollDirectionType {
        VERTICAL, HORIZONTAL;

        /**
         * Never returns null: null or an unknown name gives the default; matching ignores case, so
         * "vertical" parses as VERTICAL.
         */
        static public ScrollDirectionType parse(String s) {
            if (s == null) {
                return defaultScrollDirectionType;
            }
            ScrollDirectionType type;
            try {
                type = ScrollDirectionType.valueOf(s.toUpperCase());
            } catch (IllegalArgumentException e) {
                type = defaultScrollDirectionType;
            }
            return type;
        }
    }

    /**
     * HORIZONTAL is the fallback used by ScrollDirectionType.parse.
     */
    public static final ScrollDirectionType defaultScrollDirectionType = ScrollDirectionType.HORIZONTAL;

    public enum ShowEndFunctionDialogType {
        /**
         * Display end function dialog when last page is displayed
         */
        SHOW_LAST_PAGE,
        /**
         * Display end function dialog when flicking on last page
         */
        FLICK_ON_LAST_PAGE
    }

    public static final ShowEndFunctionDialogType defaultShowEndFunctionDialogType = ShowEndFunctionDialogType.FLICK_ON_LAST_PAGE;

    public enum ViewerType {
        EPUB_VIEWER, JPEG_VIEWER, WALLPAPER, NONE
    }
}
