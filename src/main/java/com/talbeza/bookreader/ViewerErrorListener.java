package com.talbeza.bookreader;

import androidx.annotation.NonNull;

/**
 * ライブラリ内でのエラー発生時に他クラスに通知するためのリスナーです。
 */
public interface ViewerErrorListener {
    /**
     * エラーが起こった際に呼び出されるメソッドです。
     * @param e 発生した例外
     */
    void onError(@NonNull ViewerError e);
}
