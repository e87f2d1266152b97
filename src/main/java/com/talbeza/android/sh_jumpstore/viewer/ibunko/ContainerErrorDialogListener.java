package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

/**
 * The book could not be opened: whichever way the error dialog is left, the reader closes.
 */
public class ContainerErrorDialogListener implements MGDialogManager.SingleBtnAlertDlgListenerWithCancel {
    public final ReaderActivity activity;

    public ContainerErrorDialogListener(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        // Both the button and a cancel close the reader, so it is not left open on a book that
        // failed to open.
        activity.closeReader();
    }

    @Override
    public void onCancel() {
        activity.closeReader();
    }
}
