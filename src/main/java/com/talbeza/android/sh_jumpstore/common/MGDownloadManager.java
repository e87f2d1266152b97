/*
 * Queues and drives content downloads. Each request becomes a DlReqInfo in downloadRequests, keyed
 * by its contents ID or, failing that, its license's contentId, and moves forward through
 * DLHandler messages. A request given only an ID first runs checkOrder, which asks MGTaskManager
 * for a license. That answer comes back through onOrderChecked and is posted to the handler, where
 * notifyConnectionResult and handleCheckOrderResult either end the request or pass it to
 * downloadContents. downloadContents runs on a low-priority sub thread that is started on demand,
 * then re-enqueues the license so MGDownloadServiceManager transfers the files and reports to
 * downloadObserver. requestLock guards downloadRequests, canceledContentsIds and
 * isProcessingRequests; requests that wait for network are flagged while offline and retried once
 * networkObserver sees a connection. setManagers must run before requests are enqueued, because
 * these paths dereference the managers it stores.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONArray;

/**
 * ダウンロード処理を行うクラス。<br>
 */
public class MGDownloadManager implements MGTaskManager.CheckOrderConnectionListener {

	/**
	 */
	public static class DownloadingContentsList {
		/**
		 * コンテンツID<br>
		 */
		public final String contentsId;

		/**
		 * タイトル<br>
		 */
		public final String title;

		/**
		 * @param contentsId コンテンツID
		 * @param offset 使用しない
		 * @param title タイトル
		 * @param progressPercentage 使用しない
		 */
		public DownloadingContentsList(String contentsId, int offset, String title, int progressPercentage) {
			this.contentsId = contentsId;
			this.title = title;
		}
	}

	/**
	 * ダウンロードリクエスト情報クラス。<br>
	 */
	static class DlReqInfo {
		/**
		 * Either contentsId or license must be non-null, because every lookup that resolves a
		 * request's ID falls back to license.contentId. Requests from enqueueDownloadFull carry
		 * only contentsId and start at checkOrder; requests from enqueueLicenseDownload carry only
		 * a license.
		 */
		public final String contentsId;
		public final MGContentsManager.MGLicense license;
		public final boolean isCheckOrder;
		public final MGTaskManager.ConnectionNotifyListener listener;
		/**
		 * waitForNetwork decides whether a network failure keeps the request flagged for a later
		 * retry, and isPriority decides where addOrReplaceRequest places it in the list.
		 */
		public final DownloadPlan plan;
		public final boolean isForceRetry;
		/**
		 * When true, downloadContents keeps the content's existing files instead of deleting
		 * everything except the license.
		 */
		public final boolean isFirstInQueue;
		/**
		 * When set, checkOrder sends it to the task manager in place of the list item's content
		 * version.
		 */
		public final String userTag;
		/** オフライン時に再試行待ちとなっているか */
		public boolean flagged = false;

		public DlReqInfo(String contentsId, MGContentsManager.MGLicense license, boolean isCheckOrder, MGTaskManager.ConnectionNotifyListener listener, DownloadPlan plan, boolean isForceRetry, boolean isFirstInQueue, String userTag) {
			this.contentsId = contentsId;
			this.license = license;
			this.isCheckOrder = isCheckOrder;
			this.listener = listener;
			this.plan = plan;
			this.isForceRetry = isForceRetry;
			this.isFirstInQueue = isFirstInQueue;
			this.userTag = userTag;
		}

		public boolean isForceRetry() {
			return isForceRetry;
		}

		/**
		 * Returns the plan's waitForNetwork flag. Because of this, the -43 branch of
		 * notifyConnectionResult is reached only by requests that also wait for network.
		 */
		public boolean isPlanDaily() {
			return plan.waitForNetwork;
		}

		public boolean isFlagged() {
			return flagged;
		}

		public void setFlagged(boolean flagged) {
			this.flagged = flagged;
		}
	}

	/**
	 * エラー通知をハンドラに渡すための内部クラス。<br>
	 */
	private static class DlNotifyItem {
		public final String contentsId;
		public final int    errorCode;
		/**
		 * flagC holds the isCheckOrder value and flagD the notify value that were passed to
		 * handleConnectionError, so the handler can repeat that call with the same arguments.
		 */
		public final boolean flagC;
		public final boolean flagD;

		public DlNotifyItem(String contentsId, int errorCode, boolean flagC, boolean flagD) {
			this.contentsId = contentsId;
			this.errorCode  = errorCode;
			this.flagC      = flagC;
			this.flagD      = flagD;
		}
	}

	/**
	 * These are message.what values for DLHandler. MSG_DL_START_ORDER runs checkOrder for an
	 * ID-only request, and the two V2 codes hand a license to the download service. The remaining
	 * codes carry error handling, offline retry and the clearing loop onto the handler thread.
	 */
	static final private int MSG_DL_START_ORDER = 1;
	static final private int MSG_DL_START_FULL_V2 = 2;
	static final private int MSG_DL_START_DAILY_V2 = 3;
	static final private int MSG_DL_START_DAILY = 4;
	static final private int MSG_DL_HANDLE_CONNECTION_ERROR = 5;
	static final private int MSG_DL_SHOW_CONNECTION_ERROR_DIALOG = 6;
	static final private int MSG_DL_RETRY_FOR_OFFLINE_MODE = 7;
	static final private int MSG_DL_CLEAR_DELAY_REQUEST = 8;
	/** サブスレッドを終了させるまでの待ち時間 */
	/* package */ static final long CONNECTION_TIMEOUT = 10000l;
	/** リクエスト再試行までの待ち時間 */
	/* package */ static final long REQUEST_TIMEOUT = 10000l;
	/** 遅延リクエストのクリアを繰り返す間隔 */
	/* package */ static final long CLEAR_REQUEST_DELAY_TIME = 500l;

	public final Context context;
	public MGFileManager fileManager;
	public MGDatabaseManager databaseManager;
	public MGPurchaseContentsManager purchaseContentsManager;
	public MGTaskManager taskManager;
	public MGAccountManager accountManager;
	public MGDownloadServiceManager downloadServiceManager;
	public NetworkConnection networkConnection = null;
	public final String userId;
	public final String userPassword;

	/** checkOrderのリトライ判定に使う変数 */
	public long checkOrderStartTime;
	/**
	 * checkOrderStartTime, checkOrderTimeout and checkOrderAllowRetry form one set of fields that
	 * every checkOrder call overwrites. onOrderChecked reads them to decide whether result 4 still
	 * has time left for another try.
	 */
	public long checkOrderTimeout;
	public boolean checkOrderAllowRetry;

	/** ダウンロードリクエストのリスト */
	public final ArrayList<DlReqInfo> downloadRequests = new ArrayList<DlReqInfo>();
	/**
	 * Guards downloadRequests, canceledContentsIds and isProcessingRequests. Java monitors are
	 * reentrant, so findRequest, removeRequest and addOrReplaceRequest may be called while this
	 * lock is already held.
	 */
	public final Object requestLock = new Object();

	/**
	 * Registered on networkConnection only while some request is flagged for an offline retry.
	 * notifyConnectionResult creates it, and it is removed once a retry pass leaves nothing to
	 * retry.
	 */
	public Observer networkObserver = null;

	/**
	 * 時間のかかる処理を実行するためのサブスレッドのHandler。<br>
	 * {@link #subThreadLock}を取得してからアクセスすること。
	 */
	public Handler subThreadHandler = null;

	/** {@link #subThreadHandler}への排他的アクセスをするためのロックオブジェクト。*/
	public final Object subThreadLock = new Object();

	/**
	 * キャンセル要求されたコンテンツIDの集合。<br>
	 * {@link #requestLock}にロックを取得してからアクセスすること。
	 */
	public final Set<String> canceledContentsIds = new HashSet<String>();

	/** オフライン再試行の処理中か否か */
	public boolean isProcessingRequests = false;

	/**
	 * Handler's no-argument constructor binds DLHandler to the Looper of the thread that
	 * constructs MGDownloadManager. Every message and every Runnable posted through dlHandler
	 * therefore runs on that one thread.
	 */
	public final DLHandler dlHandler = new DLHandler();

	/**
	 * Every manager field stays null until setManagers is called.
	 */
	public MGDownloadManager(Context context, String userId, String userPassword) {
		super();
		this.context = context;
		this.userId = userId;
		this.userPassword = userPassword;
	}

	public void setManagers(MGFileManager fileManager, MGDatabaseManager databaseManager
			, MGPurchaseContentsManager purchaseContentsManager
			, MGTaskManager taskManager
			, MGAccountManager accountManager
			, MGDownloadServiceManager downloadServiceManager
			, NetworkConnection networkConnection) {
		this.fileManager = fileManager;
		this.databaseManager = databaseManager;
		this.purchaseContentsManager = purchaseContentsManager;
		this.taskManager = taskManager;
		this.accountManager = accountManager;
		this.downloadServiceManager = downloadServiceManager;
		this.networkConnection = networkConnection;
	}

	/**
	 * アップデートするファイルがあるか否かを確認します。<br>
	 * @param contentsDirPath 確認を行うファイルが含まれるディレクトリ
	 * @param saveFilePathRegex 確認すべきファイル名の正規表現
	 * @return ファイルがあるならtrue, ないならfalseを返します。
	 */
	public boolean checkDownloadFile(String contentsDirPath, String saveFilePathRegex) {
		// Both file checks make the same service call; the third argument is true here and false
		// in checkFileExists.
		return downloadServiceManager.requestFileAccess(contentsDirPath, saveFilePathRegex, true);
	}

	/**
	 * 引数で指定されたファイルの存在を確認します。<br>
	 * @param contentsDirPath 確認を行うファイルが含まれるディレクトリ
	 * @param saveFilePathRegex 確認すべきファイル名の正規表現
	 * @return ファイルがあるならtrue, ないならfalseを返します。
	 */
	public boolean checkFileExists(String contentsDirPath, String saveFilePathRegex) {
		return downloadServiceManager.requestFileAccess(contentsDirPath, saveFilePathRegex, false);
	}

	/**
	 * 新規ダウンロードを開始する。
	 *
	 * @param contentsId コンテンツ識別子
	 * @param isCheckOrder
	 * @param listener 失敗時通知及び成功時通知
	 * @param plan
	 * @param isForceRetry
	 */
	public void enqueueDownload(final String contentsId, boolean isCheckOrder, MGTaskManager.ConnectionNotifyListener listener, DownloadPlan plan, boolean isForceRetry) {
		// Plain requests are never first in queue and carry no user tag.
		enqueueDownloadFull(contentsId, isCheckOrder, listener, plan, isForceRetry, false, null);
	}

	public void enqueueDownloadFull(final String contentsId, boolean isCheckOrder, MGTaskManager.ConnectionNotifyListener listener, DownloadPlan plan, boolean isForceRetry, boolean isFirstInQueue, String userTag) {
		// addOrReplaceRequest can return a rebuilt object, so the returned instance is the one
		// sent to DLHandler, which runs checkOrder on it.
		DlReqInfo info = addOrReplaceRequest(new DlReqInfo(contentsId, null, isCheckOrder, listener, plan, isForceRetry, isFirstInQueue, userTag));
		dlHandler.sendObjectDelayed(MSG_DL_START_ORDER, info, 0l);
	}

	/**
	 * ライセンスを指定してダウンロードを開始する。
	 *
	 * @param license ライセンス
	 * @param what ハンドラに送るメッセージ
	 * @param isCheckOrder
	 * @param listener 失敗時通知及び成功時通知
	 * @param plan
	 */
	public void enqueueLicenseDownload(MGContentsManager.MGLicense license, int what, boolean isCheckOrder, MGTaskManager.ConnectionNotifyListener listener, DownloadPlan plan) {
		// what selects the handler path; downloadContents passes MSG_DL_START_FULL_V2. The request
		// carries a license but no contents ID, and it never forces a retry.
		DlReqInfo info = addOrReplaceRequest(new DlReqInfo(null, license, isCheckOrder, listener, plan, false, false, null));
		dlHandler.sendObjectDelayed(what, info, 0l);
	}

	/**
	 * ダウンロードリクエストをキャンセルする
	 *
	 * @param contentsId
	 */
	public boolean cancelDownload(String contentsId) {
		// Cancels with the purchase check on; the download observer calls tryCancelDownload with
		// false instead.
		return tryCancelDownload(contentsId, true);
	}

	/**
	 * ダウンロードリクエストをキャンセルする
	 *
	 * @param contentsId
	 * @param checkPurchase
	 */
	public boolean tryCancelDownload(String contentsId, boolean checkPurchase) {
		// The service reports how many downloads it cancelled. Any positive count returns true
		// here and records nothing.
		final int cancelCount = downloadServiceManager.cancelDownload(contentsId, checkPurchase);

		if (cancelCount > 0)
			return true;

		// キャンセルできなかった場合は、処理待ちのリクエストをキャンセルするためにIDを記録する
		synchronized (requestLock) {
			// An ID is recorded only while a request for it is still listed. handleMessage and
			// downloadContents then drop that request, and removeRequest clears the mark. A false
			// return tells callers such as handleCheckOrderResult that cancellation is still
			// pending.
			if (findRequest(contentsId) != null) {
				MGConnectionManager.cancelCurrentConnection();
				MGConnectionManager.cancelCurrentConnection();

				canceledContentsIds.add(contentsId);
			}
		}
		return false;
	}

	/** フラグが立っているダウンロードリクエストを全てキャンセル */
	public final void cancelFlaggedRequests() {
		// Flags are cleared inline, but each notification goes through postNotify.
		// notifyConnectionResult, which may call addOrReplaceRequest, therefore runs later on the
		// handler and never changes downloadRequests during this loop.
		synchronized (requestLock) {
			for (DlReqInfo r : downloadRequests) {
				if (r.isFlagged()) {
					// フラグを下ろす
					r.setFlagged(false);
					// コンテンツID
					String cid = r.contentsId;
					// License-only requests take their ID from the license. A request with neither
					// an ID nor a license is skipped without notification.
					if (cid == null) {
						if (r.license != null) {
							cid = r.license.contentId;
						}
					}
					if (cid == null)
						continue;
					// コールバックをコール
					postNotify(cid, -7, r, null);
				}
			}
		}
	}

	/** リクエストを削除する */
	public final void removeRequest(DlReqInfo info) {
		synchronized (requestLock) {
			downloadRequests.remove(info);
			// Dropping the cancellation mark together with the request lets a later request for
			// the same ID go ahead instead of being discarded.
			canceledContentsIds.remove((info.contentsId != null)? info.contentsId: info.license.contentId);
		}

	}

	/** 遅延リクエストのクリアを開始する */
	public void clearDelayedRequests() {
		// With zero delay the loop starts on the handler's next turn, then reschedules itself
		// every CLEAR_REQUEST_DELAY_TIME for as long as work remains.
		dlHandler.sendDelayed(MSG_DL_CLEAR_DELAY_REQUEST, 0l);
	}

	/**
	 * サブスレッドのHandlerを取得する。なければ生成する。<br>
	 *
	 * @return サブスレッドで処理を実施するためのHandler
	 */
	public final Handler getSubThreadHandler() {
		synchronized (subThreadLock) {
			// The thread is created on demand and torn down by SubThreadHandler once idle, so
			// subThreadHandler is null between bursts of work. Read it only under subThreadLock.
			if (subThreadHandler == null) {
				// サブスレッドを生成
				final HandlerThread thread = new HandlerThread("MGDownloadManager$SubThreadHandler", 10);
				thread.setPriority(Thread.MIN_PRIORITY);		// 優先度を最低にする
				thread.start();							// スレッド開始

				// Binding the Handler to the new thread's Looper makes Runnables from
				// postToSubThread run there, not on the DLHandler thread.
				subThreadHandler = new SubThreadHandler(thread.getLooper());
			}
			return subThreadHandler;
		}
	}

	/**
	 * コンテンツがブロック対象か調べます。<br>
	 * @param contentsId
	 * @return コンテンツリストに存在しないか、ブロック対象の状態ならtrueを返します。
	 */
	public static boolean isBlockedContents(String contentsId) {
		// An item missing from the contents list counts as blocked; otherwise the answer comes
		// from the item's status-mask test.
		MGOnlineContentsListItem listItem = MGContentsManager.findItem(contentsId);
		if (listItem == null)
			return true;
		else if (listItem.matchesStatusMaskSafe(135))
			return true;

		return false;
	}

	/**
	 * ダウンロード処理のメッセージを処理するHandler。<br>
	 */
	class DLHandler extends Handler {
		/**
		 * ダウンロード状況更新の通知を受け取るオブザーバ
		 */
		public final Observer downloadObserver = new Observer() {
			@Override
			public void update(Observable obs, Object data){
				// Because && binds tighter than ||, the test below returns unless the notification
				// comes from the downloading observer and has type DOWNLOADED or
				// DOWNLOAD_FINISH_FILE.
				final ObserverNotificationInfo info1 = (ObserverNotificationInfo) data;
				// ダウンロード完了とファイル単位の完了以外の通知は無視する
				if(info1.observerType != ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER
						|| info1.downloadingInfo.notifyType != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
						&& info1.downloadingInfo.notifyType != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) {
					return;
				}
				final String contentsId = info1.downloadingInfo.contentsId;
				final MGOnlineContentsListItem listItem = MGContentsManager.findItem(contentsId);
				final DlReqInfo info = findRequest(contentsId);

				// A per-file completion only updates progress and status. It always returns before
				// handleConnectionError, which runs only for the DOWNLOADED notification further
				// down.
				if(info1.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) {
					if(listItem != null && info != null && info.license != null
							&& isContentsDownloaded(contentsId)) {
						// If an item is already in look-inside progressive download, has one of
						// these content formats and has its files present, it is cancelled without
						// the purchase check.
						if(listItem.getContentsStatusSafe() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
							int kind = info.license.contentFormat;
							if (kind == 6 || kind == 9 || kind == 11 || kind == 12) {
								tryCancelDownload(contentsId, false);
							}
						} else if(listItem.getContentsStatusSafe() != ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING
								&& MGContentsManager.isDownloadTarget(info.license.contentFormat, info1.downloadingInfo.fileName)) {
							// The first file seeds the counter with the remaining count reported
							// for the license, using 0 when that count is -1, and then adds one.
							// For example, remaining 5 with progress 0 gives 5 and then 6. Later
							// files only add one.
							int count;
							if (info.license == null || (count = MGContentsManager.getDownloadRemaining(info.license)) == -1) {
								count = 0;
							}
							if (listItem.getProgressCount() == 0) {
								listItem.setProgressCountSafe(count);
							}
							listItem.setProgressCountSafe(listItem.getProgressCount() + 1);
							// count is read again after the increment. Processing stops here
							// unless MGContentsManager.isEpubType accepts either the remaining
							// count or the new progress count.
							if (info.license == null || (count = MGContentsManager.getDownloadRemaining(info.license)) == -1) {
								count = 0;
							}
							if (!MGContentsManager.isEpubType(count) && !MGContentsManager.isEpubType(listItem.getProgressCount())) {
								return;
							}
							// The first matching family of statuses decides the new progressive
							// status. Only the full-content family also imports the license into
							// the database.
							if(listItem.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
								@Override
								public boolean check(MGOnlineContentsListItem item) {
									ContentsListStatus.ContentsStatus contentsStatus = item.getContentsStatusSafe();
									return contentsStatus == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING ||
											contentsStatus == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING ||
											contentsStatus == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING;
								}
							})) {
								listItem.setContentsStatus(ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING);
							}
							else if(listItem.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
								@Override
								public boolean check(MGOnlineContentsListItem item) {
									ContentsListStatus.ContentsStatus contentsStatus = item.getContentsStatusSafe();
									return contentsStatus == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING ||
											contentsStatus == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING ||
											contentsStatus == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING;
								}
							})) {
								listItem.setContentsStatus(ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING);
								MGContentsManager.importLicense(listItem.contentsId, fileManager, databaseManager, userId, userPassword, false);
							}
							// Reordering and the update notice run after any status change, so
							// both see the item's new state.
							downloadIfNotReady(listItem);
							purchaseContentsManager.notifyContentsUpdated(listItem.contentsId);
						}
					}
					return;
				}

				// Analytics events and setService fire only for a completed download of an item
				// that is purchased and downloaded but not available-or-preview.
				if(info1.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
						&& listItem != null && !listItem.isAvailableOrPreview()
						&& listItem.getContentsStatusSafe() == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED) {
					// ダウンロード完了のイベントを送信
					KarteConfig.action.sendDatabaseFlagEvent(databaseManager, listItem.isAvailable(), listItem.getArtist());
					PBApplication application = (PBApplication) context;
					CoinInfo coinInfo = application.getCoinManager().getCachedCoinInfo();
					final String did = application.getDid();
					KarteConfig.action.sendCoinEvent(context, coinInfo, did, databaseManager, accountManager);

					// setService runs on a separate thread so the network call does not block the
					// observer. A null response is replaced with an empty MGResponse so
					// handleSetServiceResponse still gets a result code; any exception is only
					// printed.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// 非同期でsetService
								MGConnectionManager.MGResponse responseSetService = MGConnectionManager.setService(userId, SLIM_CONFIG.productCode, listItem.getContentsId());
								if (responseSetService == null) {
									responseSetService = new MGConnectionManager.MGResponse();
								}
								MGConnectionManager.handleSetServiceResponse(responseSetService.resultCode);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}

				// With no listed request, the error is handled as a non-check-order error, so no
				// dialog can be shown for it.
				boolean isCheckOrder = false;
				if(info != null) {
					isCheckOrder = info.isCheckOrder;
				}
				// finished becomes the notify argument, so listeners get a success callback only
				// once the service marks the download finished.
				handleConnectionError(info1.downloadingInfo.resultCode, isCheckOrder, info1.downloadingInfo.finished, contentsId);
				synchronized(requestLock) { // リクエストリストが空になったらObserverを外す
					if (downloadRequests.size() <= 0) {
						// Inside the anonymous class, this is the observer itself. It is detached
						// once no request remains and added again by the next V2 start.
						downloadServiceManager.deleteObserver(this);
					}
				}
				if (listItem == null) {
					Log.e("PUBLIS", "MGDownloadManager:DLHandler#mObserver#update() MGOnlineContentsListItem is null. content id = " + contentsId);
					return;
				}
				downloadIfNotReady(listItem);
			}
		};

		/**
		 * Both helpers queue on this handler; sendObjectDelayed attaches the request or notify
		 * item that handleMessage reads from msg.obj.
		 */
		public void sendDelayed(int arg, long delay) {
			sendMessageDelayed(obtainMessage(arg), delay);
		}
		public void sendObjectDelayed(int arg, Object obj, long delay) {
			sendMessageDelayed(Message.obtain(this, arg, obj), delay);
		}

		@Override
		public void handleMessage(final Message msg) {
			// Start messages carry a DlReqInfo, error and dialog messages carry a DlNotifyItem,
			// and retry and clear messages carry nothing. Each case below assumes the matching
			// type.
			DlReqInfo info = null;
			DlNotifyItem ni = null;
			final Object obj = msg.obj;
			if(obj instanceof DlReqInfo) {
				info = (DlReqInfo)obj;
			}
			else if(obj instanceof DlNotifyItem) {
				ni = (DlNotifyItem)obj;
			}
			if (info != null) {
				final DlReqInfo reqInfo = info;
				final String contentsId = (info.contentsId != null) ? info.contentsId :
										(info.license != null) ? info.license.contentId : null;
				final int what = msg.what;
				// If the ID is in canceledContentsIds, an order start reports -7 through
				// notifyConnectionResult and a V2 start is handled as a -7 connection error. The
				// runner then returns 1 and the message is dropped. A MSG_DL_START_DAILY for a
				// cancelled ID is dropped with no notification.
				if (contentsId != null) {
					if (purchaseContentsManager.runOnContentsListLocked(new MGContentsManager.ContentsListOperationRunner() {
								@Override
								public int run(List<MGOnlineContentsListItem> list1) {
									synchronized (requestLock) {
										if (canceledContentsIds.contains(contentsId)) {
											// キャンセル処理
											if (what == MSG_DL_START_ORDER) {
												// コールバックをコール
												notifyConnectionResult(contentsId, -7, reqInfo, null);
											} else if (what == MSG_DL_START_FULL_V2 || what == MSG_DL_START_DAILY_V2) {
												handleConnectionError(-7, reqInfo.isCheckOrder, false, contentsId);
											}
											return 1;
										}
										return 0;
									}
								}
							}) == 1) {
						return;
					}
				}
			}

			// Set only when an offline retry pass finds nothing left to retry; it skips the retry
			// rescheduling after the switch.
			boolean requestsDone = false;
			switch (msg.what) {
			case MSG_DL_START_ORDER:
				// Uses a 30000 ms timeout, allows retries, and is not a bulk check.
				checkOrder(info.contentsId, true, 30000l, false, info);
				break;

			case MSG_DL_START_FULL_V2: {
				DownloadPlan plan = info.plan;
				if (plan.isProgressive)
					downloadServiceManager.startDownloadRequest(info.license, plan.waitForNetwork, plan.isPriority);
				else
					downloadServiceManager.startDownloadRequest(info.license, plan.waitForNetwork, plan.isPriority);
				downloadServiceManager.addObserver(downloadObserver);
				// 先頭に入れる場合には、ダウンロード順の入れ替えを行わない
				if (!info.plan.isPriority && getRequestCount() > 1) {
					changeDownloadingOrder();
				}
				break;
			}
			case MSG_DL_START_DAILY_V2:
				// Daily requests are queued rather than started, with no priority and no
				// reordering.
				downloadServiceManager.queueDownloadRequest(info.license, info.plan.waitForNetwork);
				downloadServiceManager.addObserver(downloadObserver);
				break;

			case MSG_DL_START_DAILY:
				downloadDailyJar(info.license);
				break;

			case MSG_DL_HANDLE_CONNECTION_ERROR:
				handleConnectionError(ni.errorCode, ni.flagC, ni.flagD, ni.contentsId);
				break;

			case MSG_DL_SHOW_CONNECTION_ERROR_DIALOG:
				// エラーダイアログの表示
				showConnectionErrorDialog(context, ni.errorCode, ni.flagD, ni.contentsId);
				break;

			// An empty message, sent by notifyConnectionResult, by networkObserver and at the end
			// of most other handler messages.
			case MSG_DL_RETRY_FOR_OFFLINE_MODE:
				if (MGConnectionManager.isNetworkOffline()) {
					break;
				}
				if(purchaseContentsManager.runOnContentsListLocked(new MGContentsManager.ContentsListOperationRunner() {
							@Override
							public int run(List<MGOnlineContentsListItem> list) {
								synchronized (requestLock) {
									// While this flag is set, checkOrder does not call
									// notifyConnectionResult. That call can reach
									// addOrReplaceRequest and reshape downloadRequests while the
									// iterator below is walking it.
									isProcessingRequests = true;
									boolean isOfflineMode = false;
									for (Iterator<DlReqInfo> itr = downloadRequests.iterator(); itr.hasNext();) {
										DlReqInfo r = itr.next();
										// コンテンツIDのみ指定（ライセンス情報なし）のものが対象
										if (r.contentsId != null && r.license == null) {
											if (r.isFlagged()) {
												// A failed checkOrder leaves the request flagged; it
												// is removed only when its item has left the
												// contents list. The pass then returns 1 so that
												// network watching continues.
												if (!checkOrder(r.contentsId, true, 30000l, false, r)) {
													// コンテンツリストから取得できなかった場合は除去
													MGOnlineContentsListItem listItem = MGContentsManager.findItem(r.contentsId);
													if (listItem == null) {
														itr.remove();
													}
													isOfflineMode = true;
												} else {
													// 新しくリクエストが立ち上がった場合のみフラグを下ろす
													r.setFlagged(false);
												}
											}
										}
									}
									isProcessingRequests = false;
									// A return of 0 means every flagged ID-only request was
									// restarted, or none existed, so network watching stops below.
									return (isOfflineMode) ? 1: 0;
								}
							}
						}) == 0) {
					// 再試行が必要なリクエストが残っていなければネットワーク状態の監視を停止する
					requestsDone = true;
					if (networkObserver != null) {
						networkConnection.deleteObserver(networkObserver);
						networkObserver = null;
					}
				}
				break;

			case MSG_DL_CLEAR_DELAY_REQUEST:
				// Each turn clears delayed evaluation data and cancels every request. While
				// anything is still pending, the message comes back 500 ms later, and it stops
				// once neither the purchase manager nor downloadRequests has work left. The return
				// skips the retry scheduling below.
				purchaseContentsManager.clearDelayEvaluationData();
				cancelAllRequests();
				if (purchaseContentsManager.hasDelayEvaluationPending() || hasRequests()) {
					sendDelayed(MSG_DL_CLEAR_DELAY_REQUEST, CLEAR_REQUEST_DELAY_TIME);
				}
				return;
			}
			// All other messages re-arm MSG_DL_RETRY_FOR_OFFLINE_MODE REQUEST_TIMEOUT ms ahead
			// while online. scheduleCleanupDelayed removes any pending copy first, so only one
			// retry is ever queued.
			if (!requestsDone) {
				// オフラインでなければ再試行を予約する
				if (!MGConnectionManager.isNetworkOffline()) {
					scheduleCleanupDelayed(MGDownloadManager.this, REQUEST_TIMEOUT);
				}
			}
		}
	}

	/**
	 * コンテンツがダウンロードされているかを調べる。
	 *
	 * @param contentsId
	 *            調べるコンテンツのID
	 * @return true ダウンロード済み
	 */
	public boolean isContentsDownloaded(final String contentsId) {
		// Null gives false. Otherwise the content counts as downloaded if either info file exists
		// under its directory, for example abc/info_1_0_0.json for ID abc with a '/' separator, or
		// if a database record exists.
		if (contentsId == null) {
			return false;
		}

		String filePathD1 = contentsId + File.separatorChar + "info_1_0_0.json";
		String filePathD2 = contentsId + File.separatorChar + "aozora_info_1_0_0.json";

		if (fileManager.fileExists(filePathD1) || fileManager.fileExists(filePathD2)
				|| databaseManager.getContentsInfo(contentsId) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * ダウンロードリクエストがある場合にtrueを返す
	 *
	 * @return ダウンロードリクエストがある場合にtrue
	 */
	public boolean hasRequests() {
		synchronized (requestLock) {
			return (downloadRequests != null && !downloadRequests.isEmpty());
		}
	}

	/**
	 * ダウンロードリクエストの数を返す
	 * @return ダウンロードリクエストの数
	 */
	public final int getRequestCount() {
		synchronized (requestLock) {
			return downloadRequests.size();
		}
	}

	/**
	 * キャンセルフラグが立っているかを返す<br>
	 * @param contentsId コンテンツ
	 * @return フラグが立っていればtrue, 立っていなければfalseを返す
	 */
	public boolean isDownloadCanceled(String contentsId) {
		synchronized (requestLock) {
			return canceledContentsIds.contains(contentsId);
		}
	}

	public boolean checkDownloadable(String contentsId) {
		// Answers from the download service's queue, not from downloadRequests.
		return downloadServiceManager.isContentQueued(contentsId);
	}

	public boolean hasRequestFor(String contentsId) {
		synchronized (this.requestLock) {
			for (DlReqInfo r : downloadRequests) {
				if (((r.contentsId != null) ? r.contentsId : r.license.contentId).equals(contentsId)) {
					return true;
				}
			}

			return false;
		}
	}

	public final DlReqInfo findRequest(String contentsId) {
		synchronized (this.requestLock) {
			for (DlReqInfo r : downloadRequests) {
				// Returns the first request whose resolved ID equals contentsId, or null. Requests
				// enter the list only through addOrReplaceRequest, which keeps one per ID, so the
				// first match is also the only one.
				if ((r.contentsId != null) ? r.contentsId.equals(contentsId) : r.license.contentId.equals(contentsId)) {
					return r;
				}
			}

			return null;
		}
	}

	/**
	 * コンテンツのDL順番を最優先にさせる<br>
	 * @param contentsId コンテンツID
	 */
	public boolean changeDownloadingOrderForce(String contentsId) {
		// With zero or one request there is nothing to reorder, so it reports success without
		// touching the service.
		if (getRequestCount() <= 1) {
			return true;
		}
		DlReqInfo r = findRequest(contentsId);
		// Only requests that carry a license can be restarted. ID-only requests are still in
		// checkOrder and return false, and so does a request marked as cancelled.
		if (r != null && r.license != null) {
			if (isDownloadCanceled(contentsId)) {
				Log.w("PUBLIS", "MGDownloadManager:changeDownloadingOrderForce contentsId:" + contentsId + " isDownloadCanceled");
				return false;
			}
			DownloadPlan plan = r.plan;
			// Re-submits the license with priority true and keeps the plan's waitForNetwork.
			if (plan.isProgressive)
				downloadServiceManager.startDownloadRequest(r.license, plan.waitForNetwork, true);
			else
				downloadServiceManager.startDownloadRequest(r.license, plan.waitForNetwork, true);
			return true;
		}
		return false;
	}

	/**
	 * ダウンロード優先順位を変更する
	 */
	public void changeDownloadingOrder() {
		changeDownloadingOrderExcept((String)null);
	}

	/**
	 * ダウンロード優先順位変更 指定されたIDのコンテンツが最優先ならば、なにもしない
	 *
	 * @param contentsId コンテンツID
	 */
	public final void changeDownloadingOrderExcept(final String contentsId) {
		// First pass: finds the highest getContentsStatusRank among requests with a license, or -1
		// if there are none. With zero or one request it short-circuits to 0.
		final int maxRank = (getRequestCount() <= 1)? 0: purchaseContentsManager.runOnContentsList(new MGContentsManager.ContentsListOperationRunner() {
			@Override
			public int run(List<MGOnlineContentsListItem> list) {
				synchronized (requestLock) {
					int maxRank1 = -1;
					for (DlReqInfo r : downloadRequests) {
						int rank = getContentsStatusRank(r);
						if (r.license != null && rank > maxRank1)
							maxRank1 = rank;
					}
					return maxRank1;
				}
			}
		});
		// This also returns when the best rank is 0. With -1 the second pass finds nothing,
		// because ranks are never negative.
		if (maxRank == 0)
			return; // リクエストが1つ以下の場合は処理不要
		final DlReqInfo[] info1 = new DlReqInfo[1];
		// Second pass: picks the first licensed request at that rank, but keeps it only when the
		// service reports that content as downloading.
		purchaseContentsManager.runOnContentsList(new MGContentsManager.ContentsListOperationRunner() {
			@Override
			public int run(List<MGOnlineContentsListItem> list) {
				synchronized (requestLock) {
					int result = 1;
					for (DlReqInfo r : downloadRequests) {
						if (r.license != null && maxRank == getContentsStatusRank(r)) {
							if (downloadServiceManager.isDownloading(r.license.contentId)) {
								result = 0;
								info1[0] = r;
							}
							break;
						}
					}
					return result;
				}
			}
		});
		// The picked request is re-submitted with priority unless it is the excluded content.
		// downloadIfNotReady passes its own item, so this call never re-submits that item.
		if (info1[0] != null
				&& (contentsId == null || info1[0].license == null || !contentsId.equals(info1[0].license.contentId))) {
			// 最高優先順位のコンテンツを先頭に入れ直す
			DownloadPlan plan = info1[0].plan;
			if(plan.isProgressive)
				downloadServiceManager.startDownloadRequest(info1[0].license, plan.waitForNetwork, true);
			else
				downloadServiceManager.startDownloadRequest(info1[0].license, plan.waitForNetwork, true);
		}
	}

	/**
	 * Ranks 4 for the content the purchase manager currently holds and 3 for look-inside waiting,
	 * queued or downloading. Ranks 2 for full-content waiting, queued or downloading without a
	 * read button, 1 for look-inside progressive, and 0 otherwise. A null request, license or list
	 * item gives 0.
	 */
	public final int getContentsStatusRank(DlReqInfo r) {
		if (r == null || r.license == null)
			return 0;
		MGOnlineContentsListItem listItem = MGContentsManager.findItem(r.license.contentId);
		if (listItem == null)
			return 0;
		return listItem.evaluateInt(new MGOnlineContentsListItem.ContentsStatusCheckableRetInt() {
			@Override
			public int evaluate(MGOnlineContentsListItem item) {
				if (purchaseContentsManager.getContentsInfo() != null && purchaseContentsManager.getContentsInfo().contentId.equals(item.contentsId))
					return 4;

				ContentsListStatus.ContentsStatus contentsStatus =  item.getContentsStatusSafe();
				if (contentsStatus == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING
						|| contentsStatus == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING
						|| contentsStatus == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING)
					return 3;

				if ((contentsStatus == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING
						|| contentsStatus == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING
						|| contentsStatus == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING)
						&& !item.isReadButton() && !item.isReadButtonStatus())
					return 2;
				if (contentsStatus == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING)
					return 1;
				return 0;
			}
		});
	}

	/**
	 * リストアイテムのコンテンツがダウンロード済みか判定する。
	 *
	 * @param listItem 判定対象のリストアイテム
	 * @return ダウンロード済みならtrue
	 */
	public boolean isItemDownloaded(MGOnlineContentsListItem listItem) {
		if (listItem == null) {
			return false;
		}
		return isContentsDownloaded(listItem.contentsId);
	}

	public void cancelAllRequests() {
		synchronized (requestLock) {
			for (DlReqInfo r : downloadRequests) {
				// tryCancelDownload itself only adds to canceledContentsIds and does not edit the
				// list being walked. Flagged requests are reported afterwards through
				// cancelFlaggedRequests.
				cancelDownload((r.contentsId != null)? r.contentsId: r.license.contentId);
			}
		}
		cancelFlaggedRequests();
	}

	/**
	 * ダウンロードが必要かどうかをサーバーに問い合わせる。<br>
	 * @param contentsId 問い合わせるコンテンツのID
	 * @return 問い合わせを開始した場合はtrue
	 */
	public final boolean checkOrder(final String contentsId, final boolean allowRetry, long timeout,
							   final boolean isBulk, final DlReqInfo reqInfo) {
		// Each call overwrites these shared fields, so onOrderChecked measures the remaining time
		// from the most recent checkOrder.
		checkOrderStartTime = System.currentTimeMillis();
		checkOrderTimeout = timeout;
		checkOrderAllowRetry = allowRetry;

		final MGOnlineContentsListItem listItem = MGContentsManager.findItem(contentsId);
		// A null request cannot be reported to a listener, so only a dialog is shown. A missing
		// list item is reported as -6 unless an offline retry pass is running. Both cases return
		// false, which the retry pass treats as still offline.
		if (reqInfo == null || listItem == null) {
			if (reqInfo != null) {
				Log.e("PUBLIS", "MGDownloadManager:checkOrder::request failed(contents list item can not be retrieved!!)");
				purchaseContentsManager.runOnContentsListLocked(new MGContentsManager.ContentsListOperationRunner() {
					@Override
					public int run(List<MGOnlineContentsListItem> list) {
						synchronized (requestLock) {
							if (!isProcessingRequests) {
								notifyConnectionResult(contentsId, -6, reqInfo, null);
							}
							return 0;
						}
					}
				});
			} else {
				Log.e("PUBLIS", "MGDownloadManager:checkOrder::request failed(info==null!!). In this case, it is not possible to notify callback.");
				// コールバックできないのでダイアログのみ表示する
				MGDialogManager.showDownloadErrorDialog(context, -6, null);
			}
			return false;
		}
		// Offline is reported as -12; as with -6, the report is suppressed while a retry pass
		// runs.
		if (MGConnectionManager.isNetworkOffline()) {
			Log.e("PUBLIS", "MGDownloadManager:checkOrder::error return by offline mode!! cid=" + contentsId);
			purchaseContentsManager.runOnContentsListLocked(new MGContentsManager.ContentsListOperationRunner() {
				@Override
				public int run(List<MGOnlineContentsListItem> list) {
					synchronized(requestLock) {
						if (!isProcessingRequests) {
							notifyConnectionResult(contentsId, -12, reqInfo, null);
						}
						return 0;
					}
				}
			});
			return false;
		}

		// Unless a forced retry is requested, an item matching the first status mask starts a
		// look-inside order. Otherwise license acquisition starts, and items matching the second
		// mask are marked DOWNLOAD_NOTIFY_WAITING. Both paths pass this object as listener, so the
		// answer returns through onOrderChecked.
		if (!reqInfo.isForceRetry()
				&& listItem.matchesStatusMaskSafe(24)) {
			taskManager.startLookInsideOrder(contentsId, SLIM_CONFIG.productCode, "3.5.5", isBulk, this, reqInfo, listItem.sortOrder, (reqInfo.userTag != null) ? reqInfo.userTag : listItem.getContentVersion());
		} else {
			taskManager.startLicenseAcquire(contentsId, SLIM_CONFIG.productCode, "3.5.5", isBulk, this, reqInfo, listItem.sortOrder, (reqInfo.userTag != null) ? reqInfo.userTag : listItem.getContentVersion());
			if (listItem.matchesStatusMaskSafe(544)) {
				listItem.setContentsStatus(ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
			}
		}
		return true;
	}

	/**
	 * checkOrderの結果を処理する
	 *
	 * @param contentsId コンテンツ識別子
	 * @param resultCode リザルトコード
	 * @param info       リクエスト情報
	 */
	public final void notifyConnectionResult(final String contentsId, final int resultCode, final DlReqInfo info, final List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents) {
		// Any notified flag on the item is cleared before a branch is chosen.
		MGOnlineContentsListItem listItem = MGContentsManager.findItem(contentsId);
		if (listItem != null && listItem.isNotified())
			listItem.setNotifiedSafe(false);

		// When the plan waits for network and the code is a network error, the request is flagged
		// and kept, and the listener hears -11 instead of the real code. A retry is then armed in
		// two ways: 10000 ms ahead, and also as soon as networkObserver sees NETWORK_CONNECTED.
		if (info.plan.waitForNetwork && MGConnectionManager.isNetworkError(resultCode))
		{
			// オフラインの場合はフラグを立ててリクエストに残し、ネットワーク復帰後に再試行する
			info.setFlagged(true);
			DlReqInfo info2 = addOrReplaceRequest(info);
			if (info2.listener != null) {
				info2.listener.onNotify(0, -11, info2.contentsId, null, subContents);
			}

			// Only one network observer exists at a time; the retry pass that leaves nothing to
			// retry removes it.
			if (networkObserver == null) {
				networkObserver = new Observer() {
					@Override
					public void update(Observable o, Object arg) {
						final ObserverNotificationInfo info1 = (ObserverNotificationInfo) arg;
						if ((info1.observerType == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER)
								&& (info1.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED)) {
							MGDownloadManager.scheduleCleanupDelayed(MGDownloadManager.this, 0l);
						}
					}
				};
				networkConnection.addObserver(networkObserver);
			}

			// Removing first keeps a single pending retry.
			dlHandler.removeMessages(MSG_DL_RETRY_FOR_OFFLINE_MODE);
			dlHandler.sendEmptyMessageDelayed(MSG_DL_RETRY_FOR_OFFLINE_MODE, 10000l);

		} else if (info.isPlanDaily() && resultCode == -43) {
			// コンテンツ情報を取得し直してから結果を処理する
			final MGTaskManager.GetContentsListConnectionListener lst = new MGTaskManager.GetContentsListConnectionListener() {
				@Override
				public void onContentsList(int resultCode1, String json) {
					handleCheckOrderResult(contentsId, resultCode, info, subContents);
				}
			};
			// For -43 on a daily plan, the contents list is fetched, or updated if the item
			// exists. Once that returns, the original code is processed whatever the refresh
			// result was.
			if (MGContentsManager.findItem(contentsId) == null) {
				purchaseContentsManager.requestContentsList(contentsId, lst, true);
			} else {
				purchaseContentsManager.requestContentsListUpdate(contentsId, lst, true, false);
			}


		} else {
			handleCheckOrderResult(contentsId, resultCode, info, subContents);
		}
	}

	/**
	 * notifyConnectionResultから呼び出される
	 *
	 * @param contentsId コンテンツ識別子
	 * @param resultCode リザルトコード
	 * @param info リクエスト情報
	 * @param subContents
	 */
	public final void handleCheckOrderResult(final String contentsId, final int resultCode, final DlReqInfo info, List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents) {
		// With isCheckOrder set, a displayable code shows a dialog and processing stops here.
		// Closing the dialog replays the same code with a copy whose isCheckOrder is false, so the
		// second pass skips the dialog and continues below.
		if (info.isCheckOrder) {
			MGDialogManager.SingleBtnAlertDlgListenerForDLConnectionErrorDlg errorListener = new MGDialogManager.SingleBtnAlertDlgListenerForDLConnectionErrorDlg() {
				@Override
				public void onConfirm() {
					// ダイアログを閉じたらcheckOrderでない扱いで再度結果を処理する
					DlReqInfo origInfo = new DlReqInfo(info.contentsId, info.license, false, info.listener, info.plan, info.isForceRetry, info.isFirstInQueue, info.userTag);
					notifyConnectionResult(contentsId, resultCode, origInfo, null);
				}

				@Override
				public void onError() {
					onConfirm();
				}
			};
			if (MGDialogManager.showDownloadErrorDialog(context, resultCode, errorListener))
				return;
		}

		final MGOnlineContentsListItem listItem = MGContentsManager.findItem(contentsId);

		// info2 is the listed request, which can differ from info, for example from the copy made
		// by the dialog.
		final DlReqInfo info2 = findRequest(contentsId);
		// 失敗時、または一括購入・自動更新コンテンツの場合はリクエストを削除
		if (resultCode != 0
				|| listItem != null && (listItem.getContentsType() == MGOnlineContentsListItem.ContentsType.bulk_buying || listItem.isAutoRenewable())) {
			// Any failure, and any success for bulk-buying or auto-renewable items, ends the
			// listed request. With no listed request, only a leftover cancellation mark is
			// cleared.
			if (info2 != null) {
				removeRequest(info2);
			}
			else {
				synchronized (requestLock) {
					canceledContentsIds.remove(contentsId);
				}
			}
		}
		// A listener returning true takes over. On failure only the item's error state is reset
		// and the service is told the result, and even that is skipped while the purchase manager
		// still holds buy info for the content.
		if (info.listener != null && info.listener.onNotify(0,
				resultCode, contentsId, null, subContents)) {
			if (resultCode != 0 && listItem != null) {
				if (!purchaseContentsManager.hasBuyContentsInfo(contentsId)) {

					if (info.isForceRetry() && listItem.isLookInsideDownloading()) {
						listItem.resetStatus();
					} else {
						listItem.resetDownloadError();
					}
					downloadServiceManager.postDownloaded(contentsId, resultCode);
				}
			}
			return;
		}

		// Success resets the retry counter and buy info. Bulk-buying and auto-renewable items
		// finish here without downloading files.
		if (resultCode == 0) {
			if (listItem != null) {
				listItem.setRetryCountSafe(0);
			}
			purchaseContentsManager.removeBuyContentsInfo(contentsId);
			if (listItem != null && (listItem.getContentsType() == MGOnlineContentsListItem.ContentsType.bulk_buying || listItem.isAutoRenewable())) {
				downloadServiceManager.postDownloaded(contentsId, resultCode);
				return;
			}
			// A forced retry over a look-inside download must cancel that download first. If the
			// cancel is still pending, an observer waits for the item to return to a
			// not-downloaded status, detaches itself, resets the item and starts the full download
			// with priority.
			if(info.isForceRetry() && listItem != null && listItem.isLookInsideDownloading()) {
				listItem.setNotifiedSafe(true);
				if(!cancelDownload(contentsId)) {
					// キャンセルが完了していない場合は、未ダウンロード状態に戻ってからダウンロードを開始する
					purchaseContentsManager.addObserver(new Observer() {
						@Override
						public void update(Observable o, Object arg) {
							ObserverNotificationInfo info1 = (ObserverNotificationInfo) arg;
							if(info1.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER)
								return;

							if(info1.contentsStatusInfo.contentsKey.equals(listItem.contentsId)) {
								ContentsListStatus.ContentsStatus status = info1.contentsStatusInfo.contentsStatus;
								if ((status == ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED
										|| status == ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED)) {
									purchaseContentsManager.deleteObserver(this);
									resetItemForDownload(listItem);
									downloadContents(contentsId, info, resultCode, true);
								}
							}
						}
					});
					return;
				}
				resetItemForDownload(listItem);
				downloadContents(contentsId, info, resultCode, true);
				return;
			}
			// Normal success downloads with the plan's own priority.
			downloadContents(contentsId, info, resultCode, info.plan.isPriority);
		} else {
			if (MGConnectionManager.isNetworkError(resultCode)) {
				clearDelayedRequests();
			}
			// Code 5 clears the recommended flag and the error state but never calls
			// postDownloaded.
			if (resultCode == 5) {
				if (listItem != null) {
					listItem.setRecommendedSafe(false);
					listItem.resetDownloadError();
				}
				purchaseContentsManager.removeBuyContentsInfo(contentsId);
				return;
			}
			if (resultCode == 6) {
				// 回数を限定してリトライする
				int retryCount = ((listItem != null) ? listItem.getRetryCount() : 3) + 1;
				if (retryCount < 3) {
					listItem.setRetryCountSafe(retryCount);
					// info2 was already removed from downloadRequests above, but its fields seed
					// the new request, which starts over at checkOrder.
					enqueueDownloadFull(listItem.contentsId, info2.isCheckOrder, info2.listener, info2.plan, info2.isForceRetry, info2.isFirstInQueue, info2.userTag);
					return;
				}
			}
			// Every other failure clears buy info and the retry count, resets the item's status or
			// error state, and reports the code to the service.
			purchaseContentsManager.removeBuyContentsInfo(contentsId);
			if (listItem != null)
				listItem.setRetryCountSafe(0);
			if (info.isForceRetry() && listItem != null && listItem.isLookInsideDownloading()) {
				listItem.resetStatus();
			} else {
				if (listItem != null)
					listItem.resetDownloadError();
			}
			downloadServiceManager.postDownloaded(contentsId, resultCode);
		}
	}

	public final void downloadIfNotReady(MGOnlineContentsListItem listItem) {
		// Subscribed items leave the order alone. Other items trigger a reorder that never
		// re-submits the item itself.
		if (!listItem.isSubscribedSafe()) {
			changeDownloadingOrderExcept(listItem.contentsId);
		}
	}

	/**
	 * サブスレッドで処理を実行する。<br>
	 * 一定時間後にサブスレッドを終了させるメッセージを送り直す。
	 */
	public final void postToSubThread(Runnable r) {
		synchronized (subThreadLock) {
			Handler h = getSubThreadHandler();
			// Each post pushes the idle timer back: the what-1 message is replaced with one due
			// CONNECTION_TIMEOUT ms later. For example, posts at 0 s and 4 s let the thread quit
			// no earlier than 14 s. Holding subThreadLock keeps SubThreadHandler from quitting the
			// looper between getSubThreadHandler and post.
			h.post(r);

			if (h.hasMessages(1) == true) {
				h.removeMessages(1);
			}
			h.sendEmptyMessageDelayed(1, CONNECTION_TIMEOUT);
		}
	}

	/**
	 * 取得したライセンスを使ってダウンロードする。
	 *
	 * @param contentsId コンテンツ識別子
	 * @param info       リクエスト情報
	 * @param resultCode リザルトコード
	 */
	public final void downloadContents(final String contentsId, final DlReqInfo info, final int resultCode, final boolean isFullDl) {

		postToSubThread(new Runnable() {
			@Override
			public void run() {
				// Cancellation is checked again on the sub thread; a cancelled ID is unmarked and
				// reported as -7 through the handler.
				synchronized (requestLock) {
					if (canceledContentsIds.contains(contentsId)) {
						canceledContentsIds.remove(contentsId);
						postNotify(contentsId, -7, info, null);
						return;
					}
				}

				MGContentsManager.MGLicense license = purchaseContentsManager.loadLicenseFor(contentsId, MGContentsManager.LoadLicenseSortMode.SORT_FULL);
				// Unless the request is first in queue, the content's files are deleted while the
				// license is kept.
				if (!info.isFirstInQueue) {
					purchaseContentsManager.deleteFilesOf(contentsId, MGContentsManager.DeletionTarget.KEEP_LICENSE);
				}
				int errorCode = 0;
				// A progressive plan downloads the license files here, then falls through to the
				// service request below. A non-progressive plan whose license extracts locally
				// finishes from the jar instead.
				if (info.plan.isProgressive) {
					MGContentsManager.downloadLicenseFilesLocked(license, null, fileManager, false);
				} else {
					boolean isLicenseExtracted = purchaseContentsManager.extractLicense(license, fileManager);

					if (isLicenseExtracted) {
						// jarを展開してダウンロードを完了させる
						boolean isExtracted;
						// Space is checked against the jar size first. Too little space gives
						// -1000, a failed or throwing extraction gives -1001, and success keeps
						// resultCode.
						if (MGFileManager.checkFileSize(license.contentId, license.jarFileSize)) { // 領域足りる
							String jarFilePath = license.contentId + File.separatorChar + license.jarFileName;
							String dirPath = license.contentId + File.separatorChar;
							try {
								isExtracted = fileManager.extractJarFile(jarFilePath, dirPath, true, false, true, null) == 0;
							} catch (IOException e) {
								isExtracted = false;
							}
							if (!isExtracted) {
								errorCode = -1001;
							}
						} else {
							isExtracted = false;
							errorCode = -1000;
						}

						// The license is imported and the request re-listed whether or not
						// extraction worked, so handleConnectionError can find it, end it and pass
						// the final code to its listener.
						MGContentsManager.importLicense(contentsId, fileManager, databaseManager, userId, userPassword, true);
						purchaseContentsManager.onContentsDownloaded(contentsId);
						DlReqInfo info2 = addOrReplaceRequest(info);
						if (isExtracted) {
							handleConnectionError(resultCode, info2.isCheckOrder, true, contentsId);
							downloadServiceManager.postDownloaded(contentsId, resultCode);
						} else {
							handleConnectionError(errorCode, info2.isCheckOrder, true, contentsId);
							downloadServiceManager.postDownloaded(contentsId, errorCode);
						}
						return;
					}
				}
				final ContentsInfo ci = databaseManager.getContentsInfo(contentsId);
				// A legacy database record is dropped before the service download starts.
				if (ci != null && ci.isLegacy) {
					databaseManager.deleteContentsInfo(contentsId);
				}
				DownloadPlan plan = info.plan;
				// The new plan keeps isProgressive and waitForNetwork but takes isFullDl as its
				// third argument. The handler then starts it as MSG_DL_START_FULL_V2.
				enqueueLicenseDownload(license, MGDownloadManager.MSG_DL_START_FULL_V2, info.isCheckOrder, info.listener, new DownloadPlan(plan.isProgressive, plan.waitForNetwork, isFullDl));
			}
		});
	}

	public void downloadDailyJar(final MGContentsManager.MGLicense license) {
		// For example, book.jar becomes book_daily.jar.
		final String DAILY_JAR_FILE_NAME = license.jarFileName.replaceFirst(".jar$", "_daily.jar");

		// daily.jarダウンロード
		taskManager.startDownload(license.urlPrefix, DAILY_JAR_FILE_NAME, license.contentId, databaseManager.getContentsKey(license.contentId),
				new MGTaskManager.DownloadConnectionListener() {
					@Override
					public void onDownloaded(int status, byte[] data, String data2) {
						if (status == 0) {
							final String downloadedDailyJarPath = license.contentId + File.separatorChar + DAILY_JAR_FILE_NAME;
							long writeSize = fileManager.getFileSize(downloadedDailyJarPath);

							// An empty download is deleted and ignored; a file that fails the size
							// check is deleted as well.
							if (0l == writeSize) {
								MGFileManager.deleteRecursively(downloadedDailyJarPath);
							} else {
								if (MGFileManager.checkFileSize(downloadedDailyJarPath, writeSize)) {
									// 一時ディレクトリに展開してからコンテンツのディレクトリへ移す
									final String tmpDir = "tmp" + File.separatorChar + "daily";
									// The jar is unpacked into tmp/daily, and the downloaded jar
									// is deleted either way. On success, old chapter files are
									// removed before the unpacked files move into the content's
									// directory. The temp directory is always deleted at the end.
									taskManager.startLoadJarContents(downloadedDailyJarPath, tmpDir, new MGTaskManager.LoadJarContentsListener() {
										@Override
										public void onLoaded(int status2) {
											MGFileManager.deleteRecursively(downloadedDailyJarPath);
											if (status2 == 0) {
												final String basePath = license.contentId + File.separatorChar;
												final ContentsInfo info2 = databaseManager.getContentsInfo(license.contentId);
												if (info2.hasChapters && info2.chapterNumbers.size() > 0) {
													// 対象の章のファイルを削除する
													StringBuilder drop = new StringBuilder(info2.chapterPrefix);
													drop.append("_(");
													drop.append(String.format("%03d", info2.chapterNumbers.get(0)));
													for (int i = 1; i < info2.chapterNumbers.size(); ++i) {
														drop.append(String.format("|%03d", info2.chapterNumbers.get(i)));
													}
													drop.append(").*");
													MGFileManager.deleteByRegex(basePath, drop.toString());
												}
												MGFileManager.moveDirectoryContents(tmpDir, basePath);
											}

											MGFileManager.deleteRecursively(tmpDir);
										}
									}, new MGFileManager.FileCopyNotifycationListener() {
										@Override
										public void onProgress(int percentage) {
										}
									});
								} else {
									MGFileManager.deleteRecursively(downloadedDailyJarPath);
								}
							}
						}
					}
				},
				new MGConnectionManager.DownloadProgressNotifycationListener() {
					@Override
					public void notifyProgress(int percentage) {
					}
				});
	}

	/**
	 * 接続結果を処理し、リクエストを削除してリスナに通知する。
	 *
	 * @param errorCode リザルトコード
	 * @param isCheckOrder trueの場合、表示可能なエラーはダイアログを表示する
	 * @param notify 成功時にリスナへ通知するか
	 * @param contentsId コンテンツ識別子
	 */
	public final void handleConnectionError(int errorCode, boolean isCheckOrder, boolean notify, String contentsId) {
		final MGOnlineContentsListItem listItem = MGContentsManager.findItem(contentsId);
		// A displayable code is deferred to the handler as a dialog. Closing the dialog calls this
		// method again with isCheckOrder false, which skips this branch.
		if (isCheckOrder && MGDialogManager.isErrorDisplayable(errorCode)) {
			// エラーダイアログはハンドラ経由で表示し、閉じた後に再度処理する
			final DlNotifyItem ni = new DlNotifyItem(contentsId, errorCode, isCheckOrder, notify);
			dlHandler.sendObjectDelayed(MSG_DL_SHOW_CONNECTION_ERROR_DIALOG, ni, 0l);
			return;
		}
		DlReqInfo info = findRequest(contentsId);
		// Codes -10 and -11 keep the request and its cancellation mark. Every other code ends the
		// request and clears the recommended flag.
		if ((-10 != errorCode) && (-11 != errorCode)) {
			if (info != null) {
				removeRequest(info);
			}
			else {
				synchronized (requestLock) {
					canceledContentsIds.remove(contentsId);
				}
			}

			if (listItem != null && listItem.isRecommendedSafe()) {
				listItem.setRecommendedSafe(false);
			}
		}

		if (0 == errorCode) {
			// On success the listener hears only when notify is true.
			if ((null != info)&&notify) {
				if ((null != info.listener)&&info.listener.onNotify(1, errorCode, contentsId, null, null)) {
					// 通知済み
					return;
				}
			}
		}
		else {
			// Codes -11, 5 and 6 keep the item's error state, and network errors also start
			// clearing all delayed requests. A listed request's listener hears of every failure
			// regardless of notify.
			if (-11 != errorCode && 5 != errorCode && 6 != errorCode && null != listItem) {
				listItem.resetDownloadError();
			}
			if (MGConnectionManager.isNetworkError(errorCode)) {
				clearDelayedRequests();
			}
			if (null != info) {
				if (null != info.listener) {
					info.listener.onNotify(1, errorCode, contentsId, null, null);
				}
			}
		}
	}

	/**
	 * Both buttons replay handleConnectionError with isCheckOrder false, so the same code is
	 * processed once more without a dialog.
	 */
	public final void showConnectionErrorDialog(Context context, final int errorCode, final boolean notify, final String contentsId) {
		MGDialogManager.SingleBtnAlertDlgListenerForDLConnectionErrorDlg listener = new MGDialogManager.SingleBtnAlertDlgListenerForDLConnectionErrorDlg() {
			@Override
			public void onConfirm() {
				handleConnectionError(errorCode, false, notify, contentsId);
			}

			@Override
			public void onError() {
				onConfirm();
			}
		};
		MGDialogManager.showDownloadErrorDialog(context, errorCode, listener);
	}

	/**
	 * リクエストを追加か更新する<br>
	 * 同じコンテンツIDのリクエストがあれば置き換える。<br>
	 *
	 * @param newInfo
	 * @return 追加または置き換えたリクエスト
	 */
	public final DlReqInfo addOrReplaceRequest(DlReqInfo newInfo) {
		// Requests are matched by resolved ID. Worked example: with [A, B, C], a new B goes back
		// to index 1, or to index 0 if its plan is priority, giving [B, A, C]. An unknown ID is
		// appended.
		synchronized (requestLock) {
			for (int i = 0; i < downloadRequests.size(); i++) {
				DlReqInfo oldInfo = downloadRequests.get(i);
				String oldInfoId = (oldInfo.contentsId != null) ? oldInfo.contentsId : oldInfo.license.contentId;
				String newInfoId = (newInfo.contentsId != null) ? newInfo.contentsId : newInfo.license.contentId;
				if (oldInfoId.equals(newInfoId)) {
					downloadRequests.remove(i);

					// 旧リクエストのwaitForNetworkを引き継ぐ
					if (oldInfo.plan.waitForNetwork && !newInfo.plan.waitForNetwork) {
						newInfo = new DlReqInfo(newInfoId, newInfo.license, newInfo.isCheckOrder,
								newInfo.listener, new DownloadPlan(newInfo.plan.isProgressive, newInfo.plan.waitForNetwork, true,
								newInfo.plan.isPriority), newInfo.isForceRetry, newInfo.isFirstInQueue, newInfo.userTag);
					}

					if (newInfo.plan.isPriority)
						downloadRequests.add(0, newInfo);
					else
						downloadRequests.add(i, newInfo);

					return newInfo;
				}
			}
			downloadRequests.add(newInfo);
			return newInfo;
		}
	}

	/**
	 * checkOrderの結果が戻される。<br>
	 *
	 * @param resultCode リザルトコード
	 * @param data レスポンス
	 * @param purchasedAt 購入日時
	 * @param contentsId コンテンツ識別子
	 * @param requestInfo リクエスト情報
	 */
	@Override
	public void onOrderChecked(int resultCode, final byte[] data, final Date purchasedAt, final String contentsId, final DlReqInfo requestInfo) {
		final MGOnlineContentsListItem listItem = MGContentsManager.findItem(contentsId);
		// An item gone from the contents list ends silently. A request no longer listed is
		// reported as -7 through the handler.
		if (listItem == null) {
			return;
		} else if (findRequest(contentsId) == null) {
			postNotify(contentsId, -7, requestInfo, null);
			return;
		}

		final long now = System.currentTimeMillis();
		// Worked example: with a 30000 ms timeout and a check started 12000 ms ago, 18000 ms
		// remain for a retry.
		final long remainingTime = checkOrderTimeout - (now - checkOrderStartTime);

		// On success the license bytes are written after a space check: -1000 means too little
		// space and -1001 a write failure. A written license whose content ID does not match the
		// item becomes -14, except for bulk-buying and auto-renewable items.
		if (resultCode == 0) { // 成功
			// ファイルサイズチェック
			if (MGFileManager.checkFileSize(contentsId, data.length)) {
				String path = contentsId + File.separatorChar + "license";
				boolean result;
				try {
					result = fileManager.writeBytes(data, path, true);
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
				if (result) {
					MGContentsManager.MGLicense license = purchaseContentsManager.loadLicenseFor(listItem.contentsId, MGContentsManager.LoadLicenseSortMode.NONE);
					if (listItem.getContentsType() != MGOnlineContentsListItem.ContentsType.bulk_buying && !listItem.isAutoRenewable()
							&& (license == null || !license.contentId.equals(listItem.contentsId))) {
						Log.e("PUBLIS", "MGDownloadManager:OnCheckOrderConnection::error end. contents info is illegal!!");
						resultCode = -14;
					}

					// The purchase date is saved only for items that are downloading or waiting
					// for notification, or for look-inside items during a forced retry.
					if(listItem.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
						@Override
						public boolean check(MGOnlineContentsListItem li) {
							return li.isDownloading()
								|| li.isDownloadNotifyWaiting()
								|| (li.isLookInsideDownloading() || li.isLookInsideDownloadWaiting()) && requestInfo.isForceRetry();
						}
					}) && purchasedAt != null) {
						purchaseContentsManager.setContentPurchasedDate(contentsId, purchasedAt);
					}
				} else {
					resultCode = -1001;
				}
			} else {
				resultCode = -1000;
			}
		}
		else if (4 == resultCode) {
			final boolean allowRetry = checkOrderAllowRetry;
			// Code 4 retries as a bulk check using the time left from the original timeout. Once
			// the time runs out, or retries are off, it becomes -3.
			if (allowRetry && 0 < remainingTime) {
				// 残り時間内で再度問い合わせる
				dlHandler.post(new Runnable() {
					@Override
					public void run() {
						checkOrder(contentsId, allowRetry, remainingTime, true, requestInfo);
					}
				});
				return;
			}
			resultCode = -3;
		}
		else if (-5 == resultCode) {
			// Code -5 re-authenticates and, on success, retries checkOrder with the remaining
			// time. A failed authentication reports -17 when the HTTP status is 010 and -5
			// otherwise, and a null status counts as otherwise. onError returns false and reports
			// nothing.
			accountManager.authenticate(new MGAccountManager.AccountManagerAuthListener() {
				@Override
				public boolean onError(int serverError, String connectionError) {
					return false; // 何もしない
				}

				@Override
				public void onResult(boolean authState, int authResult, String httpStatus) {
					if (authState) {
						// 認証できたのでcheckOrderをリトライする
						checkOrder(contentsId, checkOrderAllowRetry, remainingTime, true, requestInfo);
						return;
					}
					int errorCode = ((httpStatus == null) ? "L08" : httpStatus).equals("010") ? -17 : -5;
					notifyConnectionResult(contentsId, errorCode, requestInfo, null);
				}
			});
			return;
		}
		else if (6 == resultCode) {
			// Code 6 attaches the sub contents parsed from the response body.
			postNotify(contentsId, resultCode, requestInfo, parseSubContents(data));
			return;
		}
		// All other results, success included, go through postNotify, so processing happens on the
		// handler thread.
		postNotify(contentsId, resultCode, requestInfo, null);
	}

	/**
	 * Expects a JSON array of two-string arrays; for example, [["a","x"],["b","y"]] gives two
	 * SubContent entries. Null input gives null, and any parse or cast error returns null rather
	 * than a partial list.
	 */
	public static List<MGTaskManager.ConnectionNotifyListener.SubContent> parseSubContents(byte[] data) {
		if(data == null)
			return null;

		List<MGTaskManager.ConnectionNotifyListener.SubContent> scList = new ArrayList<MGTaskManager.ConnectionNotifyListener.SubContent>();
		try {
			JSONArray jsonArray = new JSONArray(new String(data));
			for (int i = 0; i < jsonArray.length(); ++i) {
				JSONArray ja = (JSONArray)jsonArray.get(i);
				String contentsId = ja.getString(0);
				String purchaseDate = ja.getString(1);
				MGTaskManager.ConnectionNotifyListener.SubContent sc = new MGTaskManager.ConnectionNotifyListener.SubContent(contentsId, purchaseDate);
				scList.add(sc);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		return scList;
	}

	/**
	 * Removing pending copies first means repeated calls only move the single retry to the new
	 * delay; a delay of 0 means the handler's next turn.
	 */
	public static void scheduleCleanupDelayed(MGDownloadManager dm, long timeout) {
		dm.dlHandler.removeMessages(MSG_DL_RETRY_FOR_OFFLINE_MODE);
		dm.dlHandler.sendEmptyMessageDelayed(MSG_DL_RETRY_FOR_OFFLINE_MODE, timeout);
	}

	/**
	 * checkOrderの結果処理をハンドラ経由で行う。<br>
	 * @param contentsId コンテンツ識別子
	 * @param resultCode リザルトコード
	 * @param info       リクエスト情報
	 */
	public final void postNotify(final String contentsId, final int resultCode, final DlReqInfo info, final List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents) {
		// Posting moves notifyConnectionResult to the DLHandler thread. Callers that are iterating
		// downloadRequests, or running on the sub thread, therefore never reshape the list in
		// place.
		dlHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyConnectionResult(contentsId, resultCode, info, subContents);
			}
		});
	}

	private class SubThreadHandler extends Handler {
		public SubThreadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:

				// Runs when the idle timer set by postToSubThread fires. If no what-0 message is
				// waiting, and Runnables queued with post carry what 0, the looper quits and the
				// field is cleared, so the next getSubThreadHandler starts a fresh thread.
				synchronized(subThreadLock){

					// 処理待ちのメッセージがなければスレッドを終了させる
					if (subThreadHandler.hasMessages(0) == false) {
						// 後始末
						Handler h = subThreadHandler;
						subThreadHandler = null;
						h.getLooper().quit();
					}
				}

				break;
			}
		}
	}

	/**
	 * listItemのステータスを再度ダウンロード用に初期化する。
	 * @param listItem
	 */
	public final void resetItemForDownload(MGOnlineContentsListItem listItem) {
		// Puts the item back into a fresh full-content downloading state, with notified off and
		// the progress, retry and progress counters all at zero.
		listItem.setNotifiedSafe(false);
		listItem.setContentsStatus(ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING);
		listItem.setDownloadProgressSafe(0);
		listItem.setRetryCountSafe(0);
		listItem.setProgressCountSafe(0);
	}
 }
