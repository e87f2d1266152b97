/*
 * Drives sending an inquiry as a chain of messages on the main thread. HANDLE_CONFIRM asks the
 * user to confirm, and confirming posts HANDLE_REGISTER, which shows the progress dialog and posts
 * the body on a new thread through sendInquiry. sendInquiry answers with HANDLE_NOTICE on success,
 * HANDLE_ACCOUNT_ERROR with a message on failure, or HANDLE_AUTHENTICATION, which authenticates
 * again and on success posts HANDLE_REGISTER with the same inquiry. After success the result
 * dialog finishes the activity; after an error it only closes.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

/**
 * Must be built on the main thread, because the implicit Handler constructor binds to the current
 * thread's looper and the constructor also creates a dialog.
 */
public class InquirySendingHandler extends Handler {
    protected CustomActivity activity;
    private ProgressDialog progressDialog;
    private final String completeMessage;
    private final String errorMessage;
    private final String accountLockMessage;
    private final String upgradeMessage;
    private final String maintenanceMessage;
    /**
     * Value from PBApplication.getDid, passed to postData with each request.
     */
    private String appToken;
    /**
     * Codes up to HANDLE_NOTICE are visible in the package, while the account error and
     * authentication codes are posted only from inside this class.
     */
    protected static final int HANDLE_CONFIRM = 0;
    protected static final int HANDLE_REGISTER = 1;
    protected static final int HANDLE_NOTICE = 2;
    private static final int HANDLE_ACCOUNT_ERROR = 3;
    private static final int HANDLE_AUTHENTICATION = 4;


    @SuppressWarnings("static-access")
    InquirySendingHandler(CustomActivity activity) {
        String msg;
        this.activity = activity;
        // NOTE: App Tokenの取得
        this.appToken = ((PBApplication)activity.getApplication()).getDid();

        msg = this.activity.getResources().getString(R.string.inquiry_form_dialog_sending_message);
        // One progress dialog is reused for every send, so a retry after authentication finds it
        // already showing.
        progressDialog = MGDialogManager.createMessageProgressDialog(this.activity, msg, false, null);

        completeMessage = this.activity.getResources().getString(R.string.inquiry_form_dialog_send_complete);
        errorMessage = this.activity.getResources().getString(R.string.inquiry_form_dialog_send_error);
        accountLockMessage = this.activity.getResources().getString(R.string.network_error_account_lock);
        // A marker, not shown text: when it arrives as a failure message, handleMessage opens the
        // version-up dialog instead.
        upgradeMessage = "need upgrade";
        maintenanceMessage = this.activity.getResources().getString(R.string.MGV_DLG_MSG_UNDERMAINTENANCE);
    }

    /**
     * Runs on the worker thread. what starts as HANDLE_ACCOUNT_ERROR and notice as the inquiry
     * itself, so the -5 case keeps m as its payload for the retry while other failures replace it
     * with a message string. Returns the code it posted.
     */
    int sendInquiry(InquiryMessage m) {
        Object notice = m;
        int what = HANDLE_ACCOUNT_ERROR;
        final InquiryMessage message = m;

        try {
            MGConnectionManager.MGResponse response = MGConnectionManager.postData(message.url, message.body, appToken);
            // A null response becomes an empty one so the result code lookup still runs.
            if (response == null) {
                response = new MGConnectionManager.MGResponse();
            }
            int result = MGConnectionManager.getResultCode(response.statusCode);
            switch(result) {
            // Result 0 is the only success path; -104 and -24 get their own texts, and any other
            // code gets the generic error.
            case 0:
                what = HANDLE_NOTICE;
                notice = completeMessage;
                break;
            case -104:
                notice = accountLockMessage;
                break;
            case -5:
                // 認証し直してから送信をやり直す
                what = HANDLE_AUTHENTICATION;
                break;
            case -24:
                notice = maintenanceMessage;
                break;
            default:
                notice = errorMessage;
                break;
            }
        } catch(Exception ex) {
            // Any exception while posting becomes the generic error under HANDLE_ACCOUNT_ERROR.
            String errMsg = ex.getMessage() != null ? ex.getMessage() : "Caused err in send()";
            Log.e("PUBLIS", "InquirySendingHandler:" + ex.getClass().toString() + " : " + errMsg);
            notice = errorMessage;
        }

        // Posting from the worker thread hands the result back to handleMessage on the main
        // thread.
        sendMessage(obtainMessage(what, notice));
        return what;
    }

    @Override
    public void handleMessage(Message msg) {
        // A new builder for each message, so buttons and text from an earlier dialog do not carry
        // over.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (MGDialogManager.shouldConsumeKey(keyCode)) {
                    return true;
                }
                return false;
            }
        });

        AlertDialog dialog;
        switch (msg.what) {
        case HANDLE_CONFIRM:
            final InquiryMessage mg = (InquiryMessage)msg.obj;
            dialogBuilder.setMessage(R.string.inquiry_form_dialog_confirm_sending);

            // cancel button
            dialogBuilder.setNegativeButton(R.string.inquiry_form_dialog_button_cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
            // send button
            dialogBuilder.setPositiveButton(R.string.inquiry_form_dialog_button_send,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Only the send button moves on; cancel just closes
                                                    // the dialog and leaves the form as it was.
                                                    sendMessage(obtainMessage(HANDLE_REGISTER, mg));
                                                    dialog.dismiss();
                                                }
                                            });
            dialog = dialogBuilder.show();
            MGDialogManager.registerDialogContext(dialog, activity);
            break;
        case HANDLE_REGISTER:
            final InquiryMessage trgt = (InquiryMessage)msg.obj;
            // Already showing when this is a retry after authentication.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            // The network post runs on its own thread, not on the main thread that handles these
            // messages.
            new Thread(new Runnable() {
                public void run() {
                    sendInquiry(trgt);
                }
            }).start();
            break;
        case HANDLE_NOTICE:
        case HANDLE_ACCOUNT_ERROR:
            // Both outcome codes close the progress dialog before the result is shown.
            progressDialog.dismiss();

            DialogInterface.OnClickListener close;
            String s;

            if(msg.what == HANDLE_NOTICE) {
                s = (String)msg.obj;
                dialogBuilder.setMessage(s);

                close = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Success closes the form.
                        activity.finish();
                    }
                };
            } else {
                s = (String)msg.obj;
                dialogBuilder.setMessage(s);

                close = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Failure only closes the dialog, so the user can edit and send again.
                        dialog.dismiss();
                    }
                };
            }

            // The upgrade and maintenance markers are compared by value and shown with
            // MGDialogManager's own dialogs instead of the close dialog.
            if (msg.obj.equals(upgradeMessage)) {
                MGDialogManager.showVersionUpDialog(activity, null);
            } else if (msg.obj.equals(maintenanceMessage)) {
                MGDialogManager.showMaintenanceDialog(activity, null);
            } else {
                dialogBuilder.setPositiveButton(R.string.inquiry_form_dialog_button_close, close);
                dialog = dialogBuilder.show();
                MGDialogManager.registerDialogContext(dialog, activity);
            }
            break;
        case HANDLE_AUTHENTICATION:
            final InquiryMessage trgts = (InquiryMessage)msg.obj;
            ((PBApplication)activity.getApplication()).getAccountManager()
                    .authenticate(new MGAccountManager.AccountManagerAuthListener() {
                        @Override
                        public void onResult(boolean succeeded, int status, String responseCode) {
                            int result = MGConnectionManager.getResultCode(responseCode);
                            switch (result){
                                case 0:
                                    // Success retries the same inquiry through HANDLE_REGISTER.
                                    sendMessage(obtainMessage(HANDLE_REGISTER, trgts));
                                    break;
                                // -17 and -24 are sent on as the upgrade and maintenance markers,
                                // which pick the special dialogs above.
                                case -17:
                                    sendMessage(obtainMessage(HANDLE_ACCOUNT_ERROR, upgradeMessage));
                                    break;
                                case -24:
                                    sendMessage(obtainMessage(HANDLE_ACCOUNT_ERROR, maintenanceMessage));
                                    break;
                                default:
                                    sendMessage(obtainMessage(HANDLE_ACCOUNT_ERROR, errorMessage));
                                    break;
                            }
                        }

                        @Override
                        public boolean onError(int status, String responseCode) {
                            return false;
                        }
                    });
            break;
        default:
            break;
        }
    }
}
