/*
 * Obtains a takeover code for this device from the store server and records it both in the local
 * settings database and in a newline-separated list file on the user's Google Drive, shared with
 * the user's other devices. It also posts a code entered on another device back to the server and
 * removes that code from the Drive list. Every Drive operation goes through the drive client built
 * by initDriveService from accountName, so setAccountName must come first. codeListener and
 * listListener act as busy flags for their flows, and notifyAllowedSaveDrive finishes a code
 * request that getTakeoverCode left pending while it launched the Drive authorisation screen.
 * Callbacks arrive on the AsyncTask main-thread side after the network and Drive work runs on the
 * thread pool.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.main.MainActivity;
import com.talbeza.android.sh_jumpstore.takeover.TakeoverDriveAuthActivity;
import com.talbeza.android.sh_jumpstore.takeover.connect.gson.TakeoverCodeDataForGson;
import com.talbeza.android.sh_jumpstore.takeover.connect.gson.TakeoverPostResultForGson;
import com.talbeza.android.sh_jumpstore.takeover.model.TakeoverCodeData;
import com.talbeza.android.sh_jumpstore.takeover.model.TakeoverInfoData;
import com.talbeza.android.sh_jumpstore.takeover.model.TakeoverPostStoreServerResult;
import com.talbeza.android.sh_jumpstore.util.PermissionUtils;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.repackaged.com.google.common.base.Preconditions;
import com.google.api.client.util.Joiner;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

/**
 * 引き継ぎ機能に関する機能を提供するクラス。
 */
public class TakeoverManager extends Observable {

    /**
     * Preferred by findActiveActivity over the activities list whenever it is set.
     */
    @Nullable public MainActivity mainActivity = null;
    /**
     * Ordered newest first by addActivity; findActiveActivity uses it to pick the screen that
     * launches the Drive authorisation activity.
     */
    @NonNull public final List<Activity> activities = new ArrayList<>();
    @NonNull public final Context context;
    /**
     * Holds the saved takeover record and the refused-save flag under the two keys below.
     */
    @NonNull public MGDatabaseManager databaseManager;
    /**
     * Sent to the server when requesting or posting a code, and written into every
     * TakeoverInfoData this manager creates.
     */
    @NonNull public String userName;
    /**
     * Taken from Build.MODEL once, in the constructor.
     */
    @NonNull public String deviceModel;

    /**
     * Settings key for this device's TakeoverInfoData in its toString form; getTakeoverCode treats
     * a parsable value as ALREADY_RECEIVED.
     */
    private static final String DATABASE_KEY_TAKEOVER = "DB_KEY_TAKEOVER";
    /**
     * Settings key for a "true"/"false" string read with Boolean.parseBoolean, so a missing value
     * counts as false.
     */
    private static final String DATABASE_KEY_REFUSED_SAVE_DRIVE = "DB_KEY_REFUSED_SAVE_DRIVE";

    /**
     * initDriveService returns false while this is null, which callers report as
     * FAIL_TO_GET_ACCOUNT.
     */
    @Nullable public String accountName = null;
    /**
     * Set only by initDriveService; fetchTakeoverInfoList, uploadTakeoverList and isDriveReady all
     * treat null as "not prepared".
     */
    @Nullable public Drive drive;
    @Nullable public GoogleAccountCredential credential;
    /**
     * Assigned only when uploadTakeoverList has to create the folder.
     */
    @Nullable public File driveFolder;
    /**
     * Non-null while a getTakeoverCode request is pending; later requests get NOW_RUNNING until a
     * result is delivered and the field is cleared.
     */
    @Nullable public GetTakeoverCodeListener codeListener = null;
    /**
     * Cleared at the start of the task's onPostExecute, so getTakeoverCode never runs two code
     * tasks at once.
     */
    @Nullable public GetTakeoverCodeFromServerTask codeTask = null;
    /**
     * Non-null while loadTakeoverList has a Drive read in flight; the task reports to this field,
     * not to its captured parameter.
     */
    @Nullable public GetTakeoverListListener listListener = null;

    public TakeoverManager(@NonNull Context context, @NonNull String userName, @NonNull MGDatabaseManager databaseManager) {
        this.context = context;
        this.databaseManager = databaseManager;
        this.drive = null;
        this.driveFolder = null;
        this.userName = userName;
        // Captured once, so every record this instance writes carries the same model string.
        this.deviceModel = Build.MODEL;
    }

    public void setMainActivity(@Nullable MainActivity activity) {
        mainActivity = activity;
    }

    public void addActivity(@NonNull Activity activity) {
        // Because findActiveActivity scans in list order, the most recently added activity that is
        // not finishing is chosen.
        activities.add(0, activity); // 新しいアクティビティをリストの先頭へ追加
    }

    public void removeActivity(@NonNull Activity activity) {
        // Removes by equals, so an activity not in the list is ignored.
        activities.remove(activity);
    }

    @Nullable public String getAccountName() {
        return accountName;
    }

    /**
     * 引き継ぎコード取得結果を通知するためのInterface
     */
    public interface GetTakeoverCodeListener {
        /**
         * 引き継ぎコードを取得した
         * @param result 取得結果
         * @param takeoverInfoData 取得データ（失敗時はnull）
         */
        void onTakeoverCodeResult(GetTakeoverCodeResult result, @Nullable TakeoverInfoData takeoverInfoData);
    }

    /**
     * リスト取得のためのInterface
     */
    public interface GetTakeoverListListener {
        /**
         * Google Driveからリストを取得した
         * @param result 取得結果
         * @param takeoverInfoDataList 取得データ（失敗時はnull）
         */
        void onTakeoverListLoaded(LoadTakeoverInfoResult result, @Nullable List<TakeoverInfoData> takeoverInfoDataList);
    }

    /**
     * 引き継ぎコードの送信Interface
     */
    public interface PostTakeoverCodeListener {
        /**
         * 引き継ぎコードの送信結果の通知
         * @param result 送信結果
         * @param storeServerResult ストアサーバーとの通信結果（通信が行われていない場合はnull）
         */
        void onPostTakeoverCode(PostTakeoverCodeResult result, @Nullable TakeoverPostStoreServerResult storeServerResult);
    }

    /**
     * {@link #getTakeoverCode(GetTakeoverCodeListener, boolean)} での引き継ぎコード保存と共有
     * のためのエラーコード
     */
    public enum GetTakeoverCodeResult {
        SUCCESS,
        /**
         * Returned by getTakeoverCode without any network or Drive work when the database already
         * holds a parsable record.
         */
        ALREADY_RECEIVED,
        NOW_RUNNING,
        NETWORK_OFFLINE,
        NETWORK_ERROR,
        NOT_HAS_SELF_PERMISSION,
        FAIL_TO_GET_ACCOUNT,
        FAIL_TO_SAVE_DRIVE,
        FAIL_TO_LOAD_DRIVE,
        /**
         * Returned immediately when the refused flag is stored and doRetry is false, or when
         * notifyAllowedSaveDrive is told the user declined.
         */
        REFUSED_SAVE_DRIVE,
        /**
         * Produced only by notifyAllowedSaveDrive, when it is called before a Drive client exists.
         */
        GENERIC_ERROR,
    }

    /**
     * {@link #postTakeoverCode(PostTakeoverCodeListener, String)} での引き継ぎコード送信
     * のためのエラーコード
     */
    public enum PostTakeoverCodeResult {
        SUCCESS,
        NETWORK_OFFLINE,
        NETWORK_ERROR,
        /**
         * Reported for server status -39, after the Drive list has been updated or the update was
         * skipped.
         */
        NOT_EXIST_TAKEOVER_CODE,
        ACCESS_BLOCKED_TEMPORARILY,
        TAKEOVER_SORCE_SIGN_IN,
        OVER_TAKEOVER_MONTHLY_LIMIT,
        FAIL_TO_SAVE_DRIVE,
        GENERIC_ERROR,
    }

    /**
     * {@link #loadTakeoverList(GetTakeoverListListener)} での引き継ぎリスト取得のための
     * エラーコード
     */
    public enum LoadTakeoverInfoResult {
        SUCCESS,
        FAIL_TO_LOAD_DRIVE,
        NOW_RUNNING,
        NOT_HAS_SELF_PERMISSION,
        FAIL_TO_GET_ACCOUNT,
        NETWORK_OFFLINE,
        GENERIC_ERROR,
    }

    public final boolean checkAccountsPermission() {
        // GET_ACCOUNTS is needed to choose the Google account; every Drive flow checks it before
        // initDriveService.
        return PermissionUtils.hasPermission(context, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * @return GoogleDriveとの通信準備が完了していることを返す
     */
    public final synchronized boolean isDriveReady() {
        // Synchronized on the manager like initDriveService, fetch and upload, so it sees a client
        // built on another thread.
        return this.drive != null;
    }

    /**
     * GoogleDriveに保存済みの引き継ぎ情報一覧を取得する。
     *
     * @return 引き継ぎ情報の一覧（ 0 件であっても非null)、もしくはnull（ GoogleDriveとの通信準備が未完了のとき ）
     */
    public final synchronized @Nullable List<TakeoverInfoData> fetchTakeoverInfoList() throws IOException {
        // Null is returned only here; a reachable Drive with no takeover file yields an empty list
        // instead.
        if (this.drive == null) {
            return null;
        }

        // Google Driveに保存済みの引き継ぎ情報の一覧をパースします。
        String infoStr = null;
        String takeoverID = null;
        // Searches the listed files by exact name; when several are named jbs_takeover, the last
        // one in the listing is used because the loop does not stop early.
        FileList fileList = this.drive.files().list().execute();
        for (File item : fileList.getFiles()) {
            if ("jbs_takeover".equals(item.getName())) {
                takeoverID = item.getId();
            }
        }

        // With no file found, infoStr stays null and the method returns an empty list, so a
        // first-time user is not treated as a failure.
        if (takeoverID != null) {
            // ファイルの内容をダウンロード
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // A download failure is passed on to the caller as an IOException rather than
                // returned as an empty list. Null is kept to mean only "drive not initialised",
                // which callers report as FAIL_TO_LOAD_DRIVE.
                drive.files().get(takeoverID).executeMediaAndDownloadTo(stream);
                // Decoded as UTF-8, matching the encoding uploadTakeoverList writes with.
                infoStr = stream.toString("UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }

        List<TakeoverInfoData> infoList = new ArrayList<>();
        if (infoStr != null) {
            List<String> infoStrList = new ArrayList<>();
            // Each line holds one record. String.split drops trailing empty strings, so the final
            // newline that uploadTakeoverList appends adds no empty entry; for example "A\nB\n"
            // splits to ["A", "B"].
            infoStrList.addAll(Arrays.asList(infoStr.split("\n")));
            for (String item : infoStrList) {
                // Lines that TakeoverInfoData.parse rejects by returning null are skipped rather
                // than failing the whole list.
                TakeoverInfoData infoData = TakeoverInfoData.parse(item);
                if (infoData == null) {
                    continue;
                }
                infoList.add(infoData);
            }
        }
        return infoList;
    }

    /**
     * @return 自デバイスに対する引き継ぎ情報を生成して返す。
     */
    public TakeoverInfoData createDeviceInfoData() {
        // Code and date are left null; createInfoData fills both for records that get stored.
        return new TakeoverInfoData(userName, deviceModel, null, null);
    }

    /**
     * GooleDriveとの通信で利用するアカウントをセットする。
     *
     * @param account 指定アカウント
     */
    public void setAccountName(@Nullable String account) {
        accountName = account;
    }

    /**
     * GoogleDriveとの通信準備を行う。
     *
     * @return 通信の準備が完了していれば、true. 未完了の場合はfalse.
     */
    public final synchronized boolean initDriveService() {
        // Returns before building anything, so drive keeps whatever client an earlier successful
        // call left.
        if (accountName == null) {
            return false;
        }

        Collection<String> scopes = Arrays.asList("https://www.googleapis.com/auth/drive");
        // Always passes here because the list is built with one literal element just above.
        Preconditions.checkArgument(scopes != null && scopes.iterator().hasNext());
        // Scopes are space-joined after the "oauth2: " prefix, so this single scope produces
        // "oauth2: " followed by that one scope string.
        String scope = "oauth2: " + Joiner.on(' ').join(scopes);
        // Both the credential and the Drive client are rebuilt on every call, so a changed
        // accountName takes effect on the next flow.
        credential = new GoogleAccountCredential(context, scope);
        credential.setSelectedAccountName(accountName);

        HttpTransport transport;
        // NetHttpTransport is chosen on Gingerbread or later, and ApacheHttpTransport otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            transport = new NetHttpTransport();
        } else {
            transport = new ApacheHttpTransport();
        }
        // The package name serves as the application name for Drive API requests.
        drive = new Drive.Builder(transport, new GsonFactory(), credential).setApplicationName(this.context.getPackageName()).build();
        return true;
    }

    /**
     * Googleドライブからユーザーの引き継ぎ情報を取得する。
     * @param listener 引き継ぎ情報の取得結果を通知するためのリスナー。非Null
     */
    public void loadTakeoverList(@NonNull final GetTakeoverListListener listener) {
        // Logs and returns without any callback, since there is no listener to report to.
        if (listener == null) {
            Log.e("PUBLIS", "TakeoverManager::getTakeoverInfoOnGoogleDrive listener is null");
            return;
        }
        // Checks run in this order: permission, account and client setup, busy state, then
        // connectivity. The Drive client is therefore rebuilt even when the call is then refused
        // as NOW_RUNNING.
        if (!checkAccountsPermission()) {
            listener.onTakeoverListLoaded(LoadTakeoverInfoResult.NOT_HAS_SELF_PERMISSION, null);
            return;
        }
        if (!initDriveService()) {
            listener.onTakeoverListLoaded(LoadTakeoverInfoResult.FAIL_TO_GET_ACCOUNT, null);
            return;
        }

        if (this.listListener != null) {
            listener.onTakeoverListLoaded(LoadTakeoverInfoResult.NOW_RUNNING, null); // 既に実行中のとき
            return;
        }

        if (MGConnectionManager.isNetworkOffline()) {
            listener.onTakeoverListLoaded(LoadTakeoverInfoResult.NETWORK_OFFLINE, null); // ネットワークオフラインのとき
            return;
        }

        // Set before the task starts so that a second call made meanwhile is refused with
        // NOW_RUNNING.
        this.listListener = listener;
        new AsyncTask<Void, Void, List<TakeoverInfoData>>() {
            @Override
            public List<TakeoverInfoData> doInBackground(Void... params) {
                // Lowers the pool thread's priority so the Drive download competes less with UI
                // work.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                List<TakeoverInfoData> infoList = null;
                // Auth and I/O failures are only logged here, so they leave infoList null and are
                // reported as FAIL_TO_LOAD_DRIVE. Unlike the code task, the recovery intent is not
                // kept.
                try {
                    infoList = fetchTakeoverInfoList();
                } catch (UserRecoverableAuthIOException e) {
                    e.printStackTrace();
                } catch (GoogleAuthIOException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return infoList;
            }

            @Override
            public void onPostExecute(List<TakeoverInfoData> infoList) {
                // Guards against the field having been cleared before the result arrives; the
                // result is then dropped.
                if (listListener == null) {
                    Log.e("PUBLIS", "TakeoverManager::getTakeoverInfoOnGoogleDrive#onPostExecute mGetTakeoverCodeListener is null");
                    return;
                }

                // 取得結果を通知
                if (infoList == null) {
                    // Null comes either from an exception or from an uninitialised client, and
                    // both map to the same failure.
                    listListener.onTakeoverListLoaded(LoadTakeoverInfoResult.FAIL_TO_LOAD_DRIVE, null);
                } else {
                    listListener.onTakeoverListLoaded(LoadTakeoverInfoResult.SUCCESS, infoList);
                }
                // Cleared only after the callback runs, so a listener that calls loadTakeoverList
                // again from inside the callback receives NOW_RUNNING.
                listListener = null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 本端末に対する最新の引き継ぎコードを取得し、使用準備を行う。
     *
     * @param listener 取得結果を通知するためのリスナー。非Null
     * @param doRetry Google Driveへの保存が拒否されている場合でも、新たにコードを取得するかを指定。
     */
    public void getTakeoverCode(@NonNull GetTakeoverCodeListener listener, boolean doRetry) {
        // Logs and returns without any callback.
        if (listener == null) {
            Log.e("PUBLIS", "TakeoverManager::getTakeoverCode some parameters are null");
            return;
        }

        // 既に引き継ぎコードが保存済みの場合はそのコードのみ返す
        TakeoverInfoData preTakeoverInfoData = TakeoverInfoData.parse(databaseManager.getSettingValue(DATABASE_KEY_TAKEOVER));
        if (preTakeoverInfoData != null) {
            listener.onTakeoverCodeResult(GetTakeoverCodeResult.ALREADY_RECEIVED, preTakeoverInfoData);
            return;
        }
        // Google Driveへの保存が拒否されており、かつdoRetryがfalseの場合は、即時返す
        if (Boolean.parseBoolean(databaseManager.getSettingValue(DATABASE_KEY_REFUSED_SAVE_DRIVE)) && !doRetry) {
            listener.onTakeoverCodeResult(GetTakeoverCodeResult.REFUSED_SAVE_DRIVE, null);
            return;
        }

        // A request is pending until its result is delivered, including the period while the Drive
        // authorisation screen is open.
        if (this.codeListener != null) {
            listener.onTakeoverCodeResult(GetTakeoverCodeResult.NOW_RUNNING, null);
            return;
        }
        if (!checkAccountsPermission()) {
            listener.onTakeoverCodeResult(GetTakeoverCodeResult.NOT_HAS_SELF_PERMISSION, null);
            return;
        }
        if (!initDriveService()) {
            listener.onTakeoverCodeResult(GetTakeoverCodeResult.FAIL_TO_GET_ACCOUNT, null);
            return;
        }
        // Registered before the task runs; the task reports to whatever listener this field holds
        // when it finishes.
        this.codeListener = listener;

        // If a task is still running, no new task starts, and the newly registered listener is
        // served by that task's onPostExecute.
        if (codeTask == null) {
            codeTask = new GetTakeoverCodeFromServerTask();
            codeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * {@link #getTakeoverCode GetTakeoverCodeTask}で利用する非同期処理
     */
    private class GetTakeoverCodeFromServerTask extends AsyncTask<Void, Void, GetTakeoverCodeResult> {
        // ユーザー操作の要求を投げるIntent
        @Nullable public Intent driveAuthIntent = null;
        // 直近で取得した引き継ぎ情報
        @Nullable public TakeoverInfoData savedInfo = null;

        /**
         * Fetches a code from the server, then merges it into the Drive list and uploads it. It
         * saves locally only after the upload succeeds.
         */
        @Override
        public GetTakeoverCodeResult doInBackground(Void... params) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // ネットワークの確認
            if (MGConnectionManager.isNetworkOffline()) {
                // Checked on the worker thread, so the state is read at the moment the task
                // actually runs.
                return GetTakeoverCodeResult.NETWORK_OFFLINE;
            }

            // 引き継ぎコードをサーバーから取得する
            MGConnectionManager.MGResponse response = MGConnectionManager.requestTakeoverCode(userName);
            // A null response is replaced by a default-constructed one, so the result-code check
            // below needs no separate null branch.
            if (response == null) {
                response = new MGConnectionManager.MGResponse();
            }

            // サーバーからのステータスコード
            int resultCode = MGConnectionManager.getResultCode(response.resultCode);

            // サーバー通信状況チェック
            if (resultCode != 0) {
                // Any nonzero normalised result code ends the flow as NETWORK_ERROR, before the
                // body is read.
                return GetTakeoverCodeResult.NETWORK_ERROR;
            }

            // 正常に引き継ぎコードを取得できたか
            byte[] data = response.body;
            TakeoverCodeData codeData = null;
            // A missing body, a body that fails UTF-8 decoding, or JSON that Gson cannot parse all
            // leave codeData null.
            if (data == null) {
                Log.e("PUBLIS", "TakeoverConnectTools::parseTakeoverCodeDataJson() dataSrc is null.");
            } else {
                String json = null;
                try {
                    json = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (json != null) {
                    TakeoverCodeDataForGson codeDataForGson;
                    try {
                        // JsonSyntaxException is a subclass of JsonParseException, so the first
                        // catch takes syntax errors and the second takes other parse failures;
                        // both yield null.
                        codeDataForGson = new Gson().fromJson(json, TakeoverCodeDataForGson.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        codeDataForGson = null;
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        codeDataForGson = null;
                    }
                    if (codeDataForGson != null) {
                        // Only the takeover_code field of the reply is used.
                        codeData = new TakeoverCodeData(codeDataForGson.takeover_code);
                    }
                }
            }
            // A missing or unparsable reply is reported as NETWORK_ERROR, the same as a failed
            // request.
            if (codeData == null) {
                return GetTakeoverCodeResult.NETWORK_ERROR;
            }
            String takeoverCode = codeData.getCode();
            // A reply that parses but carries no code is also reported as NETWORK_ERROR.
            if (takeoverCode == null) {
                return GetTakeoverCodeResult.NETWORK_ERROR;
            }

            // Starts as true, so any exception below ends as FAIL_TO_SAVE_DRIVE.
            boolean hasError = true;
            try {
                // Assigned before any Drive call can throw, so onPostExecute can always read
                // savedInfo when driveAuthIntent has been set.
                savedInfo = createInfoData(takeoverCode);

                // May return null when no Drive client exists; mergeInfoData then returns just the
                // new record, and the upload reports false.
                List<TakeoverInfoData> infoList = fetchTakeoverInfoList();
                List<TakeoverInfoData> putList = mergeInfoData(infoList, savedInfo);

                // The upload returns false without a client, which keeps hasError true.
                hasError = !uploadTakeoverList(putList);
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                // Kept so onPostExecute can open an activity that lets the user resolve the
                // authorisation problem.
                driveAuthIntent = e.getIntent();
            } catch (GoogleAuthIOException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 保存失敗でない場合はローカルに引き継ぎ情報を保存
            if (!hasError) {
                // The code is stored locally only after the Drive upload succeeds, so a later
                // ALREADY_RECEIVED implies the list was written.
                saveTakeoverInfoToDatabase(savedInfo);
            }

            return hasError ? GetTakeoverCodeResult.FAIL_TO_SAVE_DRIVE : GetTakeoverCodeResult.SUCCESS;
        }

        @Override
        public void onPostExecute(GetTakeoverCodeResult result) {
            // Cleared first, so a getTakeoverCode call made from a callback can start a fresh
            // task.
            codeTask = null;

            if (codeListener == null) {
                Log.e("PUBLIS", "TakeoverManager::GetTakeoverCodeFromServerTask#onPostExecute mGetTakeoverCodeListener is null");
                return;
            }

            // GoogleDrive保存失敗、かつユーザー操作で回復可能な場合、Activityへと遷移
            if (result == GetTakeoverCodeResult.FAIL_TO_SAVE_DRIVE && driveAuthIntent != null) {
                Activity act = findActiveActivity();
                // With no screen available to host the authorisation step, the failure is reported
                // at once and the pending request is closed.
                if (act == null) {
                    codeListener.onTakeoverCodeResult(result, null);
                    codeListener = null;
                    return;
                }
                Intent intent = new Intent(act, TakeoverDriveAuthActivity.class);
                intent.putExtra("KEY_DRIVE_AUTH_INTENT", driveAuthIntent);
                // Passes savedInfo.getName(), the same value that removeInfoByCode and
                // getSavedTakeoverCode compare against takeover codes.
                intent.putExtra("KEY_TAKEOVER_CODE", savedInfo.getName());
                act.startActivity(intent);
                return;
            }

            // Only SUCCESS carries the record; every other result passes null, as the listener
            // contract states.
            TakeoverInfoData takeoverInfoData = (result == GetTakeoverCodeResult.SUCCESS) ? savedInfo : null;
            codeListener.onTakeoverCodeResult(result, takeoverInfoData);
            codeListener = null;
        }

    }

    /**
     * DBに保存済みの自端末の引き継ぎコードを、Google Drive上の一覧と照合して返す。
     * コードの取得に失敗した場合は、保存済みのコードを消去する。
     * @param listener コードもしくはコード一覧を通知するリスナー。
     */
    public void getSavedTakeoverCode(@NonNull final GetTakeoverListListener listener) {
        // Logs and returns without any callback.
        if (listener == null) {
            Log.e("PUBLIS", "TakeoverManager::getSavedMyTakeoverCode listener is null");
            return;
        }

        // With nothing saved locally, FAIL_TO_LOAD_DRIVE is reported without contacting Drive.
        TakeoverInfoData infoData = TakeoverInfoData.parse(databaseManager.getSettingValue(DATABASE_KEY_TAKEOVER));
        if (infoData == null) {
            listener.onTakeoverListLoaded(LoadTakeoverInfoResult.FAIL_TO_LOAD_DRIVE, null);
            return;
        }
        final String savedName = infoData.getName();
        // A stored record without a name cannot be matched against Drive, so it is discarded.
        if (savedName == null) {
            listener.onTakeoverListLoaded(LoadTakeoverInfoResult.FAIL_TO_LOAD_DRIVE, null);
            clearSavedTakeoverCode();
            return;
        }

        // コードの一覧を非同期処理にて取得する
        loadTakeoverList(new GetTakeoverListListener() {
            @Override
            public void onTakeoverListLoaded(LoadTakeoverInfoResult result, @Nullable List<TakeoverInfoData> takeoverInfoDataList) {
                // Only FAIL_TO_LOAD_DRIVE discards the local code. Permission, account, busy and
                // offline results keep it so a later call can retry.
                if (result != LoadTakeoverInfoResult.SUCCESS) {
                    if (result == LoadTakeoverInfoResult.FAIL_TO_LOAD_DRIVE) {
                        clearSavedTakeoverCode();
                    }
                    listener.onTakeoverListLoaded(result, null);
                    return;
                }

                // 保存済みのコードが含まれているかをチェック
                for (TakeoverInfoData data : takeoverInfoDataList) {
                    String name = data.getName();
                    // Compares names and returns the first matching Drive entry as a one-element
                    // list.
                    if (name != null && name.equals(savedName)) {
                        List<TakeoverInfoData> returnList = new ArrayList<>();
                        returnList.add(data);
                        listener.onTakeoverListLoaded(LoadTakeoverInfoResult.SUCCESS, returnList);
                        return;
                    }
                }
                // 取得したリストに含まれない場合は、保存済みのコードを消去して失敗を通知する。
                clearSavedTakeoverCode();
                // The saved code is missing from the Drive list, so the local copy is treated as
                // stale.
                listener.onTakeoverListLoaded(LoadTakeoverInfoResult.FAIL_TO_LOAD_DRIVE, null);
            }
        });

    }

    /**
     * 引き継ぎコードをサーバーへ送信するAPIを呼び出すためのインターフェース。
     * @param listener APIの結果を通知するためのリスナー。非Null
     * @param takeoverCode API実行のために必要な引き継ぎコード文字列。非Null
     */
    public void postTakeoverCode(PostTakeoverCodeListener listener, String takeoverCode) {
        // Unlike getTakeoverCode, there is no busy check here; each call runs its own independent
        // task.
        new PostTakeoverToServerTask(listener, takeoverCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * {@link #postTakeoverCode(TakeoverManager.PostTakeoverCodeListener, String)}にて
     * 呼び出される非同期処理。
     */
    private class PostTakeoverToServerTask extends AsyncTask<Void, Void, PostTakeoverCodeResult> {
        /**
         * Called exactly once, from onPostExecute, on the main thread.
         */
        public PostTakeoverCodeListener listener = null;
        /**
         * Holds the parsed server reply; it stays null when the request failed or could not be
         * parsed, and it is passed to the listener either way.
         */
        public TakeoverPostStoreServerResult result = null;
        public String takeoverCode;

        /**
         * コンストラクタ
         * @param listener {@link PostTakeoverCodeListener}
         * @param takeoverCode {@link #postTakeoverCode(TakeoverManager.PostTakeoverCodeListener, String)}にて指定したコード文字列
         */
        public PostTakeoverToServerTask(PostTakeoverCodeListener listener, String takeoverCode) {
            this.listener = listener;
            this.takeoverCode = takeoverCode;
        }

        @Override
        public PostTakeoverCodeResult doInBackground(Void... aVoid) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // ネットワークの確認
            if (MGConnectionManager.isNetworkOffline()) {
                return PostTakeoverCodeResult.NETWORK_OFFLINE;
            }

            // Sends the entered code together with this device's userName.
            MGConnectionManager.MGResponse response = MGConnectionManager.postTakeoverCode(userName, takeoverCode);
            if (response == null) {
                response = new MGConnectionManager.MGResponse();
            }

            // As with the code request, any nonzero normalised code becomes NETWORK_ERROR before
            // the body is read.
            int resultCode = MGConnectionManager.getResultCode(response.resultCode);
            if (resultCode != 0) {
                return PostTakeoverCodeResult.NETWORK_ERROR;
            }

            // サーバーからの応答をパース
            byte[] data = response.body;
            TakeoverPostStoreServerResult parsedResult = null;
            if (data == null) {
                Log.e("PUBLIS", "TakeoverConnectTools::parseTakeoverPostJson() dataSrc is null.");
            } else {
                String json = null;
                try {
                    json = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (json != null) {
                    TakeoverPostResultForGson postResultForGson;
                    try {
                        postResultForGson = new Gson().fromJson(json, TakeoverPostResultForGson.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        postResultForGson = null;
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        postResultForGson = null;
                    }
                    if (postResultForGson != null) {
                        // An absent error object leaves errorCode at 0, which the switch below
                        // treats as success; for example, a body of "{}" reaches the Drive update.
                        TakeoverPostResultForGson.ErrorInfo error = postResultForGson.error;
                        int errorCode = 0;
                        String message = null;
                        String messageForClient = null;
                        if (error != null) {
                            // The server's error code goes through the same getResultCode
                            // normalisation as the transport code.
                            errorCode = MGConnectionManager.getResultCode(error.code);
                            message = error.message;
                            messageForClient = error.message_for_client;
                        }
                        parsedResult = new TakeoverPostStoreServerResult(errorCode, message, messageForClient);
                    }
                }
            }
            result = parsedResult;

            if (result == null) {
                return PostTakeoverCodeResult.NETWORK_ERROR;
            }

            final int errCode = result.statusCode;
            // Only 0 and -39 fall through to the Drive update. The three listed limit and sign-in
            // codes return at once, and any other code becomes NETWORK_ERROR.
            switch (errCode) {
                case -42: // 月間の引き継ぎ上限に達した
                    return PostTakeoverCodeResult.OVER_TAKEOVER_MONTHLY_LIMIT;
                case -41: // 引き継ぎ元でのサインインが必要
                    return PostTakeoverCodeResult.TAKEOVER_SORCE_SIGN_IN;
                case -40: // 一時的にアクセスがブロックされた
                    return PostTakeoverCodeResult.ACCESS_BLOCKED_TEMPORARILY;
                case -39: // 該当の引き継ぎコードは存在しなかった
                    break;
                case 0: // 正常
                    break;
                default:
                    return PostTakeoverCodeResult.NETWORK_ERROR;
            }

            // 成功した場合、または存在しなかった場合はGoogle Driveの情報を更新
            if (!checkAccountsPermission()) {
                // This check comes before the -39 test, so with status -39 and no permission the
                // caller gets FAIL_TO_SAVE_DRIVE, not NOT_EXIST_TAKEOVER_CODE.
                return PostTakeoverCodeResult.FAIL_TO_SAVE_DRIVE;
            }

            final String code = takeoverCode;
            // Stays true when initDriveService fails or a Drive call throws.
            boolean hasError = true;
            if (initDriveService()) {
                try {
                    List<TakeoverInfoData> infoList = fetchTakeoverInfoList();
                    // Null means no Drive client, and the Drive step then counts as failed.
                    if (infoList != null) {
                        // Drops every entry whose name equals the posted code; the fetched list is
                        // changed in place.
                        List<TakeoverInfoData> removedInfoData = removeInfoByCode(infoList, code);
                        // hasError becomes false once this call returns without throwing, whatever
                        // boolean the upload returns.
                        uploadTakeoverList(removedInfoData);
                        hasError = false;
                    }
                } catch (UserRecoverableAuthIOException e) {
                    e.printStackTrace();
                } catch (GoogleAuthIOException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // For -39 this result replaces the Drive outcome; the list has still been cleaned when
            // possible.
            if (result.statusCode == -39) { // 該当の引き継ぎコードが存在しない
                return PostTakeoverCodeResult.NOT_EXIST_TAKEOVER_CODE;
            }

            return hasError ? PostTakeoverCodeResult.FAIL_TO_SAVE_DRIVE : PostTakeoverCodeResult.SUCCESS;
        }

        @Override
        public void onPostExecute(PostTakeoverCodeResult result) {
            // Passes both the status and the parsed reply, which is null whenever parsing failed
            // or the task returned early.
            listener.onPostTakeoverCode(result, this.result);
        }
    }

    /**
     * Google Driveへの保存可否を受けて、本デバイスの引き継ぎコードをGoogleDriveへ保存する
     */
    public void notifyAllowedSaveDrive(final boolean status, final String takeoverCode) {
        // Without a Drive client the pending request ends as GENERIC_ERROR; the user's choice is
        // not looked at.
        if (!isDriveReady()) {
            // Google Driveの準備が未完了の場合
            if (codeListener != null) {
                codeListener.onTakeoverCodeResult(GetTakeoverCodeResult.GENERIC_ERROR, null);
                codeListener = null;
            }
            return;
        }
        // The refusal is reported but not stored; persisting it is left to setRefusedSaveDrive.
        if (!status) {
            if (codeListener != null) {
                codeListener.onTakeoverCodeResult(GetTakeoverCodeResult.REFUSED_SAVE_DRIVE, null);
                codeListener = null;
            }
            return;
        }
        // Repeats the merge and upload step of the code task for the code handed back after
        // authorisation.
        new AsyncTask<Void, Void, Boolean>() {

            // Read by onPostExecute so the stored record can accompany SUCCESS.
            public TakeoverInfoData info = null;

            @Override
            public Boolean doInBackground(Void... params) {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                boolean hasError = true;
                try {
                    // Builds a record with the current date, so the timestamp reflects when saving
                    // was allowed, not when the code was issued.
                    info = createInfoData(takeoverCode);

                    List<TakeoverInfoData> infoList = fetchTakeoverInfoList();
                    List<TakeoverInfoData> putList = mergeInfoData(infoList, info);
                    if (uploadTakeoverList(putList)) {
                        hasError = false;
                    }
                } catch (UserRecoverableAuthIOException e) {
                    e.printStackTrace();
                } catch (GoogleAuthIOException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // 保存失敗でない場合はローカルに引き継ぎ情報を保存
                if (!hasError) {
                    // As in the code task, the local database is written only after the Drive
                    // upload succeeds.
                    saveTakeoverInfoToDatabase(info);
                }

                return !hasError;
            }

            @Override
            public void onPostExecute(Boolean aBoolean) {
                // No pending request means nobody to notify; the Drive and database writes have
                // still happened.
                if (codeListener == null) {
                    Log.e("PUBLIS", "TakeoverManager::notifyAllowedSaveDrive#onPostExecute mGetTakeoverCodeListener is null");
                    return;
                }

                // A null result is also treated as failure.
                if (aBoolean == null || !aBoolean) {
                    codeListener.onTakeoverCodeResult(GetTakeoverCodeResult.FAIL_TO_SAVE_DRIVE, null);
                } else {
                    codeListener.onTakeoverCodeResult(GetTakeoverCodeResult.SUCCESS, info);
                }
                // Ends the pending request, so getTakeoverCode stops answering NOW_RUNNING.
                codeListener = null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * DBに最新の引き継ぎコードを保存する。
     * @param info 保存するコード（非Null）
     */
    public final void saveTakeoverInfoToDatabase(TakeoverInfoData info) {
        // A null record is logged and ignored, leaving any earlier stored value in place.
        if (info == null) {
            Log.e("PUBLIS", "TakeoverManager::saveTakeoverInfoDataToDatabase takeoverInfoData is null");
            return;
        }
        // Stored in toString form, which getTakeoverCode and getSavedTakeoverCode read back
        // through TakeoverInfoData.parse.
        databaseManager.setSettingValue(DATABASE_KEY_TAKEOVER, info.toString());
    }

    /**
     * DBに保存済みのコードを削除する。
     */
    public void clearSavedTakeoverCode() {
        // Writes null under the takeover key, which getSavedTakeoverCode and getTakeoverCode then
        // read as no saved record.
        databaseManager.setSettingValue(DATABASE_KEY_TAKEOVER, null);
    }

    /**
     * DBにGoogleDriveの利用可否状態を保存する。
     * @param status 可否状態
     */
    public void setRefusedSaveDrive(boolean status) {
        // Stored as "true" or "false", the form getTakeoverCode reads with Boolean.parseBoolean.
        databaseManager.setSettingValue(DATABASE_KEY_REFUSED_SAVE_DRIVE, Boolean.toString(status));
    }

    /**
     * 渡された引き継ぎコードと自端末の情報、現在日時を含むTakeoverInfoDataを返す。
     *
     * @param code GooleDriveに共有される引き継ぎコード
     * @return 生成したTakeoverInfoData
     */
    public final TakeoverInfoData createInfoData(String code) {
        // Each call stamps a fresh Date, so the same code produces records with different
        // timestamps.
        return new TakeoverInfoData(userName, deviceModel, code, new Date());
    }

    /**
     * 引き継ぎの共有情報と、追加する引き継ぎ情報を元にマージ結果を返す。
     * 追加する情報と同一の引き継ぎ情報は除外する。
     * @param infoList GooleDriveから取得済みの引き継ぎ共有情報
     * @param newInfo 追加したいコード情報
     * @return マージ結果
     */
    public final List<TakeoverInfoData> mergeInfoData(List<TakeoverInfoData> infoList, TakeoverInfoData newInfo) {
        // Google Driveの引き継ぎ情報をマージする
        List<TakeoverInfoData> mergeList = new ArrayList<>();
        // The new record always comes first. For example, with infoList [A, B] where B
        // isSameTakeover as the new record, the result is [new, A].
        mergeList.add(newInfo);
        // A null Drive list yields a one-element list, so a first upload still writes the new
        // record.
        if (infoList == null) {
            return mergeList;
        }
        for (TakeoverInfoData item : infoList) {
            if (!item.isSameTakeover(newInfo)) {
                mergeList.add(item);
            }
        }

        return mergeList;
    }

    /**
     * 既存の一覧からInfoDataを削除する
     *
     * @param infoList 既存の共有情報
     * @param code 削除するコード
     * @return 削除結果
     *
     */
    public List<TakeoverInfoData> removeInfoByCode(List<TakeoverInfoData> infoList, String code) {
        // Null passes through unchanged for callers that skip the upload on null.
        if (infoList == null) {
            return null;
        }
        // Removes through the iterator, so the list passed in is modified and returned as the same
        // object.
        Iterator<TakeoverInfoData> it = infoList.iterator();
        while (it.hasNext()) {
            if (it.next().getName().equals(code)) {
                it.remove();
            }
        }
        return infoList;
    }


    /**
     * GoogleDriveに渡された一覧を保存する。
     * GoogleDriveのフォルダが存在しない場合は、新規に作成する。
     */
    public final synchronized boolean uploadTakeoverList(List<TakeoverInfoData> infoList) throws IOException {
        // Returns false rather than throwing when there is no client or no list; callers treat
        // false as a failed save.
        if (this.drive == null) {
            return false;
        }
        if (infoList == null) {
            return false;
        }

        // GoogleDriveに保存する引き継ぎ共有情報をシリアライズ
        StringBuilder sb = new StringBuilder();
        // Each record is written as its toString followed by a newline, the inverse of the split
        // in fetchTakeoverInfoList; two records give "a\nb\n".
        for (TakeoverInfoData data : infoList) {
            sb.append(data.toString());
            sb.append("\n");
        }
        String saveStr = sb.toString();

        if (saveStr == null) {
            return false;
        }

        // Google Drive上のフォルダと引き継ぎ情報ファイルを探します。
        String folderID = null;
        String takeoverID = null;
        // Lists the files again here instead of reusing the caller's fetch, so the IDs reflect the
        // current Drive contents.
        FileList fileList = this.drive.files().list().execute();
        for (File item : fileList.getFiles()) {
            if ("jbs_folder".equals(item.getName())) {
                folderID = item.getId();
            }
            if ("jbs_takeover".equals(item.getName())) {
                takeoverID = item.getId();
            }

            // Stops scanning once both the folder and the file have been found.
            if (folderID != null && takeoverID != null) {
                break;
            }
        }

        // The folder is created only when none exists, and its ID is used as the parent of a newly
        // created file.
        if (folderID == null) {
            File body = new File();
            body.setName("jbs_folder");
            body.setDescription("jbs_folder");
            body.setMimeType("application/vnd.google-apps.folder");
            this.driveFolder = this.drive.files().create(body).execute();
            folderID = this.driveFolder.getId();
        }

        File takeoverFile = new File();
        takeoverFile.setName("jbs_takeover");
        takeoverFile.setMimeType("text/plain");

        // Encoded as UTF-8 to match the decoding in fetchTakeoverInfoList.
        byte[] bytes = saveStr.getBytes(Charset.forName("UTF-8"));
        ByteArrayContent body = new ByteArrayContent("text/plain", bytes, 0, bytes.length);

        // A new file is placed in the folder. An existing file is updated in place, with its
        // content fully replaced by the merged list and its parent left as it is.
        if (takeoverID == null) {
            takeoverFile.setParents(Arrays.asList(folderID));
            this.drive.files().create(takeoverFile, body).execute();
        } else {
            // 既にファイルが存在していた場合は上書き保存
            this.drive.files().update(takeoverID, takeoverFile, body).execute();
        }

        return true;
    }

    /**
     * 直近のActivityを返す。
     * {@link #setMainActivity TakeoverManager#setMainActivity},
     * {@link #addActivity TakeoverManager#addActivity}等でセットしたActivity一覧から、
     * 現在起動中のActivityを返す。
     * @return 現在起動しているActivity、もしくは存在しない場合はNull
     */
    private Activity findActiveActivity() {
        // mainActivity is returned whenever it is set, without the isFinishing check that list
        // entries get.
        Activity act = mainActivity;
        if (act != null) {
            return act;
        }

        // Scans newest first and skips activities that are finishing.
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }
}
