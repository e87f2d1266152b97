/*
 * Cancel listener that sets the activity's stored alert dialog to null when the dialog is
 * cancelled.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.content.DialogInterface;

    public class ReaderActivity$62 implements DialogInterface.OnCancelListener {
        public final ReaderActivity activity;

        public ReaderActivity$62(ReaderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface d) {
            ReaderActivity.setAlertDialog(this.activity, null);
        }
    }
