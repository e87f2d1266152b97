/*
 * Two-button dialog listener that passes the stored URI to the activity's link handling only on
 * confirmation. Cancelling is treated as declining.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.net.Uri;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

public class ReaderActivity$39 implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    /**
     * There is no constructor, so the creator assigns uri and activity directly.
     */
    public Uri uri;
    public ReaderActivity activity;

    @Override
    public void onResult(boolean confirmed) {
        if (confirmed) {
            ReaderActivity.callHandleLink(this.activity, this.uri);
        }
    }

    @Override
    public void onCancel() {
        onResult(false);
    }
}
