/*
 * Tracks network reachability and drives the sequence of authenticating and then fetching the
 * contents list, reporting each stage to observers as an ObserverNotificationInfo of type
 * NETWORK_CONNECTION_OBSERVER. init must supply the account and purchase-contents managers before
 * startAuth or startContentsUpdate runs, because both use them directly. startAuth registers a
 * connectivity receiver and authenticates; handleAuthResult then requests the contents list, whose
 * outcome comes back through onContentsList or onResponse and ends in notifyContentsUpdateResult.
 * Failed auths are retried on the main handler, and a reconnect re-runs startAuth after two
 * seconds. A ten-minute periodic flag, together with the blocked and suspended flags guarded by
 * lock, feeds isConnectionAllowed.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.news.RSSItemCache;

import java.nio.charset.StandardCharsets;
import java.util.Observable;
import java.util.Observer;

public class NetworkConnection extends Observable
		implements MGTaskManager.GetContentsListConnectionListener, MGPurchaseContentsManager.GetConnectionReply {
	enum NetConStatus {
		CONNECTION_CHECKED,
		CONTENTS_UPDATED,
	}
	/**
	 * Reacts to CONNECTIVITY_ACTION broadcasts. On a reconnect while marked offline, it schedules
	 * a fresh auth and an RSS reload. On a loss, it marks the manager offline and posts
	 * NETWORK_DISCONNECTED, but only on the transition from online.
	 */
	private class ConnectivityActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isNetworkConnected(context)) {// ネットワークに接続された
				// connecting stops a burst of connected broadcasts from scheduling several auths.
				// It is cleared on disconnect, by a failed connection in handleAuthResult, or by a
				// contents-list result.
				if (MGConnectionManager.isNetworkOffline() && !connecting) {
					connecting = true;
					// 2秒後に認証をやり直す
					scheduleRetry(2 * 1000);
					// RSS一覧取得も
					RSSItemCache.loadRss(serviceKey, context);
				}
			} else {
				// Clearing the flag here lets the next connected broadcast schedule an auth again.
				connecting = false;
				// ネットワークに接続されていない
				if (MGConnectionManager.isNetworkOffline() == false) {
					// 切断を通知。
					MGConnectionManager.setOffline(true);
					postNetworkEvent(ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_DISCONNECTED);
				}
			}
		}
	}

	/**
	 * When the ten-minute delay posted by setPeriodicEnabled(true) runs out, this clears the
	 * periodic flag, so isConnectionAllowed can return true again.
	 */
	public class NetworkHandler extends Handler {
		@Override
		public void handleMessage(Message inMessage) {
			switch (inMessage.what) {
				case MESSAGE_WHAT_PERIODIC_CHECK:
					setPeriodicEnabled(false);
					break;
			} // switch
		}

		public static void sendDelayedMessage(NetworkHandler inHandler, int inMessageId, long inDelayTime) {
			Message message = inHandler.obtainMessage(inMessageId);
			inHandler.sendMessageDelayed(message, inDelayTime);
		}

		public static void cancelMessage(NetworkHandler inHandler, int inMessageId) {
			if (inHandler.hasMessages(inMessageId)) {
				inHandler.removeMessages(inMessageId);
			}
		}
	}

	public MGAccountManager accountManager;
	public MGPurchaseContentsManager purchaseContentsManager;
	public final Context context;
	public final String serviceKey;
	public ConnectivityActionReceiver connectivityReceiver;
	public boolean receiverRegistered = false;
	public boolean connecting = false;
	/**
	 * Created with no looper argument, so it runs retryRunnable and the deferred contents update
	 * on the looper of the thread that constructed this object.
	 */
	public final Handler handler = new Handler();
	private static final int MESSAGE_WHAT_PERIODIC_CHECK = 1;// PeriodicMessage識別用ID
	private static final long PERIODIC_CHECK_INTERVAL = 10 * 60 * 1000; // 周期チェック間隔
	public boolean periodicEnabled = false;
	public final NetworkHandler networkHandler = new NetworkHandler();
	public volatile boolean authInProgress = false;// 認証要求開始～その結果が返ってくるまでの期間中にtrueとなる
	/**
	 * Counts consecutive failed auths that qualified for a retry. It is reset on a successful
	 * auth, or once it goes past RETRY_LIMIT.
	 */
	public int retryCount = 0;
	public volatile boolean retryEnabled = true;
	public int authResultCode = 0;// 認証のエラーコードを保存する
	public boolean suspended = false;
	public boolean blocked = false;
	/**
	 * Guards blocked and suspended, so that isConnectionAllowed reads both under the same monitor
	 * that their setters use.
	 */
	public final Object lock = new Object();
	public volatile boolean contentsUpdated = false;//更新ステータス
	//リトライ用
	public final Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			startAuth();
		}
	};
	/**
	 * With a limit of 5 and a 5-second interval, one run of failures is retried at most five
	 * times, about 25 seconds in all, before the count returns to 0.
	 */
	private static final int RETRY_LIMIT = 5;
	private static final int RETRY_INTERVAL_IN_MILLISECONDS = 5 * 1000;

	public NetworkConnection(Context inContext, String inServiceKey) {
		context = inContext;
		serviceKey = inServiceKey;
	}

	public boolean isContentsUpdated() {
		return contentsUpdated;
	}

	public boolean isPeriodicEnabled() {
		return periodicEnabled;
	}

	/**
	 * True from a reconnect (or a sync request) until the next contents-list result or failed
	 * connection clears it; a successful auth meanwhile is announced as NETWORK_CONNECTED.
	 */
	public boolean isConnecting() {
		return connecting;
	}

	public void setConnecting(boolean inConnecting) {
		connecting = inConnecting;
	}

	/**
	 * When false, a failed auth is not retried, so the failure is reported at once.
	 */
	public void setRetryEnabled(boolean inRetryEnabled) {
		retryEnabled = inRetryEnabled;
	}

	/**
	 * ネットワークが従量制かどうか
	 *
	 * @return true..従量制（モバイルデータ等） / false..それ以外
	 */
	public boolean isMeteredConnection() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivity.isActiveNetworkMetered();
	}

	public void blockConnection() {
		synchronized (lock) {
			blocked = true;
		}
	}

	public void unregisterNetworkReceiver() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; unregisterIfRegistered checks receiverRegistered first to avoid this.
		context.getApplicationContext().unregisterReceiver(connectivityReceiver);
		receiverRegistered = false;
	}

	/**
	 * コンテンツ一覧要求
	 */
	public void startContentsUpdate() {
		startContentsUpdate(false);
	}

	public void unblockConnection() {
		synchronized (lock) {
			blocked = false;
		}
	}

	public void resumeConnection() {
		synchronized (lock) {
			suspended = false;
		}
	}

	public void suspendConnection() {
		synchronized (lock) {
			suspended = true;
		}
		// Clearing authInProgress lets a later startAuth begin a new request without waiting for
		// the pending result. Responses that arrive meanwhile are dropped by onResponse while
		// suspended.
		resetAuthInProgress();
	}

	/**
	 * 認証要求
	 */
	public final void startAuth() {
		// 認証処理中、またはコンテンツ一覧の更新中は認証要求を行わない
		if (!isAuthInProgress() && !purchaseContentsManager.isUpdatingContents()) {
			MGConnectionManager.beginConnection();
			// The receiver is registered on the first auth, so disconnects are tracked from then
			// on. Later calls skip this because registration is guarded.
			registerConnectivityReceiver();
			authInProgress = true;// 認証完了するまでtrue
			accountManager.authenticate(new MGAccountManager.AccountManagerAuthListener() {
				/**
				 * 認証完了通知
				 * @param inIsSuccess 認証の結果 (success -> true / error -> false)
				 * @param inResultCode 結果コード
				 * @param inResultAuthID 新しい認証ID
				 */
				@Override
				public void onResult(boolean inIsSuccess, int inResultCode,
						String inResultAuthID) {
					// Stored before handleAuthResult runs, because that method copies it into the
					// AUTH_RESULT notification.
					authResultCode = inResultCode;
					if (inIsSuccess) {// 成功
						MGConnectionManager.setOffline(false);
						// NETWORK_CONNECTED is posted only when a reconnect or a caller set
						// connecting. A plain startAuth reports only AUTH_RESULT.
						if (connecting == true) {//接続中
							postNetworkEvent(
									ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED);
						}
						authInProgress = false;
						handleAuthResult(context, false,
								purchaseContentsManager, inResultAuthID);

						//リトライ回数リセット
						if (retryCount != 0)
							retryCount = 0;
					} else {//認証エラー時
						contentsUpdated = false;

						boolean isNetworkUnavailable = false;
						boolean isAuthError = false;
						boolean isMIDExhausted = false;

						if (-17 == inResultCode) {
							isAuthError = true;
						}
						if (-4 == inResultCode) {
							isNetworkUnavailable = true;
						}
						if (-24 == inResultCode) {
							isMIDExhausted = true;
						}

						// Only -4 leaves the manager offline. Every other failure code marks it
						// online, so isConnectionAllowed is not blocked by those failures.
						MGConnectionManager.setOffline(isNetworkUnavailable);

						authInProgress = false;
						// Codes -4, -17 and -24 count as connection failures and clear connecting.
						// Example: a failure with code -9 passes false here, so the contents list
						// is still requested, and if the network is up a retry is also scheduled.
						handleAuthResult(context,
								isNetworkUnavailable || isAuthError
										|| isMIDExhausted,
								purchaseContentsManager, inResultAuthID);

						// ネットワークに接続できている場合のみリトライを設定
						if (retryEnabled && checkNetworkConnection() && !isAuthError
								&& !isMIDExhausted) {
							// Example: the sixth consecutive qualifying failure makes retryCount
							// 6, which is above 5, so no retry is posted and the count goes back
							// to 0.
							retryCount++;
							if (retryCount <= RETRY_LIMIT) {
								// リトライ実行
								scheduleRetry(RETRY_INTERVAL_IN_MILLISECONDS);
							} else {
								retryCount = 0;
							}
						}

						// 認証に失敗した場合は周期チェックを有効にする
						if (isAuthError || isMIDExhausted) {
							// Opens a ten-minute window during which isConnectionAllowed returns
							// false.
							setPeriodicEnabled(true);
						}
					}
				}

				@Override
				public boolean onError(int inCode, String inValue) {
					return false;
				}
			});
		}
	}

	/***
	 * コンテンツ一覧要求
	 */
	public void startContentsUpdate(boolean retry) {
		// This object is passed as the listener, so the result comes back through onContentsList.
		purchaseContentsManager.updateContentsList(this, retry);
	}

	public boolean isReceiverRegistered() {
		return receiverRegistered;
	}

	public void reconnect() {
		startAuth();
	}

	public void resetAuthInProgress() {
		authInProgress = false;
	}

	public boolean isAuthInProgress() {
		return authInProgress;
	}

	public final boolean checkNetworkConnection() {
		// From API 23 the active-network check is used. Older versions treat Wi-Fi as connected
		// when it is enabled with a nonzero IP, and otherwise fall back to the telephony data
		// state.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return isNetworkConnected(context);
		} else {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			boolean wifiConnected = wifiManager.isWifiEnabled() && (null != wifiManager.getConnectionInfo())
					&& (0 != wifiManager.getConnectionInfo().getIpAddress());
			// Wifi接続ではない場合にはDataState確認
			boolean dataServiceConnected = false;
			if (!wifiConnected) {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				dataServiceConnected = telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED;
			}
			return wifiConnected || dataServiceConnected;
		}
	}

	public boolean isConnectionAllowed() {
		synchronized (lock) {
			// True only when the connection is not blocked, not suspended, outside the periodic
			// window and not marked offline. Any one of these four conditions makes it false.
			return !blocked && !suspended && !isPeriodicEnabled() && !MGConnectionManager.isNetworkOffline();
		}
	}

	public final void postNetworkEvent(ObserverNotificationInfo.NetworkConnectionInfo.NotifyType type) {
		ObserverNotificationInfo notificationInfo = new ObserverNotificationInfo();
		notificationInfo.observerType = ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER;
		notificationInfo.networkConnectionInfo = new ObserverNotificationInfo.NetworkConnectionInfo();
		notificationInfo.networkConnectionInfo.notifyType = type;
		// Observable delivers nothing unless setChanged is called before notifyObservers.
		setChanged();
		notifyObservers(notificationInfo);
	}

	/**
	 * ネットワーク接続状態を確認
	 *
	 * @param context android.content.Contextクラス
	 * @return true..接続中 / false..切断中
	 */
	public boolean isNetworkConnected(Context context) {
		// ネットワーク接続状態の取得
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as disconnected.
		NetworkInfo netinfo = connectivity.getActiveNetworkInfo();
		if (null != netinfo) {
			return netinfo.isConnected();
		}
		return false;
	}

	//ConnectivityActionReceiverを作成して登録する
	public void registerConnectivityReceiver() {
		// The guard means repeated startAuth calls register only one receiver. Using the
		// application context keeps the registration independent of the context that was passed
		// in.
		if (!receiverRegistered) {
			connectivityReceiver = new ConnectivityActionReceiver();
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			context.getApplicationContext().registerReceiver(connectivityReceiver, intentFilter);
			receiverRegistered = true;
		}
	}

	public void unregisterIfRegistered() {
		if (isReceiverRegistered()) {
			unregisterNetworkReceiver();
		}
	}

	public void init(MGAccountManager inAccountManager, MGPurchaseContentsManager inPurchaseContentsManager) {
		accountManager = inAccountManager;
		purchaseContentsManager = inPurchaseContentsManager;
	}

	public void setPeriodicEnabled(boolean inPeriodicEnabled) {
		periodicEnabled = inPeriodicEnabled;

		// Any pending check is cancelled first, so enabling the flag again restarts the ten-minute
		// countdown instead of stacking messages.
		NetworkHandler.cancelMessage(networkHandler, MESSAGE_WHAT_PERIODIC_CHECK);

		if (inPeriodicEnabled == true) {
			NetworkHandler.sendDelayedMessage(networkHandler, MESSAGE_WHAT_PERIODIC_CHECK, PERIODIC_CHECK_INTERVAL);
		}
	}

	/**
	 * 認証要求の再発行（リトライ）
	 */
	private void scheduleRetry(int inMilliseconds) {
		// Removing the callback first keeps at most one retry pending; a new delay replaces the
		// older one.
		handler.removeCallbacks(retryRunnable);
		handler.postDelayed(retryRunnable, inMilliseconds);
	}

	/***
	 *
	 * @param inContext android.content.Contextクラス
	 * @param inIsConnectionFailed 認証失敗扱いにするか否か
	 * @param contentsManager コンテンツ管理
	 * @param authId 認証ID
	 */
	private void handleAuthResult(Context inContext, boolean inIsConnectionFailed, MGPurchaseContentsManager contentsManager, String authId) {
		if (inIsConnectionFailed) {
			connecting = false;
		}

		// While the contents manager is updating, a one-shot observer waits for the final page of
		// request type 7 before calling startContentsUpdate on the handler's thread. After a
		// failed connection no observer is added, but the reload and the type-7 request still run.
		if (contentsManager.isUpdatingContents()) {
			if (!inIsConnectionFailed) {
				// 全件取得の完了を待ってからコンテンツ一覧を更新する
				Observer observer = new Observer() {
					@Override
					public void update(Observable o, Object arg) {
						ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) arg;
						if (notificationInfo.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
							return;
						}
						ObserverNotificationInfo.ContentsListReceivedInfo ci = notificationInfo.contentsListReceivedInfo;
						// Intermediate pages (hasMore), failures and cache hits are ignored, so
						// the update runs once, after the full network fetch.
						if (ci.hasMore == false && ci.succeeded == true && ci.fromCache == false && ci.requestType == 7) {
							purchaseContentsManager.deleteObserver(this);// 一回すればもう不要
							handler.post(new Runnable() {// UIスレッドに戻す
								@Override
								public void run() {
									startContentsUpdate();
								}
							});
						}
					}
				};
				purchaseContentsManager.addObserver(observer);
			}
			contentsManager.reloadContents();
			contentsManager.requestContentsList(7);
		} else {
			startContentsUpdate();
		}

		// This reads the code stored by the auth listener's onResult, which is set before handleAuthResult is
		// called.
		int resultCode = authResultCode;
		// 認証が完了したことを通知
		ObserverNotificationInfo notificationInfo = new ObserverNotificationInfo();
		notificationInfo.observerType = ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER;
		notificationInfo.networkConnectionInfo = new ObserverNotificationInfo.NetworkConnectionInfo();
		notificationInfo.networkConnectionInfo.notifyType = ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT;
		notificationInfo.networkConnectionInfo.resultCode = resultCode;
		setChanged();
		notifyObservers(notificationInfo);

	}

	//コンテンツリスト更新通知
	@Override
	public void onContentsList(int code, String message) {
		connecting = false;
		// Codes 0 and 3 count as success. Code -5 restarts auth and leaves the outcome to the new
		// auth flow. Any other code is reported as a failure after the timeout (-9) or
		// HTTP-failure message is formatted.
		if (0 == code || 3 == code) {
			notifyContentsUpdateResult(true, code, message);
		} else if (-5 == code) {
			//再認証からのリトライ
			startAuth();
		} else {
			//タイムアウト or その他
			if (code == -9) {
				MGDialogManager.formatMessageWithErrorCode(context.getString(R.string.MGV_DLG_MSG_RESPONSETIMEOUT), code);
				notifyContentsUpdateResult(false, code, message);
			} else {
				MGDialogManager.formatMessageWithErrorCode(context.getString(R.string.MGV_DLG_MSG_HTTPFAILED), code);
				notifyContentsUpdateResult(false, code, message);
			}
		}
	}

	public final void notifyContentsUpdateResult(boolean isContentsUpdateSucceeded, int resultCode, String url) {
		ObserverNotificationInfo notificationInfo = new ObserverNotificationInfo();
		notificationInfo.observerType = ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER;
		notificationInfo.networkConnectionInfo = new ObserverNotificationInfo.NetworkConnectionInfo();
		notificationInfo.networkConnectionInfo.notifyType = ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.UPDATE_CONTENTS_RESULT;
		notificationInfo.networkConnectionInfo.succeeded = isContentsUpdateSucceeded;
		notificationInfo.networkConnectionInfo.resultCode = resultCode;
		setChanged();
		notifyObservers(notificationInfo);

		// Cleared after observers have run, so an observer that calls isConnecting during the
		// notification still sees the earlier value.
		connecting = false;

		// 成功または結果コード3の場合は更新完了として周期チェックを有効にする
		if (isContentsUpdateSucceeded == true || resultCode == 3) {
			// Example: resultCode 3 with a failed update still opens the periodic window and sets
			// contentsUpdated to true.
			setPeriodicEnabled(true);
			contentsUpdated = true;
		} else {
			contentsUpdated = false;
		}
	}


	@Override
	public void onResponse(MGConnectionManager.MGResponse response, boolean lessThan30) {
		int code;
		// The body is decoded as UTF-8, or is null when the response or its body is absent.
		String body = (null != response && null != response.body) ? new String(response.body, StandardCharsets.UTF_8) : null;
		if (null != response && null != response.resultCode) {
			code = MGConnectionManager.getResultCode(response.resultCode);// レスポンスからエラーコードを取得
		} else {
			// A missing response or result code is treated like -4, the network-unavailable code.
			code = -4;
		}

		synchronized (lock) {
			// While suspended, every response is dropped without a notification, so
			// contentsUpdated and connecting keep their values.
			if (suspended) {
				// 中断された状態なら何もしない
				return;
			}
		}

		// Code 0 is reported only when lessThan30 is true. Code 3 succeeds, and -17 and -24 fail
		// directly. Codes 7 and 8 post nothing. Codes -8, -15 and -1 fail without a formatted
		// message, and every other code formats a timeout (-9) or HTTP-failure message before
		// failing.
		if (0 == code) {
			if (lessThan30) {
				notifyContentsUpdateResult(true, code, body);
			}
		} else if (3 == code) {
			notifyContentsUpdateResult(true, code, body);
		} else if (-17 == code || -24 == code) {
			notifyContentsUpdateResult(false, code, body);
		} else if (7 != code && 8 != code) {
			// 対応するエラーメッセージを用意する
			if (code != -8 && code != -15 && code != -1) {
				if (code == -9) {
					MGDialogManager.formatMessageWithDetail(context.getString(R.string.MGV_DLG_MSG_RESPONSETIMEOUT), body);
					notifyContentsUpdateResult(false, code, body);
				} else {
					MGDialogManager.formatMessageWithDetail(context.getString(R.string.MGV_DLG_MSG_HTTPFAILED), body);
					notifyContentsUpdateResult(false, code, body);
				}
			} else {
				notifyContentsUpdateResult(false, code, body);
			}
		}
	}

}
