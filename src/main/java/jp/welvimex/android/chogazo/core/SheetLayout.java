package jp.welvimex.android.chogazo.core;

/** This describes where the page is placed in the sheet */
public enum SheetLayout {
    /** in the sheet center */
    CENTER,
    /** The left half of a spread */
    LEFT,
    /** The opposite of {@link #LEFT} */
    RIGHT
}
