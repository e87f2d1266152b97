/*
 * Defines a callback for page navigation: an implementation receives through onPageChanged an
 * immutable event with the old and new sorted page positions, the stay time, first and last page
 * flags, and whether the user caused the change.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;

import java.util.EventListener;

public interface PageChangeListener extends EventListener {
    /**
     * Immutable value object: all six fields are final and are set only in the constructor.
     */
    class PageChangeEvent {
        /** 変更前のページの、ソート上での位置（見開きの場合最初のページ）*/
        public final int mOldPageNumber;
        /** 変更後のページの、ソート上での位置（見開きの場合最初のページ）*/
        public final int mNewPageNumber;
        /** 指定されたページに何秒くらいいたか*/
        public final int mStayTime;
        /**
         * Copied from the hasFirstPage and hasLastPage constructor arguments.
         */
        public final boolean mContainsFirstPage;
        public final boolean mContainsLastPage;
        /** ユーザー操作でページの変更が行われた場合true */
        public final boolean mIsFromUser;

        public PageChangeEvent(int oldPageNumber, int newPageNumber, int stayTime, boolean hasFirstPage, boolean hasLastPage, boolean isFromUser) {
            mOldPageNumber = oldPageNumber;
            mNewPageNumber = newPageNumber;
            mStayTime = stayTime;
            mContainsFirstPage = hasFirstPage;
            mContainsLastPage = hasLastPage;
            mIsFromUser = isFromUser;
        }

        /**
         * @return 変更前のページの、ソート上での位置（見開きの場合最初のページ）
         */
        public int getOldPageNumber() {
            return mOldPageNumber;
        }

        /**
         * @return 変更後のページの、ソート上での位置（見開きの場合最初のページ）
         */
        public int getNewPageNumber() {
            return mNewPageNumber;
        }

        /**
         * @return 前のページを何秒間表示していたか
         */
        public int getStayTime() {
            return mStayTime;
        }

        public boolean containsFirstPage(){
            return mContainsFirstPage;
        }

        public boolean containsLastPage(){
            return mContainsLastPage;
        }

        /**
         * Lists all six fields, including mIsFromUser, which has no getter and is read through the
         * public field.
         */
        @NonNull
        @Override
        public String toString() {
            return "PageChangeEvent(oldPageNumber=" + mOldPageNumber
                    + ", newPageNumber=" + mNewPageNumber
                    + ", stayTime=" + mStayTime
                    + ", containsFirstPage=" + mContainsFirstPage
                    + ", containsLastPage=" + mContainsLastPage
                    + ", isFromUser=" + mIsFromUser + ")";
        }
    }

    /**
     * Receives a non-null event describing one page change.
     */
    void onPageChanged(@NonNull PageChangeEvent event);
}
