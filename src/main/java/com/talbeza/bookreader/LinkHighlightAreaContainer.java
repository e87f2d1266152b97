/*
 * Mutable holder that pairs one LinkHighlightArea with the View built to highlight it and a flag
 * for whether it has been shown. The area is fixed at construction. The view starts null and the
 * flag false until the setters change them, and getLinkId reads through to the area.
 */
package com.talbeza.bookreader;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** リンクハイライト情報を保持するクラス。 */
public class LinkHighlightAreaContainer {

    /** ハイライトさせるViewに関する情報。 */
    @NonNull public final LinkHighlightArea mLinkHighlightArea;

    /** ハイライトするView。 */
    @Nullable public View mLinkHighlightView = null;

    /** リンクハイライトが既に表示されているかをフラグで表す。 */
    public boolean mIsAlreadyShown = false;

    /**
     * コンストラクタ。
     *
     * @param content リンク情報。
     */
    public LinkHighlightAreaContainer(@NonNull LinkHighlightArea content) {
        mLinkHighlightArea = content;
    }

    /** ハイライト対象エリアの位置情報 */
    @NonNull
    public LinkHighlightArea getLinkHighlightArea() {
        return mLinkHighlightArea;
    }

    /** ハイライトするViewを取得する。 */
    @Nullable
    public View getLinkHighlightView() {
        return mLinkHighlightView;
    }

    /** リンクIDを取得する。 */
    @NonNull
    public String getLinkId() {
        return mLinkHighlightArea.getLinkId();
    }

    /** ハイライトが既に表示されているかどうかを取得する。 */
    public boolean isAlreadyShown() {
        return mIsAlreadyShown;
    }

    /** ハイライトが既に表示されているかどうかを設定する。 */
    public void setAlreadyShown(boolean isAlreadyShown) {
        mIsAlreadyShown = isAlreadyShown;
    }

    /** ハイライト表示するViewをセットする。 */
    public void setLinkHighlightView(@Nullable View highlightView) {
        // Accepts null, so the view can be cleared again.
        mLinkHighlightView = highlightView;
    }
}
