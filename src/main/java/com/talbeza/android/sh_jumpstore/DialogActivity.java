/*
 * Hosts dialogs for callers that start this activity with an intent naming an alert type, a
 * message string resource and button labels. Each shown dialog is recorded in pendingDialogs, and
 * each dialog's listener reports back through onDialogDismissed. That method finishes the activity
 * once the map is empty. Intents reaching onNewIntent are dropped when the same alert type or
 * message is already pending.
 */
package com.talbeza.android.sh_jumpstore;

import android.content.Intent;
import android.os.Bundle;

import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

import java.util.HashMap;

/**
 * ダイアログを表示するためだけのダミーActivity
 */
public class DialogActivity extends CustomActivity {
    
    /**
     * Keys are alert types 1 or 2 with value -1. For message dialogs, the key is the listener's
     * hashCode and the value is the message resource id.
     */
    public final HashMap<Integer, Integer> pendingDialogs = new HashMap<Integer, Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras. A missing alert_type becomes 0, which shows a message
        // dialog.
        showAlert(getIntent().getExtras().getInt("alert_type", 0), getIntent().getExtras().getInt("messageid"), getIntent().getExtras().getString("btn_label_positive"), getIntent().getExtras().getString("btn_label_negative"));
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        //alert_typeをキーにして既にdialogがある場合は非表示
        int alertType = intent.getExtras().getInt("alert_type", 0);
        int messageId = intent.getExtras().getInt("messageid");
        // && binds tighter than ||. A nonzero type that is already pending is dropped, and so is
        // any intent whose messageid matches a pending message. Types 1 and 2 store -1, so they
        // only match a messageid of -1.
        if (alertType != 0 && pendingDialogs.containsKey(alertType) || pendingDialogs.containsValue(messageId)){
            return;
        }
        showAlert(intent.getExtras().getInt("alert_type", 0), intent.getExtras().getInt("messageid"), intent.getExtras().getString("btn_label_positive"), intent.getExtras().getString("btn_label_negative"));
    }
    
    public static void onDialogDismissed(DialogActivity activity, int alertType, Object listener) {
        // Type 0 dialogs are keyed by their listener, so the object passed here must be the same
        // listener whose hashCode showAlert stored.
        if (alertType == 0){
            activity.pendingDialogs.remove(Integer.valueOf(listener.hashCode()));
        }else{
            activity.pendingDialogs.remove(Integer.valueOf(alertType));
        }
        // Example: with a version-up dialog and one message dialog pending, the first dismissal
        // leaves one entry. The second dismissal empties the map and finishes the activity.
        if (activity.pendingDialogs.size() <= 0){
            activity.finish();
        }
    }
    
    public final void showAlert(int alert_type, int messageId, String btnLabelPositive, String btnLabelNegative) {
        
        switch (alert_type) {
        case 1:
            pendingDialogs.put(1, -1);
            MGDialogManager.showVersionUpDialog(this, new MGDialogManager.SingleBtnAlertDlgListener() {
                @Override
                public void onConfirm() {
                    onDialogDismissed(DialogActivity.this, 1, this);
                }
            });
            break;
        case 2:
            pendingDialogs.put(2, -1);
            MGDialogManager.showMaintenanceDialog(this, new MGDialogManager.SingleBtnAlertDlgListener() {
                @Override
                public void onConfirm() {
                    onDialogDismissed(DialogActivity.this, 2, this);
                }
            });
            break;
        case 0:
        default:
            // Every type other than 1 or 2 lands here, and messageId must name a string resource.
            String msg = getResources().getString(messageId);
            // A negative label selects the two-button cancelable dialog; without one, a
            // single-button cancelable dialog is shown.
            if (btnLabelNegative != null) {
                MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                    @Override
                    public void onResult(boolean isPositive) {
                        onDialogDismissed(DialogActivity.this, 0, this);
                    }
                    @Override
                    public void onCancel() {
                        onDialogDismissed(DialogActivity.this, 0, this);
                    }
                };
                // The entry is stored before the dialog is shown, so a dismissal finds it and can
                // empty the map.
                pendingDialogs.put(listener.hashCode(), messageId);
                MGDialogManager.showTwinButtonDialogWithCancel(this, msg, btnLabelPositive, btnLabelNegative, true, listener);
            } else {
                MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener = new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                    @Override
                    public void onConfirm() {
                        onDialogDismissed(DialogActivity.this, 0, this);
                    }
                    @Override
                    public void onCancel() {
                        onDialogDismissed(DialogActivity.this, 0, this);
                    }
                };
                pendingDialogs.put(listener.hashCode(), messageId);
                MGDialogManager.showCancelableMessageDialog(this, msg, btnLabelPositive, true, listener);
            }
            break;
        }
    }
    

}
