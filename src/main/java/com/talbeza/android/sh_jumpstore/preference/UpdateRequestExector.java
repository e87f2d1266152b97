/*
 * Sends an authentication change request built from the caller's params to updatePath and forwards
 * the outcome to the task's listener. request passes null as the payload, so onResponse forwards
 * whatever AccountAuthResponseData stores for that.
 */
package com.talbeza.android.sh_jumpstore.preference;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;

import java.util.HashMap;

/**
 * 認証サーバに対して認証変更リクエストを実行するクラス
 */
public class UpdateRequestExector extends AccountAuthConnection.RequestExector {

    public AccountAuthConnection connection;

    protected UpdateRequestExector(AccountAuthConnection connection) {
        // The inner superclass is bound to this connection instance.
        connection.super();
        this.connection = connection;
    }

    @Override
    public AccountAuthConnection.AccountAuthResponseData request(HashMap<Integer, String> params) {
        String data = connection.buildParams(12, params);
        MGConnectionManager.MGResponse response = connection.sendRequest(connection.updatePath, data);
        return connection.new AccountAuthResponseData(response, null);
    }

    @Override
    public void onResponse(AccountAuthConnection.AccountAuthConnTask task, AccountAuthConnection.AccountAuthResponseData result) {
        task.getListener().onResult(result.response.resultCode, result.response.code, result.payload);
    }
}
