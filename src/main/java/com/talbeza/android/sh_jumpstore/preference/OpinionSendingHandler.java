/*
 * Drives sending as a chain of messages on the thread that created the handler. What 0 shows a
 * confirmation dialog, and its send button posts what 1. That step shows the progress dialog and
 * posts the form on a new thread. sendOpinion on that thread maps the server result to a text and
 * posts what 2 or 3 back, where the progress dialog closes and the result appears. The session and
 * all texts are fixed in the constructor.
 */
package com.talbeza.android.sh_jumpstore.preference;

import app.common.util.log.LogHelper;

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
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

public class OpinionSendingHandler extends Handler {
	
	/** ダイアログの種類を識別する数値。(下記) */
	/**
	 * 送信確認ダイアログ。
	 * 
	 */
	private static final int DIALOG_CHECK = 0;
	/**
	 * コンテンツ送信開始。
	 * 
	 */
	private static final int DIALOG_START = 1;
	/** コンテンツ送信完了時に出すダイアログ。成功。 */
	private static final int DIALOG_RESULT_SUCCESS = 2;
	/** コンテンツ送信完了時に出すダイアログ。エラー。 */
	private static final int DIALOG_RESULT_ERROR = 3;
	
	/** ご意見送信後に表示するメッセージ。 */
	public final String completeMessage;
	public final String errorMessage;
	public final String upgradeMessage;
	public final String maintenanceMessage;
	
	/** ご意見の送信処理を担う呼び出し元アクティビティ。 */
	public CustomActivity activity;
	
	/** 利用者を一意に識別するためのセッション情報 */
	public String session;
	
	public ProgressDialog progressDialog;
	
	/**
	 * コンストラクタ。
	 * ハンドラの処理対象となる初期化を行う。
	 * 
	 * @param parent	呼び出し元アクティビティ。
	 */
	public OpinionSendingHandler(CustomActivity parent){
		// The activity's application must be a PBApplication, because the session sent with every
		// post is read from it here.
		this.activity = parent;

		// ユーザを区別するID
		session = ((PBApplication)activity.getApplication()).getDid();
		
		/* 応答ダイアログ */
		
        String msg = activity.getResources().getString(R.string.opinion_box_dialog_sending_message);
        // One progress dialog is built up front and shared by every send; DIALOG_START shows it
        // only if it is not already showing.
        progressDialog = MGDialogManager.createMessageProgressDialog(activity, msg, false, null);
		
		/* UI関連 */
		
		completeMessage = activity.getResources().getString(R.string.opinion_box_dialog_send_complete);
		errorMessage = activity.getResources().getString(R.string.opinion_box_dialog_send_error);
		upgradeMessage = "need upgrade";
		maintenanceMessage = activity.getResources().getString(R.string.MGV_DLG_MSG_UNDERMAINTENANCE);
	}
	
	/**
	 * ご意見の送信を行う。
	 * 
	 * @param msg	ご意見送信に必要なパラメタや本文を含むメッセージ。
	 * @return 結果ダイアログの種類。
	 */
	public int sendOpinion(OpinionMessage msg){
		// Runs off the UI thread, so it only works out the text and dialog kind, then returns them
		// to the handler's thread through sendMessage.
		MGConnectionManager.MGResponse res = null;
		String message = "";
		// Starts as an error, so any path that does not reach result code 0 reports failure.
		int dialogResult = DIALOG_RESULT_ERROR;//cannot send a message
		
    	try {
    		// ご意見送信
    		res = MGConnectionManager.postData(msg.path, msg.body, session);

    		// A null response is replaced by an empty one so its result code can still be read and
    		// fall into the switch.
    		if (res == null) {
    			res = new MGConnectionManager.MGResponse();
    		}

    		int code = MGConnectionManager.getResultCode(res.resultCode);
			switch (code) {
			// -24 selects the maintenance text but keeps the error kind; handleMessage recognises
			// that text and shows the maintenance dialog instead.
			case -24:
				message = maintenanceMessage; //regular maintenance
				break;
			case 0:
				message = completeMessage;
				dialogResult = DIALOG_RESULT_SUCCESS;//complete message
				break;
			default:
				message = errorMessage;
				break;
			}
		} catch (Exception ex) {
			// Any exception, including one from the post itself, yields the error text and kind.
			String msg_err = ((ex.getMessage() != null) ? ex.getMessage() : new String("Caused err in send()"));
			Log.e("PUBLIS", LogHelper.concat("OpinionSendingHandler:") + ex.getClass().toString() + " : " + msg_err);
			message = errorMessage;
			dialogResult = DIALOG_RESULT_ERROR;
		}
		
		/* 結果メッセージを結果を表示するダイアログ用としてバインド */
		sendMessage(obtainMessage(dialogResult, message));
		return dialogResult;
	}
		
	@Override
	public void handleMessage(Message msg) {
		/* ダイアログの生成処理 */
		AlertDialog.Builder adBuilder;
		// A new builder is made for each message, so buttons and messages from an earlier dialog
		// never carry over.
		adBuilder = new AlertDialog.Builder(activity);
		adBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return MGDialogManager.shouldConsumeKey(keyCode);
            }
        });
		
		// 送信確認 -> 送信グループもしくは中断
		int action = msg.what;
		switch (action){
		
		// 送信確認ダイアログ表示
		case DIALOG_CHECK:
			final OpinionMessage msgBody = (OpinionMessage)msg.obj;
			/* 実際のメッセージ送信を行う処理 */
			adBuilder.setMessage(R.string.opinion_box_dialog_confirm_sending);
			adBuilder.setNegativeButton(R.string.opinion_box_dialog_button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			adBuilder.setPositiveButton(R.string.opinion_box_dialog_button_send, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendMessage(obtainMessage(DIALOG_START, msgBody));
					dialog.dismiss();
				}
			});
			MGDialogManager.registerDialogContext(adBuilder.show(), activity);
			break;
			
		// ステータスダイアログ表示しつつ配信開始
		case DIALOG_START:
			final OpinionMessage postMsg = (OpinionMessage)msg.obj;
			if(!progressDialog.isShowing()){
				progressDialog.show();
			}
			// The post runs on a new thread so it does not block the UI; its outcome comes back as
			// another message.
			Thread sendMsgThread = new Thread(new Runnable() {
				@Override
				public void run() {
					sendOpinion(postMsg);
				}
			});
			sendMsgThread.start();
			break;
			
		// 送信結果ダイアログ表示
		case DIALOG_RESULT_SUCCESS:
		case DIALOG_RESULT_ERROR:
			// Dismissed before any result dialog, so the progress spinner never stays on screen
			// over it.
			progressDialog.dismiss();
			
			String message = (String)msg.obj;
			DialogInterface.OnClickListener resultListener;
			if(msg.what == DIALOG_RESULT_SUCCESS){
				adBuilder.setMessage(message);
				resultListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing the success dialog ends the opinion screen, while closing the
						// error dialog leaves it open for another try.
						activity.finish();
					}
				};
			} else {
				adBuilder.setMessage(message);
				resultListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				};
			}
			// Texts are compared by content, so the maintenance text routes to the manager's
			// dedicated dialog rather than the plain result dialog.
			if (msg.obj.equals(upgradeMessage)) {
				MGDialogManager.showVersionUpDialog(activity, null);
			} else if (msg.obj.equals(maintenanceMessage)) {
				MGDialogManager.showMaintenanceDialog(activity, null);
			} else {
				adBuilder.setPositiveButton(R.string.opinion_box_dialog_button_close, resultListener);
				MGDialogManager.registerDialogContext(adBuilder.show(), activity);
			}
			break;
		}
	}
}
