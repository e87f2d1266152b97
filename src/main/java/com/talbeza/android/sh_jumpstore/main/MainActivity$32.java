/*
 * Dialog listener whose confirm and cancel both shut the main screen down. In that order, it
 * clears the application's ready state, cancels any purchase process and finishes the activity.
 */
package com.talbeza.android.sh_jumpstore.main;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

public class MainActivity$32 implements MGDialogManager.SingleBtnAlertDlgListenerWithCancel {
    public final MainActivity activity;

    public MainActivity$32(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        ((PBApplication)activity.getApplication()).clearReady();
        MainActivity.getPurchaseContentsManager(activity).cancelPurchaseProcess();
        activity.finish();
    }

    @Override
    public void onCancel() {
        // キャンセル時もボタン押下時と同じ処理を行う
        this.onConfirm();
    }
}
