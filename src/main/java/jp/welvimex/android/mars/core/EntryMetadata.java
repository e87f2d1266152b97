package jp.welvimex.android.mars.core;

/**
 * エントリのmetadataをネイティブ側から取得するためのクラスです。
 */
public final class EntryMetadata {
    /**
     * 共有ライブラリ名を取得します。
     */
    public static native String[] getSharedLibraries();
}
