package com.talbeza.bookreader.container;

/**
 * ページのレイアウト（見開きのどちら側に置くか）。
 */
public enum PageLayout {
    /** 読み進め方向に従う。 */
    DEFAULT,
    /** 左側。 */
    LEFT,
    /** 右側。 */
    RIGHT,
    /** 中央（単独）。 */
    CENTER
}
