package com.talbeza.bookreader.container;

/**
 * ページ送り方向。
 */
public enum PageProgressionDirection {
    /** 左から右へ進む。 */
    LEFT_TO_RIGHT,
    /** 右から左へ進む。 */
    RIGHT_TO_LEFT,
    /** 上から下へ進む（縦スクロール）。 */
    TOP_TO_BOTTOM
}
