/*
 * Handles a cancel from the back key or an outside touch by calling only onCancel(). Button clicks
 * dismiss without reaching it, and a null listener is ignored.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.DialogInterface;

public final class MGDialogManager$14 implements DialogInterface.OnCancelListener {
    public MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener;

    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            // キャンセルによるダイアログ解除のみ listener.onCancel()
            listener.onCancel();
        }
    }
}
