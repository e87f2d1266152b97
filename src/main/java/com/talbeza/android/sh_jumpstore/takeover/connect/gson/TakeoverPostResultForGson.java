/*
 * Gson model of a POST result body; error stays null unless the JSON has an error object, whose
 * three string fields also default to null.
 */
package com.talbeza.android.sh_jumpstore.takeover.connect.gson;

/**
 * Store-ServerへのPOST結果のJSON定義
 */
public class TakeoverPostResultForGson {
    /**
     * エラー情報
     */
    public static class ErrorInfo {
        public String message = null; // エラーメッセージ
        public String message_for_client = null; // クライアント向けのエラーメッセージ
        public String code = null; // エラーコード
    }

    public ErrorInfo error = null; // エラー情報
}
