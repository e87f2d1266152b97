package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import androidx.annotation.NonNull;

import com.talbeza.bookreader.PageChangeListener;

/**
 * A page turn of the open book: the current page and the seek bar follow it.
 */
public class BookPageChangeListener implements PageChangeListener {
    public final ReaderActivity activity;

    public BookPageChangeListener(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageChanged(@NonNull final PageChangeEvent event) {
        // Posted through the handler, so page turns reach the page index and seek bar in the order
        // they happened, a little after the turn itself.
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                ReaderActivity.setPageIndex(activity, event.getNewPageNumber());
                activity.updateProgress(event.getNewPageNumber());
            }
        });
    }
}
