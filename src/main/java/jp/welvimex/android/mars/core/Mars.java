/*
 * Declares the module's native entry points. When a renderer process starts, it registers each
 * font file under the app's files directory in fonts with the native layer.
 */
package jp.welvimex.android.mars.core;

import java.io.File;

import jp.welvimex.chromium.base.ContextUtils;

/**
 * 共通マーズモジュールのクラスです。
 */
public class Mars {
    /**
     * nativeレイヤーの初期化を行います。
     */
    public static native void nativeInit();

    /**
     * rendererプロセス起動時に呼び出され、filesディレクトリ配下のfontsフォルダにあるフォントを登録します。
     */
    @UsedByNative
    public static void onRendererProcessStartup() {
        String path = ContextUtils.sApplicationContext.getFilesDir().getAbsolutePath() + "/fonts";
        File [] fonts = new File(path).listFiles(new FontFileFilter());
        // A missing directory makes listFiles return null; with no fonts, the typeface provider is
        // not installed either.
        if (fonts == null || fonts.length < 1) {
            return;
        }
        for (File font : fonts) {
            // Names ending in .enc, in any letter case, are registered as scrambled.
            boolean scrambled = font.getName().toLowerCase().endsWith(".enc");
            Mars.nativeRegisterCustomFont(font.getAbsolutePath(), scrambled);
        }
        Mars.nativeSetExternalTypefaceProvider();
    }

    public static native void nativeRegisterCustomFont(String path, boolean scrambled);

    public static native void nativeSetExternalTypefaceProvider();

    public static boolean initialized;
}
