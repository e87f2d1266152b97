/*
 * Sends a device_registered request that uses no caller input and reports only the outcome codes.
 * request ignores its params, builds the body from buildParams with 13 and null, and sends it to
 * deviceRegisteredPath. onResponse passes the result code and response code to the listener with a
 * null payload.
 */
package com.talbeza.android.sh_jumpstore.preference;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;

import java.util.HashMap;

/**
 * 認証サーバに対して device_registered リクエストを実行するクラス
 */
public class DeviceRegisteredRequestExector extends AccountAuthConnection.RequestExector {

    public AccountAuthConnection connection;

    protected DeviceRegisteredRequestExector(AccountAuthConnection connection) {
        // The enclosing connection is needed to construct the inner superclass.
        connection.super();
        this.connection = connection;
    }

    @Override
    public AccountAuthConnection.AccountAuthResponseData request(HashMap<Integer, String> params) {
        String data = connection.buildParams(13, null);
        MGConnectionManager.MGResponse response = connection.sendRequest(connection.deviceRegisteredPath, data);
        return connection.new AccountAuthResponseData(response, null);
    }

    @Override
    public void onResponse(AccountAuthConnection.AccountAuthConnTask task, AccountAuthConnection.AccountAuthResponseData response) {
        task.getListener().onResult(response.response.resultCode, response.response.code, null);
    }
}
