package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import com.talbeza.bookreader.EndOfBookListener;

/**
 * The reader turned past the last page: the end of the book is marked and the end-of-content
 * message (5) starts the end-of-book function.
 */
public class ReaderEndOfBookListener implements EndOfBookListener {
    public final ReaderActivity activity;

    public ReaderEndOfBookListener(ReaderActivity activity) {
        this.activity = activity;
    }

    /**
     * The end is handled the same in single-page and spread layout. isSinglePage is not used, and
     * reaching the start of the book does nothing.
     */
    @Override
    public void onEndOfBook(boolean isSinglePage) {
        ReaderActivity.setEndShown(activity, true);
        activity.handler.sendEmptyMessage(5);
    }

    @Override
    public void onStartOfBook(boolean isSinglePage) {
    }
}
