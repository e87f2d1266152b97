/*
 * Gson model for a JSON object with one takeover_code string field.
 */
package com.talbeza.android.sh_jumpstore.takeover.connect.gson;

/**
 * クイック引き継ぎ用コードデータのJSON定義
 */
public class TakeoverCodeDataForGson {
    public String takeover_code; // コード文字列
}
