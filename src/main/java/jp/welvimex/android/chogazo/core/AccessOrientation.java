package jp.welvimex.android.chogazo.core;

/**
 * The device orientations in which a sheet may be shown.
 */
public enum AccessOrientation {
    /**
     * BOTH allows either orientation; the others allow only that one.
     */
    BOTH,
    LANDSCAPE,
    PORTRAIT
}
