/*
 * Holds one content's ID, its downloaded flag and an integer type parsed from a raw string by
 * MGContentsManager.parseVersionNumber. getDisplayName turns that integer back into text through
 * MGContentsManager.formatVersion, always passing a null Pattern.
 */
package com.talbeza.android.sh_jumpstore.common;

import java.util.regex.Pattern;

public class MGDownloadedContentsListItem {

    /**
     * 書籍ID。
     */
    public final String contentsId;

    /**
     * ダウンロード済みのコンテンツなら true。
     */
    public final boolean downloaded;

    /**
     * 文字列から変換した種類の値。
     */
    public final int contentsType;

    public MGDownloadedContentsListItem(final String contentsId, final boolean downloaded, final String rawContentsType) {
        this.contentsId = contentsId;
        this.downloaded = downloaded;
        // The raw string is parsed once here and is not kept.
        this.contentsType = MGContentsManager.parseVersionNumber(rawContentsType);
    }

    public String getDisplayName() {
        return MGContentsManager.formatVersion(contentsType, (Pattern) null);
    }
}
