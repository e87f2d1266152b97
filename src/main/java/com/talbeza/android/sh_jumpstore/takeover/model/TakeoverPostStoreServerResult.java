package com.talbeza.android.sh_jumpstore.takeover.model;

/**
 * Store-ServerへのPost結果を格納するデータクラス
 */
public class TakeoverPostStoreServerResult {
    public int statusCode;
    public String message;

    /**
     * pType is accepted but never stored.
     */
    public TakeoverPostStoreServerResult(int pStatusCode, String pType, String pMessage) {
        statusCode = pStatusCode;
        message = pMessage;
    }
}
