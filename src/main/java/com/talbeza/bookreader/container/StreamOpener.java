package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implementations must return a stream or throw; returning null breaks the non-null contract.
 */
public interface StreamOpener {

    /**
     * EPUBコンテナ内のファイルパスを指定して、コンテンツの1つを読み込むためのストリームを作成して取得します。
     * @param contentPath コンテナ内のファイルのパス指定
     * @return 目的のファイルから読み込むためのinputStreamのインスタンス
     * @throws IOException ストリームの作成に失敗した場合
     */
    @NonNull InputStream openContent(@NonNull String contentPath) throws IOException;
}
