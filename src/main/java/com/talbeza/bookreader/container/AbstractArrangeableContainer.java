/*
 * Keeps a reading direction and a cover-page layout, and pushes both onto the Book that getBook
 * creates lazily, whenever that book can be obtained. A DEFAULT cover layout resolves to RIGHT or
 * LEFT from the book's right-to-left flag, so changing the direction also re-applies the cover
 * layout. If getBook throws CgvError, the field still changes and the book is left as it is.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.chogazo.core.error.CgvError;

/**
 * レイアウト設定が可能なコンテナークラスの基底クラス。
 */
public abstract class AbstractArrangeableContainer extends AbstractFixedLayoutContainer {

    /** 見開きページの読み進め方向。 */
    @NonNull
    public PageProgressionDirection mPageProgressionDirection = PageProgressionDirection.LEFT_TO_RIGHT;

    /** 最初のページのレイアウト。 */
    @NonNull
    public PageLayout mCoverPageLayout = PageLayout.DEFAULT;

    @NonNull
    public SheetLayout convertSheetLayout(@NonNull PageLayout pageLayout, boolean isRtl) {
        switch (pageLayout) {
            case LEFT:
                return SheetLayout.LEFT;
            case RIGHT:
                return SheetLayout.RIGHT;
            case CENTER:
                return SheetLayout.CENTER;
            case DEFAULT:
            default:
                // DEFAULT, and any value not listed above, follows the reading direction: DEFAULT
                // with isRtl true gives RIGHT, with false gives LEFT.
                return isRtl ? SheetLayout.RIGHT : SheetLayout.LEFT;
        }
    }

    @NonNull
    public PageLayout getCoverPageLayout() {
        return mCoverPageLayout;
    }

    @NonNull
    public PageProgressionDirection getPageProgressionDirection() {
        return mPageProgressionDirection;
    }

    public void setCoverPageLayout(@NonNull PageLayout layout) {
        // The @NonNull annotation is not checked at run time, so a null argument is rejected here
        // explicitly.
        if (layout == null) {
            throw new NullPointerException();
        }
        // The field is stored before the book is fetched, so the setting survives even when
        // getBook fails.
        mCoverPageLayout = layout;
        Book book;
        try {
            book = getBook();
        } catch (CgvError error) {
            // なにもしない。
            return;
        }
        // The direction is read from book.isRtl(), not from mPageProgressionDirection.
        book.setCoverLayout(convertSheetLayout(layout, book.isRtl()));
    }

    public void setPageProgressionDirection(@NonNull PageProgressionDirection direction) {
        if (direction == null) {
            throw new NullPointerException();
        }
        mPageProgressionDirection = direction;
        try {
            Book book = getBook();
            // The right-to-left flag must be set before the next line, because the DEFAULT cover
            // mapping reads it.
            book.setRtl(direction == PageProgressionDirection.RIGHT_TO_LEFT);
            setCoverPageLayout(mCoverPageLayout);
        } catch (CgvError error) {
            // なにもしない。
        }
    }
}
