/*
 * Negative-button handler that reports onResult(false) to a TwinBtnAlertDlgListenerWithCancel;
 * when listener is null, the click does nothing.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.DialogInterface;

public final class MGDialogManager$13 implements DialogInterface.OnClickListener {
    public MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener;

    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onResult(false);
        }
    }
}
