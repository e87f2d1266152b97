package com.talbeza.android.sh_jumpstore.preference;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager.MGResponse;
import com.talbeza.android.sh_jumpstore.common.NativeMethods;
import com.talbeza.android.sh_jumpstore.common.SLIM;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.util.GeneralWebApiParamCreater;
import com.talbeza.android.util.MDUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * アカウント認証サーバへの接続を管理するクラス
 */
public class AccountAuthConnection {

    // 引数
    public final Context context;
    /**
     * Used as a request parameter in buildParams and, joined with the email, as the RC4 key when a
     * create response is decrypted.
     */
    public final String accountId;
    /**
     * Supplies the stored account and password used to re-authenticate after a -5 response, and
     * queues that re-authentication.
     */
    public final MGAccountManager accountManager;

    // 認証サーバのエラー
    public final String cannotConnectMessage;

    // サーバへの接続のリクエストURL
    public final String registerPath = SLIM.buildStoreUrl("accounts/register");
    /**
     * Endpoint URLs are built once per instance with SLIM.buildStoreUrl; sendRequest also passes
     * the chosen URL to toErrorCode, so the same server code can map to a different integer
     * depending on the endpoint.
     */
    public final String createPath = SLIM.buildStoreUrl("accounts/create");
    public final String activatePath = SLIM.buildStoreUrl("activate");
    public final String softDestroyPath = SLIM.buildStoreUrl("api4app/v2/accounts/my/soft_destroy");
    public final String passwordResetPath = SLIM.buildStoreUrl("password_resets/create");
    public final String emailResetPath = SLIM.buildStoreUrl("v1/email_reset/create");
    public final String deviceRegisteredPath = SLIM.buildStoreUrl("accounts/device_registered");
    public final String listDevicesPath = SLIM.buildStoreUrl("accounts/list_devices");
    public final String unregisterPath = SLIM.buildStoreUrl("accounts/unregister");
    public final String updatePath = SLIM.buildStoreUrl("accounts/update");

    // 同時に1つ以上の通信を行わないためのチェックに使う
    public AccountAuthConnTask currentTask = null;

    // リクエストパラメータのキー
    static final int ASYNCTASK_PARAM_MAIL = 0;
    /**
     * Keys into the HashMap handed to each task; buildParams looks each one up and appends the
     * matching form field only when its value is non-null, so a missing key simply leaves that
     * field out.
     */
    static final int ASYNCTASK_PARAM_PASS = 1;
    static final int ASYNCTASK_PARAM_PIN2 = 2;
    static final int ASYNCTASK_PARAM_TARGETDID = 3;
    static final int ASYNCTASK_PARAM_SENDMAIL = 4;
    static final int ASYNCTASK_PARAM_ACTIVATE_TOKEN = 5;
    static final int ASYNCTASK_PARAM_AUTHTOKEN = 6;
    static final int ASYNCTASK_PARAM_SEX = 7;
    static final int ASYNCTASK_PARAM_BIRTHDAY = 8;
    static final int ASYNCTASK_PARAM_RECEIVE_EMAIL = 9;
    static final int ASYNCTASK_PARAM_NEW_MAIL = 10;

    /*--------------------------------------------------------------------------------------------*/

    public interface ConnectionResultListener {
        // データ送受信完了時の処理
        void onResult(String errorCode, int errorCodeInt, Object obj);
    }

    /*--------------------------------------------------------------------------------------------*/

    /** コンストラクタ. */
    public AccountAuthConnection(Context context, String accountId, MGAccountManager accountManager) {
        this.context = context;
        this.accountId = accountId;
        this.accountManager = accountManager;
        // context is dereferenced here at construction, so it must be non-null before any request
        // is made.
        this.cannotConnectMessage = context.getResources().getString(R.string.accountauth_error_cant_connect);
    }

    /**
     * 認証サーバに対してアカウント登録リクエストを実行する.
     * エラーが発生した場合は引数 listener の onResult にエラー文字列とエラーコードが渡される.
     * @param email リクエストに含めるメールアドレス
     * @param sendMail リクエストに含める sendmail
     * @param listener 終了時に呼び出されるリスナ
     * @param autoCreatePreviousValue 自動アカウントデータ
     */
    public void requestCreate(
            String email,
            boolean sendMail,
            final ConnectionResultListener listener,
            SparseArray<String> autoCreatePreviousValue
    ) {
        if (email == null || listener == null) {
            new NullPointerException("AccountAuthConnection: sendRequestCreate():There is null argument");
        }
        // Only one tracked request may run at a time; while currentTask is pending or running, the
        // listener is told immediately with ("-2", -998) and nothing is sent.
        if (!isIdle()) {
            notifyCannotConnect(listener);
            return;
        }

        RequestExector exector = new RequestExector() {
            @Override
            public AccountAuthResponseData request(HashMap<Integer, String> params) {
                // sendmail is always put in the map by requestCreate, so this equals call has a
                // value to work on; only when it is "false" is the response body read for a
                // password.
                final boolean needsParseParma = params.get(ASYNCTASK_PARAM_SENDMAIL).equals("false");
                final String email = params.get(ASYNCTASK_PARAM_MAIL);
                // 463 is the base level; because the map always carries an email, buildParams ORs
                // in 0x20, giving 463 | 0x20 = 495.
                String data = buildParams(463, params);
                MGResponse response = sendRequest(createPath, data);

                String pass = null;
                if (needsParseParma) {
                    // For code 0 or 101 the body is Base64-decoded and then RC4-decrypted with the
                    // key accountId + email; any other code, or sendmail "true", leaves pass null.
                    if (response.code == 0 || response.code == 101) {
                        byte[] base64 = response.body;
                        accountId.getBytes();
                        byte[] enc = NativeMethods.decodeBase64(base64);
                        byte[] rc4Dec = NativeMethods.decryptRC4(enc, (accountId + email).getBytes());
                        if (rc4Dec != null) {
                            // The decrypted bytes become a String in the platform default charset;
                            // a null decryption result leaves pass null.
                            pass = new String(rc4Dec);
                        }
                    }
                }
                // The listener's payload is a CreateResponseData built from the email and the
                // decrypted password.
                return new AccountAuthResponseData(response, new CreateResponseData(email, pass));
            }

            @Override
            public void handleResult(String errorCode, int errorCodeInt, AccountAuthConnTask task, boolean callMethodForRetry) {
                HashMap<Integer, String> p = task.getParams();
                if (p.get(ASYNCTASK_PARAM_SENDMAIL).equals("true")) {
                    super.handleResult(errorCode, errorCodeInt, task, callMethodForRetry);
                    return;
                }
                switch (errorCodeInt) {
                    case -101:
                    case 0:
                        currentTask = new AccountAuthConnTask().restart(task);
                        break;
                    default:
                        super.handleResult(errorCode, errorCodeInt, task, callMethodForRetry);
                }
            }

            @Override
            public void onResponse(AccountAuthConnTask task, AccountAuthResponseData result) {
                MGResponse response = result.response;
                if (task.getResponse().code == -5) {
                    AccountAuthConnTask newTask = new AccountAuthConnTask().restart(task);
                    currentTask = newTask;
                } else {
                    task.getListener().onResult(response.resultCode, response.code, result.payload);
                }
            }

            @Override
            public boolean shouldRetry(int errorCodeInt, String errorCode) {
                if (errorCodeInt == -101) {
                    return false;
                } else {
                    return true;
                }
            }

        };

        HashMap<Integer, String> p = new HashMap<>();
        p.put(ASYNCTASK_PARAM_MAIL, email);
        p.put(ASYNCTASK_PARAM_SENDMAIL, sendMail ? "true" : "false");
        // Only non-null entries of autoCreatePreviousValue are copied: index 0 becomes SEX, 1
        // BIRTHDAY and 2 RECEIVE_EMAIL, and buildParams appends them verbatim.
        if (autoCreatePreviousValue != null) {
            String v = autoCreatePreviousValue.get(0);
            if (v != null) {
                p.put(ASYNCTASK_PARAM_SEX, v);
            }
            v = autoCreatePreviousValue.get(1);
            if (v != null) {
                p.put(ASYNCTASK_PARAM_BIRTHDAY, v);
            }
            v = autoCreatePreviousValue.get(2);
            if (v != null) {
                p.put(ASYNCTASK_PARAM_RECEIVE_EMAIL, v);
            }
        }
        // The task is stored as soon as it starts, so isIdle rejects further requests until
        // AsyncTask reports it FINISHED.
        currentTask = new AccountAuthConnTask().execute(exector, listener, p);
    }

    /**
     * Sends a password reset for the given email and passes only the codes to the listener, with a
     * null payload; it has no handleResult override, so a -5 result takes the default
     * restart-or-report rule.
     */
    public void requestQueryPassword(String email, final ConnectionResultListener listener) {
        if (email == null || listener == null) {
            new NullPointerException("AccountAuthConnection: sendRequestQueryPassword(): There is null argument");
        }
        if (!isIdle()) {
            notifyCannotConnect(listener);
            return;
        }

        RequestExector exector = new RequestExector() {
            @Override
            public AccountAuthResponseData request(HashMap<Integer, String> params) {
                // With an email present, buildParams raises 13 to 13 | 0x20 = 45.
                String data = buildParams(13, params);
                MGResponse response = sendRequest(passwordResetPath, data);
                return new AccountAuthResponseData(response, null);
            }

            @Override
            public void onResponse(AccountAuthConnTask task, AccountAuthResponseData result) {
                task.getListener().onResult(result.response.resultCode, result.response.code, null);
            }
        };

        HashMap<Integer, String> p = new HashMap<>();
        p.put(ASYNCTASK_PARAM_MAIL, email);
        currentTask = new AccountAuthConnTask().execute(exector, listener, p);
    }

    /**
     * 認証サーバに対してアカウントアクティベーションリクエストを実行する.
     * エラーが発生した場合は引数 listener の onResult にエラー文字列とエラーコードが渡される.
     * @param email リクエストに含めるメールアドレス
     * @param password リクエストに含めるパスワード
     * @param listener 終了時に呼び出すリスナ
     */
    public void requestRegister(
            final String email,
            final String password,
            final ConnectionResultListener listener
    ) {
        if (email == null || password == null || listener == null) {
            new NullPointerException("AccountAuthConnection: sendRequestRegister():There is null argument");
        }
        if (!isIdle()) {
            notifyCannotConnect(listener);
            return;
        }

        RequestExector exector = new RequestExector() {
            @Override
            public AccountAuthResponseData request(HashMap<Integer, String> params) {
                // Both email and password are in the map, so buildParams ORs 0x30 into 463, giving
                // 511.
                int flags = 463;
                String data = buildParams(flags, params);
                MGResponse response = sendRequest(registerPath, data);

                String email            = params.get(ASYNCTASK_PARAM_MAIL);
                String passwordSRC      = params.get(ASYNCTASK_PARAM_PASS);
                String message          = null;
                // Only codes -115 and -116 (server "601" and "602") have their body parsed for a
                // "default" message, which becomes the RegisterResponseData token; for any other
                // code it is null.
                if (isTokenError(response.code)) {
                    message = parseDefaultMessage(response.body);
                }
                return new AccountAuthResponseData(response, new RegisterResponseData(email, passwordSRC, message));
            }

            @Override
            public void handleResult(String errorCode, int errorCodeInt, AccountAuthConnTask task, boolean callMethodForRetry) {
                switch(errorCodeInt) {
                case -106:
                    HashMap<Integer, String> p = task.getParams();
                    String em = p.get(ASYNCTASK_PARAM_MAIL);
                    String pw = p.get(ASYNCTASK_PARAM_PASS);
                    recreateUserSession(em, pw, task);
                    break;
                default:
                    super.handleResult(errorCode, errorCodeInt, task, callMethodForRetry);
                    break;
                }
            }

            @Override
            public void onResponse(AccountAuthConnTask task, AccountAuthResponseData result) {
                task.getListener().onResult(result.response.resultCode, result.response.code, result.payload);
            }

            @Override
            public boolean shouldRetry(int errorCodeInt, String errorCode) {
                if (errorCodeInt == -103) {
                    return false;
                } else {
                    return true;
                }
            }

        };

        HashMap<Integer, String> p = new HashMap<>();
        p.put(ASYNCTASK_PARAM_MAIL, email);
        p.put(ASYNCTASK_PARAM_PASS, password);
        currentTask = new AccountAuthConnTask().execute(exector, listener, p);
    }

    /**
     * Unlike the other requests, this one neither checks isIdle nor stores its task in
     * currentTask, so it can run alongside another request and does not block later ones.
     */
    public void requestListDevices(String email, String password, final ConnectionResultListener listener) {
        RequestExector exector = new RequestExector() {
            @Override
            public AccountAuthResponseData request(HashMap<Integer, String> params) {
                int flags = 13;
                String data = buildParams(flags, params);
                MGResponse response = sendRequest(listDevicesPath, data);
                return new AccountAuthResponseData(response, null);
            }

            @Override
            public void onResponse(AccountAuthConnTask task, AccountAuthResponseData result) {
                // A null body becomes an empty string, which makes nextValue throw JSONException;
                // the exception is only logged, so the listener still receives a
                // ListDevicesResponseData, either empty or holding the devices parsed before the
                // failure.
                String json = (result.response.body == null) ? "" : new String(result.response.body);
                JSONTokener jsonTokener = new JSONTokener(json);
                ListDevicesResponseData response = new ListDevicesResponseData();
                try {
                    JSONArray array = (JSONArray) jsonTokener.nextValue();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // Each element needs string device_id, device_model and created_at; a
                        // missing key ends the loop through JSONException.
                        String id = obj.getString("device_id");
                        String model = obj.getString("device_model");
                        String date = obj.getString("created_at");
                        response.addDevice(id, model, date);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                task.getListener().onResult(result.response.resultCode, result.response.code, response);
            }
        };

        HashMap<Integer, String> p = new HashMap<>();
        p.put(ASYNCTASK_PARAM_PASS, password);
        p.put(ASYNCTASK_PARAM_MAIL, email);
        new AccountAuthConnTask().execute(exector, listener, p);
    }

    /**
     * Maps the server's three-digit string code to the integer codes that the executors branch on;
     * a null code and any code not listed are delegated to MGConnectionManager.getResultCode.
     * Requests to MGConnectionManager.ACCOUNT_URL are checked first, so "001" there yields -101
     * while every other endpoint yields 101, and "110" becomes -110 only on that URL, which the
     * default handleResult restarts on.
     */
    public static int toErrorCode(String errorCode, String requestPath) {
        if (null == errorCode) {
            return MGConnectionManager.getResultCode(errorCode);
        }

        if (MGConnectionManager.ACCOUNT_URL.equals(requestPath)) {
            if (errorCode.equals("001")) { return -101; }
            if (errorCode.equals("110")) { return -110; }
            if (errorCode.equals("115")) { return -119; }
            if (errorCode.equals("690") || errorCode.equals("691")) { return -120; }
        }

        if (errorCode.equals("001")) { return 101; }
        if (errorCode.equals("011")) { return -102; }
        if (errorCode.equals("100")) { return -103; }
        if (errorCode.equals("103")) { return -104; }
        if (errorCode.equals("104")) { return -105; }
        if (errorCode.equals("105")) { return -106; }
        if (errorCode.equals("106")) { return -107; }
        if (errorCode.equals("107")) { return -108; }
        if (errorCode.equals("108")) { return -109; }
        if (errorCode.equals("120")) { return -111; }
        if (errorCode.equals("121")) { return -112; }
        if (errorCode.equals("122")) { return -113; }
        if (errorCode.equals("405")) { return -114; }
        if (errorCode.equals("601")) { return -115; }
        if (errorCode.equals("602")) { return -116; }
        if (errorCode.equals("502")) { return -117; }
        if (errorCode.equals("503")) { return -118; }

        return MGConnectionManager.getResultCode(errorCode);
    }

    /**
     * Chooses what requestUnregister sends: DEVICE and ACCOUNT send the target device id with
     * email and password, while MANDATORILY sends the device id with a hex SHA-1 signature as
     * auth_token and no credentials.
     */
    public enum RequestUnregisterOperation {
        UNREGISTER_ACCOUNT,
        UNREGISTER_DEVICE,
        UNREGISTER_MANDATORILY,
    }

    public void requestDestroy(
            String email,
            String password,
            final ConnectionResultListener listener
    ) {
        if (listener == null) {
            new NullPointerException("AccountAuthConnection: sendRequestDestroy():listener is null");
        }

        // Missing credentials are reported as ("L08", -1) at once, without touching currentTask or
        // the network.
        if (email == null || password == null) {
            listener.onResult("L08", -1, null);
            return;
        }

        if (!isIdle()) {
            notifyCannotConnect(listener);
            return;
        }

        final RequestExector exector = new RequestExector() {
            @Override
            public AccountAuthResponseData request(HashMap<Integer, String> param) {
                // Base level 5 with email and password present becomes 5 | 0x30 = 53 in
                // buildParams.
                String data = buildParams(5, param);
                MGResponse response = sendRequest(softDestroyPath, data);
                return new AccountAuthResponseData(response, null);
            }

            @Override
            public void onResponse(AccountAuthConnTask task, AccountAuthResponseData result) {
                MGResponse response = result.response;
                task.getListener().onResult(response.resultCode, response.code, null);
            }
        };

        HashMap<Integer, String> p = new HashMap<>();
        p.put(ASYNCTASK_PARAM_PASS, password);
        p.put(ASYNCTASK_PARAM_MAIL, email);
        currentTask = new AccountAuthConnTask().execute(exector, listener, p);
    }

    public void requestChangeEmail(String email, ConnectionResultListener listener) {
        if (email == null || listener == null) {
            new NullPointerException("AccountAuthConnection: sendRequestChangeAccountEmailAddress(): There is null argument");
        }
        if (!isIdle()) {
            notifyCannotConnect(listener);
            return;
        }

        RequestExector exector = new RequestExector() {
            @Override
            public AccountAuthResponseData request(HashMap<Integer, String> params) {
                String data = buildParams(13, params);
                MGResponse response = sendRequest(emailResetPath, data);
                return new AccountAuthResponseData(response, null);
            }

            @Override
            public void onResponse(AccountAuthConnTask task, AccountAuthResponseData result) {
                task.getListener().onResult(result.response.resultCode, result.response.code, null);
            }
        };

        HashMap<Integer, String> p = new HashMap<>();
        // Only the new address goes in the map, so buildParams adds neither the 0x20 nor the 0x10
        // bit and appends the address URL-encoded as NEW_EMAIL.
        p.put(ASYNCTASK_PARAM_NEW_MAIL, email);
        currentTask = new AccountAuthConnTask().execute(exector, listener, p);
    }

    public void requestUnregister(final String email, final String password, final String deviceId, ConnectionResultListener listener, final RequestUnregisterOperation operation) {
        if (deviceId == null || listener == null) {
            new NullPointerException("AccountAuthConnection: sendRequestUnregister(): There is null argument");
        }
        if (!isIdle()) {
            notifyCannotConnect(listener);
            return;
        }

        final RequestExector exector = new RequestExector() {
            @Override
            public AccountAuthResponseData request(HashMap<Integer, String> params) {
                String data = buildParams(13, params);
                String deviceId = params.get(ASYNCTASK_PARAM_TARGETDID);
                MGResponse response = sendRequest(unregisterPath, data);

                // The payload handed to the listener is the target device id taken from the map.
                return new AccountAuthResponseData(response, deviceId);
            }

            @Override
            public void handleResult(String errorCode, int errorCodeInt, AccountAuthConnTask task, boolean callMethodForRetry) {
                HashMap<Integer, String> p = task.getParams();
                MGResponse response = new MGResponse();
                response.resultCode = errorCode;
                response.code = errorCodeInt;

                String deviceId = p.get(ASYNCTASK_PARAM_TARGETDID);

                if (errorCodeInt == 0 || errorCodeInt == -110) {
                    if (operation == RequestUnregisterOperation.UNREGISTER_DEVICE) {
                        // 同じデータで再実行
                        currentTask = new AccountAuthConnTask().restart(task);

                    } else if (!callMethodForRetry) {
                        onResponse(task, new AccountAuthResponseData(response, deviceId));

                    } else {
                        // 同じデータで再実行
                        currentTask = new AccountAuthConnTask().restart(task);
                    }

                } else {
                    onResponse(task, new AccountAuthResponseData(response, deviceId));
                }
            }

            @Override
            public void onResponse(AccountAuthConnTask task, AccountAuthResponseData result) {
                task.getListener().onResult(result.response.resultCode, result.response.code, result.payload);
            }

        };

        HashMap<Integer, String> p = new HashMap<>();
        if (operation == RequestUnregisterOperation.UNREGISTER_DEVICE ||
                operation == RequestUnregisterOperation.UNREGISTER_ACCOUNT) {
            p.put(ASYNCTASK_PARAM_TARGETDID, deviceId);
            p.put(ASYNCTASK_PARAM_PASS, password);
            p.put(ASYNCTASK_PARAM_MAIL, email);

        } else if (operation == RequestUnregisterOperation.UNREGISTER_MANDATORILY) {
            // The device id is signed with NativeMethods.signSHA1 and hex-encoded into the
            // auth_token field; a null signature is reported as ("L08", -1) before any task
            // starts.
            byte[] bytes = NativeMethods.signSHA1(deviceId.getBytes());
            if (bytes == null) {
                listener.onResult("L08", -1, null);
                return;
            }
            String shaCode = MDUtils.toHex(bytes);
            p.put(ASYNCTASK_PARAM_TARGETDID, deviceId);
            p.put(ASYNCTASK_PARAM_AUTHTOKEN, shaCode);
        }

        currentTask = new AccountAuthConnTask().execute(exector, listener, p);
    }

    /**
     * 認証サーバに対して認証再実行を行う.
     * 認証サーバへの通信は非同期で行う.
     * 結果は task の RequestExector に渡される.
     */
    public final void recreateUserSession(final String email, String password, final AccountAuthConnTask task) {
        if (password == null) {
            new NullPointerException("AccountAuthConnection: recreateUserSession():password must be NOT null.");
        }
        // Queues a login through MGAccountManager; when it completes, the task's executor decides
        // through handleResult whether to restart the task or report to the listener.
        accountManager.enqueueAuth(email, password, new MGAccountManager.AccountManagerAuthListener() {
            @Override
            public void onResult(boolean sessionRecreated, int newErrorCode, String newErrorCodeStr) {
                // With no task there is nothing to resume, so the outcome is dropped.
                if (task == null) {
                    return;
                }
                RequestExector exe = task.getExecutor();
                // -17, 1 and -104 from the account manager are collapsed into ("-1", -999), a pair
                // that no executor restarts on, so the listener receives it; other codes pass
                // through unchanged, and a 0 makes the default handleResult restart the original
                // request.
                if (newErrorCode == -17 || newErrorCode == 1 || newErrorCode == -104) {
                    exe.handleResult("-1", -999, task, email != null);

                } else {
                    exe.handleResult(newErrorCodeStr, newErrorCode, task, email != null);
                }
                // Runs after handleResult and replaces the old task's response with one carrying
                // only the new code string; a restarted task is a separate object and is not
                // affected.
                task.setErrorMessage(newErrorCodeStr);
            }

            @Override
            public boolean onError(int newErrorCodeInt, String newErrorCodeStr) {
                // The retry decision during re-authentication is delegated to the executor of the
                // task being resumed.
                return task.getExecutor().shouldRetry(newErrorCodeInt, newErrorCodeStr);
            }
        });
    }

    /**
     * currentTask が null、もしそうでないなら現在のタスクのステータスが終了しているかを返す
     * @return 現在実行中でない場合は true, 実行中（もしくは終了待ち）の場合は false
     */
    public final boolean isIdle() {
        // PENDING and RUNNING both count as busy; a task counts as idle only once AsyncTask has
        // set it to FINISHED, after onPostExecute returns.
        return (currentTask == null) ? true: (currentTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    /**
     * リスナの onResult を呼んで、別の通信が実行中であることを通知する
     */
    public final void notifyCannotConnect(ConnectionResultListener listener) {
        // Runs synchronously on the caller's thread, so the listener is called before the request
        // method returns.
        listener.onResult("-2", -998, null);
    }

    public final MGResponse sendRequest(String url, String data) {
        // A null response from MGConnectionManager is replaced by an empty MGResponse so callers
        // can always read code, and code is always recomputed from resultCode and the URL through
        // toErrorCode.
        MGResponse response = MGConnectionManager.sendRequest(url, data, true, false,
                0, 0L);
        if (response == null) {
            response = new MGConnectionManager.MGResponse();
        }
        response.code = toErrorCode(response.resultCode, url);
        return response;
    }

    /**
     * An AsyncTask instance runs only once, so each retry is a new instance that restart builds
     * from the old one's executor, arguments and listener.
     */
    class AccountAuthConnTask extends AsyncTask<Object, Void, AccountAuthResponseData> {

        public RequestExector executor = null;
        /**
         * The varargs given to execute; args[0] is always the parameter HashMap, which getParams
         * and doInBackground cast back.
         */
        public Object[] args = null;
        /**
         * Set in doInBackground and replaced by setErrorMessage after re-authentication.
         */
        public MGResponse response = null;
        public ConnectionResultListener listener = null;

        /**
         * 再度同じ通信を行うための再生成メソッド。
         * @param task 新しく {@link AccountAuthConnTask} を生成するための元になるオブジェクト
         * @return 新しく生成した、実行中の {@link AccountAuthConnTask}
         */
        public final AccountAuthConnTask restart(AccountAuthConnTask task) {
            if (task == null) {
                new NullPointerException("AccountAuthConnection: \"AccountAuthConnTask\" is null.");
            }
            executor = task.getExecutor();
            args = task.getArgs();
            listener = task.getListener();
            // Reuses the same args array, so the retried request sends the same map instance and
            // therefore the same parameters.
            return (AccountAuthConnTask)super.execute(args);
        }

        public final RequestExector getExecutor() { return executor; }
        public final MGResponse getResponse() { return response; }
        @SuppressWarnings("unchecked")
        public final HashMap<Integer, String> getParams() {return (HashMap<Integer, String>)args[0]; }
        public final ConnectionResultListener getListener() { return listener; }

        @Override
        @SuppressWarnings("unchecked")
        public AccountAuthResponseData doInBackground(Object... params) {
            // Runs on the background thread; a null result from the executor becomes an empty
            // response so onPostExecute can still read a code.
            HashMap<Integer, String> p = (HashMap<Integer, String>)params[0];
            AccountAuthResponseData result = executor.request(p);
            if (result == null) {
                result = new AccountAuthResponseData((String)null, null);
            }
            response = result.response;
            return result;
        }

        public final AccountAuthConnTask execute(RequestExector exector, ConnectionResultListener listener, Object... args) {
            if (exector == null || listener == null) {
                new NullPointerException("AccountAuthConnection:  either \"AccountAuthConnectionInterface\" or \"ConnectionResultListener\" are null.");
            }
            // Fields are assigned before super.execute so that doInBackground and onPostExecute
            // see them.
            this.executor = exector;
            this.listener = listener;
            this.args = args;
            return (AccountAuthConnTask)super.execute(args);
        }

        public final Object[] getArgs() { return args; }

        public void setErrorMessage(String errorCode) { response = new MGResponse(); response.resultCode = errorCode; }

        @Override
        public void onPostExecute(AccountAuthResponseData result) {
            // Runs on the main thread. A -5 code re-authenticates with the account and password
            // stored in accountManager and leaves the outcome to the executor's handleResult;
            // every other code, including failures, goes to onResponse.
            if (result.response.code == -5) {
                recreateUserSession(accountManager.getAccount(), accountManager.getPassword(), this);

            } else {
                executor.onResponse(this, result);
            }
        }
    }

    /*--------------------------------------------------------------------------------------------*/

    public final String buildParams(int pLevel, HashMap<Integer, String> params) {
        // Builds the form body: GeneralWebApiParamCreater.createParams produces the base fields
        // from pLevel, the product code, accountId, password and email, then optional fields
        // follow in a fixed order. pLevel gains 0x20 when an email is present and 0x10 when a
        // password is present, so 13 with both becomes 61.
        StringBuilder builder = new StringBuilder();

        String email = params.get(ASYNCTASK_PARAM_MAIL);
        if (email != null) {
            pLevel |= 0x20;
        }
        String pass = params.get(ASYNCTASK_PARAM_PASS);
        if (pass != null) {
            pLevel |= 0x10;
        }

        builder.append(GeneralWebApiParamCreater.createParams(pLevel,
                SLIM_CONFIG.productCode, "3.5.5",
                accountId, pass, email));

        // NEW_EMAIL, PIN2 and TARGET_DID are URL-encoded as UTF-8; every Java platform supports
        // UTF-8, so these catch branches only log.
        String newMail = params.get(ASYNCTASK_PARAM_NEW_MAIL);
        if (newMail != null) {
            try {
                newMail = URLEncoder.encode(newMail, "UTF-8");
                builder.append("&NEW_EMAIL=");
                builder.append(newMail);
            } catch (UnsupportedEncodingException e) {
                Log.w("PUBLIS", "AccountAuthConnection: ASYNCTASK_PARAM_NEW_MAIL-" + e.getClass().getName());
            }
        }

        String pin2 = params.get(ASYNCTASK_PARAM_PIN2);
        if (pin2 != null) {
            try {
                pin2 = URLEncoder.encode(pin2, "UTF-8");
                builder.append("&PIN2=");
                builder.append(pin2);
            } catch (UnsupportedEncodingException e) {
                Log.w("PUBLIS", "AccountAuthConnection: ASYNCTASK_PARAM_PIN2-" + e.getClass().getName());
            }
        }

        String targetdid = params.get(ASYNCTASK_PARAM_TARGETDID);
        if (targetdid != null) {
            try {
                targetdid = URLEncoder.encode(targetdid, "UTF-8");
                builder.append("&TARGET_DID=");
                builder.append(targetdid);
            } catch (UnsupportedEncodingException e) {
                Log.w("PUBLIS", "AccountAuthConnection: ASYNCTASK_PARAM_TARGETDID-" + e.getClass().getName());
            }
        }

        // sendmail, auth_token, SEX, BIRTHDAY and RECEIVE_EMAIL are appended verbatim, without
        // URL-encoding.
        String sendmail = params.get(ASYNCTASK_PARAM_SENDMAIL);
        if (sendmail != null) {
            builder.append("&sendmail=");
            builder.append(sendmail);
        }

        String authToken = params.get(ASYNCTASK_PARAM_AUTHTOKEN);
        if (authToken != null) {
            builder.append("&auth_token=");
            builder.append(authToken);
        }

        String sex = params.get(ASYNCTASK_PARAM_SEX);
        if (sex != null) {
            builder.append("&SEX=");
            builder.append(sex);
        }

        String birthday = params.get(ASYNCTASK_PARAM_BIRTHDAY);
        if (birthday != null) {
            builder.append("&BIRTHDAY=");
            builder.append(birthday);
        }

        String receiveEmail = params.get(ASYNCTASK_PARAM_RECEIVE_EMAIL);
        if (receiveEmail != null) {
            builder.append("&RECEIVE_EMAIL=");
            builder.append(receiveEmail);
        }

        return builder.toString();
    }

    /**
     * Payload of requestRegister: password is the one the caller sent, and token holds the
     * server's "default" message for codes -115 and -116, or null otherwise.
     */
    public class RegisterResponseData {
        public final String email;
        public final String password;
        public final String token;

        public RegisterResponseData(String email, String password, String token) {
            this.email = email;
            this.password = password;
            this.token = token;
        }
    }

    public class CreateResponseData {
        public CreateResponseData(String email, String password) {
        }
    }

    public class ListDevicesResponseData {
        /**
         * Devices keep the order of the server's JSON array, and createdAt is the raw created_at
         * string.
         */
        public final ArrayList<RegisteredDevice> devices = new ArrayList<RegisteredDevice>();

        public void addDevice(String deviceId, String deviceModel, String registeredDate) {
            devices.add(new RegisteredDevice(deviceId, deviceModel, registeredDate));
        }

        public class RegisteredDevice {
            public String deviceId;
            public String deviceModel;
            public String createdAt;

            public RegisteredDevice(String deviceId, String deviceModel,  String createdAt) {
                this.deviceId = deviceId;
                this.deviceModel = deviceModel;
                this.createdAt = createdAt;
            }
        }
    }

    /**
     * Pairs the mapped MGResponse with a request-specific payload; the String constructor builds
     * an empty response and sets resultCode only when the code is non-null.
     */
    class AccountAuthResponseData {
        public final MGResponse response;
        public final Object payload;

        public AccountAuthResponseData(String errorCode, Object payload) {
            this.response = new MGResponse();
            if (errorCode != null) {
                this.response.resultCode = errorCode;
            }
            this.payload = payload;
        }

        public AccountAuthResponseData(MGResponse response, Object payload) {
            this.response = response;
            this.payload = payload;
        }
    }

    /**
     * Default behaviour that each request overrides as needed: request returns null, which
     * doInBackground turns into an empty response, and onResponse does nothing, so only an
     * override reaches the listener.
     */
    class RequestExector {

        public AccountAuthResponseData request(HashMap<Integer, String> params) { return null; }

        public void onResponse(AccountAuthConnTask task, AccountAuthResponseData result) {}

        /**
         * After re-authentication, 0 or -110 restarts the task with the same data and stores it in
         * currentTask; any other code is reported to the listener with a null payload.
         */
        public void handleResult(String errorCode, int errorCodeInt, AccountAuthConnTask task, boolean callMethodForRetry) {
            ConnectionResultListener listener = task.getListener();
            if (errorCodeInt == 0 || errorCodeInt == -110) {
                // 同じデータで再実行
                currentTask = new AccountAuthConnTask().restart(task);
            } else {
                listener.onResult(errorCode, errorCodeInt, null);
            }
        }

        /**
         * By default re-authentication may retry on any error.
         */
        public boolean shouldRetry(int errorCodeInt, String errorCode) { return true; }
    }

    public final String parseDefaultMessage(byte[] errorData) {
        if (errorData == null) {
            return null;
        }

        // Decodes the body with the platform default charset and returns its top-level "default"
        // string; a null body yields null, and a JSON syntax error or a missing key yields
        // cannotConnectMessage.
        String jsonStr = new String(errorData);

        JSONTokener tokener=new JSONTokener(jsonStr);
        try {
            String message = cannotConnectMessage;
            JSONObject obj = (JSONObject) tokener.nextValue(); // JSONException
            message = obj.getString("default"); // JSONException

            return message;

        } catch (JSONException e) {
            e.printStackTrace();
            return cannotConnectMessage;
        }
    }

    public final boolean isTokenError(int errorCode) {
        // -115 and -116 are what toErrorCode produces for server codes "601" and "602".
        if ((errorCode == -116)
                || (errorCode == -115)) {
            return true;
        }
        return false;
    }
}
