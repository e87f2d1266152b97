package com.talbeza.bookreader;

/**
 * 文章の行順、文字順などの方向を表す
 */
public enum TextDirection {

    /**
     * Only these two directions exist; code that switches on them needs no other case.
     */
    LEFT_TO_RIGHT,  // 左から右
    TOP_TO_BOTTOM,  // 上から下

    ;
}
