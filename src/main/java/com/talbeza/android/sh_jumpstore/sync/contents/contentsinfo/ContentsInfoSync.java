/*
 * Synchronizes per-book reading data (read state, last reading position, bookmarks and the highest
 * bookmark id suffix per book) between the local database and a server. A sync pushes JSON built
 * from the database, and only after the push succeeds does it pull changes since the stored
 * last-sync date, write them back to the database and report one result through a SyncListener.
 * Both network steps answer result code -5 by re-authenticating and retrying on a new background
 * thread, counting attempts in the shared retryCount, which the public push and pull entry points
 * reset when the final result arrives. Cancellation set through cancelSync is checked while pulled
 * data is applied, and init must supply managers and credentials before any sync call.
 */
package com.talbeza.android.sh_jumpstore.sync.contents.contentsinfo;

import android.util.Log;
import android.util.Pair;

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
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkListItem;
import com.talbeza.android.util.DateUtils;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 書籍に紐づく情報（ブックマーク / 最終読書情報 / 既読未読情報）を同期する。
 */
public class ContentsInfoSync implements SyncTargetContents.SyncTargetContentsChild {

    /**
     * The manager and credential fields are volatile because init writes them on one thread, while
     * the retry threads started after re-authentication read them.
     */
    public volatile MGDatabaseManager databaseManager;
    public volatile MGPurchaseContentsManager purchaseManager;
    public volatile MGAccountManager accountManager;

    public volatile String userId;
    public volatile String password;
    public volatile String deviceId;

    /**
     * Counts re-authentication rounds for one push or pull; it is shared by both directions and
     * reset to 0 when a caller's final result is delivered or when retries give up.
     */
    public volatile int retryCount = 0;

    /**
     * One connection helper serves both pushBookmarks and pullBookmarks.
     */
    public final ContentsInfoSyncConnect connect = new ContentsInfoSyncConnect();

    /**
     * Null means no cancellation source, so isCancelled then always reports false.
     */
    public volatile MGTaskManager.Cancellable cancellable;

    /** The sync stops when the cancellable asks so. */
    public void cancelSync(MGTaskManager.Cancellable cancellable) {
        // Replaces any earlier source; passing null turns cancellation checks off again.
        this.cancellable = cancellable;
    }

    /** Runs one sync (push, then pull) whose result is only logged (SyncTargetContents#runIntervalSync). */
    public void executeSync() {
        // Any result, success or failure, is only written to the debug log, so nothing here
        // retries or reports further.
        pushSync(new SyncTargetContents.SyncListener() {
            @Override
            public void onSyncResult(SyncTargetContents.SyncListener delegator, Result result,
                    MGConnectionManager.MGResponse response) {
                Log.d("PUBLIS", "ContentsInfoSync#executeSync() " + result);
            }
        });
    }

    @Override
    public void pushSync(final SyncTargetContents.SyncListener callback) {
        // The wrapper lets doPushSync and pullWithRetry pass one listener all the way through the
        // push and pull, so the reset below runs once, at the very end.
        SyncTargetContents.SyncListener wrapped = new SyncTargetContents.SyncListener() {
            @Override
            public void onSyncResult(SyncTargetContents.SyncListener thiz,
                                     Result result, MGConnectionManager.MGResponse mgResponse) {
                // Resetting before forwarding ensures the next sync starts with a fresh
                // re-authentication budget, whichever path produced the result.
                retryCount = 0;
                callback.onSyncResult(callback, result, mgResponse);
            }
        };
        doPushSync(wrapped);
    }

    private void doPushSync(final SyncTargetContents.SyncListener callback) {
        // A null result means the database could not be read, which is reported as a read-database
        // failure before any network call.
        ContentsInfoJsonTools.ContentsInfoJsonData srcData = createSyncData();
        if (srcData == null) {
            Log.e("PUBLIS",
                    "ContentsInfoSync#doPushSync error data==null");
            callback.onSyncResult(callback,
                    SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_READ_DATABASE, null);
            return;
        }
        // isContentsSyncByfirstTime is true when the built data carries
        // ContentsInfoJsonData.epochDate as its timestamp, and it is sent with the push request.
        String jsonData = ContentsInfoJsonTools.toJson(srcData);
        boolean isContentsSyncByfirstTime
                = srcData.timestamp == ContentsInfoJsonTools.ContentsInfoJsonData.epochDate;

        //GCかけてHEAPに空きを作っておきます。
        System.gc();

        // The listener may run on this thread or later on a retry thread, depending on whether
        // re-authentication was needed.
        connectPushContentsInfo(jsonData, isContentsSyncByfirstTime,
                new ConnectPushResultListener() {

                    @Override
                    public void onPushResult(boolean bResult, MGConnectionManager.MGResponse res) {
                        if (bResult == false) {
                            callback.onSyncResult(callback,
                                    SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK,
                                    res);
                        } else {
                            // Pull only follows a successful push and reuses the same callback, so
                            // the caller gets one result covering both directions.
                            pullWithRetry(callback);
                        }
                    }

                }
        );
    }

    @Override
    public void pullSync(final SyncTargetContents.SyncListener wrapped) {
        // The same wrapping as pushSync, so a pull on its own also resets retryCount when it
        // finishes.
        SyncTargetContents.SyncListener callback = new SyncTargetContents.SyncListener() {
            @Override
            public void onSyncResult(SyncTargetContents.SyncListener thiz,
                                     Result result, MGConnectionManager.MGResponse mgResponse) {
                retryCount = 0;
                wrapped.onSyncResult(wrapped, result, mgResponse);
            }
        };
        pullWithRetry(callback);
    }

    public final boolean isCancelled() {
        // Reads the request flag on every call, so a cancel set mid-apply is seen at the next
        // check.
        return (cancellable == null) ? false : cancellable.isCancelRequested();
    }

    // 現在のDB内容からJSONを作成し、それを解析してDBへ反映し直す
    public void verifyJsonRoundTrip() {
        // Builds the JSON exactly as a push would, parses it back through the pull parser and
        // applies it, exercising both conversions without the network.
        ContentsInfoJsonTools.ContentsInfoJsonData srcData = createSyncData();
        String jsonData = ContentsInfoJsonTools.toJson(srcData);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(jsonData.getBytes());
        ContentsInfoJsonTools.ContentsInfoJsonData data
                = ContentsInfoJsonTools.parseContentsInfo(inputStream);
        applyContentsInfo(data);
    }

    public boolean isDatabaseReady() {
        return databaseManager.isAvailable();
    }

    public boolean resetLastSyncDate() {
        // Storing the epoch date makes the next pull request everything since 1970, the same date
        // used when the setting is missing.
        databaseManager.setSettingValue("CONTENTS_INFO_LAST_SYNC_DATE",
                DateUtils.isoFormat.format(new Date(0)));
        return true;
    }

    public final ContentsInfoJsonTools.ContentsInfoJsonData createSyncData() {
        // A new generator per call, reading the current database and purchase state each time.
        ContentsInfoJsonDataGererator contentsInfoJsonDataGererator
                = new ContentsInfoJsonDataGererator(databaseManager, purchaseManager);
        return contentsInfoJsonDataGererator.buildContentsInfoJsonData();
    }

    public final void pullWithRetry(final SyncTargetContents.SyncListener callback) {
        try {
            // Exceptions thrown while this thread runs the request or the listener below,
            // including applyContentsInfo, end in the catch blocks as RESULT_NG; retries after
            // re-authentication run on other threads and report through reportPullFailure instead.
            connectPullContentsInfo(new ConnectPullResultListener() {
                @Override
                public void onPullResult(boolean bResult, MGConnectionManager.MGResponse res,
                                         ContentsInfoJsonTools.ContentsInfoJsonData data) {
                    if (bResult == false) {
                        callback.onSyncResult(callback,
                                SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK,
                                res);
                    } else {
                        // Code 3 is checked before the data, because connectPullContentsInfo
                        // passes null data with code 3 and that case means no update rather than
                        // failure.
                        int code = MGConnectionManager.getResultCode(res.resultCode);
                        if (code == 3) {
                            callback.onSyncResult(callback,
                                    SyncTargetContents.SyncListener.Result.RESULT_OK_NOUPDATE, res);
                        } else if (data == null) {
                            callback.onSyncResult(callback,
                                    SyncTargetContents.SyncListener.Result.RESULT_NG, res);
                        } else {
                            // Cancellation is checked again after applying, so a cancel during the
                            // apply reports a database failure even if some tables were already
                            // written.
                            boolean applyTodatabase = applyContentsInfo(data);
                            if (isCancelled()) {
                                callback.onSyncResult(callback,
                                        SyncTargetContents.SyncListener.Result
                                                .RESULT_NG_WITH_APPLY_DATABASE, res);
                            } else {
                                if (applyTodatabase) {
                                    callback.onSyncResult(callback,
                                            SyncTargetContents.SyncListener.Result.RESULT_OK, null);
                                } else {
                                    // Reached when the pulled data changed no table; this is
                                    // reported as success with no update unless a cancel arrived
                                    // meanwhile.
                                    callback.onSyncResult(callback,
                                            isCancelled()
                                                    ? SyncTargetContents.SyncListener.Result
                                                    .RESULT_NG_WITH_APPLY_DATABASE
                                                    : SyncTargetContents.SyncListener.Result
                                                    .RESULT_OK_NOUPDATE,
                                            null);
                                }
                            }
                        }
                    }
                }

            });
        } catch (JsonSyntaxException e) {
            // All four parse and I/O failures report the same RESULT_NG with no response object.
            e.printStackTrace();
            callback.onSyncResult(callback,
                    SyncTargetContents.SyncListener.Result.RESULT_NG, null);
        } catch (JsonIOException e) {
            e.printStackTrace();
            callback.onSyncResult(callback,
                    SyncTargetContents.SyncListener.Result.RESULT_NG, null);
        } catch (IOException e) {
            e.printStackTrace();
            callback.onSyncResult(callback,
                    SyncTargetContents.SyncListener.Result.RESULT_NG, null);
        } catch (ParseException e) {
            e.printStackTrace();
            callback.onSyncResult(callback,
                    SyncTargetContents.SyncListener.Result.RESULT_NG, null);
        }
    }

    public final void reportPullFailure(ConnectPullResultListener listener) {
        // The synthetic response carries the fixed code L08 and status -1, the same values used
        // when pullBookmarks returns null; through pullWithRetry this surfaces as a network
        // failure.
        MGConnectionManager.MGResponse res = new MGConnectionManager.MGResponse();
        res.resultCode = "L08";
        res.statusCode = -1;
        listener.onPullResult(false, res, null);
    }

    /**
     * 受け取ったスキーマ用JSONデータからDBへ登録を行う
     *
     * @param jsonData [IN]同期対象のスキーマに沿っているJavaデータ
     * @return true : いずれかの情報を更新した / false : 更新なし、または中断
     */
    public final boolean applyContentsInfo(ContentsInfoJsonTools.ContentsInfoJsonData jsonData) {
        // Returns true if any of the four table updates reported a change; the tables are written
        // in the order read state, resume position, bookmarks, suffix maximum.
        if (jsonData == null) {
            return false;
        }
        boolean bResult = false;
        boolean tableUpdated = true;

        List<ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo> contentsInfoList
                = jsonData.contents;
        // Returning early on cancellation skips every later step, including saving the sync
        // timestamp, so the next pull asks again from the previous date.
        if (isCancelled()) {
            return false;
        }

        {
            // 既読/未読情報
            List<MGDatabaseManager.ShelfContentsInfo> shelfContentsInfoList
                    = new ArrayList<MGDatabaseManager.ShelfContentsInfo>(contentsInfoList.size());
            for (ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo contentsInfo
                            : contentsInfoList) {
                // Each pulled entry becomes one read-state row; the last argument is the time of
                // this apply, not a server value.
                MGDatabaseManager.ShelfContentsInfo shelfContentsInfo
                        = new MGDatabaseManager.ShelfContentsInfo(contentsInfo.contentsId,
                        contentsInfo.date, contentsInfo.finished, contentsInfo.changed, new Date());
                shelfContentsInfoList.add(shelfContentsInfo);
            }
            // The whole list goes to the database in one call, so an empty contents list still
            // reaches updateShelfContentsInfoList.
            tableUpdated = databaseManager.updateShelfContentsInfoList(shelfContentsInfoList);
            bResult |= tableUpdated;
        }
        // This is the last cancellation check; once past it, the resume, bookmark and suffix steps
        // and the timestamp save all run to the end.
        if (isCancelled()) {
            return false;
        }

        {
            // 最終読書情報
            List<Pair<String, MGDatabaseManager.ResumePageData>> resumePageDataList
                    = new ArrayList<Pair<String, MGDatabaseManager.ResumePageData>>();
            for (ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo contentsInfo
                    : contentsInfoList) {
                // Books without a reading position get no resume row, so their stored position is
                // left to the database method.
                if (contentsInfo.position == null) {
                    continue;
                }
                int pageNo = -1;
                int subindex = -1;
                int lastPageInMam = -1;
                String pageId = null;
                // 書籍形式（FormatType の序数）ごとに位置情報の書式が異なる
                switch (contentsInfo.type.ordinal()) {
                    // Format 0 needs exactly three comma-separated integers: "12,3,40" gives page
                    // 12, sub index 3 and last page 40, while "12,3" or "12,x,40" drops only this
                    // book's entry, since continue leaves the switch and moves the loop on.
                    case 0: {
                        try {
                            String[] strArray = contentsInfo.position.split(",");
                            if (strArray.length != 3) {
                                continue;
                            }
                            pageNo = Integer.valueOf(strArray[0]);
                            subindex = Integer.valueOf(strArray[1]);
                            lastPageInMam = Integer.valueOf(strArray[2]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    break;

                    // Formats 2 and 3 keep the position as an opaque page id string, and the
                    // numeric fields stay -1.
                    case 2:
                    case 3:
                        pageId = contentsInfo.position;
                        break;
                    // Formats 1 and 4 hold one page number, so "57" gives page 57 with sub index
                    // and last page at -1.
                    case 1:
                    case 4:
                        try {
                            pageNo = Integer.valueOf(contentsInfo.position);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            continue;
                        }
                        break;
                    // Any other format has no known position layout and is skipped.
                    default:
                        continue;
                }
                // The fields go back where the push read them (ContentsInfoJsonDataGererator: page
                // number, start line and word, reference); the image page count is not synced.
                MGDatabaseManager.ResumePageData resumePageData
                        = new MGDatabaseManager.ResumePageData(
                        pageNo, subindex, lastPageInMam, -1, pageId);
                // Pairs are keyed by content id; a book may appear only once per pull here because
                // each entry adds at most one pair.
                resumePageDataList.add(new Pair<String, MGDatabaseManager.ResumePageData>(
                        contentsInfo.contentsId, resumePageData));
            }
            // Each of the remaining steps OR-s its result into bResult, so one changed table is
            // enough for a true return.
            tableUpdated = databaseManager.updateResumePageDataList(resumePageDataList);
            bResult |= tableUpdated;
        }

        {
            // ブックマーク
            List<BookMarkListItem> bookMarkListItemList = new ArrayList<BookMarkListItem>();
            for (ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo contentsInfo
                    : contentsInfoList) {
                // Bookmarks are converted with the same per-format rules as the resume position,
                // so a bookmark that fails to parse is dropped on its own and does not drop its
                // siblings.
                for (ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.BookmarkInfo bookmark
                        : contentsInfo.bookmarks) {
                    // ブックマークの位置情報を書籍形式に合わせて変換する。
                    // 文字列で位置を表す形式では、位置をブックマークのテキストとして保持する。
                    int pageNo = -1;
                    int subindex = -1;
                    int lastPageInMam = -1;
                    String bookmarkText = "";
                    int label = -1;
                    // A bookmark is skipped when it has no position of its own.
                    if (bookmark.position == null) {
                        continue;
                    }
                    // For format 0, "5,1,20" gives page 5, sub index 1 and last page 20; for
                    // formats 1 and 4, "5" gives page 5; for formats 2 and 3, the position becomes
                    // the text.
                    switch (contentsInfo.type.ordinal()) {
                        case 0: {
                            try {
                                String[] strArray = bookmark.position.split(",");
                                if (strArray.length != 3) {
                                    continue;
                                }
                                pageNo = Integer.valueOf(strArray[0]);
                                subindex = Integer.valueOf(strArray[1]);
                                lastPageInMam = Integer.valueOf(strArray[2]);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                        break;

                        case 2:
                        case 3:
                            bookmarkText = bookmark.position;
                            break;
                        case 1:
                        case 4:
                            try {
                                pageNo = Integer.valueOf(bookmark.position);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                continue;
                            }
                            break;
                        default:
                            continue;
                    }
                    // An empty label maps to -1; "7" maps to 7, and a non-numeric label such as
                    // "x" drops the whole bookmark after logging.
                    if (bookmark.label.equals("")) {
                        label = -1;
                    } else {
                        try {
                            label = Integer.valueOf(bookmark.label);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Log.e("PUBLIS", "ContentsInfoSync:convertBookMarkListItem fail to parce label as integer.");
                            continue;
                        }
                    }
                    // The bookmark date is passed as milliseconds since the epoch.
                    BookMarkListItem item = new BookMarkListItem(
                            contentsInfo.contentsId, label, pageNo, subindex, lastPageInMam,
                            bookmark.name, bookmark.date.getTime(), bookmarkText);
                    bookMarkListItemList.add(item);
                }
            }
            // The converted list replaces or merges bookmarks through updateBookmarkList in one
            // call, even when it is empty.
            tableUpdated = databaseManager.updateBookmarkList(bookMarkListItemList);
            bResult |= tableUpdated;
        }

        {
            // 書籍ごとに発行した最大bookmark_idのsuffix最大値
            List<Pair<String, Integer>> suffixList
                    = new ArrayList<Pair<String, Integer>>(contentsInfoList.size());
            for (ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo contentsInfo
                    : contentsInfoList) {
                // Every pulled book contributes its suffix maximum as it came from the server,
                // with no parsing or filtering.
                Pair<String, Integer> pair = new Pair<String, Integer>(
                        contentsInfo.contentsId, contentsInfo.bookmarkSuffixMax);
                suffixList.add(pair);
            }
            tableUpdated = databaseManager.updateBookmarkSuffixMaxList(suffixList);
            bResult |= tableUpdated;
        }

        //今回の同期結果のタイムスタンプを保存しておく。
        databaseManager.setSettingValue(
                "CONTENTS_INFO_LAST_SYNC_DATE", DateUtils.isoFormat.format(jsonData.timestamp)
        );

        // The timestamp from the pulled data is saved whether or not any table changed, and
        // connectPullContentsInfo sends it as the starting date of the next pull.
        return bResult;
    }

    /**
     * The push outcome is a boolean plus the response, which carries either the server reply or a
     * synthetic code and status built here.
     */
    interface ConnectPushResultListener {
        void onPushResult(boolean bResult, MGConnectionManager.MGResponse res);
    }

    public final void connectPushContentsInfo(final String jsonData, final boolean isContentsSyncByFirstTime, final ConnectPushResultListener listener) {
        // The request runs synchronously on the calling thread.
        MGConnectionManager.MGResponse res
                = connect.pushBookmarks(userId, password, deviceId, jsonData, isContentsSyncByFirstTime);
        // A missing response becomes code L08 with status -15, distinguishing a failed push from
        // the pull's -1, and is then handled by the default branch as a failure.
        if (res == null) {
            res = new MGConnectionManager.MGResponse();
            res.resultCode = "L08";
            res.statusCode = -15;
        }

        int repositoryResultCode = MGConnectionManager.getResultCode(res.resultCode);
        switch (repositoryResultCode) {
            // Codes 0 and 3 both count as a successful push, so the pull still runs when the push
            // reports code 3.
            case 0:
            case 3:
                listener.onPushResult(true, res);
                break;
            case -5:
                // Code -5 triggers re-authentication; this method returns without calling the
                // listener, and the result arrives later from the thread started in onResult.
                accountManager.authenticate(new MGAccountManager.AccountManagerAuthListener() {
                    @Override
                    public boolean onError(int responseCode, String errorCode) {
                        return false;
                    }

                    @Override
                    public void onResult(final boolean bResult, int responseCode, final String responseMessage) {
                        // The retry runs on a new low-priority thread, so the listener and any
                        // further sync work run off the authentication callback's thread.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The count grows on every round, failed or not, and the give-up
                                // test needs both a failed authentication and a count of at least
                                // 3.
                                retryCount++;
                                // Starting from 0, three failed authentications in a row push the
                                // count to 1, 2 and then 3, and the third one gives up instead of
                                // retrying.
                                if (!bResult && retryCount >= 3) { //再認証も何回か失敗したら諦める
                                    Log.e("PUBLIS", "ContentsInfoSync#connectPushContentsInfoData() auth error");
                                    int errorCode = -5;
                                    // The response message becomes the result code, and message
                                    // "010" selects status -17 instead of -5.
                                    if (responseMessage.equals("010")) {
                                        errorCode = -17;
                                    }
                                    MGConnectionManager.MGResponse res = new MGConnectionManager.MGResponse();
                                    res.resultCode = responseMessage;
                                    res.statusCode = errorCode;
                                    retryCount = 0;
                                    listener.onPushResult(false, res);
                                } else {
                                    // A successful authentication, or a failed one below the
                                    // limit, sends the same JSON and first-time flag again through
                                    // this method, which can lead to another -5 round.
                                    connectPushContentsInfo(jsonData, isContentsSyncByFirstTime, listener);
                                }
                            }
                        });
                        thread.setPriority(Thread.MIN_PRIORITY);
                        thread.start();
                    }
                });
                // Logged right after the authenticate request is issued, before its result is
                // known.
                Log.e("PUBLIS",
                        "ContentsInfoSync#connectPushContentsInfoData() session timeout");
                break;
            // Any other code, including the L08 substitute, is reported as a failed push with the
            // response unchanged.
            default:
                Log.e("PUBLIS",
                        "ContentsInfoSync#connectPushContentsInfoData() error code="
                                + repositoryResultCode + " res=" + res.resultCode);
                listener.onPushResult(false, res);
                break;
        }
    }

    /**
     * Data is non-null only when the pull succeeded with code 0 and the body parsed.
     */
    interface ConnectPullResultListener {
        void onPullResult(boolean bResult,
                          MGConnectionManager.MGResponse res, ContentsInfoJsonTools.ContentsInfoJsonData data);
    }

    public final void connectPullContentsInfo(final ConnectPullResultListener listener)
            throws IOException, ParseException {
        // The stored date comes from the last applied pull or from resetLastSyncDate; when it is
        // missing, the epoch date makes the server send everything.
        String lastSyncDate = databaseManager.getSettingValue("CONTENTS_INFO_LAST_SYNC_DATE");
        if(null == lastSyncDate) {
            lastSyncDate = DateUtils.isoFormat.format(new Date(0));
        }
        // The request runs synchronously; IOException and ParseException are declared by this
        // method and handled by pullWithRetry or the retry thread.
        MGConnectionManager.MGResponse res
                = connect.pullBookmarks(userId, password, deviceId, lastSyncDate, null);
        // A missing response becomes code L08 with status -1 and falls through to the default
        // failure branch.
        if (res == null) {
            res = new MGConnectionManager.MGResponse();
            res.resultCode = "L08";
            res.statusCode = -1;
        }

        int repositoryResultCode = MGConnectionManager.getResultCode(res.resultCode);
        switch (repositoryResultCode) {
            // Code 0 means the body holds pulled data; a body that parses to null is reported as a
            // failure with the response kept.
            case 0: {
                ContentsInfoJsonTools.ContentsInfoJsonData jsonData
                        = ContentsInfoJsonTools.parseContentsInfoBytes(res.body);
                if (jsonData == null) {
                    Log.e("PUBLIS",
                            "jsonData == null in connectPullContentsInfoData case MGV_HTTP_RESPONSECODE_OK");
                    listener.onPullResult(false, res, jsonData);
                } else {
                    listener.onPullResult(true, res, jsonData);
                }
            }
            break;
            // Code 3 is a success without data, which pullWithRetry reports as no update.
            case 3:
                listener.onPullResult(true, res, null);
                break;
            case -5:
                // The same re-authentication and retry flow as the push, sharing retryCount, so a
                // push that ended with retries left does not affect the pull only because pushSync
                // reset the count.
                accountManager.authenticate(new MGAccountManager.AccountManagerAuthListener() {
                    @Override
                    public boolean onError(int responseCode, String errorCode) {
                        return false;
                    }

                    @Override
                    public void onResult(final boolean bResult, int responseCode, final String responseMessage) {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Each round counts toward the limit of three failed
                                // authentications; a successful one never ends the retries by
                                // itself.
                                retryCount++;
                                if (!bResult && retryCount >= 3) { //再認証も何回か失敗したら諦める
                                    int errorCode = -5;
                                    if (responseMessage.equals("010")) {
                                        errorCode = -17;
                                    }
                                    MGConnectionManager.MGResponse res = new MGConnectionManager.MGResponse();
                                    res.resultCode = responseMessage;
                                    res.statusCode = errorCode;
                                    retryCount = 0;
                                    Log.e("PUBLIS",
                                            "ContentsInfoSync#connectPullContentsInfoData() auth error");
                                    listener.onPullResult(false, res, null);
                                } else {
                                    // Exceptions here would otherwise be lost on this thread, so
                                    // each is turned into a failed pull result through
                                    // reportPullFailure.
                                    try {
                                        connectPullContentsInfo(listener);
                                    } catch (JsonSyntaxException e) {
                                        reportPullFailure(listener);
                                        e.printStackTrace();
                                    } catch (JsonIOException e) {
                                        reportPullFailure(listener);
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        reportPullFailure(listener);
                                        e.printStackTrace();
                                    } catch (ParseException e) {
                                        reportPullFailure(listener);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        thread.setPriority(Thread.MIN_PRIORITY);
                        thread.start();
                    }
                });
                Log.e("PUBLIS",
                        "ContentsInfoSync#connectPullContentsInfoData() session timeout");
                break;
            // Any other code, including the L08 substitute, is reported as a failed pull with no
            // data.
            default:
                Log.e("PUBLIS",
                        "ContentsInfoSync#connectPullContentsInfoData code=" + repositoryResultCode + " res=" + res.resultCode);
                listener.onPullResult(false, res, null);
                break;
        }
    }

    /**
     * Must run before any sync method, because those dereference the manager fields stored here;
     * only the database, purchase and account managers and the three credentials are kept.
     */
    public void init(
            final MGFileManager fileManager,
            final MGPurchaseContentsManager purchaseManager,
            final MGDatabaseManager databaseManager,
            MGAccountManager accountManager,
            final NetworkConnection networkConnection,
            final MGDownloadManager downloadManager,
            final MGDownloadServiceManager downloadServiceManager,
            final SyncManager syncManager,
            final String userId,
            final String password,
            final String deviceId) {
        this.databaseManager = databaseManager;
        this.purchaseManager = purchaseManager;
        this.accountManager = accountManager;

        // The credentials are sent with every push and pull request and are reused as they are on
        // retries after re-authentication.
        this.userId = userId;
        this.password = password;
        this.deviceId = deviceId;
    }

}
