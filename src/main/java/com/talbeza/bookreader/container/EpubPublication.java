package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * OPFXmlfile(opf3)データを扱う。
 */
public interface EpubPublication extends Publication {
    /**
     * Table of contentの略で「目次」の意味を持つ
     */
    String NAVIGATION_TYPE_TOC = "toc";
    /**
     * ページナビゲーションリスト
     */
    String NAVIGATION_TYPE_PAGE_LIST = "page-list";
    /**
     * ランドマークナビゲーションリスト
     */
    String NAVIGATION_TYPE_LANDMARKS = "landmarks";

    /**
     * @return .opf3ファイルの相対パス
     */
    String getPath();

    /**
     * Gets all publication titles related with the book.
     * @return An array of titles.
     */
    @NonNull
    String[] getTitles();

    /**
     * Gets all the creators' names related to the book.
     * @return An array of names of the creators.
     */
    @NonNull
    String[] getCreators();

    /**
     * Gets default date property specified with the metadata.
     * @return {@link Date} instance, or null if default date is not specified.
     */
    @Nullable
    Date getDefaultDate();
    /**
     * @return 言語の配列
     */
    String[] getLanguages();

    /**
     * 指定したタイプの目次データ{@link EpubNavigationList}を取得する。<br>
     * @param type 目次の種別を表す文字列
     * @return 指定された種別と合致する{@link EpubNavigationList}インスタンス、あるいはnull.<br>
     */
    @Nullable
    EpubNavigationList getEpubNavigationList(@NonNull String type);

    /**
     * 目次データのコレクションを取得する。<br>
     * @return {@link EpubNavigationList} の配列。
     */
    @NonNull
    EpubNavigationList[] getEpubNavigationLists();

    /**
     * @return ebpajGuideのバージョンの値
     */
    String getEbpajGuideVersion();

    /**
     * @return ebpajGuideの値
     */
    String getEbpajGuide();

    /**
     * @return 開始位置のspineインデックス
     */
    int getStartSpineIndex();

    /**
     * カバー画像のInputStreamを取得する。
     * @return InputStream of image file, or null.
     */
    @Override
    @Nullable
    InputStream getCoverImage();

    /**
     * @return content scroll direction specified in the OPF, or null if it is not specified.
     */
    @Nullable
    ContentScrollDirection getContentScrollDirection();

    /**
     * @return ナビゲーションポイントの配列
     */
    @NonNull
    NavPoint[] getNavPoints();

    /**
     * @return リッチナビゲーションのアイテムの配列
     */
    @NonNull
    RichNavigationItem[] getRichNavigationItems();

    /**
     * @return リッチナビゲーションの定義を含んだドキュメントのパス
     */
    String getRichNavigationDocumentPath();

    /**
     * {@link OpfPackageDocumentBase}インスタンスを取得する。
     * @return OPFパッケージドキュメント
     */
    OpfPackageDocumentBase getOpfPackageDocument();

    /**
     * @return spineの定義の順にコンテントを並べた{@link SpineItemRef}を保持した配列。
     */
    @NonNull
    SpineItemRef[] getSpineList();

    /**
     * @return ナビゲーションドキュメントのパス or null.
     */
    @Nullable
    String getNavigationDocumentPath();

    /**
     * @return ナビゲーションアイテムの配列
     */
    @NonNull
    EpubNavigationItem[] getNavigationItems();

    /**
     * Nullable here, unlike the container's default direction, which is never null.
     */
    @Override
    @Nullable
    PageProgressionDirection getPageProgressionDirection();

    /**
     * Gets accessibility META properties.
     * @param property The URI specifies accessibility property.
     * @return List of Strings that has accessibility META properties.
     */
    List<String> getAccessMetaProperties(String property);
}
