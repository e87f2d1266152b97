/*
 * Holds the ad request URL set by callers and reads device details for ad requests.
 */
package com.talbeza.netad;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 広告取得の設定と、広告の表示に使う端末情報を提供する。
 */
public class AdManager {

    /** 広告を要求するURL。広告を使う側が設定する */
    public static String requestUrl = null;

    /**
     * 画面の向きを返す。
     * @return "portrait" または "landscape"
     */
    public static String getOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        // Every orientation other than landscape, including undefined, is reported as "portrait".
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    /**
     * アプリのパッケージ名を返す。
     * @return パッケージ名 (取得できない場合は null)
     */
    public static String getApplicationPackageName(Context context) {
        // A null context yields null here instead of a package name.
        return context == null ? null : context.getPackageName();
    }
}
