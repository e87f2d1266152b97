package com.talbeza.bookreader.container;

/**
 * OPFのマニフェストアイテムを表す
 */
public interface ManifestItem {
    /**
     * マニフェストアイテムのIDを返す。
     */
    String getId();

    /**
     * マニフェストアイテムのMediaTypeを返す。
     */
    String getMediaType();

    /**
     * マニフェストアイテムをmOpfDirからの相対パスで返す。
     * 例) "chapter01.xhtml" / "images/picture.png"
     */
    String getPath();

    /**
     * マニフェストアイテムをmOpfDirからの相対パスで URL 表記して返す。
     * 例) "chapter01.xhtml" / "images/picture.png"
     */
    String getHref();

    /**
     * ファイルの参照情報を返す。
     */
    Object getFileLinkInfo();
}
