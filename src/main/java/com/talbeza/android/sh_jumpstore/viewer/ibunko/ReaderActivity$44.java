/*
 * Runnable that moves the book page view to the page referenced by the captured URI, passing null
 * as the second argument.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.net.Uri;

public class ReaderActivity$44 implements Runnable {
    public final ReaderActivity activity;
    public final Uri uri;

    public ReaderActivity$44(ReaderActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void run() {
        ReaderActivity.getBookPageView(this.activity).goPageAtReference(this.uri, null);
    }
}
