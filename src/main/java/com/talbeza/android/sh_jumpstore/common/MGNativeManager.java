/*
 * Wraps the "mgv" native library and keeps a reference count that decides when the native side is
 * initialized and when it is finalized. acquire and release must be called in pairs. Only the move
 * of the count from 0 to 1 initializes the library and turns raw contents off, and only the move
 * from 1 to 0 finalizes it. The decrypt helpers each wrap their native call in acquire and
 * release, so they can be called without any other setup. The pane and view setters are
 * synchronized on the class, like acquire and release, while the scaling and current-page helpers
 * call native code directly without the lock.
 */
package com.talbeza.android.sh_jumpstore.common;

/**
 *  MGViewer C++ライブラリ JNI 管理用クラス
 *
 */
public class MGNativeManager {

    /**
     * 参照カウンタ。
     */
    public static int refCount;

    static {
        // Runs when the class is first initialized. If the library cannot be loaded,
        // UnsatisfiedLinkError ends class initialization and the class cannot be used.
        System.loadLibrary("mgv");
        refCount = 0;
    }

    /**
     * ライブラリ使用開始。
     */
    public static synchronized void acquire() {
        // The count changes under the class lock. For example, two acquire calls in a row
        // initialize the native side only once, on the first call.
        refCount++;
        if (refCount > 1) {
            return;
        }
        // リファレンスカウンタが 0 から 1 に変わった。
        // ネイティブの mgv を初期化する。
        nativeMGVInitialize();
        // rawContents を無効にしておく。
        nativeSetRawContents(false);

    }

    /**
     * ライブラリ使用終了。
     */
    public static synchronized void release() {
        // With two acquires outstanding, the first release leaves the count at 1 and does nothing
        // more, and the second release brings it to 0 and finalizes the native side.
        refCount--;
        if (refCount > 0) {
            return;
        } else if (refCount < 0) {
            refCount = 0;
            return;
        }
        // リファレンスカウンタが 1 から 0 に変わった。
        // ネイティブの mgv を終了処理する。
        nativeMGVFinalize();
    }


    /**
     * 拡大・縮小処理の終了を通知する
     *
     * @param index インデックス
     */
    public static void finishWidePaneScaling(int index) {
        // Takes neither the class lock nor a reference, unlike the synchronized setters.
        nativeFinishWidePaneScaling(index);
    }

    /**
     * 拡大/縮小処理を開始する
     *
     * @param index ページインデックス
     */
    public static void startWidePaneScaling(int index) {
        nativeStartWidePaneScaling(index);
    }

    /**
     * 暗号化された共通ペインをセットする。
     *
     * @param data  データ
     * @param len   データの長さ
     * @return ネイティブ側の戻り値
     */
    public static synchronized int setCommonPaneEncrypted(byte[] data, int len) {
        // Synchronized, so it cannot interleave with acquire, release or the other synchronized
        // setters.
        return nativeSetCommonPaneEncrypted(data, len);
    }

    /**
     * 暗号化された一覧用ページをセットする。
     *
     * @param data          データ
     * @param len           データの長さ
     * @return ネイティブ側の戻り値
     */
    public static synchronized int setSimplePaneEncrypted(byte[] data, int len) {
        return nativeSetSimplePaneEncrypted(data, len);
    }

    /**
     * ワイドページをセットする。
     *
     * @param data データ
     * @param len データの長さ
     * @return ネイティブ側の戻り値
     */
    public static synchronized int setWidePane(byte[] data, int len) {
        return nativeSetWidePane(data, len);
    }

    /**
     * 暗号化されているワイドページをセットする.
     *
     * @param data データ
     * @param len データの長さ
     * @return ネイティブ側の戻り値
     */
    public static synchronized int setWidePaneEncrypted(byte[] data, int len) {
        return nativeSetWidePaneEncrypted(data, len);
    }

    /**
     * ワイドページの拡大率を設定する．
     * 
     * @param index インデックス
     */
    public static void setWidePaneScaling(int index) {
        nativeSetWidePaneScaling(index);
    }

    /**
     * @return 現在表示ページ番号
     */
    public static int getCurrentPage() {
        return nativeGetCurrentPage();
    }

    /**
     * 表示モードを設定する．
     * @param mode 表示モード
     * @return 成功した場合はtrue．失敗した場合はfalse．
     */
    public static synchronized boolean setViewMode(int mode) {
        // The native result 0 means success; any other value becomes false.
        return nativeSetViewMode(mode) ==  0;
    }

    /**
     * 現在表示ページ番号をセットする．
     * @param pageNumber 表示ページ番号
     */
    public static void setCurrentPage(int pageNumber) {
        // Not synchronized, like getCurrentPage.
        nativeSetCurrentPage(pageNumber);
    }

    /**
     * ワイドページの更新を通知する。
     *
     * @param index インデックス
     * @return ネイティブ側の戻り値
     */
    public static synchronized int notifyUpdateWidePane(int index) {
        return nativeNotifyUpdateWidePane(index);
    }

    /**
     * マンガビューア用common素材
     *
     * @param data データ
     * @param len データの長さ
     * @return ネイティブ側の戻り値
     */
    public static synchronized int setCommonPane(byte[] data, int len) {
        return nativeSetCommonPane(data, len);
    }

    /**
     * 暗号化されたスライドページをセットする。
     *
     * @param data データ
     * @param len データの長さ
     * @return ネイティブ側の戻り値
     */
    public static synchronized int setSlidePaneEncrypted(byte[] data, int len) {
        return nativeSetSlidePaneEncrypted(data, len);
    }

    /**
     * 暗号化されたコンテンツを復号する。
     *
     * @param in 暗号化されたコンテンツ
     * @return 復号されたコンテンツのバイト列
     */
    public static synchronized byte[] decryptContentData(byte[] in) {
    	// A null input returns null before acquire, so the reference count is not touched.
    	if (in == null) {
            return null;
        }
    	try {
    		// Because Java monitors are re-entrant, calling the synchronized acquire from this
    		// synchronized method does not block. If the caller already holds a reference, the
    		// count only moves from n to n+1 and no re-initialization happens.
    		acquire();
    		return nativeDecryptContentData(in);
    	} catch (OutOfMemoryError e) {
    		return null;
    	} finally {
    		release();
    	}
    }

    /**
     * 暗号化されたコンテンツを復号する。
     *
     * @param key 暗号鍵
     * @param iv 初期化ベクタ
     * @param contentBytes 暗号化されたコンテンツのバイト列
     * @return 復号されたコンテンツのバイト列
     */
    public static synchronized byte[] decryptContentData(byte[] key, byte[] iv, byte[] contentBytes) {
        // Only key and iv are checked; contentBytes is passed to native code as it is.
        if ((key == null) || (iv == null)) {
            return null;
        }
        try {
            acquire();
            return nativeDecryptContentData(key, iv, contentBytes);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();       
        } finally {
            release();
        }
        // Reached only when OutOfMemoryError was caught.
        return null;
    }

    /**
     * 暗号化されたコンテンツを復号する。
     *
     * @param in 暗号化されたコンテンツ
     * @param out 復号先
     * @param alias 暗号鍵のエイリアス名
     * @param passwd 暗号鍵のパスワード
     * @return 成功した場合はtrue
     */
    public static synchronized boolean decryptContentData(byte[] in, byte[] out, String alias, String passwd) {
        // This overload checks none of its arguments for null before passing them to native code.
        try {
            acquire();
            return nativeDecryptContentData(in, out, alias, passwd);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        } finally {
            release();
        }
    }

    /**
     * 暗号化されたコンテンツファイルをライセンスと鍵で復号し、出力先ファイルに書き出す。
     *
     * @param license ライセンス
     * @param key 暗号鍵
     * @param inPath 暗号化されたコンテンツファイルのパス
     * @param outPath 復号先ファイルのパス
     * @return 成功した場合はtrue
     */
    public static synchronized boolean decryptContentDataWithKeys(byte[] license, byte[] key, String inPath, String outPath) {
        // A null license or key returns false, like the key/iv overloads return null.
        if ((license == null) || (key == null)) {
            // Returns before acquire, so the count stays unchanged.
            return false;
        }
        try {
            acquire();
            return nativeDecryptContentDataWithKeys(license, key, inPath, outPath);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        } finally {
            release();
        }
    }

    /**
     * AESで暗号化されたコンテンツを復号する.
     *
     * @param key 暗号鍵
     * @param iv 初期化ベクタ
     * @param contentBytes 暗号化されたコンテンツのバイト列
     * @return 復号されたコンテンツのバイト列
     */
    public static synchronized byte[] decryptAESContentData(byte[] key, byte[] iv, byte[] contentBytes) {
        if ((key == null) || (iv == null)) {
            return null;
        }
        try {
            acquire();
            // The same acquire and release pattern as the key/iv overload, with a null result only
            // after OutOfMemoryError.
            return nativeDecryptAESContentData(key, iv, contentBytes);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();       
        } finally {
            release();
        }
        return null;
    }

    /* ここから下は native メソッド */


    public static native void nativeMGVInitialize();

    /**
     * The native methods are public. Calling one directly bypasses both the reference count and
     * the class lock that the wrappers above apply.
     */
    public static native void  nativeMGVFinalize();

    public static native void  nativeFinishWidePaneScaling(int index);

    public static native void  nativeStartWidePaneScaling(int index);

    public static native int  nativeGetEventTargetPage(int index);

    public static native int  nativeCleanUpAllPane();

    public static native boolean nativeIsLoadingIndexTitlePane();

    public static native int nativeGetWidePaneScale();

    public static native int nativeGetWidePaneMinScale();

    public static native int nativeGetRequestIndexView();

    public static native int nativeGetRequestSlideView();

    public static native int nativeGetSimpleViewHeight();

    public static native int nativeGetSimpleViewWidth();

    public static native int nativeGetViewMode();

    public static native boolean nativeIsDoMotionX();

    public static native void  nativeInitGLHatch(int dcount);

    public static native void  nativeInitGLStamp(int dcount);

    public static native boolean nativeIsAvailableLayerOnload(int pane);

    public static native boolean nativeIsLoadingCommonPane();

    public static native void  nativeLayerViewClearLayerItems();

    public static native void  nativeLayerViewFinishShowIcon();

    public static native boolean nativeLayerViewSetLayerItems(Object[] objs, int dcount);

    public static native int  nativeLayerViewWakeUp();

    public static native int  nativeSetCommonPaneEncrypted(byte[] data, int len);

    public static native int  nativeSetSimplePaneEncrypted(byte[] data, int len);

    public static native int  nativeSetWidePane(byte[] data, int len);

    public static native int  nativeSetWidePaneEncrypted(byte[] data, int len);

    public static native void  nativeSetWidePaneScaling(int index);

    public static native int  nativeGetCurrentPage();

    public static native int  nativeSetViewMode(int mode);

    public static native void  nativeSetCurrentPage(int pageNumber);

    public static native void  nativeWaitPaneEncryptedFinished();

    public static native byte[] nativeDecryptContentData(byte[] in);

    public static native byte[] nativeDecryptContentData(byte[] key, byte[] iv, byte[] contentBytes);

    public static native boolean nativeDecryptContentData(byte[] in, byte[] out, String alias, String passwd);

    public static native byte[] nativeDecryptAESContentData(byte[] key, byte[] iv, byte[] contentBytes);

    public static native boolean nativeDecryptContentDataWithKeys(byte[] license, byte[] key, String inPath, String outPath);
    
    public static native int  nativeSetIndexPaneEncrypted(byte[] data, int len);

    public static native int  nativeSetIndexTitlePaneEncrypted(byte[] data, int len);
    
    public static native int  nativeSetCommonPane(byte[] data, int len);

    public static native int  nativeSetSlidePaneEncrypted(byte[] data, int len);

    public static native void nativeSimpleViewScrollLeft();

    public static native void nativeSimpleViewScrollRight();

    public static native int nativeTransformXCoordinateDisplay2Native(int input);

    public static native int nativeTransformXCoordinateNative2Display(int input);

    public static native int nativeTransformYCoordinateDisplay2Native(int input);

    public static native int nativeTransformYCoordinateNative2Display(int input);

    public static native int nativeTransformWHCoordinateNative2Display(int input);

    public static native int nativeNotifyUpdateWidePane(int index);

    public static native void nativeReceiveRequestIndexView(int index);

    public static native void nativeReceiveRequestSlideView(int index);

    public static native void nativeReceiveRequestSimpleView(int index, boolean x, boolean y);

    public static native void nativeReceiveRequestWideView(int index, boolean animation);

    public static native void nativeNotifyLowMemory(int index, int level);

    /**
     * acquire calls this with false after the first initialization.
     */
    public static native int nativeSetRawContents(boolean val);

    public static native void nativeSetKeyEvent(int action, int key);

    public static native void nativeSetGLStamp(int[] buffer, int width, int height, int alpha);

    public static native void nativeSetGLHatch(int[] buffer, int width, int height, int alpha);

    public static native void nativeSetPreference(Object preference);

    public static native boolean nativeSetSlideContent(int index, int width, int height, boolean isRtlContent, int scrollType, int palm, int orientation, int posMode);

    interface ChangedViewModeListener {}

}
