/*
 * Runs the library's background work and reports each result to a caller-supplied listener.
 * Authentication, downloads, jar extraction, receipt verification and payload creation each run as
 * an AsyncTask. Order checks run as Runnables posted to one HandlerThread per TaskType; getHandler
 * creates that thread lazily, and a wrapper listener calls stopTaskThread once the result has been
 * delivered. Cover images are fetched one at a time by a single CoverImageLoader thread, and its
 * queue is guarded by lock. Tasks that use the file, download, database or ppv managers
 * dereference those fields, so setManagers must run before any of them.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager.DownloadProgressNotifycationListener;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager.MGResponse;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager.DlReqInfo;
import com.talbeza.android.sh_jumpstore.common.MGFileManager.FileCopyNotifycationListener;
import com.talbeza.android.sh_jumpstore.inapp_billing.BillingPurchaseResult;
import com.talbeza.android.sh_jumpstore.inapp_billing.BillingPurchaseResult.PurchasedData;
import com.talbeza.android.sh_jumpstore.util.CoverUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * ライブラリ内の各種タスク(ネットワーク通信等)に共通的な機能を提供するクラスです．
 */
public class MGTaskManager {

    /**
     * 排他処理用スレッドの種別です．
     */
    private static enum TaskType {
        /** MGTaskManager.startAuth参照 */
        AUTH,
        /** MGTaskManager.addUser参照 */
        ADD_USER,
        GET_CONTENTS_LIST,
        /** MGTaskManager.startLicenseAcquire参照 */
        CHECK_ORDER,
        /** MGTaskManager.startLookInsideOrder参照 */
        LOOK_INSIDE_ORDER,
        /** MGTaskManager.startDownload参照 */
        DOWNLOAD,
        LOAD_COMBINDED_JAR_CONTENTS,
        /** MGTaskManager.startLoadJarContents参照 */
        LOAD_JAR_CONTENTS,
        CREATE_NONCE,
        /** MGTaskManager.startVerifyReceipt参照 */
        VERIFY_RECEIPT,
        ;
    }

    public final Context context;
    public final String serviceId;
    public final String serviceKey;
    /**
     * Handler for each TaskType, sized to the number of constants. getHandler fills it on first
     * use and stopTaskThread removes entries; both methods are synchronized on this instance.
     */
    public final Map<TaskType, Handler> handlers = new HashMap<TaskType, Handler>(TaskType.values().length);
    /**
     * Kept in step with handlers so that stopTaskThread can quit the thread behind a handler it
     * removes.
     */
    public final Map<TaskType, HandlerThread> handlerThreads = new HashMap<TaskType, HandlerThread>(TaskType.values().length);
    /**
     * Holds only the most recent task started by startAuth, startDownload or startLoadJarContents,
     * and is the only task cancelTasks can reach.
     */
    public AuthConnectionTask authTask;
    public DownloadConnectionTask downloadTask;
    public LoadJarContentsTask loadJarTask;
    /**
     * Non-null while a loader thread is draining requests. It is read and replaced only under
     * lock, and the loader resets it through clearCoverImageLoader when its queue runs empty.
     */
    public CoverImageLoader coverImageLoader = null;
    //以下の項目に関しては初期化時には設定されず、setManagersにて設定される
    public MGFileManager fileManager = null;
    public MGDownloadManager downloadManager;
    public MGDatabaseManager databaseManager = null;
    public PpvManager ppvManager = null;
    /**
     * Guards coverImageLoader and the loader's request list so that enqueueing, the empty-queue
     * check and clearing the loader cannot interleave.
     */
    public final Object lock = new Object();

    public MGTaskManager(Context context, String serviceId, String serviceKey) {
        this.context = context;
        this.serviceId = serviceId;
        this.serviceKey = serviceKey;
    }

    //以下の項目はこのクラスが構築されたときは設定されておらず、このメソッドにより設定される
    public void setManagers(MGFileManager fileManager, MGDownloadManager downloadManager, MGDatabaseManager databaseManager, PpvManager ppvManager) {
        // Later calls dereference these fields. startLicenseAcquire uses ppvManager and
        // databaseManager, downloads and jar extraction use fileManager, and order checks use
        // downloadManager.
        this.fileManager = fileManager;
        this.downloadManager = downloadManager;
        this.databaseManager = databaseManager;
        this.ppvManager = ppvManager;
    }

    /**
     * 認証の非同期処理を開始します.
     * @param password ユーザーのパスワードです．
     * @param authConnectionListener 接続結果を取得するリスナーです．
     */
    public void startAuth(String userid, String password, String serverUrl, String packageName, AuthConnectionListener authConnectionListener) {
        // Replaces any earlier reference without cancelling it, so an auth task already in flight
        // keeps running and cancelTasks no longer sees it.
        authTask = new AuthConnectionTask(authConnectionListener);
        // Five arguments are required by doInBackground. The leading "AUTH" becomes authToken and
        // is sent to authenticate ahead of the user id.
        authTask.execute("AUTH",userid, password, serverUrl, packageName);
    }

    /**
     * 認証、ダウンロード、jarファイルのロードの実行中のタスクを全てキャンセルします．
     */
    public void cancelTasks() {
        // cancel(false) does not interrupt a running doInBackground. AsyncTask then calls
        // onCancelled instead of onPostExecute, so the listener gets the cancel code. Clearing the
        // field makes a second call do nothing.
        if (null != authTask) {
            authTask.cancel(false);
            authTask = null;
        }
        if (null != downloadTask) {
            downloadTask.cancel(false);
            downloadTask = null;
        }
        if (null != loadJarTask) {
            loadJarTask.cancel(false);
            loadJarTask = null;
        }
    }

    /**
     * Makes the look-inside order request synchronously on the LOOK_INSIDE_ORDER handler thread.
     * It then posts the outcome to the main looper, so the listener always runs on the UI thread.
     */
    private static class LookInsideOrderConnectionRunnable implements Runnable {

    	public final Context context;
    	public final CheckOrderConnectionListener listener;
    	public final String contentId;
    	public final DlReqInfo reqInfo;
    	public final Handler mainHandler;
        public final String appId;
        public final String userId;
        public final String token;
        public boolean delayFirst = false;
        public final int retryCount;
        public final String extraData;

    	public LookInsideOrderConnectionRunnable(Context context, String contentId, boolean delayFirst, CheckOrderConnectionListener listener, DlReqInfo reqInfo, String appId, String userId, String token, int retryCount, String extraData) {
    	    this.context = context;
        	this.listener = listener;
            this.delayFirst = delayFirst;
        	this.contentId = contentId;
        	this.reqInfo = reqInfo;
        	// Created per runnable on the main looper. This is what moves the callback off the
        	// worker thread, whichever thread ran run().
        	this.mainHandler = new Handler(Looper.getMainLooper());
        	this.appId = appId;
        	this.userId = userId;
        	this.token = token;
        	this.retryCount = retryCount;
        	this.extraData = extraData;
        }

		@Override
		public void run() {
			MGResponse ret = null;
			try {
				// Returning here still runs the finally block, so a missing id reaches the
				// listener as -4 with a null body instead of being dropped.
				if (contentId == null || appId == null || userId == null) {
					return;
				}
				if(delayFirst){
				    // If this sleep is interrupted, the request is skipped. ret stays null, the
				    // exception is logged and the finally block reports -4.
				    Thread.sleep(1000);
				}
	            ret = MGConnectionManager.lookInsideOrder(MGConnectionManager.lookInsideOrderTarget, context, contentId, appId, userId, token, retryCount, extraData);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	            Log.e("PUBLIS", "MGTaskManager:LookInsideOrderConnectionTask::receive exception, ret=" + ret + " cid=" + contentId);
	        } finally {
	            // Copied into a final local because the anonymous Runnable below can only capture
	            // final variables.
	            final MGResponse response = ret;
	            // MainThreadで、コールバックを呼び出す。
	            mainHandler.post(new Runnable() {
	                @Override public void run() {
	                	if(null != response){
	                		// The response carries its result code as a string. getResultCode
	                		// turns it into the int the listener expects.
	                		int resultCode = MGConnectionManager.getResultCode(response.resultCode);
                            if(listener != null){
                                listener.onOrderChecked(resultCode, response.body, null, contentId, reqInfo);
                            }
	                	} else {
							//応答なし
                            if(listener != null){
                                listener.onOrderChecked(-4, null, null, contentId, reqInfo);
                            }
	                	}
	                }
	            });
	        }
		}
    }

    /**
     * 購入状態を確認するタスクを開始し、結果を非同期で通知します．
     * 完了後は確認用の排他処理スレッドを停止します．
     * @param contentId コンテンツのIDです．
     * @param listener 接続結果を取得するリスナーです．
     */
    public void startLookInsideOrder(String contentId, String downloadKey, String deviceId, boolean delayFirst, CheckOrderConnectionListener listener, DlReqInfo reqInfo, int operationStateReq, String serviceId){
    	// Forwards each result and then tries to stop the LOOK_INSIDE_ORDER thread. The runnable
    	// posts the result to the main looper, so this runs on the UI thread. The caller's
    	// listener is called without a null check.
    	CheckOrderConnectionListener checkOrderConnectionListener = new CheckOrderConnectionListener() {
			@Override
			public void onOrderChecked(int result, byte[] body, Date expireDate, String contendId, DlReqInfo reqInfo) {
				listener.onOrderChecked(result, body, expireDate, contendId, reqInfo);
                stopTaskThread(TaskType.LOOK_INSIDE_ORDER);
			}
		};

        // Creates the LOOK_INSIDE_ORDER thread if a previous result already stopped it.
        Handler handler = getHandler(TaskType.LOOK_INSIDE_ORDER);
        // Arguments map by position: downloadKey becomes appId, deviceId becomes userId,
        // this.serviceId becomes token, operationStateReq becomes retryCount, and the serviceId
        // parameter becomes extraData.
        handler.post(new LookInsideOrderConnectionRunnable(context, contentId, delayFirst, checkOrderConnectionListener, reqInfo, downloadKey, deviceId, this.serviceId, operationStateReq, serviceId));
    }

	/**
	 * Shared by startAuth and addUser. The first string argument, "AUTH" or "ADD", is passed
	 * through to authenticate and selects the operation there.
	 */
	private class AuthConnectionTask extends AsyncTask<String, Void, MGResponse> {

		public final AuthConnectionListener listener;
		public String authToken;

		public AuthConnectionTask(AuthConnectionListener listener) {
			this.listener = listener;
		}

		@Override
		public MGResponse doInBackground(String... params) {
			// Any argument count other than five skips the request. onPostExecute then reports a
			// null result.
			if(5 != params.length){
				return null;
			}
			authToken = params[0];
			// serviceId and serviceKey come from the enclosing manager, so every auth request uses
			// the manager's credentials.
			return MGConnectionManager.authenticate(context, authToken, params[1], params[2], params[3], params[4], serviceId, serviceKey);
		}

		@Override
		public void onPostExecute(MGResponse mgResonse) {
			// Unlike the other tasks, this passes the raw string result code without mapping it,
			// and passes null when there was no response.
			if (listener != null) {
			    String result = null;
			    if(mgResonse != null){
			        result = mgResonse.resultCode;
			    }
				listener.onAuthenticated(result);
			}
		}

		@Override
		public void onCancelled() {
			if (listener != null) {
				// A cancelled task reports "L04" instead of a server result, so the listener gets
				// exactly one callback either way.
				listener.onAuthenticated("L04");
			}
		}
	}

	/**
	 * Implements Cancellable so that downloadContents can poll isCancelRequested while
	 * transferring and stop after cancelTasks.
	 */
	public class DownloadConnectionTask extends AsyncTask<String, Void, MGResponse> implements Cancellable {

		public final DownloadConnectionListener listener;
		public final DownloadProgressNotifycationListener downloadProgressNotifycationListener;

		public DownloadConnectionTask(DownloadConnectionListener listener, DownloadProgressNotifycationListener progressListener){
			this.listener = listener;
			this.downloadProgressNotifycationListener = progressListener;
		}

		@Override
		public MGResponse doInBackground(String... params) {
			// Expects url, content id, download key and payload, in the order startDownload passes
			// them. Any other count reports -4.
			if(4 != params.length){
				return null;
			}
			// Passes itself as the cancel check and passes the manager's fileManager, which must
			// already be set.
			return MGConnectionManager.downloadContents(params[0], params[1], params[2], params[3], true, downloadProgressNotifycationListener, this, fileManager);
		}

		@Override
		public void onPostExecute(MGResponse mgResonse) {
		    if(mgResonse != null){
		        int resultCode = MGConnectionManager.getResultCode(mgResonse.resultCode);
	            if(listener != null){
	                listener.onDownloaded(resultCode, mgResonse.body, mgResonse.extraInfo);
	            }
		    }else{
		        if(listener != null){
                    // -4 is the code reported when no response came back.
                    listener.onDownloaded(-4, null, null);
                }
		    }
		}

		@Override
		public void onCancelled() {
			if (listener != null) {
				// Cancellation is reported as -7. The order-check runnables use the same code when
				// a download was cancelled.
				listener.onDownloaded(-7, null, null);
			}
		}

		@Override
		public boolean isCancelRequested() {
			// Becomes true as soon as cancel is called, even while doInBackground is still
			// running.
			return isCancelled();
		}
	}

	public static interface CheckOrderConnectionListener {
        //コンテンツの購入状態の取得の終了時に呼び出される
        void onOrderChecked(int result, byte[] body, Date expireDate, String contentId, DlReqInfo reqInfo);
    }

    /**
     * Checks the order state on a worker thread and stops early when downloadManager reports the
     * content's download as cancelled. Its fields are public and set one by one, so taskManager
     * and the ids must be set before it runs. The listener is called on the thread that runs it,
     * not posted to the main looper.
     */
    private class CheckOrderConnectionRunnable implements Runnable {
        public CheckOrderConnectionListener listener;
        public boolean delayFirst;
        public String contentId;
        public DlReqInfo reqInfo;
        public String appId;
        public String userId;
        public Context context;
        public String token;
        public int retryCount;
        public String extraData;
        public MGTaskManager taskManager;

        /**
         * Reports -7 and returns true when the download is cancelled, so the finally block skips
         * the normal result.
         */
        public final boolean handleAlreadyDone() {
            if (taskManager.downloadManager.isDownloadCanceled(contentId)) {
                // すでにリクエストをキャンセル済みならキャンセルを通知する
                if (listener != null) {
                    listener.onOrderChecked(-7, null, null, contentId, reqInfo);
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void run() {
            MGResponse ret = null;

            try {
                // Every early return below still passes through the finally block. Missing ids
                // therefore end as -4, and a cancelled download ends as -7.
                if (contentId == null || appId == null || userId == null) {
                    return;
                }
                // Cancellation is checked before the optional delay, after it, and after the
                // request. A cancel at any of those points replaces the server result with -7.
                if (taskManager.downloadManager.isDownloadCanceled(contentId)) {
                    return;
                }
                try {
                    if (delayFirst) {
                        Thread.sleep(1000);
                    }
                    if (taskManager.downloadManager.isDownloadCanceled(contentId)) {
                        return;
                    }
                    ret = MGConnectionManager.checkOrder(context, contentId, appId, userId, token, retryCount, extraData);
                } catch (InterruptedException e) {
                    // Thread.sleep中にinterruptされた場合
                }
                if (taskManager.downloadManager.isDownloadCanceled(contentId)) {
                    return;
                }
            } finally {
                // The return inside finally ends run once the cancel notice has been sent, so the
                // listener is never called twice.
                if (handleAlreadyDone()) {
                    return;
                }
                if(null != ret){
                    int resultcode = MGConnectionManager.getResultCode(ret.resultCode);
                    if(listener != null){
                        listener.onOrderChecked(resultcode, ret.body, ret.expireDate, contentId, reqInfo);
                    }
                }else{
                    //応答なし
                    if(listener != null){
                        // Reached when the request was skipped, interrupted or got no response.
                        listener.onOrderChecked(-4, null, null, contentId, reqInfo);
                    }
                }
            }
        }
    }

	public static interface AuthConnectionListener {
		//ログイン時の認証の終了時に呼び出される
		void onAuthenticated(String result);
	}

	/**
	 * 新規ユーザーの追加処理を非同期に開始します
     * @param id ユーザーのIDです．
     * @param password ユーザーのパスワードです．
     * @param authConnectionListener 接続結果を取得するリスナーです．
	 */
	public void addUser(String id, String password, String serverUrl, String packageName, AuthConnectionListener authConnectionListener) {
		// Kept in a local only, so cancelTasks cannot cancel an add-user request.
		AuthConnectionTask addUserTask = new AuthConnectionTask(authConnectionListener);
		// "ADD" takes the place that "AUTH" has in startAuth and becomes the task's authToken.
		addUserTask.execute("ADD",id, password, serverUrl, packageName);
	}

    /**
     * ライセンス取得を非同期で開始し、結果をリスナーに通知します．
     * 完了後はライセンス取得用の排他処理スレッドを停止します．
     * @param contentsIdOnStore コンテンツIDです．
     * @param downloadKey ダウンロードキーです．
     * @param licenseKey ライセンスキーです．
     * @param checkOrderConnectionListener 接続結果を取得するリスナーです．
     */
    public void startLicenseAcquire(String contentsIdOnStore, String downloadKey, String licenseKey, boolean delayFirst, CheckOrderConnectionListener checkOrderConnectionListener, DlReqInfo reqInfo, int operationStateReq, String serviceId) {
        // Forwards the result and then tries to stop the CHECK_ORDER thread. It runs on whatever
        // thread LicenseAcquirer uses to call the listener.
        CheckOrderConnectionListener licenseListener = new CheckOrderConnectionListener() {
            @Override
            public void onOrderChecked(int result, byte[] body, Date expireDate, String contendId, DlReqInfo reqInfo) {
                checkOrderConnectionListener.onOrderChecked(result, body, expireDate, contendId, reqInfo);
                stopTaskThread(TaskType.CHECK_ORDER);
            }
        };
        Handler handler = getHandler(TaskType.CHECK_ORDER);
        // -1 stands for no current ppv rights; otherwise this is the current rights' id.
        // getCurrentPpvRights is called twice.
        int previousRightsId = ppvManager.getCurrentPpvRights() == null ? -1 : ppvManager.getCurrentPpvRights().getRightId();
        MGOnlineContentsListItem item = MGContentsManager.findItem(contentsIdOnStore);
        // A cached rental right is looked up only when the content appears in the contents list,
        // because its banner url is part of the lookup.
        PpvRentalRight ppvRentalRights = (item == null) ? null : ppvManager.getCachedPpvRentalRight2(item.getBannerUrl(), contentsIdOnStore);
        // Falls back to the database when no cached right is found. For example, an unlisted
        // content id gives item null, so ppvRentalRights is null and ppvId comes from
        // databaseManager.getRightId.
        int ppvId = ppvRentalRights == null ? databaseManager.getRightId(contentsIdOnStore) : ppvRentalRights.getRightId();
        // Both the current rights id and the content's rights id are handed over. The manager's
        // own serviceId and the caller's serviceId are passed as separate arguments.
        handler.post(new LicenseAcquirer(context, downloadManager, licenseListener, delayFirst, contentsIdOnStore, reqInfo, downloadKey, licenseKey, this.serviceId, operationStateReq, serviceId, previousRightsId, ppvId));
    }

    /**
     * コンテンツのダウンロードを非同期で開始します．
     * @param contentsIdOnStore コンテンツIDです．
     * @param downloadKey ダウンロードキーです．
     * @param downloadConnectionListener 接続結果を取得するリスナーです．
     */
    public void startDownload(String url, String contentsIdOnStore, String downloadKey, String amzPayload, DownloadConnectionListener downloadConnectionListener, DownloadProgressNotifycationListener downloadProgressNotifycationListener) {
        // Stored so that cancelTasks can cancel it. Starting a second download replaces the
        // reference without cancelling the first.
        downloadTask = new DownloadConnectionTask(downloadConnectionListener, downloadProgressNotifycationListener);
        downloadTask.execute(url, contentsIdOnStore, downloadKey, amzPayload);
    }

    public static interface DownloadConnectionListener{
        //コンテンツのダウンロードの終了時に呼び出される
        void onDownloaded(int result, byte[] body, String info);
    }

    /**
     * 指定されたファイル(jarファイル)のロードを非同期に開始します．
     * @param loadJarContentsListener 完了通知を受信するリスナーです．
     */
    public void startLoadJarContents(String jarFileName, String contentDir, LoadJarContentsListener loadJarContentsListener, FileCopyNotifycationListener fileCopyNotifycationListener) {
        // Stored so that cancelTasks can cancel it. The two strings reach extractJarFile as the
        // jar name and the target directory.
        loadJarTask = new LoadJarContentsTask(loadJarContentsListener, fileCopyNotifycationListener);
        loadJarTask.execute(jarFileName, contentDir);
    }

	public class LoadJarContentsTask extends AsyncTask<String, Void, Integer> implements Cancellable {

        public final LoadJarContentsListener listener;
        public final FileCopyNotifycationListener fileCopyNotifycationListener;

        public LoadJarContentsTask(LoadJarContentsListener loadJarContentsListener, FileCopyNotifycationListener fileCopyNotifycationListener) {
            this.listener = loadJarContentsListener;
            this.fileCopyNotifycationListener = fileCopyNotifycationListener;
        }

        @Override
        public Integer doInBackground(String... params) {
            // Stays -1001 when extractJarFile throws IOException, so the listener still gets a
            // result.
            int result = -1001;
            try {
                // Passes itself as the cancel check so that extraction can stop once cancelTasks
                // has called cancel.
                result = fileManager.extractJarFile(params[0], params[1], true, true, true, fileCopyNotifycationListener, this);
            } catch (IOException e) {
            }

            return result;
        }

        @Override
        public void onCancelled() {
            // Cancellation is reported as -1002. The listener is dereferenced without a null check
            // here and in onPostExecute.
            listener.onLoaded(-1002);
        }

        @Override
        public void onPostExecute(Integer result) {
            listener.onLoaded(result);
        }

        @Override
        public boolean isCancelRequested() {
            return isCancelled();
        }
    }

    public static interface LoadSdJarContentsListener {
    }

    /**
     * Extracts raw resources into writable storage. listener and taskManager are public fields
     * that must be set before execute. Each Integer argument is used as an index into
     * CombinedDelivery.EMPTY_INT_ARRAY to pick the resource.
     */
    public class LoadCombinedJarContentsTask extends AsyncTask<Integer, Void, Boolean> {
        public LoadCombinedJarContentsListener listener;
        public MGTaskManager taskManager;

        @Override
        public Boolean doInBackground(Integer... additionalParts) {
            //宛先ディレクトリ取得
            String destinationDir = taskManager.fileManager.findWritableStorage();
            // With no writable storage, nothing is extracted and the listener gets false.
            if (destinationDir == null) {
                return false;
            }

            // Stops at the first failing resource and returns false. Resources extracted before it
            // stay in place.
            for (int i = 0; i < additionalParts.length; i++) {
                try {
                    taskManager.fileManager.extractRawResource(CombinedDelivery.EMPTY_INT_ARRAY[additionalParts[i]], destinationDir, true);
                } catch (IOException e) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Unboxes the result, so doInBackground must never return null.
            listener.onCombined(result.booleanValue());
        }
    }

    public static interface LoadCombinedJarContentsListener {
        //結合処理の終了時に呼び出される
        public void onCombined(boolean success);
    }

    public static interface LoadJarContentsListener {
        //指定したjarファイルの読み込み終了時に呼び出される
       public void onLoaded(int result);
    }

    /**
     * Extends MGConnectionManager.CancelCheck, which lets the download and jar tasks be passed
     * where a cancel check is expected.
     */
    public static interface Cancellable extends MGConnectionManager.CancelCheck {
        boolean isCancelRequested();
    }

    public static interface ContentsAcquiringListener {
        void onContentsAcquired(int result, byte[] body);
    }

    public static interface GetSequelContentsListListener {
    }

    public static interface GetContentsListJsonListener {
        void onContentsListJson(int result, String body, String info);
    }

    public static interface ConnectionNotifyListener {
        boolean onNotify(int type, int result, String contentId, MGLightContentsListItem item, List<SubContent> subContents);

        /**
         * The two-argument constructor leaves extra null.
         */
        class SubContent {
            public final String id;
            public final String value;
            public final String extra;

            public SubContent(String id, String value) {
                this.id = id;
                this.value = value;
                this.extra = null;
            }

            public SubContent(String id, String value, String extra) {
                this.id = id;
                this.value = value;
                this.extra = extra;
            }
        }
    }

    /**
     * InAppBilling : Library Internal Serverから受信したレシートの検証結果を返す
     * @param userId InAppBilling : Library Internal Serverに送信するuserId
     * @param restoreData 購入データのJSON配列
     * @param signature restoreDataの署名
     * @param listener 結果のコールバックとしてVerifyReceiptListenerを登録
     */
    public void startVerifyReceipt(String userId, String restoreData, String signature, VerifyReceiptListener listener) {
        (new VerifyReceiptTask(userId, restoreData, signature, listener)).execute();
    }

    /**
     * MGTaskManager.startVerifyReceipt参照
     */
    public static interface VerifyReceiptListener {
        /**
         * InAppBilling : Library Internal Serverから受信したレシートの検証結果を返す
         * @param resultCode 接続結果を表すコード
         * @param resultMessage 検証結果を表す文字列
         * @param purchasedDataList 検証に成功した購入データ
         */
        void onReceiptVerified(int resultCode, String resultMessage, ArrayList<BillingPurchaseResult.PurchasedData> purchasedDataList);
    }

    /**
     * Carries the outcome from doInBackground to onPostExecute. purchasedDataList is null when the
     * request failed or the status was not 200.
     */
    private class VerifyReceiptResult {
        public final int resultCode;
        public final String resultMessage;
        public final ArrayList<PurchasedData> purchasedDataList;

        public VerifyReceiptResult(int resultCode, String resultMessage, ArrayList<PurchasedData> purchasedDataList) {
            this.resultCode = resultCode;
            this.resultMessage = resultMessage;
            this.purchasedDataList = purchasedDataList;
        }
    }

    /**
     * Verifies receipts with the server and builds the purchased-data list. Server entries are
     * matched against restoreData by lowercase product id.
     */
    public class VerifyReceiptTask extends AsyncTask<Void, Void, VerifyReceiptResult> {
        public final VerifyReceiptListener listener;
        public final String userId;
        public final String restoreData;
        public final String signature;

        public VerifyReceiptTask(String userId, String restoreData, String signature, VerifyReceiptListener listener) {
            this.listener = listener;
            this.userId = userId;
            this.restoreData = restoreData;
            this.signature = signature;
        }

        @Override
        public VerifyReceiptResult doInBackground(Void... params) {
            MGResponse mgResponse = null;
            // Starts as the error message. Only the loops over the result arrays below set the
            // success message.
            String resultMessage = "restore_data_error";
            try {
                // Any exception leaves mgResponse null, and the result becomes code -1 with a null
                // list.
                mgResponse = MGConnectionManager.verifyReceipt(userId, restoreData, signature, serviceId, SLIM_CONFIG.productCode, "3.5.5");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // リクエスト失敗
            if (mgResponse == null || mgResponse.body == null) {
                return new VerifyReceiptResult(-1, resultMessage, null);
            }
            int resultCode = MGConnectionManager.getResultCode(mgResponse.resultCode);
            // HTTPステータスが200以外の場合はエラー扱いにする
            if (mgResponse.statusCode != HttpURLConnection.HTTP_OK) {
                return new VerifyReceiptResult(resultCode, "restore_data_error", null);
            }

            ArrayList<PurchasedData> purchasedDataList = new ArrayList<BillingPurchaseResult.PurchasedData>();
            byte[] body = mgResponse.body;
            // The body is decoded with the platform's default charset.
            JSONTokener tokener = new JSONTokener(new String(body));
            try {
                JSONObject json = (JSONObject)tokener.nextValue();
                // Each getJSONArray call throws if its key is absent. The catch below then returns
                // what was collected up to that point. For example, a missing "successful" key
                // gives an empty list with "restore_data_error".
                JSONArray successfulDataArray = json.getJSONArray("successful");
                // Keys are lowercase, with a trailing "_1M" removed, so the lookups below must use
                // lowercase ids too.
                Map<String, ProductData> productDataMap = parseProductMap(restoreData);
                if (0 < successfulDataArray.length()) {
                    resultMessage = "restore_data_error";
                    for (int i = 0; i < successfulDataArray.length(); i++) {
                        JSONObject item = successfulDataArray.getJSONObject(i);
                        // An item missing either field is skipped but still sets the success
                        // message. An item with no matching product hits continue and leaves the
                        // message unchanged.
                        if (!item.isNull("content_id") && !item.isNull("purchaseState")) {
                            String contentId = item.getString("content_id");
                            // Lowercasing makes the match case-insensitive. For example, "ABC"
                            // from the server finds the key "abc" built from "Abc" in restoreData.
                            ProductData productData = productDataMap.get(contentId.toLowerCase(Locale.US));
                            if (productData == null) {
                                continue;
                            }
                            // Content purchases carry a content id but no product id or purchase
                            // token.
                            PurchasedData purchasedData = new PurchasedData(contentId, null, item.getInt("purchaseState"), productData.orderId, null);
                            purchasedDataList.add(purchasedData);
                        }
                        resultMessage = "restore_data_success";
                    }
                }
                JSONArray chargedDataArray = json.getJSONArray("successfully_charged");
                if (0 < chargedDataArray.length()) {
                    for (int i = 0; i < chargedDataArray.length(); i++) {
                        JSONObject item = chargedDataArray.getJSONObject(i);
                        if (!item.isNull("coin_product_id") && !item.isNull("purchaseState")) {
                            // Coin purchases are keyed by coin_product_id and carry the purchase
                            // token from restoreData.
                            String productId = item.getString("coin_product_id").toLowerCase(Locale.US);
                            ProductData productData = productDataMap.get(productId);
                            if (productData == null) {
                                continue;
                            }
                            PurchasedData purchasedData = new PurchasedData(null, productId, item.getInt("purchaseState"), productData.orderId, productData.purchaseToken);
                            purchasedDataList.add(purchasedData);
                        }
                        resultMessage = "restore_data_success";
                    }
                }
                // Already-charged items are turned into purchased data in the same way as newly
                // charged ones.
                JSONArray alreadyChargedDataArray = json.getJSONArray("already_charged");
                if (0 < alreadyChargedDataArray.length()) {
                    for (int i = 0; i < alreadyChargedDataArray.length(); i++) {
                        JSONObject item = alreadyChargedDataArray.getJSONObject(i);
                        if (!item.isNull("coin_product_id") && !item.isNull("purchaseState")) {
                            String productId = item.getString("coin_product_id").toLowerCase(Locale.US);
                            ProductData productData = productDataMap.get(productId);
                            if (productData == null) {
                                continue;
                            }
                            PurchasedData purchasedData = new PurchasedData(null, productId, item.getInt("purchaseState"), productData.orderId, productData.purchaseToken);
                            purchasedDataList.add(purchasedData);
                        }
                        resultMessage = "restore_data_success";
                    }
                }

                // 拒否されたデータがある場合
                JSONArray rejectData = json.getJSONArray("rejected");
                // A rejected entry replaces any success message, but the list built so far is
                // still returned.
                if (0 < rejectData.length()) {
                    resultMessage = "restore_data_reject";
                }
                // レシートデータのバリデーションチェックに失敗した場合
                JSONArray invalidData = json.getJSONArray("invalid");
                // Checked last, so when both "rejected" and "invalid" are non-empty the message
                // ends as "restore_data_error".
                if (0 < invalidData.length()) {
                    resultMessage = "restore_data_error";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new VerifyReceiptResult(resultCode, resultMessage, purchasedDataList);
        }
        private class ProductData {
            public final String orderId;
            public final String purchaseToken;
            public ProductData(String orderId, String purchaseToken) {
                this.orderId = orderId;
                this.purchaseToken = purchaseToken;
            }
        }
        /**
         * Builds a map from lowercase product id to order id and purchase token. For example,
         * productId "Coin100_1M" is stored under "coin100". Null input gives an empty map.
         */
        public final Map<String, ProductData> parseProductMap(String restoreData) {
            Map<String, ProductData> productMap = new HashMap<String, ProductData>();
            if(restoreData == null) {
                return productMap;
            }
            JSONArray restoreDataArray = null;
            try {
                restoreDataArray = new JSONArray(restoreData);
                for (int i = 0; i < restoreDataArray.length(); i++) {
                    JSONObject item = restoreDataArray.getJSONObject(i);
                    // Entries without productId or purchaseToken are skipped. orderId is optional
                    // and stays null when absent.
                    if(item.has("productId") && item.has("purchaseToken")) {
                        String orderId = null;
                        if (item.has("orderId")) {
                            orderId = item.getString("orderId");
                        }
                        String productId = item.getString("productId");

                        // 末尾の_1Mを除去
                        if (productId != null && productId.endsWith("_1M")) {
                            productId = productId.substring(0, productId.length() - "_1M".length());
                        }

                        String purchaseToken = item.getString("purchaseToken");
                        // When two entries reduce to the same key, the later one overwrites the
                        // earlier.
                        productMap.put(productId.toLowerCase(Locale.US), new ProductData(orderId, purchaseToken));
                    }
                }
            } catch (JSONException e) {
                // A parse error keeps the entries added before it.
                e.printStackTrace();
            }
            return productMap;
        }

        @Override
        public void onPostExecute(VerifyReceiptResult result) {
            // With no listener the result is dropped.
            if(listener == null){
                return;
            }
            listener.onReceiptVerified(result.resultCode, result.resultMessage, result.purchasedDataList);
        }
    }

    /**
     * アカウント認証リクエストの送信と結果通知を行うインターフェースです．
     */
    public static interface AccountAuthConnectionInterface{
        MGResponse sendRequest(String[] params);
        void onResult(int resultCode);
    }

    /**
     * Runs a request supplied by connectionInterface, which must be set before execute because
     * onPostExecute calls it without a check.
     */
    public class AccountAuthRequest extends AsyncTask<String, Void, MGResponse>{
        public AccountAuthConnectionInterface connectionInterface;

        @Override
        public MGResponse doInBackground(String... params) {
            if(connectionInterface == null) {
                new RuntimeException("\"AccountAuthConnectionInterface\" has been not set.");
            }
            MGResponse response = null;
            try {
                // Any exception thrown by sendRequest is printed and turned into a null response,
                // which onPostExecute reports as -4.
                response = connectionInterface.sendRequest(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        public void onPostExecute(MGResponse result) {
            // A null result, from a failed request, is reported as -4, the no-response code used
            // elsewhere in this class.
            int resultCode = (result == null) ? -4 : MGConnectionManager.getResultCode(result.resultCode);
            connectionInterface.onResult(resultCode);
        }
    }

    public void doNothing() {
        // NOP
    }

    /**
     * A single thread that fetches cover images one at a time. It stops and clears the manager's
     * reference once its queue is empty.
     */
    public class CoverImageLoader extends Thread {
        class RequestParam {
            public final String url;
            public final String coverId;
            public final GetCoverImageListener l;

            public RequestParam(final String url, final String coverId, final GetCoverImageListener l) {
                this.url = url;
                this.coverId = coverId;
                this.l = l;
            }
        }
        public final ArrayList<RequestParam> requests = new ArrayList<RequestParam>();

        /**
         * A new request for a coverId already queued replaces the old one, so only the latest
         * listener is notified. For example, enqueueing A, B and then A again leaves the queue as
         * A, B.
         */
        public void enqueue(String url, String coverId, GetCoverImageListener l) {
            synchronized (lock) {
                for (int i = 0; i < requests.size(); i++) {
                    RequestParam r = requests.get(i);
                    if (coverId.equals(r.coverId)) {
                        requests.remove(r);
                        break;
                    }
                }
                RequestParam r = new RequestParam(url, coverId, l);
                // Inserted at the front, so the most recently requested cover is fetched first.
                requests.add(0, r);
            }
        }

        /**
         * Peeks without removing. The request stays queued while it is fetched and is removed only
         * afterwards.
         */
        public final RequestParam currentRequest() {
            synchronized (lock) {
                if (requests.size() < 1) {
                    return null;
                }
                return requests.get(0);
            }
        }

        @Override
        public void run() {
            while (true) {
                RequestParam r = currentRequest();
                // The fetch runs outside lock, so enqueue is not blocked. If the same coverId is
                // enqueued during the fetch, the in-flight entry is replaced, removeRequest finds
                // nothing to remove, and the new entry is fetched next.
                MGResponse mgResponse = MGConnectionManager.getCoverImage(r.url, r.coverId, true, fileManager);
                if (null != r.l) {
                    // mgResponseがnullの場合は結果なしで通知する
                    if (null != mgResponse) {
                        // The cover timestamp is saved only when the mapped result code is 0.
                        if (MGConnectionManager.getResultCode(mgResponse.resultCode) == 0) {
                            CoverUtils.saveCoverTimestamp(r.coverId, databaseManager);
                        }
                        r.l.onCoverImageLoaded(r.coverId, mgResponse.resultCode);
                    } else {
                        // No response is reported with a null result string.
                        r.l.onCoverImageLoaded(r.coverId, null);
                    }
                }
                removeRequest(r);

                // The empty check and clearCoverImageLoader happen under the same lock that
                // loadCoverImage holds. A new request is therefore either seen here, so the loop
                // continues, or finds the loader cleared and starts a fresh thread.
                synchronized (lock) {
                    if (requests.size() == 0) {
                        clearCoverImageLoader();
                        break;
                    }
                }
            }
        }

        public final void removeRequest(RequestParam request) {
            synchronized (lock) {
                if (requests.size() < 1) {
                    return;
                }
                requests.remove(request);
            }
        }
    }

    /**
     * Holding lock for the whole method means a loader cannot clear itself between the null check
     * and the enqueue.
     */
    public void loadCoverImage(String url, String coverId, GetCoverImageListener l) {
        synchronized (lock) {
            boolean needStart = false;
            if (coverImageLoader == null) {
                coverImageLoader = new CoverImageLoader();
                // The priority is set before start so the thread runs at minimum priority from its
                // first fetch.
                coverImageLoader.setPriority(Thread.MIN_PRIORITY);
                needStart = true;
            }
            coverImageLoader.enqueue(url, coverId, l);
            if (needStart) {
                // Started after enqueue, so the new thread's first currentRequest finds a request.
                coverImageLoader.start();
            }
        }
    }

    public final void clearCoverImageLoader() {
        synchronized (lock) {
            coverImageLoader = null;
        }
    }

    public static interface GetCoverImageListener {
        void onCoverImageLoaded(String coverId, String result);
    }

    /**
     * Create nonceの処理を受け取るリスナーです
     */
    public static interface CreateDeveloperPayloadListener {
        /**
         * nonceを返します
         *
         * @param resultCode createDeveloperPayloadが成功していれば0、失敗していれば0以外
         * @param developerPayload nonce
         */
        void onPayloadCreated(int resultCode, String developerPayload);
    }

    /**
     * Create nonceの非同期処理を実行するためのクラスです
     */
    public class CreateDeveloperPayloadTask extends AsyncTask<Void, Void, MGResponse> {
        public MGTaskManager taskManager;
        public String productId;
        public String userId;
        public String consumerId;
        public String appId;
        public String extraData;
        public CreateDeveloperPayloadListener listener;

        @Override
        public MGResponse doInBackground(Void... params) {
            MGResponse mgResponse = null;
            try {
                // Any exception leaves the response null, which is reported as -4 with a null
                // payload.
                mgResponse = MGConnectionManager.createDeveloperPayload(productId, SLIM_CONFIG.productCode, "3.5.5", taskManager.serviceId, userId, consumerId, appId, extraData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mgResponse;
        }

        @Override
        public void onPostExecute(MGResponse result) {
            if (null != listener) {
                int resultCode;
                String token = null;
                if (null != result) {
                    resultCode = MGConnectionManager.getResultCode(result.resultCode);
                    // A 200 status forces resultCode to 0 even if the body cannot be parsed. In
                    // that case the payload passed on is null. Other statuses keep the mapped code
                    // and pass a null payload.
                    if (HttpURLConnection.HTTP_OK == result.statusCode) {
                        resultCode = 0;
                        JSONObject json;
                        try {
                            json = new JSONObject(new String(result.body));
                            token = json.getString("developer_payload");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    resultCode = -4;
                }
                listener.onPayloadCreated(resultCode, token);
            }
        }
    }

    public static interface GetContentsAssessmentsConnectionListener{

    }

    public static interface GetContentsListConnectionListener{
        void onContentsList(int result, String body);
    }


    public static interface GetUserDependedDataConnectionListener{
        void onUserDataReceived(int result, byte[] body, String info);
    }

    // 排他処理用の別スレッドの遅延生成用メソッド
    public final synchronized Handler getHandler(TaskType taskType) {
        Handler h = handlers.get(taskType);
        if (h == null) {
            HandlerThread thread = new HandlerThread(taskType.name(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            h = new Handler(thread.getLooper());
            handlers.put(taskType, h);
            handlerThreads.put(taskType, thread);
        }
        return h;
    }


    /**
     * 排他処理用のハンドラスレッドを停止します．
     * キューにメッセージが残っていない場合のみ停止します．
     * スレッドが停止されると対応する排他処理用のハンドラスレッドがgetHandler()の呼び出し時に再度生成されるようになる．
     * @param taskType 停止するスレッドのタイプ
     */
    public final synchronized void stopTaskThread(TaskType taskType) {
        Handler h = getHandler(taskType);
        // Posted Runnables are messages with what 0, so this also sees runnables still waiting.
        // The thread is kept while any remain.
        if (!h.hasMessages(0)) {
            HandlerThread t = handlerThreads.get(taskType);
            // After quit, both entries are removed, so the next getHandler for this type starts a
            // new thread.
            t.quit();

            handlers.remove(taskType);
            handlerThreads.remove(taskType);
        }
    }
}
