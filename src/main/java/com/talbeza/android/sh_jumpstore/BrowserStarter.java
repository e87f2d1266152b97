/*
 * Builds an explicit Intent for one of two in-app browser activities and starts it from the given
 * context. DEFAULT passes the URL as the intent data and catches ActivityNotFoundException around
 * the start. WITHOUT_HEADER_FOOTER passes the URL as a "url" extra and starts the activity with no
 * catch.
 */
package com.talbeza.android.sh_jumpstore;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talbeza.android.sh_jumpstore.viewer.magazine.MGBrowserActivity;

/** 
 * 内製の小ブラウザ起動のためIntentをstartActivityするユーティリティクラスです。
 */
public class BrowserStarter {
	/**
	 * 内製小ブラウザを起動します
	 * @param context
	 * @param url 開きたいサイトのURL
	 * @param type ブラウザの種類
	 * @param extra ブラウザに渡したい値をBundleに入れて渡す。
	 */
	public static void openBrowser(Context context, String url, BrowserType type, Bundle extra) {
		// A null url or a null type returns without launching anything.
		if (url != null && type != null) {
			Intent intent;
			switch(type) {
				case DEFAULT:
					intent = new Intent();
					intent.setClass(context, DefaultWebActivity.class);
					intent.setData(Uri.parse(url));
					if (extra != null) {
						// The key "extra" is the one DefaultWebActivity reads in onCreate for its
						// display options, such as fullscreen, orientation, hidden header or
						// footer, and allowed hosts.
						intent.putExtra("extra", extra);
					}
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					break;
				
				case WITHOUT_HEADER_FOOTER:
					intent = new Intent();
					intent.setClass(context, MGBrowserActivity.class);
					intent.putExtra("url", url);
					if (extra != null) {
						intent.putExtra("extra", extra);
					}
					context.startActivity(intent);
					break;
			}
		}
	}
	
	/** ブラウザの種類 */
	public enum BrowserType {
		/** DefaultWebActivityで開く */
		DEFAULT,
		/** 何も起動しない */
		@SuppressWarnings("unused")
		WITHOUT_FOOTER,
		/** MGBrowserActivityで開く */
		WITHOUT_HEADER_FOOTER;
	}
}
