package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * OCF (EPUB) コンテナ。META-INF/container.xml の rootfile ごとにパブリケーションを持つ。
 */
public interface OcfAbstractContainer extends EpubPublicationContainer {

    /**
     * get publications of all rootfiles.
     * @return array of publications
     */
    @NonNull
    EpubPublication[] getPublications();

    /**
     * get rootfile ids.
     * @return array of rootfile ids.
     */
    @NonNull
    String[] getIdList();

    /**
     * 指定した id の rootfile のパブリケーションを取得する。
     * @param id rootfile の id
     * @return パブリケーション、見つからない場合は null
     */
    @Nullable
    EpubPublication getPublication(@NonNull String id);
}
