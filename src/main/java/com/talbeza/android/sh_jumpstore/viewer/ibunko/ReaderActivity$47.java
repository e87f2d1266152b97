/*
 * Reacts to the end-of-book function finishing its preparation by posting work to the activity's
 * handler. If the end page is showing, it refreshes the current page and, on success, gives the
 * end page view the next URL. If the activity was waiting for this result, it clears that flag and
 * sends message 5 once the page view is ready.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.os.Message;

import com.talbeza.android.sh_jumpstore.viewer.common.EndFunctionUtils;

public class ReaderActivity$47 implements EndFunctionUtils.OnPrepareFinishedListener {
    public final ReaderActivity activity;

    public ReaderActivity$47(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepareFinished(EndFunctionUtils utils, boolean isSuccess, String nextUrl) {
        // Posting means all view changes run on the handler's looper rather than on the thread
        // that called the listener.
        this.activity.handler.post(new Runnable() {
            @Override
            public void run() {
                if (ReaderActivity.isEndShown(ReaderActivity$47.this.activity)) {
                    ReaderActivity$47.this.activity.refreshCurrentPage();
                    // The next URL is set only when preparation succeeded, the URL is non-null and
                    // an end page view exists.
                    if (ReaderActivity.getEndPageView(ReaderActivity$47.this.activity) != null && isSuccess && nextUrl != null) {
                        ReaderActivity.getEndPageView(ReaderActivity$47.this.activity).setNextUrl(nextUrl);
                    }
                }
                if (ReaderActivity.isWaitingEndFunction(ReaderActivity$47.this.activity)) {
                    // The flag is cleared before messaging, so a later callback will not send
                    // message 5 again.
                    ReaderActivity.setWaitingEndFunction(ReaderActivity$47.this.activity, false);
                    // If the page view is not ready, the flag stays cleared and no message is
                    // sent.
                    if (ReaderActivity$47.this.activity.isPageViewReady()) {
                        Message msg = new Message();
                        msg.what = 5;
                        ReaderActivity$47.this.activity.handler.sendMessage(msg);
                    }
                }
            }
        });
    }
}
