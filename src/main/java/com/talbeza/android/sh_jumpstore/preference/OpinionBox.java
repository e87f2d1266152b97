/*
 * Runs the opinion-box screen. It checks the typed opinion, builds a URL-encoded form body with
 * app and device details, and hands that body to an OpinionSendingHandler, which asks for
 * confirmation, posts the body and shows the result. onCreate must run first, because it creates
 * the handler, the error dialog builder and the view fields that sendOpinion and
 * onWindowFocusChanged rely on. The last characters of the link text get clickable, colour and
 * underline spans, so tapping them opens the inquiry form. The text box height is measured once
 * from the laid-out send button and then reused.
 */
package com.talbeza.android.sh_jumpstore.preference;

import app.common.util.log.LogHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.SLIM;
import com.talbeza.android.sh_jumpstore.util.StringUtils;

import java.io.UnsupportedEncodingException;

/**
 * 「ご意見箱」画面のアクティビティ。
 * 
 */
public class OpinionBox extends CustomActivity {
	/** 入力エラーを表示するダイアログの構築と表示を行うオブジェクト。 */
	public AlertDialog.Builder dialogBuilder;
	
	/** ご意見送信を処理するためのハンドラ。 */
	public Handler sendingHandler;
	
	/** ご意見送信に利用する、問い合わせフォームのパス文字列。 */
	public final String inquiryPath = SLIM.buildStoreUrl("inquiries/create_with_name_email");

	/** 「送信」ボタン。 */
	public Button sendButton;

	/** 「ご意見」を入力するボックス。 */
	public EditText editText;
	
	/** 「ご意見」入力ボックスの高さ。未計算の間は0。 */
	public int savedHeight = 0;
	
	/**
	 * 「送信」ボタン押下時に、ご意見の送信処理を行う。
	 * 
	 */
	public static void onSendClicked(OpinionBox box){
		box.sendOpinion();
	}
	
    /**
     * 入力されたご意見の送信処理を行う。
     * 
     */
    public final void sendOpinion(){
    	// result stays true unless the checker reports ERROR. In that case the shared builder
    	// takes the checker's string resource as its message, and an error dialog is shown instead
    	// of sending.
    	boolean result = true;
    	
    	/* 本文（ご意見）のチェック */
    	OpinionContentsChecker sentenceChecker = new OpinionSentenceChecker(editText);
    	
    	if (sentenceChecker.getResult() == OpinionContentsChecker.Result.ERROR) {
    		int error = sentenceChecker.getErrorCode();
    		dialogBuilder.setMessage(error);
    		result = false;
    	}

		if(result == false){
			// Each failed attempt reuses the same builder but shows a fresh dialog, which is
			// registered with the dialog manager for this activity.
			MGDialogManager.registerDialogContext(dialogBuilder.show(), OpinionBox.this);
		} else {
			String message = editText.getText().toString();
			StringBuilder postBody = new StringBuilder();
			
			/* 送信する端末・アプリ情報の取得 */
			PackageInfo pInfo;
			// アプリバージョン
			String appVersion = new String("unknown");
			// If the package lookup fails, the version stays "unknown" and the send still goes
			// ahead.
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
				appVersion = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("PUBLIS" , LogHelper.concat("OpinionBox:") + ((e.getMessage() != null) ? e.getMessage() : "Not found GET_META_DATA"));
			}

			StringBuilder sb = new StringBuilder();
			// The result has the form Android<release>(<manufacturer> <model>).
			sb.append("Android").append(Build.VERSION.RELEASE.toString()).append("(").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(")");
			// システムバージョン(名)
			String sysVersion = sb.toString();

			// Fields are joined as name=value pairs separated by &. If an encoding call throws,
			// the body keeps only the pairs appended before it and is still queued.
			try {
				postBody.append("inquiry[subject]=").append(StringUtils.encodeUrl("[JUMP BOOK] \u3054\u610f\u898b\u306f\u3053\u3061\u3089"));
				postBody.append("&inquiry[message]=").append(StringUtils.encodeUrl(message));
				postBody.append("&inquiry[name]=").append(StringUtils.encodeUrl("\uff08\u306a\u3057\uff09"));
				postBody.append("&inquiry[email]=").append(StringUtils.encodeUrl("dummy@opinion.example"));
				postBody.append("&inquiry[app_version]=").append(appVersion);
				postBody.append("&inquiry[system_version]=").append(sysVersion);
				postBody.append("&inquiry[inquiry_category_id_token]=").append(StringUtils.encodeUrl("OPINION"));
				
			} catch (UnsupportedEncodingException e) {
				Log.e("PUBLIS" , LogHelper.concat("OpinionBox:") + ((e.getMessage() != null) ? e.getMessage() : "Specified unsupported encoding"));
				e.printStackTrace();
			}
			String body = postBody.toString();
	               
	        // What 0 makes the handler show its send-confirmation dialog first. The actual post
	        // happens later, on a background thread.
	        sendingHandler.sendMessage(sendingHandler.obtainMessage(0, new OpinionMessage(inquiryPath, body)));
		}
    }
    
    /**
     * お問い合わせフォームを開く。
     * 
     */
    public static void onInquiryLinkClicked(OpinionBox box) {
    	box.openInquiryForm();
    }
    
    /**
     * 既存のお問い合わせフォームを表示する。
     * 
     */
    public final void openInquiryForm() {
    	Intent inquiryFormIntent = new Intent();
    	inquiryFormIntent.setClass(this, InquiryForm.class);
    	inquiryFormIntent.putExtra("category_id", (String)null);
    	// SINGLE_TOP reuses an InquiryForm that is already on top of the stack instead of starting
    	// a second one.
    	inquiryFormIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	startActivity(inquiryFormIntent);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.opinionbox);
        
        /* ヘッダタイトル設定 */
        final TextView headerTitle = (TextView)findViewById(android.R.id.title);
        if (headerTitle != null) {
			headerTitle.setText(getResources().getString(R.string.setting_opinion));
		}
        
        /* 「よくある質問」の設定 */
        String linkText = getString(R.string.to_inquiry_form);
        SpannableString ss = new SpannableString(linkText);
        InquiryLinkSpan linkSpan = new InquiryLinkSpan(this);
		// All three spans cover the last three characters, so the link string needs at least three
		// characters or setSpan throws.
		int fromColorStart = linkText.length() - 3;
		int fromUrlStart = linkText.length() - 3;
		ss.setSpan(linkSpan, fromUrlStart, linkText.length(), 0);
		
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textTitleColor)), fromColorStart, linkText.length(), 0);
		
        InquiryLinkUnderlineSpan underlineSpan = new InquiryLinkUnderlineSpan(this);
        ss.setSpan(underlineSpan, fromUrlStart, linkText.length(), 0);
		TextView tvFrequentlyQuestion = (TextView)findViewById(R.id.opinionbox_tv_frequently_question);
		// Without LinkMovementMethod, taps never reach the ClickableSpan and the link would only
		// look like a link.
		tvFrequentlyQuestion.setMovementMethod(LinkMovementMethod.getInstance());
		tvFrequentlyQuestion.setText(ss);
		
		/* メッセージ送信処理を行うハンドラの作成 */
		
		sendingHandler = new OpinionSendingHandler(this);

        editText = (EditText)findViewById(R.id.opinionbox_edittext_opinion);
        
        /* 入力エラー表示用ダイアログビルダ作成 */
        dialogBuilder = new AlertDialog.Builder(this);
        
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return MGDialogManager.shouldConsumeKey(keyCode);
			}
        });
        // A null listener makes the close button simply dismiss the dialog.
        dialogBuilder.setPositiveButton(R.string.opinion_box_dialog_button_close, null);
        
        /* 「送信」ボタンのリスナ設定 */
        sendButton = (Button)findViewById(R.id.opinionbox_button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSendClicked(OpinionBox.this);
			}
		});
        
        // ソフトキーボードは隠したままにし、レイアウトはリサイズで合わせる
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus gain or loss but measures only while savedHeight is zero or
		// negative. The height is the gap from the text box top to the send button top minus 15
		// pixels; for example, tops of 300 and 900 give 585.
		if (savedHeight <= 0) {
			Rect rect1, rect2;
			rect1 = new Rect();
			rect2 = new Rect();
			
			sendButton.getGlobalVisibleRect(rect1);
			editText.getGlobalVisibleRect(rect2);
			int wsoft = 15;
			savedHeight = rect1.top - wsoft - rect2.top;
		}
		// Reapplied on each focus change, so the box keeps the measured height.
		editText.setHeight(savedHeight);
	}
}
