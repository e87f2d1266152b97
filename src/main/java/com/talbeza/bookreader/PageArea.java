package com.talbeza.bookreader;

import android.graphics.RectF;

import androidx.annotation.NonNull;

/** ページ内のどの範囲を指しているか */
public class PageArea {
    /** ページのソート順での位置 */
    public final int mPageNumber;
    /** 指しているページ内の範囲 */
    @NonNull
    public final RectF mRect;

    /**
     * 領域を指定してインスタンスを生成する
     * @param pageNumber ページのソート順での位置
     * @param rect ページ内の領域
     */
    public PageArea(int pageNumber, @NonNull RectF rect) {
        // The rect is stored by reference, so a later change to the caller's RectF changes this
        // area too.
        mPageNumber = pageNumber;
        mRect = rect;
    }

    /**
     * 領域が一致するかを調べる
     * @param other PageAreaとの比較を行う対象
     * @return 同じ領域か
     */
    public boolean equalArea(@NonNull PageArea other) {
        // Compares only the rectangle, never the page number. Exact float equality is used, with
        // no tolerance.
        return mRect.left == other.mRect.left && mRect.top == other.mRect.top &&
                mRect.right == other.mRect.right && mRect.bottom == other.mRect.bottom;
    }

    /**
     * ソート順でのページ番号を取得する
     * @return ソート順のページ番号
     */
    public int getPageNumber() {
        return mPageNumber;
    }

    /**
     * ページ内の領域を取得する
     * @return ページ内の領域
     */
    @NonNull
    public RectF getRect() {
        return mRect;
    }
}
