package com.talbeza.bookreader.container;

/**
 * 「ノンリニア」扱いのスパインアイテムの扱い方。
 */
public enum NonLinearSpineItemMode {
    /** 通常のページとして表示する。 */
    SHOWN_AS_NORMAL_PAGES,
    /** 表示しない。 */
    HIDDEN
}
