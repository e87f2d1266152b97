/*
 * Acquires a content license as a Runnable and reports the result to a
 * CheckOrderConnectionListener. The constructor fixes one of four ServerApi strategies from the
 * request's plan, the content's download state and ppvPeriod. Each strategy both sends its own
 * request and turns the response into the onOrderChecked call. run checks for cancellation before
 * and after the optional one-second wait and again after the request. Its finally block reports
 * one outcome on every path when a listener is set: -7 if the download was canceled, the mapped
 * server code, or -4 when there is no response.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.Context;
import android.util.Base64;

import com.talbeza.android.sh_jumpstore.common.connect.FreeDownload;
import com.talbeza.android.sh_jumpstore.common.connect.FreeDownloadResponseBody;
import com.talbeza.android.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//ライセンス取得のためのクラス
public class LicenseAcquirer implements Runnable {
    // ライセンス取得APIの種別（リクエスト実装とレスポンスハンドリング）
    private enum ServerApi {
        /**
         * Forwards to MGConnectionManager.checkOrder and hands the raw body and the server's
         * expireDate to the listener unchanged.
         */
        CHECK {
            @Override
            public MGConnectionManager.MGResponse fetchResponse(Context context, String contentId, String appToken, String appId, String deviceKey, int osType,
                               String languageCode, int pageNo, int ppvPeriod) throws InterruptedException {
                return MGConnectionManager.checkOrder(context, contentId, appToken, appId, deviceKey, osType, languageCode);
            }

            @Override
            public void dispatchResult(MGTaskManager.CheckOrderConnectionListener listener, int errorCode, byte[] result, Date expireDate, String contentId,
                                       MGDownloadManager.DlReqInfo reqInfo) {
                listener.onOrderChecked(errorCode, result, expireDate, contentId, reqInfo);
            }
        },
        /**
         * Sends the device screen width and height along with the ids. Its dispatchResult parses
         * the JSON body itself and passes on only the first license key instead of the raw body,
         * with no expire date.
         */
        FREE_DOWNLOAD {
            @Override
            public MGConnectionManager.MGResponse fetchResponse(Context context, String contentId, String appToken, String appId, String deviceKey, int osType,
                               String languageCode, int pageNo, int ppvPeriod) {
                // 画面サイズを取得
                int width = ScreenUtils.getScreenWidth(context);
                int height = ScreenUtils.getScreenHeight(context);
                FreeDownload api = new FreeDownload(appToken, appId, deviceKey, contentId, osType, languageCode, width, height);
                return api.call();
            }

            @Override
            public void dispatchResult(MGTaskManager.CheckOrderConnectionListener listener, int errorCode, byte[] result, Date expireDate, String contentId,
                                       MGDownloadManager.DlReqInfo reqInfo) {
                FreeDownloadResponseBody res;
                if (result == null) {
                    res = new FreeDownloadResponseBody(null, null, null);
                } else {
                    List<byte[]> cryptKeys = null;
                    List<String> base64 = null;
                    List<String> licenseNotFound = null;
                    List<String> unavailable = null;

                    try {
                        // Each list comes from an optional array; a JSONException leaves any list
                        // not yet assigned as null, and the lists are still wrapped below.
                        JSONObject json = new JSONObject(new String(result));
                        base64 = FreeDownloadResponseBody.toStringList(json.optJSONArray("licenses"));

                        if (base64 != null) {
                            cryptKeys = new ArrayList<byte[]>(base64.size());
                            for (String s : base64) {
                                // Each license string is Base64-decoded into raw key bytes in
                                // array order, so index 0 below is the first license listed.
                                cryptKeys.add(Base64.decode(s, Base64.DEFAULT));
                            }
                        }

                        licenseNotFound = FreeDownloadResponseBody.toStringList(json.optJSONArray("license_not_found_content_ids"));
                        unavailable = FreeDownloadResponseBody.toStringList(json.optJSONArray("unavailable_content_ids"));
                    } catch (JSONException e) {
                        // 各種解析に失敗したので、何も処理しない。
                    }

                    res = new FreeDownloadResponseBody(cryptKeys, licenseNotFound, unavailable);
                }
                byte[] signatureKey = null;
                // With a failed status the incoming code passes through unchanged and signatureKey
                // stays null.
                if (errorCode != 0) {
                    // ステータスコードが成功の時のみ処理する
                } else if (res.licenses.isEmpty()) {
                    // An empty license list under a success status becomes an error: -43 when the
                    // server listed this contentId as having no license, otherwise -14.
                    List<String> licenseNotFound = res.licenseNotFoundContentIds;
                    if (licenseNotFound != null && licenseNotFound.contains(contentId)) {
                        errorCode = -43;
                    } else {
                        errorCode = -14;
                    }
                } else {
                    // Only the first license is used, even when several were returned.
                    signatureKey = res.licenses.get(0);
                }
                listener.onOrderChecked(errorCode, signatureKey, null, contentId, reqInfo);
            }
        },
        /**
         * Calls checkOrderForPpv with the page number. When pageNo is -1 no request is made and
         * null is returned, which run reports as -4. The listener gets the current time as the
         * date instead of a server value.
         */
        CHECK_FOR_PPV {
            @Override
            public MGConnectionManager.MGResponse fetchResponse(Context context, String contentId, String appToken, String appId, String deviceKey, int osType,
                               String languageCode, int pageNo, int ppvPeriod) {
                if (pageNo == -1) {
                    return null;
                } else {
                    return MGConnectionManager.checkOrderForPpv(deviceKey, appToken, appId, pageNo, osType);
                }
            }

            @Override
            public void dispatchResult(MGTaskManager.CheckOrderConnectionListener listener, int errorCode, byte[] result, Date expireDate, String contentId,
                                       MGDownloadManager.DlReqInfo reqInfo) {
                listener.onOrderChecked(errorCode, result, new Date(), contentId, reqInfo);
            }
        },
        /**
         * Works like CHECK_FOR_PPV but is keyed by ppvPeriod. A value of -1 means no request and a
         * null response, and the date passed on is again the current time.
         */
        CHECK_FOR_PPV_RENTAL {
            @Override
            public MGConnectionManager.MGResponse fetchResponse(Context context, String contentId, String appToken, String appId, String deviceKey, int osType,
                               String languageCode, int pageNo, int ppvPeriod) {
                if (ppvPeriod == -1) {
                    return null;
                } else {
                    return MGConnectionManager.checkOrderForPpvRental(deviceKey, appToken, ppvPeriod, osType);
                }
            }

            @Override
            public void dispatchResult(MGTaskManager.CheckOrderConnectionListener listener, int errorCode, byte[] result, Date expireDate, String contentId,
                                       MGDownloadManager.DlReqInfo reqInfo) {
                listener.onOrderChecked(errorCode, result, new Date(), contentId, reqInfo);
            }
        };

        /**
         * Returns null when no request is made; only CHECK declares InterruptedException, which
         * run catches.
         */
        public abstract MGConnectionManager.MGResponse fetchResponse(Context context, String contentId, String appToken, String appId, String deviceKey, int osType,
                                     String languageCode, int pageNo, int ppvPeriod) throws InterruptedException;

        /**
         * Every callback to the listener goes through this method, from both run and
         * notifyIfCanceled, so each API shapes its own callback arguments.
         */
        public abstract void dispatchResult(MGTaskManager.CheckOrderConnectionListener listener, int errorCode, byte[] result, Date expireDate, String contentId,
                                     MGDownloadManager.DlReqInfo reqInfo);
    }

    public final MGTaskManager.CheckOrderConnectionListener listener;
    public final Context context;
    public final String contentId;
    public final MGDownloadManager.DlReqInfo requestInfo;
    public final MGDownloadManager downloadManager;
    /**
     * When true, run sleeps 1000 ms before sending, after the first cancel check.
     */
    public boolean delayRequest = false;
    public final String appToken;
    public final String appId;
    public final String deviceKey;
    public final int osType;
    public final String languageCode;
    public final int pageNo;
    public final int ppvPeriod;
    /**
     * Fixed in the constructor; run and notifyIfCanceled both use it to fetch and to report.
     */
    public final ServerApi api;

    /**
     * コンストラクタ
     * @param context          コンテキスト
     * @param dlManger         DL管理オブジェクト
     * @param listener         ライセンス取得結果の通知用リスナ
     * @param delay            リクエスト前に待機するかどうか
     * @param downloadId       ダウンロード対象のコンテンツID
     * @param reqInfo          ダウンロードリクエスト情報
     * @param pageNo           PPV用ページ番号(-1なら取得しない)
     * @param ppvPeriod        PPVレンタル期間(0より大きければレンタル)
     */
    public LicenseAcquirer(Context context, MGDownloadManager dlManger, MGTaskManager.CheckOrderConnectionListener listener, boolean delay, final String downloadId,
                    MGDownloadManager.DlReqInfo reqInfo, String appToken, String sessionKey, String deviceKey, int osType, String languageCode, int pageNo, int ppvPeriod) {
        this.downloadManager = dlManger;
        this.context = context;
        this.listener = listener;
        this.delayRequest = delay;
        this.contentId = downloadId;
        this.requestInfo = reqInfo;
        this.appToken = appToken;
        // The sessionKey argument is stored as appId and passed as the app id to the APIs.
        this.appId = sessionKey;
        this.deviceKey = deviceKey;
        this.osType = osType;
        this.languageCode = languageCode;
        this.pageNo = pageNo;
        this.ppvPeriod = ppvPeriod;

        // 利用するAPIを選択
        if (reqInfo.isPlanDaily()) {
            api = ServerApi.FREE_DOWNLOAD;
        } else if (MGContentsManager.isDownloadReady(downloadId)) {
            api = (ppvPeriod > 0) ? ServerApi.CHECK_FOR_PPV_RENTAL : ServerApi.CHECK_FOR_PPV;
        } else {
            api = ServerApi.CHECK;
        }
    }

    /**
     * キャンセル済の場合はリスナにキャンセルを通知してtrueを返す
     */
    public final boolean notifyIfCanceled() {
        // Reports -7 with no data through the selected API, so FREE_DOWNLOAD still builds an empty
        // body and passes a null key. Returns true even when no listener is set.
        if (downloadManager.isDownloadCanceled(contentId)) {
            if (listener != null) {
                api.dispatchResult(listener, -7, null, null, contentId, requestInfo);
            }
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        MGConnectionManager.MGResponse responseResult = null;
        try {
            // Missing ids stop run before any request, but the finally block still reports an
            // outcome: -7 if canceled, otherwise -4.
            if (contentId == null || appToken == null || appId == null) {
                return;
            }
            // キャンセル済かチェック
            if (downloadManager.isDownloadCanceled(contentId)) {
                return;
            }

            try {
                // delayRequest指定時は1秒待つ
                if (delayRequest) {
                    // An interrupt during this sleep or during CHECK's request is caught below.
                    // responseResult then stays null, so the outcome becomes -4 unless the
                    // download was canceled.
                    Thread.sleep(1000);
                }
                // リクエスト送信前にキャンセルチェック
                if (downloadManager.isDownloadCanceled(contentId)) {
                    return;
                }
                responseResult = api.fetchResponse(context, contentId, appToken, appId, deviceKey, osType, languageCode, pageNo, ppvPeriod);
            } catch (InterruptedException ignore) {
            }

            // A cancel that arrives while the request is in flight discards the response, and
            // finally reports -7 instead of the result.
            if (downloadManager.isDownloadCanceled(contentId)) {
                return;
            }
        } finally {
            {
                // キャンセル済の場合はキャンセルを通知して終了
                if (notifyIfCanceled()) {
                    return;
                }
                // 結果を通知する
                if (responseResult != null) {
                    // The server result code is mapped by getResultCode before dispatch, while the
                    // body and expireDate are taken from the response as they are.
                    int errorCode = MGConnectionManager.getResultCode(responseResult.resultCode);
                    if (listener != null) {
                        api.dispatchResult(listener, errorCode, responseResult.body, responseResult.expireDate, contentId, requestInfo);
                    }
                } else if (listener != null) {
                    // A missing response is reported as -4, whether it comes from a skipped PPV
                    // request, an interrupt, an exception or an early return.
                    api.dispatchResult(listener, -4, null, null, contentId, requestInfo);
                }
            }
        }
    }
}
