package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Package-Document の単位で処理を行うコンテナ。
 * EPUBのContainerで利用。
 */
public interface EpubPublicationContainer extends Container {

    /**
     * 操作対象のパブリケーションを取得する。
     * @return The first publication entry, or the entry specified with {@link #setPreviewId}
     */
    @Nullable
    EpubPublication getPublication();

    /**
     * set non-linear spine item processing mode.
     * @param nonLinearSpineItemMode non-linear spine item processing mode
     */
    void setNonLinearSpineItemMode(@NonNull NonLinearSpineItemMode nonLinearSpineItemMode);

    /**
     * get non-linear spine item processing mode (default is
     * SHOWN_AS_NORMAL_PAGES).
     * @return non-linear spine item processing mode
     */
    @NonNull
    NonLinearSpineItemMode getNonLinearSpineItemMode();

    /**
     * 操作対象のパブリケーションの指定。nullで先頭扱い。
     * @param previewId プレビュー対象ファイル識別子
     */
    void setPreviewId(@Nullable String previewId);

    /**
     * 現在の操作対象パブリケーションIDの取得。
     * no preview id will be returned as null.
     * @return プレビュー対象ファイル識別子
     */
    @Nullable
    String getPreviewId();
}
