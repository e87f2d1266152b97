/*
 * Keeps the local bookshelves in step with a server copy. The push path turns the local shelves
 * into JSON with readLocalShelfData, sends them with connectPushBookshelfData2 and, on success,
 * runs the pull path. The pull path (pullAndApplyBookshelf) fetches the server shelves newer than
 * the stored last sync date, parses them, and has applyShelfJsonData rebuild or keep the local
 * shelves, add purchased books and record the new sync date and interval. initialize must run
 * first, because nearly every method dereferences the manager fields it sets. Push and pull share
 * m_session_error_counter as one re-authentication budget, which top-level result listeners reset
 * after each sync.
 */
package com.talbeza.android.sh_jumpstore.sync.contents.bookshelf;

import app.common.util.log.LogHelper;

import android.os.SystemClock;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.bookshelf.Bookshelf;
import com.talbeza.android.sh_jumpstore.bookshelf.BookshelfDB;
import com.talbeza.android.sh_jumpstore.bookshelf.ShelfActivity;
import com.talbeza.android.sh_jumpstore.bookshelf.ShelfUtils;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.sync.contents.SyncTargetContents;
import com.talbeza.android.util.DateUtils;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * 本棚同期クラス
 */
public class BookShelfSync implements SyncTargetContents.SyncTargetContentsChild {

	/**
	 * Outcome of applyShelfJsonData, which pullAndApplyBookshelf maps to sync results: RESULT_OK
	 * to RESULT_OK, RESULT_NOUPDATE to RESULT_OK_NOUPDATE and RESULT_NG to
	 * RESULT_NG_WITH_APPLY_DATABASE.
	 */
	enum ApplyResult {
		RESULT_NOUPDATE,
		RESULT_OK,
		RESULT_NG
	}

	/**
	 * Receives one ApplyResult from applyShelfJsonData; in this file it is called from the
	 * save-failure branch or from a ShelfUtils result callback.
	 */
	interface ApplyShelfJsonDataResultListener {
		void onApplyResult(ApplyResult res);
	}

	/**
	 * Used only inside runSyncFunctionTest to pass on the apply step's outcome.
	 */
	interface DoTestApplyBookshelfDBResultListener {
		void onResult(boolean res);
	}

	/**
	 * res is true only for result codes 0 and 3; mgRes is the server response, a local "L08"/-1
	 * response when none came back, or an auth-failure response built by the retry thread.
	 */
	interface ConnectPushResultListener {
		void onPushResult(boolean res, MGConnectionManager.MGResponse mgRes);
	}

	/**
	 * Callback for connectPullBookshelfData2, called after the fetch or after the
	 * re-authentication retry.
	 */
	interface ConnectPullResultListener {
		/**
		 * 通信結果の受取口
		 * @param restore	通信に成功した場合は true<br>
		 * 						失敗した場合は false
		 * @param mgRes		MGConnectionManagerの MGResponse
		 */
		void onPullResult(boolean restore, MGConnectionManager.MGResponse mgRes);
	}

	/** 本棚同期クラスの通信処理 */
	public final BookShelfSyncConnect		m_connection	= new BookShelfSyncConnect();
	/** データベースマネージャ */
	public volatile MGDatabaseManager		m_databaseMgr = null;
	/** アカウントマネージャ */
	public volatile MGAccountManager		m_accountMgr = null;
	/** 購入コンテンツマネージャ */
	public volatile	MGPurchaseContentsManager			m_purchaseContentsMgr = null;
	/** セッションIDの再取得を試みる回数のカウンタ */
	public volatile int		m_session_error_counter		= 0;
	/** メンバーID */
	public volatile String		m_memberId = null;
	/** アプリID */
	public volatile String		m_appId = null;
	/** デバイスID */
	public volatile String		m_deviceId = null;

	/**
	 * Only stores the accounts, IDs and the database and purchase managers; the file, network,
	 * download, download-service and sync managers passed in are not kept. The volatile fields
	 * make these values visible to the retry threads that connectPushBookshelfData2 and
	 * connectPullBookshelfData2 start after re-authentication.
	 */
	@Override
	public void initialize(MGFileManager fileMgr, MGPurchaseContentsManager purchaseContentsMgr,
						   MGDatabaseManager databaseMgr, MGAccountManager accountMgr,
						   NetworkConnection networkConnection,
						   MGDownloadManager downloadMgr, MGDownloadServiceManager downloadServiceMgr,
						   SyncManager syncMgr, String memberId, String appId, String deviceId) {
		m_accountMgr = accountMgr;
		m_appId = appId;
		m_deviceId = deviceId;

		m_databaseMgr = databaseMgr;
		m_purchaseContentsMgr = purchaseContentsMgr;
		m_memberId = memberId;
	}

	/**
	 * 本棚の同期を行う。
	 * @param syncListener		本棚同期結果を受け取る
	 */
	@Override
	public void syncBookshelf(final SyncTargetContents.SyncListener syncListener) {
		// サーバー上にある本棚の情報を取得し、本棚上に反映させる
		pullAndApplyBookshelf(new SyncTargetContents.SyncListener() {
			@Override
			public void onSyncResult(SyncTargetContents.SyncListener sender, Result result, MGConnectionManager.MGResponse mgRes) {
				// Resetting here gives the next sync a fresh budget of re-authentication attempts,
				// whatever this sync's outcome was.
				m_session_error_counter = 0;
				// 本棚に反映し終わったら、呼び出し元に通知する
				syncListener.onSyncResult(syncListener, result, mgRes);
			}
		});
	}

	@Override
	public boolean needsSync() {
	    // Any stored shelf ID is enough to request a sync, so in practice this returns true
	    // whenever at least one shelf exists.
	    BookshelfDB bookshelfDb = BookshelfDB.getInstance();
        ArrayList<String> shelfList = bookshelfDb.getAllShelfIds();

		// The flag counts only when its stored text is exactly "true"; null or any other value
		// means no change.
		String hiddenSeriesHasChanged = m_databaseMgr.getSettingValue("APP_DATA_KEY_BOOK_SHELF_HIDDEN_SERIES_CHANGED");
		boolean hasChanged = hiddenSeriesHasChanged != null && hiddenSeriesHasChanged.equals("true");

		// Example: no hidden-series change and no shelf IDs, but no BOOK_SHELF_LAST_SYNC_DATE
		// stored, still returns true; resetSyncState stores a date, so after it this last test no
		// longer holds.
		if (hasChanged || shelfList.size() > 0
				|| m_databaseMgr.getSettingValue("BOOK_SHELF_LAST_SYNC_DATE") == null) {
			// おすすめ非表示シリーズの変更がある場合、本棚IDがある場合、前回同期日時が記録されていない場合は同期を行う
			return true;
		} 
		return false;
	}

	/**
	 * 同期のキャンセル（現在はまだ実装していない）
	 * @param syncTask		キャンセル対象の同期タスク
	 */
	@Override
	public void cancelSync(MGTaskManager.Cancellable syncTask) {
	}

	/**
	 * 本棚の同期が必要なら、ローカルの本棚をプッシュしてサーバーの本棚を反映する（結果はログのみ）。
	 */
	public void executeSync() {
		// Without listeners to report to, the result of this push-then-pull sync is only logged.
		if (!needsSync()) {
			return;
		}
		// pushBookshelf pulls and applies the server shelves after a successful push, so this one
		// call runs the full round trip.
		pushBookshelf(new SyncTargetContents.SyncListener() {
			@Override
			public void onSyncResult(SyncTargetContents.SyncListener sender, Result result, MGConnectionManager.MGResponse mgRes) {
				Log.d("PUBLIS", "BookShelfSync#executeSync() " + result);
			}
		});
	}

	/**
	 * ローカルの本棚情報をサーバーへプッシュし、その後サーバー上の本棚情報を本棚に反映する。
	 * @param syncListener		結果を受け取るリスナー
	 */
	@Override
	public void pushBookshelf(SyncTargetContents.SyncListener syncListener) {

		// この関数内でのみ使用する引き回し先syncListenerを作る
		final SyncTargetContents.SyncListener resultListener = new SyncTargetContents.SyncListener() {
			@Override
			public void onSyncResult(SyncTargetContents.SyncListener sender, Result result, MGConnectionManager.MGResponse mgRes) {
				// Every exit of pushBookshelf goes through this wrapper: the early read failures,
				// the push failure and the result of the pull that follows a successful push.
				m_session_error_counter = 0;
				syncListener.onSyncResult(syncListener, result, mgRes);
			}
		};

		// ローカルの本棚情報を読み込む
		BookShelfJsonTools.BookShelfJsonData localJson = readLocalShelfData();
		// readLocalShelfData returns null when the stored last sync date cannot be parsed, so
		// nothing is sent.
		if (localJson == null) {
			resultListener.onSyncResult(resultListener, SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_READ_DATABASE, null);
			return;
		}

		String sendString = null;
		try {
			BookshelfDB.getInstance();
			// A serialization failure is reported as a database read error as well, since no
			// request has been made yet.
			sendString = BookShelfJsonTools.toJson(localJson);
		} catch (IOException e) {
			e.printStackTrace();
			resultListener.onSyncResult(resultListener, SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_READ_DATABASE, null);
			return;
		}
		String sendAdditionalString = null;

		// The additional JSON with the hidden series is sent only while the change flag is "true";
		// otherwise null is passed. The reset flag computed next is set when the local timestamp
		// equals EPOCH, which readLocalShelfData uses when no last sync date is stored.
		String hiddenSeriesHasChanged = m_databaseMgr.getSettingValue("APP_DATA_KEY_BOOK_SHELF_HIDDEN_SERIES_CHANGED");
		if (hiddenSeriesHasChanged != null && hiddenSeriesHasChanged.equals("true")) {
			// おすすめ非表示シリーズフラグがtrueなら、additionalJsonを作る
			sendAdditionalString = BookShelfJsonTools.toAdditionalJson(localJson);
		}
		// timestampが初期値の場合は送信データにresetフラグを付ける
		boolean needsReset = localJson.timestamp.equals(BookShelfJsonTools.BookShelfJsonData.EPOCH);

		// GC を実行する
		System.gc();

		// 本棚とおすすめ非表示シリーズリストをプッシュする
		connectPushBookshelfData2(sendString, sendAdditionalString, needsReset, new ConnectPushResultListener() {
			@Override
			public void onPushResult(boolean res, MGConnectionManager.MGResponse mgRes) {
				// A failed push skips the pull; the caller gets RESULT_NG_WITH_NETWORK with the
				// push response.
				if (!res) {
					resultListener.onSyncResult(resultListener, SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK, mgRes);
				} else {
					// After a successful push the server state is pulled and applied, and that
					// result goes to the caller.
					pullAndApplyBookshelf(resultListener);
				}
			}
		});

	}

	/**
	 * 本棚情報をプルする（発生した例外はキャッチする）
	 */
	public final void pullBookshelfSafely(final ConnectPullResultListener listener) {
		// The listener is forwarded as-is; if connectPullBookshelfData2 throws one of the checked
		// exceptions below, it is only printed and the listener is not called.
		try {
			connectPullBookshelfData2(new ConnectPullResultListener() {
				@Override
				public void onPullResult(boolean res, MGConnectionManager.MGResponse mgRes) {
					listener.onPullResult(res, mgRes);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 前回の同期日付、同期間隔、おすすめ非表示シリーズの変更フラグをリセットする
	 */
	@Override
	public boolean resetSyncState() {
		// Always returns true. It stores the Date(0) instant in the same ISO format that
		// readLocalShelfData parses, the default interval of 600 used by getSyncInterval, and
		// clears the hidden-series change flag.
		boolean res = true;

		SimpleDateFormat dateFormat = DateUtils.isoFormat;

		m_databaseMgr.setSettingValue("BOOK_SHELF_LAST_SYNC_DATE", dateFormat.format(new Date(0)));
		m_databaseMgr.setSettingValue("BOOK_SHELF_SYNC_INTERVAL", Integer.toString(600));
		m_databaseMgr.setSettingValue("APP_DATA_KEY_BOOK_SHELF_HIDDEN_SERIES_CHANGED", "false");

		return res;
	}

	/**
	 * サーバ上の本棚情報を取得し、本棚上にその情報を反映する
	 * @param syncListener		本棚同期の結果を受け取るリスナー
	 */
	public final void pullAndApplyBookshelf(final SyncTargetContents.SyncListener syncListener) {
		// Fetches through connectPullBookshelfData2 and turns each outcome into one SyncListener
		// call: network failure, no data, missing body, parse failure, or the result of
		// applyShelfJsonData.
		try {
			connectPullBookshelfData2(new ConnectPullResultListener() {
				@Override
				public void onPullResult(boolean code, MGConnectionManager.MGResponse mgRes) {
					// code is false for any failure, including re-authentication that was
					// cancelled or used up its three tries.
					if (!code) {
						syncListener.onSyncResult(
								syncListener, SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK, mgRes);
						return;
					}
					// Result code 3 counts as success with no shelf data. Only purchased books are
					// added, and the caller gets RESULT_OK if ShelfUtils reports RESULT_OK,
					// otherwise RESULT_OK_NOUPDATE, with a null response.
					if (MGConnectionManager.getResultCode(mgRes.resultCode) == 3) {
						// データなしの場合はエラーとしない

						// 購入済みの書籍を本棚に追加する
						ShelfUtils.addPurchasedToBookshelves(m_purchaseContentsMgr, m_databaseMgr,
								new ShelfUtils.AddToBookshelvesResultListener() {
							@Override
							public void onResult(ShelfUtils.Result res) {
								SyncTargetContents.SyncListener.Result result = SyncTargetContents.SyncListener.Result.RESULT_OK_NOUPDATE;
								if (res == ShelfUtils.Result.RESULT_OK) {
									result = SyncTargetContents.SyncListener.Result.RESULT_OK;
								}
								syncListener.onSyncResult(syncListener, result, null);
							}
						});
						return;
					}

					byte[] data = mgRes.body;

					// A success code with no body is reported as a network failure, keeping the
					// response for the caller.
					if (data == null) {
						syncListener.onSyncResult(syncListener, SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK, mgRes);
						return;
					}

					BookShelfJsonTools.BookShelfJsonData serverJson = null;
					try {
						// Any of the caught parse exceptions leaves serverJson null, which the
						// next check reports as RESULT_NG.
						serverJson = BookShelfJsonTools.parseShelfJson2(data, null, BookshelfDB.getInstance(), true);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (JsonIOException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (ClassCastException e){
						e.printStackTrace();
					}

					if (serverJson == null) {
						// 取得したデータの解析に失敗した場合
						syncListener.onSyncResult(syncListener, SyncTargetContents.SyncListener.Result.RESULT_NG, null);
						return;
					}

					// ダウンロードした本棚情報と、今のローカルの本棚情報を比較して
					// 差異があるようなら変更するようにする
					applyShelfJsonData(serverJson, new ApplyShelfJsonDataResultListener() {
						@Override
						public void onApplyResult(ApplyResult res) {
							// Maps the apply outcome; any value other than OK or NOUPDATE, which
							// here can only be RESULT_NG, becomes RESULT_NG_WITH_APPLY_DATABASE.
							switch (res) {
								case RESULT_OK:
									syncListener.onSyncResult(syncListener, SyncTargetContents.SyncListener.Result.RESULT_OK, null);
									break;
								case RESULT_NOUPDATE:
									syncListener.onSyncResult(syncListener, SyncTargetContents.SyncListener.Result.RESULT_OK_NOUPDATE, null);
									break;
								default:
									syncListener.onSyncResult(syncListener, SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_APPLY_DATABASE, null);
									break;
							}
						}
					});
				}
			});
		} catch (JSONException e) {
			// Checked exceptions thrown while fetching reach these handlers and are reported as
			// RESULT_NG with no response, so the caller still gets one result.
			e.printStackTrace();
			syncListener.onSyncResult(syncListener, SyncTargetContents.SyncListener.Result.RESULT_NG, null);
		} catch (IOException e) {
			e.printStackTrace();
			syncListener.onSyncResult(syncListener, SyncTargetContents.SyncListener.Result.RESULT_NG, null);
		} catch (ParseException e) {
			e.printStackTrace();
			syncListener.onSyncResult(syncListener, SyncTargetContents.SyncListener.Result.RESULT_NG, null);
		}
	}

	/**
	 * Builds the same "L08"/-1 failure response that the connect methods use when no response
	 * arrives, so the pull retry thread can still report when the retried fetch throws.
	 */
	public final void notifyPullFailure(ConnectPullResultListener listener) {
		// 通信処理中に例外が発生した場合
		// 失敗として通知する
		MGConnectionManager.MGResponse mgRes = new MGConnectionManager.MGResponse();
		mgRes.resultCode = "L08";
		mgRes.statusCode = -1;

		listener.onPullResult(false, mgRes);
	}

	/**
	 * 同期をする間隔を取得する
	 * @return		同期間隔
	 */
	public int getSyncInterval() {
		// Falls back to 600 when no interval is stored; a stored value that is not an integer
		// makes Integer.valueOf throw NumberFormatException.
		int res = 600;

		String intervalStr = m_databaseMgr.getSettingValue("BOOK_SHELF_SYNC_INTERVAL");
		if (intervalStr != null) {
			res = Integer.valueOf(intervalStr);
		}

		return res;
	}

	/**
	 * 本棚情報をサーバーへプッシュする。セッションタイムアウト時は再認証して再試行する
	 */
	public final void connectPushBookshelfData2(final String bookShelfString, final String additionalJson, final boolean needsReset, final ConnectPushResultListener listener) {
		// The request runs on the calling thread; a null response is replaced with an "L08"/-1
		// failure so the code below always has a result code to map.
		MGConnectionManager.MGResponse mgRes = m_connection.pushShelfInfo(m_memberId, m_appId, m_deviceId,
				bookShelfString, additionalJson, needsReset);

		if (mgRes == null) {
			mgRes = new MGConnectionManager.MGResponse();
			mgRes.resultCode = "L08";
			mgRes.statusCode = -1;
		}

		// getResultCode maps the response's result string to an integer; the branches below handle
		// 0 and 3 as success, -5 as session timeout, and everything else as failure.
		int result = MGConnectionManager.getResultCode(mgRes.resultCode);

		switch (result) {
			// ここから後は個別の結果に応じた処理を実装

			case 0:
			case 3:
				listener.onPushResult(true, mgRes);
				break;

			// On -5 the account is re-authenticated and the push retried from a new low-priority
			// thread, so the listener may be called on a different thread from the one that made
			// this call.
			case -5: {
				// 認証エラーの場合

				m_accountMgr.authenticate(new MGAccountManager.AccountManagerAuthListener() {
					@Override
					public void onResult(final boolean success, int code, final String errorMsg) {
						// 別スレッドで通信処理を再実行する
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								m_session_error_counter++;

								// Example: first timeout sets the counter to 1 and retries, the
								// second to 2 and retries, the third to 3 and fails; the counter
								// goes back to 0 on failure. A cancelled or failed authentication
								// fails at once.
								if (success && m_session_error_counter < 3) {
									// 認証ができ、かつ、認証を行った回数が一定数以下の場合は、プッシュを再び行う
									connectPushBookshelfData2(bookShelfString, additionalJson, needsReset, listener);
								} else {
									Log.e("PUBLIS", "BookShelfSync#connectPushBookshelfData() auth error");

									int errCode = -5;
									// errorMsg must not be null here, since equals is called on
									// it; "010" turns the status code into -17, any other message
									// keeps -5.
									if (errorMsg.equals("010")) {
										errCode = -17;
									}

									MGConnectionManager.MGResponse resForNofityCancel = new MGConnectionManager.MGResponse();
									resForNofityCancel.resultCode = errorMsg;
									resForNofityCancel.statusCode = errCode;

									// ユーザーにより認証をキャンセルされた場合、または、認証に失敗し続けた場合

									m_session_error_counter = 0;
									listener.onPushResult(false, resForNofityCancel);
								}
							}
						});
						thread.setPriority(Thread.MIN_PRIORITY);
						thread.start();
					}

					@Override
					public boolean onError(int i, String s) {
						return false;
					}
				});
				// Logged as soon as authenticate returns, which can be before its onResult
				// callback and the retry have run.
				Log.e("PUBLIS", "BookShelfSync#connectPushBookshelfData() session timeout");
			}
			break;

			default: {
				// Any other result code, including the "L08" used for a missing response, is
				// logged and reported as a failed push with the original response.
				Log.e("PUBLIS", LogHelper.newBuilder("BookShelfSync#connectPushBookshelfData() error code=", result, " res=").append(mgRes.resultCode).toString());
				// 通信エラーの場合

				listener.onPushResult(false, mgRes);
			}
			break;
		}
	}

	/**
	 * サーバー上の本棚情報を取得し、結果をlistenerに通知する。<br>
	 * セッションタイムアウト時は再認証して再試行する。<br>
	 *
	 */
	public final void connectPullBookshelfData2(final ConnectPullResultListener listener)
			throws JSONException, IOException, ParseException {

		// 同期最終時刻を取得
		String updateDate = m_databaseMgr.getSettingValue("BOOK_SHELF_LAST_SYNC_DATE");
		// 前回同期が無い場合などは、同期時刻に初期時刻を設定
		if (null == updateDate) {
			// With no stored last sync date the request uses the Date(0) instant in the same ISO
			// format.
			SimpleDateFormat dateFormat = DateUtils.isoFormat;
			updateDate = dateFormat.format(new Date(0));
		}

		// Runs synchronously on the calling thread; a null response becomes the same "L08"/-1
		// failure used elsewhere.
		MGConnectionManager.MGResponse mgRes = m_connection.fetchShelfInfo(m_memberId, m_appId, m_deviceId,
			updateDate, null, true);

		if (mgRes == null) {
			mgRes = new MGConnectionManager.MGResponse();
			mgRes.resultCode = "L08";
			mgRes.statusCode = -1;
		}

		int result = MGConnectionManager.getResultCode(mgRes.resultCode);

		switch (result) {
			// ここから後は個別の結果に応じた処理を実装

			case 0:
			case 3:
				// 最後に取得したタイミングを記録する
				ShelfActivity.lastSyncRequestTime = SystemClock.elapsedRealtime();
				listener.onPullResult(true, mgRes);
				break;

			// Same re-authentication scheme as the push path, sharing m_session_error_counter; a
			// push and a pull hitting timeouts in turn use the same three-attempt budget.
			case -5: {
				// 認証エラーの場合

				m_accountMgr.authenticate(new MGAccountManager.AccountManagerAuthListener() {
					@Override
					public void onResult(final boolean success, int code, final String errorMsg) {
						// 別スレッドで通信処理を再実行する
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								m_session_error_counter++;

								// Stops when authentication failed or this is the third attempt
								// since the counter was last reset; the counter is reset so the
								// next sync starts over.
								if (!success || m_session_error_counter >= 3) {

									int errCode = -5;
									if (errorMsg.equals("010")) {
										errCode = -17;
									}

									MGConnectionManager.MGResponse resForNofityCancel = new MGConnectionManager.MGResponse();
									resForNofityCancel.resultCode = errorMsg;
									resForNofityCancel.statusCode = errCode;
									// ユーザーにより認証をキャンセルされた場合、または、認証に失敗し続けた場合

									m_session_error_counter = 0;
									Log.e("PUBLIS", "BookShelfSync#connectPullBookshelfData() auth error");
									listener.onPullResult(false, resForNofityCancel);
									return;
								}
								// 上記以外の場合は、プルを再び行う
								try {
									// The retry runs on the new thread, and its checked exceptions
									// are turned into a failure callback with notifyPullFailure,
									// because nothing on this thread would catch them.
									connectPullBookshelfData2(listener);
								} catch (JSONException e) {
									notifyPullFailure(listener);
									e.printStackTrace();
								} catch (IOException e) {
									notifyPullFailure(listener);
									e.printStackTrace();
								} catch (ParseException e) {
									notifyPullFailure(listener);
									e.printStackTrace();
								}
							}
						});
						thread.setPriority(Thread.MIN_PRIORITY);
						thread.start();
					}

					@Override
					public boolean onError(int i, String s) {
						return false;
					}
				});
				Log.e("PUBLIS", "BookShelfSync#connectPullBookshelfData() session timeout");
			}
			break;

			default: {
				Log.e("PUBLIS", LogHelper.newBuilder("BookShelfSync#connectPullBookshelfData code=", result, " res=").append(mgRes.resultCode).toString());
				// 通信エラーの場合

				listener.onPullResult(false, mgRes);
			}
			break;
		}
	}

    /**
     * JSONデータから本棚のものへ変換する。
     * 同時に、JSONデータを本棚に反映させる。
     */
    public final void applyShelfJsonData(BookShelfJsonTools.BookShelfJsonData json, final ApplyShelfJsonDataResultListener resultListener) {
        // Chooses one of three paths: if the server timestamp matches the stored last sync date it
        // only adds purchased books; if the server has shelves it rebuilds the local shelves when
        // they differ, or otherwise only records the date; if the server has no shelves it keeps
        // only the main and series shelves. resultListener may be null.
        final BookShelfJsonTools.BookShelfJsonData data = json;
        SimpleDateFormat dateFormat = DateUtils.isoFormat;

        final BookShelfSync.ApplyResult defaultResult = BookShelfSync.ApplyResult.RESULT_NOUPDATE;

        // Ends the paths that do not rebuild shelves. It reports RESULT_OK only when adding
        // purchased books reported RESULT_OK, otherwise RESULT_NOUPDATE. When the server sent a
        // hidden-series list it stores that list and clears the change flag. It does not write the
        // sync date.
        final ShelfUtils.AddToBookshelvesResultListener hiddenListener =
                new ShelfUtils.AddToBookshelvesResultListener() {
                    @Override
                    public void onResult(ShelfUtils.Result res) {
                        BookShelfSync.ApplyResult syncResult = defaultResult;
                        if (res == ShelfUtils.Result.RESULT_OK) {
                            syncResult = BookShelfSync.ApplyResult.RESULT_OK;
                        }

                        // おすすめ非表示シリーズリストを更新
                        List<String> hiddenSeriesList = data.getHiddenSeriesList();
                        if (hiddenSeriesList != null) {
                            m_databaseMgr.saveHiddenSeries(hiddenSeriesList);
                            m_databaseMgr.setSettingValue("APP_DATA_KEY_BOOK_SHELF_HIDDEN_SERIES_CHANGED", "false");
                        }

                        if (resultListener != null) {
                            resultListener.onApplyResult(syncResult);
                        }
                    }
                };

        // Ends the rebuild and empty-server paths: it records the server timestamp and interval as
        // the new sync state and reports RESULT_OK whatever ShelfUtils returned.
        final ShelfUtils.AddToBookshelvesResultListener syncDateListener =
                new ShelfUtils.AddToBookshelvesResultListener() {
                    @Override
                    public void onResult(ShelfUtils.Result res) {
                        // 同期日付、同期間隔を記録しておく
                        m_databaseMgr.setSettingValue("BOOK_SHELF_LAST_SYNC_DATE",
                                dateFormat.format(data.timestamp));
                        m_databaseMgr.setSettingValue("BOOK_SHELF_SYNC_INTERVAL",
                                Integer.toString(data.syncInterval));

                        // 正常に実行できたことを呼び出し元に通知する
                        if (resultListener != null) {
                            resultListener.onApplyResult(BookShelfSync.ApplyResult.RESULT_OK);
                        }

                    }
                };

        BookshelfDB bookshelfDb = BookshelfDB.getInstance();

        String updateDate = m_databaseMgr.getSettingValue("BOOK_SHELF_LAST_SYNC_DATE");
        // Dates are compared as formatted strings: if the stored date text equals the formatted
        // server timestamp, nothing newer has arrived.
        String newDate = dateFormat.format(data.timestamp);

        // 本棚が空ではなく、前回同期日時から更新されていない場合は購入済み書籍の追加のみ行う
        if (!data.shelves.isEmpty() && updateDate != null && updateDate.equals(newDate)) {
            ShelfUtils.addPurchasedToBookshelves(m_purchaseContentsMgr, m_databaseMgr, hiddenListener);
            return;
        }

        if (!data.shelves.isEmpty()) {
            // A null or empty local snapshot, or a different shelf count, leaves the flag true, so
            // the shelves are rebuilt.
            BookShelfJsonTools.BookShelfJsonData currentShelf = readLocalShelfData();
            // 最終的に本棚の再作成が必要な変更があるかどうかのフラグ
            boolean needsFullBookshelfRecreation = true;
            if (currentShelf != null
                    && !currentShelf.shelves.isEmpty()
                    && currentShelf.shelves.size() == data.shelves.size()) {
                List<BookShelfJsonTools.BookShelfJsonData.BookshelfInfo> sourcesShelfList = currentShelf.shelves;
                List<BookShelfJsonTools.BookShelfJsonData.BookshelfInfo> targetShelfList = data.shelves;
                needsFullBookshelfRecreation = false;
                // Shelves are compared position by position with BookshelfInfo.equals. Example:
                // local [A, B] against server [A, B2] differs at index 1, so the shelves are
                // rebuilt; the same shelves in another order also differ.
                for (int shelfIndex = 0; shelfIndex < targetShelfList.size(); shelfIndex++) {
                    if (!sourcesShelfList.get(shelfIndex).equals(targetShelfList.get(shelfIndex))) {
                        needsFullBookshelfRecreation = true;
                        break;
                    }
                }
            }
            
            if (needsFullBookshelfRecreation) {
                // 反映する本棚リスト
                ArrayList<Bookshelf> addData = new ArrayList<>();

                // シリーズ本棚・1冊ごと本棚の設定
                BookShelfJsonTools.BookShelfJsonData.BookshelfInfo seriesInfo = null;
                BookShelfJsonTools.BookShelfJsonData.BookshelfInfo eachSeriesInfo = null;

                // 本棚情報ごとに処理を行う
                for (BookShelfJsonTools.BookShelfJsonData.BookshelfInfo aShelfInfo : data.shelves) {
                    Bookshelf.ShelfType shelfType = null;
                    // MAIN and MY entries become new Bookshelf objects. SERIES and EACH_SERIES
                    // entries only keep their sort settings, and a later entry of the same type
                    // replaces an earlier one. Other types are ignored.
                    switch (aShelfInfo.type) {
                        case MAIN:
                            // 全巻本棚の処理
                            shelfType = convertShelfType(aShelfInfo.type);

                            Bookshelf allShelf = new Bookshelf(
                                    aShelfInfo.id,
                                    aShelfInfo.name,
                                    aShelfInfo.description,
                                    aShelfInfo.sortMode,
                                    shelfType,
                                    bookshelfDb,
                                    aShelfInfo.sortOrder
                            );

                            // 本棚名、説明、UUIDはデータベースの全巻本棚から取得する
                            Bookshelf existingAllShelf = BookshelfDB.getInstance().getMainShelf();
                            // The rebuilt main shelf keeps the server's ID, sort mode and order
                            // but takes name, description and UUID from the local main shelf, so
                            // getMainShelf must return a shelf here.
                            allShelf.setName(existingAllShelf.getName());
                            allShelf.setDescription(existingAllShelf.getDescription());
                            allShelf.setUuid(existingAllShelf.getUuidString());

                            addData.add(allShelf);
                            break;

                        case SERIES:
                            seriesInfo = aShelfInfo;
                            break;

                        case EACH_SERIES:
                            eachSeriesInfo = aShelfInfo;
                            break;

                        case MY:
                            // マイ本棚の処理
                            shelfType = convertShelfType(aShelfInfo.type);

                            // Each MY shelf gets a copy of the server's content IDs saved into it
                            // before it is added to the list.
                            Bookshelf myShelf = new Bookshelf(
                                    aShelfInfo.id,
                                    aShelfInfo.name,
                                    aShelfInfo.description,
                                    aShelfInfo.sortMode,
                                    shelfType,
                                    bookshelfDb,
                                    aShelfInfo.sortOrder
                            );

                            // 中身をセットする
                            myShelf.saveBooks(new ArrayList<String>(aShelfInfo.contents));

                            addData.add(myShelf);
                            break;

                        default:
                            break;
                    }
                }

                // 既存のシリーズ本棚・１冊ごと本棚にはサーバーの並び替え設定を反映する
                ArrayList<Bookshelf> shelves = bookshelfDb.loadShelves();
                // Local series and each-series shelves stay and take the server's sort mode and
                // order when the server sent them. Local shelves of other types are not put back
                // into the list passed to saveShelves.
                for (Bookshelf shelf : shelves) {
                    if (shelf.getShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
                        if (seriesInfo != null) {
                            shelf.setSortType(seriesInfo.sortMode);
                            shelf.setSortOrder(seriesInfo.sortOrder);
                        }

                        addData.add(shelf);
                    } else if (shelf.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
                        if (eachSeriesInfo != null) {
                            shelf.setSortType(eachSeriesInfo.sortMode);
                            shelf.setSortOrder(eachSeriesInfo.sortOrder);
                        }

                        addData.add(shelf);
                    }
                }

                // 本棚をDBに保存する
                if (!bookshelfDb.saveShelves(addData)) {
                    // 上手くいかなければ終了
                    if (resultListener != null) {
                        // When saving fails the caller gets RESULT_NG, and the sync date is not
                        // written, so the next pull compares against the old date again.
                        resultListener.onApplyResult(BookShelfSync.ApplyResult.RESULT_NG);
                    }
                    return;
                }

                // 先頭の本棚のコンテンツIDリストを取得
                List<String> allContentIdList = data.shelves.get(0).contents;

                // The content IDs come from the first server shelf, data.shelves.get(0), which
                // exists because this branch needs a non-empty list. When adding finishes, the
                // hidden series are stored, the bookshelf cache is cleared, purchased books are
                // added, and syncDateListener records the sync state.
                ShelfUtils.addToBookshelvesAsync(allContentIdList, m_databaseMgr, new ShelfUtils.AddToBookshelvesResultListener() {
                    @Override
                    public void onResult(ShelfUtils.Result res) {
                        // おすすめ非表示シリーズリストを更新
                        List<String> hiddenSeriesList = data.getHiddenSeriesList();
                        if (hiddenSeriesList != null) {
                            m_databaseMgr.saveHiddenSeries(hiddenSeriesList);
                            m_databaseMgr.setSettingValue("APP_DATA_KEY_BOOK_SHELF_HIDDEN_SERIES_CHANGED", "false");
                        }

                        // 本棚データベースキャッシュを破棄
                        m_databaseMgr.clearBookshelfCache();

                        // 購入済みの書籍を本棚に追加する
                        ShelfUtils.addPurchasedToBookshelves(m_purchaseContentsMgr, m_databaseMgr, syncDateListener);

                    }
                });
            } else {
                // 本棚に差異がない場合は同期日時の更新のみ行う
                // 本棚データベースキャッシュを破棄
                m_databaseMgr.clearBookshelfCache();
                // last_sync_date を記録
                m_databaseMgr.setSettingValue("BOOK_SHELF_LAST_SYNC_DATE", dateFormat.format(data.timestamp));
                // The sync date and interval are written here, before hiddenListener runs, so this
                // path can report RESULT_NOUPDATE even though the sync state has moved forward.
                m_databaseMgr.setSettingValue("BOOK_SHELF_SYNC_INTERVAL", Integer.toString(data.syncInterval));
                // 購入済みの書籍を本棚に追加する
                ShelfUtils.addPurchasedToBookshelves(m_purchaseContentsMgr, m_databaseMgr, hiddenListener);
            }
        } else {
            // 反映する本棚のリスト
            ArrayList<Bookshelf> addData = new ArrayList<>();
            // 全巻本棚
            addData.add(bookshelfDb.getMainShelf());
            // シリーズ本棚と1冊ごと本棚
            ArrayList<Bookshelf> shelves = bookshelfDb.loadShelves();
            // The local main shelf and every series and each-series shelf go into the list; MY
            // shelves are never added to it.
            for (Bookshelf shelf : shelves) {
                if (shelf.getShelfType() == Bookshelf.ShelfType.SERIES_SHELF || shelf.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF ) {
                    addData.add(shelf);
                }
            }
            // The cache is cleared before the shelves are written. The same list is then passed to
            // saveShelves and removeShelves, and the save result is not checked on this path.
            m_databaseMgr.clearBookshelfCache();
            bookshelfDb.saveShelves(addData);
            bookshelfDb.removeShelves(addData);
            // 購入済みの書籍を本棚に追加する
            ShelfUtils.addPurchasedToBookshelves(m_purchaseContentsMgr, m_databaseMgr, syncDateListener);
        }
    }

    /**
     * Only MAIN and MY have a local equivalent; every other server type maps to NONE.
     * applyShelfJsonData calls this only for MAIN and MY entries.
     */
    public final Bookshelf.ShelfType convertShelfType(BookShelfJsonTools.BookShelfJsonData.BookshelfInfo.ShelfType shelfType) {
        switch (shelfType) {
            case MAIN:
                return Bookshelf.ShelfType.ALL_SHELF;
            case MY:
                return Bookshelf.ShelfType.MY_SHELF;
            default:
                return Bookshelf.ShelfType.NONE;
        }
    }

    /**
     * Reverse of convertShelfType for ALL_SHELF and MY_SHELF; any other type throws
     * IllegalArgumentException, so readLocalShelfData calls it only for those two.
     */
    private BookShelfJsonTools.BookShelfJsonData.BookshelfInfo.ShelfType convertShelfTypeBookshelfToBookshelfInfo(Bookshelf.ShelfType shelfType) {
        BookShelfJsonTools.BookShelfJsonData.BookshelfInfo.ShelfType rvType;
        switch (shelfType) {
            case ALL_SHELF:
                rvType = BookShelfJsonTools.BookShelfJsonData.BookshelfInfo.ShelfType.MAIN;
                break;
            case MY_SHELF:
                rvType = BookShelfJsonTools.BookShelfJsonData.BookshelfInfo.ShelfType.MY;
                break;
            default:
                throw new IllegalArgumentException("BookShelfSync: convertShelfTypeBookshelfToBookshelfInfo shelfType is invalid");
        }

        return rvType;
    }

    /**
     * Builds the push snapshot from the shelves in getSortedShelves order, with the last sync date
     * as timestamp, the stored interval and the hidden series. It returns null only when the
     * stored date cannot be parsed.
     */
    public final BookShelfJsonTools.BookShelfJsonData readLocalShelfData() {
        BookShelfJsonTools.BookShelfJsonData rvData = null;

        SimpleDateFormat dateFormat = DateUtils.isoFormat;

        try {
            String updateDate = m_databaseMgr.getSettingValue("BOOK_SHELF_LAST_SYNC_DATE");
            Date declareTime = null;
            if (updateDate == null) {
                declareTime = BookShelfJsonTools.BookShelfJsonData.EPOCH;
            } else {
                // Parsed with the same DateUtils.isoFormat used to write the date, so stored
                // values round-trip; a malformed value throws ParseException and the method
                // returns null.
                declareTime = dateFormat.parse(updateDate);
            }
            int syncInterval = getSyncInterval();

            // JSONデータに登録する本棚リスト
            ArrayList<BookShelfJsonTools.BookShelfJsonData.BookshelfInfo> bookshelfInfoList =
                    new ArrayList<BookShelfJsonTools.BookShelfJsonData.BookshelfInfo>();

            ArrayList<Bookshelf> bookShelves = BookshelfDB.getInstance().getSortedShelves();

            boolean isFirstTime = false;
            // A timestamp equal to EPOCH means a first sync: every main and MY shelf is marked
            // changed and no series shelf entries are sent.
            if (declareTime != null && declareTime.equals(BookShelfJsonTools.BookShelfJsonData.EPOCH)) {
                isFirstTime = true;
            }

            // シリーズ本棚と1冊ごと本棚は別途記録しておく
            Bookshelf seriesShelf = null;
            Bookshelf eachSeriesShelf = null;
            for (Bookshelf shelf : bookShelves) {
                if (shelf.getShelfType() == Bookshelf.ShelfType.ALL_SHELF
                        || shelf.getShelfType() == Bookshelf.ShelfType.MY_SHELF) {
                    String uuidStr = shelf.getUuidString();
                    // The changed flag is the isInDatabase result for the shelf's UUID, or true on
                    // a first sync.
                    boolean hasChanged = BookshelfDB.getInstance().isInDatabase(shelf.getUuidString()) || isFirstTime;
                    String name = shelf.getName();
                    String description = shelf.getDescription();
                    BookShelfJsonTools.BookShelfJsonData.BookshelfInfo.ShelfType shelfType = convertShelfTypeBookshelfToBookshelfInfo(shelf.getShelfType());
                    // The shelf's contents are read with queryBooks(true) and sent in full for
                    // main and MY shelves.
                    ArrayList<String> list = shelf.queryBooks(true);

                    BookShelfJsonTools.BookShelfJsonData.BookshelfInfo info =
                            new BookShelfJsonTools.BookShelfJsonData.BookshelfInfo(
                                    hasChanged, uuidStr, name, description, shelfType, shelf.getSortType(), list,
                                    shelf.getSortOrder());
                    // リストに追加
                    bookshelfInfoList.add(info);
                } else if (shelf.getShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
                    seriesShelf = shelf;
                } else if (shelf.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
                    // Keeps the first each-series shelf found unless a later one passes
                    // isInDatabase. Example: E1 failing and E2 passing picks E2; both failing
                    // keeps E1.
                    if (eachSeriesShelf == null || BookshelfDB.getInstance().isInDatabase(shelf.getUuidString())) {
                        eachSeriesShelf = shelf;
                    }
                }
            }

            // シリーズ本棚
            if (seriesShelf != null && !isFirstTime) {
                // Series shelves are sent with a fixed ID string, empty name and description, and
                // no contents, so only their sort settings reach the server.
                boolean hasChanged = BookshelfDB.getInstance().isInDatabase(seriesShelf.getUuidString());
                // 中身は入れず、本棚の情報だけ追加する
                BookShelfJsonTools.BookShelfJsonData.BookshelfInfo info =
                        new BookShelfJsonTools.BookShelfJsonData.BookshelfInfo(
                                hasChanged, "00000000-0000-0000-0001-000000000000",
                                "", "", BookShelfJsonTools.BookShelfJsonData.BookshelfInfo.ShelfType.SERIES,
                                seriesShelf.getSortType(), new ArrayList<String>(), seriesShelf.getSortOrder());
                bookshelfInfoList.add(info);
            }

            // 1冊ごと本棚
            if (eachSeriesShelf != null && !isFirstTime) {
                // Same scheme as the series shelf above, with its own fixed ID string and the
                // each-series shelf's sort settings.
                boolean hasChanged = BookshelfDB.getInstance().isInDatabase(eachSeriesShelf.getUuidString());
                // 中身は入れず、本棚の情報だけ追加する
                BookShelfJsonTools.BookShelfJsonData.BookshelfInfo info =
                        new BookShelfJsonTools.BookShelfJsonData.BookshelfInfo(
                                hasChanged, "00000000-0000-0000-0002-000000000000",
                                "", "", BookShelfJsonTools.BookShelfJsonData.BookshelfInfo.ShelfType.EACH_SERIES,
                                eachSeriesShelf.getSortType(), new ArrayList<String>(), eachSeriesShelf.getSortOrder());
                bookshelfInfoList.add(info);
            }

            // JSONデータに変換する
            rvData = new BookShelfJsonTools.BookShelfJsonData(declareTime, syncInterval, bookshelfInfoList);
            // 非表示にしてあるシリーズを設定
            rvData.setHiddenSeriesList(m_databaseMgr.getHiddenSeries());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return rvData;
    }


	/**
	 * 本棚同期処理の動作確認を行う
	 * @param listener  結果を受け取る
	 */
	public void runSyncFunctionTest(SyncFunctionTestListener listener) {
		// Runs push, pull, JSON validation and apply on two background threads in turn. It reports
		// false at once only when the local JSON could not be built; afterwards the result comes
		// from the apply step.
		String sendString = null;
		try {
			BookShelfJsonTools.BookShelfJsonData localJson = readLocalShelfData();
			BookshelfDB.getInstance();
			sendString = BookShelfJsonTools.toJson(localJson);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (sendString == null) {
			// JSON作成失敗
			listener.onResult(false);
			return;
		}

		final String tempSendString = sendString;

		// Unlike pushBookshelf, the hidden-series JSON is built from a second snapshot whatever
		// the change flag says.
		final String tempSendAdditionalString = BookShelfJsonTools.toAdditionalJson(readLocalShelfData());

		// The push runs synchronously on this new thread; the pull is started on a further thread
		// from the push callback, whatever the push result was.
		new Thread(new Runnable() {
			@Override
			public void run() {
				pushBookshelfData(tempSendString, tempSendAdditionalString, new ConnectPushResultListener() {
					@Override
					public void onPushResult(boolean res, MGConnectionManager.MGResponse mgRes) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								pullBookshelfSafely(new ConnectPullResultListener() {
									@Override
									public void onPullResult(boolean res, MGConnectionManager.MGResponse mgRes) {
										validateBookshelfJson(tempSendString);
										DoTestApplyBookshelfDBResultListener resultListener = new DoTestApplyBookshelfDBResultListener() {
											@Override
											public void onResult(boolean res) {
												listener.onResult(false);
											}
										};

										// The apply step uses a fresh local snapshot, not the
										// pulled server data.
										BookShelfJsonTools.BookShelfJsonData currentShelf = readLocalShelfData();
										applyShelfJsonData(currentShelf, new ApplyShelfJsonDataResultListener() {
											@Override
											public void onApplyResult(BookShelfSync.ApplyResult res) {
												if (resultListener != null) {
													resultListener.onResult(res != BookShelfSync.ApplyResult.RESULT_NG);
												}
											}
										});
									}
								});
							}
						}).start();
					}
				});
			}
		}).start();
	}

	/**
	 * Receives the outcome of runSyncFunctionTest.
	 */
	public interface SyncFunctionTestListener {
		void onResult(boolean res);
	}

	/**
	  * JSONデータを解析できるか確認する。
	  */
	 public final boolean validateBookshelfJson(String json) {
		// Parses the JSON with the main shelf's book list as the second argument. It returns false
		// only for the four exception types caught here; any other runtime exception, such as
		// ClassCastException, propagates to the caller.
		boolean isJsonValid = true;
		try {
			 BookShelfJsonTools.parseShelfJson2(json.getBytes(), BookshelfDB.getInstance().getMainShelf().queryBooks(true), BookshelfDB.getInstance(),true);
		 } catch (JsonSyntaxException e) {
			 e.printStackTrace();
			 isJsonValid = false;
		 } catch (JsonIOException e) {
			 e.printStackTrace();
			 isJsonValid = false;
		 } catch (IOException e) {
			 e.printStackTrace();
			 isJsonValid = false;
		 } catch (ParseException e) {
			 e.printStackTrace();
			 isJsonValid = false;
		 }

		 return isJsonValid;
	 }


	/**
	 * Pushes without the reset flag and forwards the result unchanged, so the same
	 * re-authentication retries apply.
	 */
	public final void pushBookshelfData(final String bookShelfString, final String additionalJson, final ConnectPushResultListener listener) {

		connectPushBookshelfData2(bookShelfString, additionalJson, false, new ConnectPushResultListener() {
			@Override
			public void onPushResult(boolean res, MGConnectionManager.MGResponse mgRes) {
				int result = MGConnectionManager.getResultCode(mgRes.resultCode);

				listener.onPushResult(res, mgRes);
			}
		});
	}


}
