package com.talbeza.android.sh_jumpstore.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 汎用Web APIに送るパラメータ文字列 ("KEY=value&amp;KEY=value") を生成する。
 */
public class GeneralWebApiParamCreater {

    /** パラメータ種別: アカウントID */
    public static final int PARAM_ACCOUNT_ID = 0x01;
    /** パラメータ種別: アプリID (プロダクトコード) */
    public static final int PARAM_AID = 0x04;
    /** パラメータ種別: アプリのバージョン */
    public static final int PARAM_AVER = 0x08;
    /** パラメータ種別: パスワード */
    public static final int PARAM_PIN = 0x10;
    /** パラメータ種別: メールアドレス */
    public static final int PARAM_EMAIL = 0x20;

    /**
     * 種別のビットで指定された値からパラメータ文字列を生成する。値が null のものは含めない。
     * @param level 含めるパラメータ種別のビットの和 (例: 12 はアプリIDとバージョン)
     * @param productCode アプリID
     * @param appVersion アプリのバージョン
     * @param accountId アカウントID
     * @param pass パスワード
     * @param email メールアドレス
     * @return パラメータ文字列
     */
    public static String createParams(int level, String productCode, String appVersion,
                                      String accountId, String pass, String email) {
        StringBuilder builder = new StringBuilder();
        // Keys always come out in this fixed order, whatever the bits. The bit 0x02 selects
        // nothing. Example: level 0x0C with code "X" and version "1" gives "AID=X&AVER=1".
        if ((level & PARAM_ACCOUNT_ID) != 0) {
            append(builder, "ACCOUNT_ID", accountId);
        }
        if ((level & PARAM_AID) != 0) {
            append(builder, "AID", productCode);
        }
        if ((level & PARAM_AVER) != 0) {
            append(builder, "AVER", appVersion);
        }
        if ((level & PARAM_PIN) != 0) {
            append(builder, "PIN", pass);
        }
        if ((level & PARAM_EMAIL) != 0) {
            append(builder, "EMAIL", email);
        }
        return builder.toString();
    }

    /**
     * キーと値の組からパラメータ文字列を生成する。値は URL エンコードする。
     * @param params パラメータ (null の場合は空文字列)
     * @return パラメータ文字列
     */
    public static String createParams(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            // Pairs follow the map's iteration order. An entry with a null key or value is left
            // out.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                append(builder, entry.getKey(), entry.getValue());
            }
        }
        return builder.toString();
    }

    public static void append(StringBuilder builder, String key, String value) {
        if (key == null || value == null) {
            return;
        }
        // No '&' goes before the first pair.
        if (builder.length() > 0) {
            builder.append('&');
        }
        try {
            // Only the value is form-encoded (a space becomes '+', '&' becomes %26), so a value
            // cannot split a pair. The key goes in as given.
            builder.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e("PUBLIS", "GeneralWebApiParamCreater:append " + e);
        }
    }
}
