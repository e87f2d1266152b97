/*
 * Holds static ad settings: a shared application Context set once by initialize, and a standard
 * banner size that depends on the orientation reported by AdManager.
 */
package com.talbeza.netad;

import android.content.Context;

public class NetAd {
    public static boolean debug = false;

    /** 広告の表示に使うアプリのContext。initialize で設定する */
    public static Context applicationContext = null;

    /**
     * 広告表示の準備をする。最初の AdView の生成時に呼ばれる。
     */
    public static synchronized void initialize(Context context) {
        // Later calls keep the first context, and only its application Context is stored.
        if (applicationContext == null && context != null) {
            applicationContext = context.getApplicationContext();
        }
    }

    public static int getStandardHeight(Context context) {
        int height = 48;
        String orientation = AdManager.getOrientation(context);
        // The height is 48 in either orientation.
        if (orientation.equals("portrait")) {
            height = 48;
        } else {
            height = 48;
        }
        return height;
    }

    public static int getStandardWidth(Context context) {
        int width = 480;
        String orientation = AdManager.getOrientation(context);
        // Any value other than "portrait" gives 800, so "landscape" gives a width of 800.
        if (orientation.equals("portrait")) {
            width = 480;
        } else {
            width = 800;
        }
        return width;
    }
}
