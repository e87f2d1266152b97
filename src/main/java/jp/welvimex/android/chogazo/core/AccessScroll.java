package jp.welvimex.android.chogazo.core;

/**
 * The directions in which a centred sheet may be scrolled.
 */
public enum AccessScroll {
    /**
     * NONE keeps the sheet fixed; BOTH allows scrolling on either axis.
     */
    NONE,
    HORIZONTAL,
    VERTICAL,
    BOTH
}
