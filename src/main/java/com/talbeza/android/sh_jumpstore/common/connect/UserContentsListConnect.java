/*
 * Fetches the signed-in user's content list from the store server and reports the outcome to a
 * listener callback. requestUserContentsList builds a query string from the device ID, the stored
 * account email and PIN, the product code and a fixed app version, then posts it and turns the
 * returned result code into a listener call. A -5 result triggers re-authentication through the
 * account manager. The auth callback then starts a low-priority thread that calls
 * requestUserContentsList again, so one logical request can span several threads, and retryCount
 * caps that chain. On Android 6.0 and later it also keeps the last used device ID in the settings
 * store and clears the connection state when that ID changes.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import android.os.Build;

import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.SLIM;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.util.StringUtils;

import java.io.UnsupportedEncodingException;

public class UserContentsListConnect {

    public final MGAccountManager  accountManager;
    public final MGDatabaseManager databaseManager;
    /**
     * An empty device ID makes the request end with result code "100" without contacting the
     * server.
     */
    public final String            deviceId;

    /**
     * Shared across recursive retries and the auth callback threads, so it is volatile; reset to 0
     * on any result other than -5, and once the retries run out.
     */
    public              volatile int                                  retryCount         = 0;
    /** ユーザコンテンツリスト取得を呼び出すパス */
    public static final     String                             userContentsListPath =
            SLIM.buildStoreUrl("api4app/v1/users/my/user_contents/list");

    public UserContentsListConnect(MGAccountManager accountManager, MGDatabaseManager databaseManager, String deviceId) {
        this.accountManager = accountManager;
        this.databaseManager = databaseManager;
        this.deviceId = deviceId;
    }

    /**
     * Builds the response used when the query string cannot be encoded or sendRequest returns
     * null. Only resultCode is set here, and "L08" is also the raw code the default branch of
     * requestUserContentsList reports.
     */
    public final MGConnectionManager.MGResponse createErrorResponse() {
        // 通信エラーとする
        final MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
        response.resultCode = "L08";
        return response;
    }

    /**
     * Each path makes one listener call here, except -5 with retries left. In that case the call
     * is left to the auth callback, either through the repeated request or as a -17 or -5 failure.
     */
    public void requestUserContentsList(final MGTaskManager.GetUserDependedDataConnectionListener listener) {
        String deviceId = this.deviceId;
        final String productCode = SLIM_CONFIG.productCode;

        MGAccountManager am = accountManager;

        MGConnectionManager.MGResponse response;
        // 認証
        String email = am.getAccount();
        // Email and PIN may be null; the EMAIL or PIN parameter is then left out of the query
        // entirely rather than sent empty.
        String pin = am.getPassword();

        // The label lets the encoding failure jump out of the whole if/else with response already
        // set, skipping the device-ID check and the send.
        buildRequest:
        if (deviceId.length() == 0) {
            // デバイスID取得失敗の場合は通信エラーにしておく
            response = new MGConnectionManager.MGResponse();
            response.resultCode = "100";
        }
        else {
            StringBuilder parameters;
            try {
                parameters = new StringBuilder();
                parameters.append("DID=");
                parameters.append(deviceId);
                if (email != null) {
                    parameters.append("&EMAIL=");
                    // Values are URL-encoded because characters such as & or = in them would
                    // otherwise split the query string into extra parameters.
                    parameters.append(StringUtils.encodeUrl(email));
                }
                if (pin != null) {
                    parameters.append("&PIN=");
                    parameters.append(StringUtils.encodeUrl(pin));
                }
                // Target product ID.
                parameters.append("&AID=").append(productCode);
                parameters.append("&AVER=").append("3.5.5");
                // exclude_undeliverable_content=trueを引数に追加
                parameters.append("&exclude_undeliverable_content=true");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                response = createErrorResponse();
                break buildRequest;
            }
            // Android6.0以降は、前回のデバイスIDと比較して変わっていれば通信状態をクリアする
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The check runs before the send, so a changed device ID clears the connection
                // state before this request goes out.
                String lastDeviceId = databaseManager.getSettingValue("KEY_LAST_DEVICE_ID");
                // 初回の場合は、デバイスIDを保存するのみ
                if (lastDeviceId == null) {
                    databaseManager.setSettingValue("KEY_LAST_DEVICE_ID", deviceId);
                } else if (!lastDeviceId.equals(deviceId)) {
                    // デバイスIDが変わったので通信状態をクリアする
                    MGConnectionManager.clearConnectionState();
                    // 新しいデバイスIDを保持する
                    databaseManager.setSettingValue("KEY_LAST_DEVICE_ID", deviceId);
                }
            }
            response = MGConnectionManager.sendRequest(
                    userContentsListPath, parameters.toString(),
                    true, false, 0, 5000L);
            if (response == null) {
                // ネットワークエラー
                response = createErrorResponse();
            }
        }

        // The switch branches on the mapped int, while the raw string code is still what the
        // listener receives in the success case.
        int resultCode = MGConnectionManager.getResultCode(response.resultCode);

        switch (resultCode) {
            // 0 and 3 both count as delivered data: the body and the raw server code go to the
            // listener, and the retry chain ends.
            case 0:
            case 3:
                retryCount = 0;
                listener.onUserDataReceived(resultCode, response.body, response.resultCode);
                break;
            // Trace: across four re-authentications retryCount goes 0→1→2→3→4. The fifth -5 sees 4
            // > 3, resets the count and reports -5 with "L06". A successful re-auth does not reset
            // the count, so the limit spans the whole chain of repeated requests.
            case -5: {
                // リトライ回数確認
                if (retryCount > 3) {
                    // 規定回数失敗しているのでエラーにする
                    retryCount = 0;
                    listener.onUserDataReceived(-5, null, "L06");
                    break;
                }
                // リトライ回数を増やして再認証
                retryCount++;
                // コールバック用リスナーの生成
                final MGAccountManager.AccountManagerAuthListener amListener = new MGAccountManager.AccountManagerAuthListener() {
                    @Override
                    public boolean onError(int resultCode, String method) {
                        // 常に継続する
                        return true;
                    }

                    // The follow-up work runs on a new thread, so the repeated request or failure
                    // report does not run on the thread the account manager uses for this
                    // callback.
                    @Override
                    public void onResult(final boolean isSuccess, int resultCode, final String resultMethod) {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // On success the whole request is rebuilt and re-sent, including
                                // the device-ID check, and the new attempt's result decides the
                                // listener call.
                                if (isSuccess) {
                                    requestUserContentsList(listener);
                                } else {
                                    int finalResultCode;

                                    // A failed re-auth whose method string is "010" is reported as
                                    // -17, and any other method string as -5. In both cases the
                                    // method string itself is the third listener argument.
                                    if (resultMethod.equals("010")) {
                                        finalResultCode = -17;
                                    } else {
                                        finalResultCode = -5;
                                    }

                                    listener.onUserDataReceived(finalResultCode, null, resultMethod);
                                }
                            }
                        });
                        // 最低優先度でスレッドを処理
                        thread.setPriority(Thread.MIN_PRIORITY);
                        thread.start();
                    }
                };
                // 再認証
                am.authenticate(amListener);
                break;
            }
            // Every other mapped code is reported as -1 with "L08", so the server's raw code is
            // not passed on here.
            default:
                // リトライ回数リセット
                retryCount = 0;
                listener.onUserDataReceived(
                        -1, null, "L08");
        }
    }
}
