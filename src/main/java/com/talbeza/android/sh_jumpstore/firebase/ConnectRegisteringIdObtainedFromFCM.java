/*
 * Registers a push token with the store server for a device id. registerIfNeeded checks the shared
 * isRegistering flag and runs requestRegistration on a low-priority background thread. On HTTP 200
 * it clears the token saved under FCM_TOKEN. On 401 it re-authenticates through the account
 * manager and, if that succeeds, calls itself again to retry.
 */
package com.talbeza.android.sh_jumpstore.firebase;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.SLIM;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.util.GeneralWebApiParamCreater;

/**
 * <p>
 * GCMやFCMから取得した登録idをサーバに登録するためのクラスです。
 * </p>
 */
public class ConnectRegisteringIdObtainedFromFCM {
	/** simplified webAPIのうちPush通知に関するもの のパス */
	public static final String apiPath = SLIM.buildStoreUrl("api4app/v1/users/");

	/** 現在登録処理中か否か */
	public static volatile boolean isRegistering = false;

	/**
	 * GCMのレジストレーションIDをサーバーに登録
	 *
	 */
	public static MGConnectionManager.MGResponse requestRegistration(final String did, final String productCode,
			final String appVer, final String token) {
		// An empty device id returns a local response with result code 100 and makes no network
		// call; a null did never reaches here through registerIfNeeded, which rejects it first.
		if (did.length() == 0) {
			MGConnectionManager.MGResponse errorResponse = new MGConnectionManager.MGResponse();
			errorResponse.resultCode = "100";
			return errorResponse;
		}

		// These values go to sendRequest as the retry count (3) and the timeout (2000 ms).
		final long timeoutMillis = 2000L;
		final int numRetry = 3;

		StringBuilder urlBuilder = new StringBuilder(apiPath);
		// For example, a did of abc yields apiPath followed by abc/register_gcm.
		urlBuilder.append(did).append("/register_gcm");
		final String url = urlBuilder.toString();
		// 12: 送信するパラメータ種別の指定
		String params = GeneralWebApiParamCreater.createParams(12, SLIM_CONFIG.productCode, "3.5.5", null, null, null);
		params += "&GCM_TOKEN=" + token;
		return MGConnectionManager.sendRequest(url, params, true, true, numRetry, timeoutMillis);
	}

	/**
	 * 登録IDのサーバーへの登録をバックグラウンドで要求する
	 *
	 * @param context
	 * @param accountManager
	 * @param databaseManager
	 * @param did
	 * @param token
	 */
	public static void registerIfNeeded(final Context context, final MGAccountManager accountManager, final MGDatabaseManager databaseManager,
			final String did, final String token) {
		// 既に同じ操作中なら何もせず終了 && AccoutManager/DatabaseManager/didのいずれかはnullの場合は何もせずに終了
		if (isRegistering || accountManager == null || databaseManager == null || did == null) {
			return;
		}
		isRegistering = true;


		// レスポンスを待つので別スレッドで行う
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// メインスレッドをブロックしないようにネットワークトラフィックは別スレッドから呼び出し
				MGConnectionManager.MGResponse response = requestRegistration(did, SLIM_CONFIG.productCode, "3.5.5", token);
				// The flag is cleared before the response is examined, and even when the response
				// is null, so the retry after re-authentication can pass the isRegistering check.
				isRegistering = false;
				if (response == null) {
					//不明なエラーで登録要求開始ができなかった
					return;//登録失敗
				}
				switch (response.statusCode) {
					// Writing null removes the saved token, so only tokens not yet registered stay
					// in preferences; PublusFirebaseMessagingService.onTokenReceived writes the
					// same file and key.
					case 200:
						//登録成功: 保存済みのトークンを消去する
						context.getSharedPreferences("FCM_TOKEN", Context.MODE_PRIVATE).edit()
								.putString("FCM_TOKEN", null).apply();
						break;
					case 401:
						// Re-authenticates with the stored account and password; the retry reuses
						// the same did and token.
						accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
							@Override
							public boolean onError(int errorCode, String errorMessage) {
								return false;
							}

							@Override
							public void onResult(boolean success, int status, String response) {
								//再認証に成功した場合、登録をリトライする
								if (success) {
									registerIfNeeded(context, accountManager, databaseManager, did, token);
								}
							}
						});
						break;
					default:
						break;//その他のエラー時
				}
			}
		});
		// UIスレッドの負荷を軽減するよう優先度を最低にする
		thread.setPriority(Thread.MIN_PRIORITY);
		// 上記処理をバックグラウンドスレッドで開始
		thread.start();
	}
}
