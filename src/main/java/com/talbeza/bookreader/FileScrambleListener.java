package com.talbeza.bookreader;

import androidx.annotation.NonNull;

import java.util.EventListener;

/** 本文ファイルのスクランブル処理を実装するリスナー。ユーザーが作成したインスタンスをViewerに登録する。 */
public interface FileScrambleListener extends EventListener {
    /**
     * ファイルの読み込み直後にコールされる。 お好みでファイルの復号処理を実装することもできる。
     *
     * @param filePath ファイルパス
     * @return ファイルの読み込みが失敗した際には false を返却する。
     */
    boolean onFileRead(@NonNull String filePath);
}
