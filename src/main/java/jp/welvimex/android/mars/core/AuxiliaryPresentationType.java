/*
 * Lists two presentation choices: HIDDEN and SHOWN_AS_NORMAL_PAGES.
 */
package jp.welvimex.android.mars.core;

public enum AuxiliaryPresentationType {
    HIDDEN,
    SHOWN_AS_NORMAL_PAGES,
}
