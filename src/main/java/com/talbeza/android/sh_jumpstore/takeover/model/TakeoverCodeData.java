/*
 * Holds one takeover code string, set by the constructor; the field is public and can also be
 * reassigned directly.
 */
package com.talbeza.android.sh_jumpstore.takeover.model;

/**
 * クイック引き継ぎ用のコードのデータクラス
 */
public class TakeoverCodeData {
    public String code;

    public TakeoverCodeData(String code) {
        super();
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
