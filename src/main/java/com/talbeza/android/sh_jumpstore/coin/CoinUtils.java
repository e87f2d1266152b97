/*
 * Sends coin info as an event through KarteConfig.action, adding the id and managers held by the
 * application object. That object must be a PBApplication for the cast to succeed.
 */
package com.talbeza.android.sh_jumpstore.coin;

import android.app.Activity;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;

public class CoinUtils {
	/**
	 * [コイン情報をkarteに送信します]
	 */
	public static void sendCoinInfoToKarte(Activity parentActivity, CoinInfo info) {
		PBApplication application = (PBApplication) parentActivity.getApplication();
		KarteConfig.action.sendCoinEvent(parentActivity, info, application.getDid(), application.getDatabaseManager(), application.getAccountManager());
	}
}
