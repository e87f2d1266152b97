/*
 * Font family choices: the default, serif or sans-serif.
 */
package jp.welvimex.android.mars.core.setting;

public enum FontFamily {
    /**
     * デフォルト
     */
    DEFAULT,

    /**
     * serif(明朝)
     */
    SERIF,

    /**
     * sans-serif(ゴシック)
     */
    SANS_SERIF,
}
