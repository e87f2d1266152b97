/*
 * Toggles FLAG_FULLSCREEN on a window: adding it hides the status bar and clearing it shows the
 * bar again. A null window is ignored, and other window flags are left untouched.
 */
package com.talbeza.android.util;

import android.view.Window;
import android.view.WindowManager;

/**
 * Window のユーティリティ
 */
public class WindowUtil {

    /**
     * ステータスバーを隠す全画面表示の設定をする。
     * @param fullScreen true でステータスバーを隠し、false で表示する
     */
    public static void setFullScreen(Window window, boolean fullScreen) {
        if (window == null) {
            return;
        }
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
