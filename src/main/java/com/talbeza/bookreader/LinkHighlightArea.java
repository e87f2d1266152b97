/*
 * Immutable record of a link's id and the width and height of its area on the page. It is passed
 * to LinkAreaHighlightViewProvider.createLinkAreaHighlightView to build a highlight view.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;

/** リンクのハイライト情報。 */
public class LinkHighlightArea {

    /** 対象ページ上のリンクの位置情報。 幅。 */
    public final int mWidth;

    /** 対象ページ上のリンクの位置情報。 高さ。 */
    public final int mHeight;

    /** ハイライトさせるエリアに付加されているlinkId。 */
    @NonNull public final String mLinkId;

    /** コンストラクタ。 */
    public LinkHighlightArea(@NonNull String linkId, int width, int height) {
        mLinkId = linkId;
        mWidth = width;
        mHeight = height;
    }

    /** 高さを取得する。 */
    public int getHeight() {
        return mHeight;
    }

    /** ハイライト対象エリアに紐付いているLinkId。 */
    @NonNull
    public String getLinkId() {
        return mLinkId;
    }

    /** 幅を取得する。 */
    public int getWidth() {
        return mWidth;
    }
}
