/*
 * Sends app events and yen purchases to the Facebook SDK, but only when
 * SLIM_CONFIG.SERVER_CONNECTION_TYPE is 1. With any other value, every logging call does nothing
 * and automatic event logging is switched off. In the active mode, initialize must run before any
 * log call, because it creates the logger that the other methods use.
 */
package com.talbeza.android.sh_jumpstore.facebook_analytics;

import android.content.Context;
import android.os.Bundle;

import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * <p>
 * <b>FacebookSDKで各種イベントを送信するクラス</b>
 * </p>
 */
public final class FacebookAnalyticsAction {
	/**
	 * FacebookAppEventsSDKオブジェクト
	 */
	public AppEventsLogger logger;

	/**
	 * インスタンス生成
	 */
	public FacebookAnalyticsAction() {
		// The logger stays null until initialize runs while SERVER_CONNECTION_TYPE is 1.
		logger = null;
	}

	/**
	 * FacebookSDK初期化メソッド
	 * @param context アプリケーションコンテキスト
	 */
	public void initialize(final Context context) {
		if (SLIM_CONFIG.SERVER_CONNECTION_TYPE == 1) {
			FacebookSdk.setAutoLogAppEventsEnabled(true);
			// Creating the logger only once keeps a repeated initialize call from replacing it.
			if (logger == null) {
				logger = AppEventsLogger.newLogger(context);
			}
		} else {
			FacebookSdk.setAutoLogAppEventsEnabled(false);
		}
	}

	/**
	 * イベントログ送信メソッド
	 * @param eventName    Facebookの独自イベント名称
	 */
	public void logEvent(String eventName) {
		if (SLIM_CONFIG.SERVER_CONNECTION_TYPE == 1) {
			logger.logEvent(eventName);
		}
	}

	/**
	 * イベントログ送信メソッド(パラメータ付)
	 * @param eventName    Facebookの独自イベント名称
	 * @param params       Facebookの独自イベントのパラメータ
	 */
	public void logEvent(String eventName, Bundle params) {
		if (SLIM_CONFIG.SERVER_CONNECTION_TYPE == 1) {
			logger.logEvent(eventName, params);
		}
	}

	/**
	 * 課金ログ送信メソッド
	 * @param price        購入金額(JPY)
	 * @param params       ログ送信時パラメータ
	 */
	public void logPurchase(BigDecimal price, Bundle params) {
		if (SLIM_CONFIG.SERVER_CONNECTION_TYPE == 1) {
			// The currency is fixed, so price must already be in yen, for example 480 for a
			// 480-yen item.
			logger.logPurchase(price, Currency.getInstance("JPY"), params);
		}
	}

}
