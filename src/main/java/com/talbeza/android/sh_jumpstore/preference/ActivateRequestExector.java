/*
 * Sends an account activation request and wraps the reply for the task's listener. request builds
 * the body from the params, puts the activation token from the same map into the path, and sends
 * it. On a token error it also reads a message from the body. onResponse hands the result code,
 * response code and payload to the listener. The email and password fields are not set here; their
 * values at the time of the request are copied into the payload.
 */
package com.talbeza.android.sh_jumpstore.preference;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;

import java.util.HashMap;

/**
 * アカウント認証サーバに対してアカウントアクティベーションリクエストを実行するクラス
 */
public class ActivateRequestExector extends AccountAuthConnection.RequestExector {

    public String email;
    public String password;
    public AccountAuthConnection connection;

    protected ActivateRequestExector(AccountAuthConnection connection) {
        // RequestExector is an inner class of AccountAuthConnection, so it must be created against
        // this connection instance.
        connection.super();
        this.connection = connection;
    }

    @Override
    public AccountAuthConnection.AccountAuthResponseData request(HashMap<Integer, String> params) {
        String data = connection.buildParams(0, params);
        String authToken = params.get(AccountAuthConnection.ASYNCTASK_PARAM_ACTIVATE_TOKEN);
        // The token is the last path segment, e.g. activatePath "/a" and token "abc" give
        // "/a/abc".
        String uri = connection.activatePath + "/" + authToken;
        MGConnectionManager.MGResponse response = connection.sendRequest(uri, data);
        // Stays null unless the response code counts as a token error.
        String message = null;
        if (connection.isTokenError(response.code)) {
            // エラー時のメッセージ取得
            message = connection.parseDefaultMessage(response.body);
        }
        return connection.new AccountAuthResponseData(response, connection.new RegisterResponseData(email, password, message));
    }

    @Override
    public void onResponse(AccountAuthConnection.AccountAuthConnTask task, AccountAuthConnection.AccountAuthResponseData result) {
        task.getListener().onResult(result.response.resultCode, result.response.code, result.payload);
    }
}
