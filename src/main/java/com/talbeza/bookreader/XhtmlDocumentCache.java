package com.talbeza.bookreader;

import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * {@link XhtmlDocument} のインスタンスをキャッシュするクラスです。
 * 
 * <p>LruCacheのラッパークラスとなっています。</p>
 * <pre>
 *   <code>{@link XhtmlDocument} => メモリ使用量(単位:byte) : (String) getRootNode().calculateSubTreeStringDataLength() * 2</code><br>
 *       = <code>rootNodeからたどれる全Nodeのnameとidの文字数 * sizeof(char)</code>
 * </pre>
 */
public class XhtmlDocumentCache {
    public final LruCache<String, XhtmlDocument> mCache;

    /**
     * 初期化を行います。
     *
     * @param maxSize キャッシュの上限値
     */
    public XhtmlDocumentCache(int maxSize) {
        // Size is counted in bytes, so maxSize is a byte budget as well. The estimate covers only
        // tag names and ids at two bytes per char. Text nodes are counted as length values only,
        // so they add nothing.
        mCache = new LruCache<String, XhtmlDocument>(maxSize) {
            @Override
            public int sizeOf(String key, XhtmlDocument xhtmlDocument) {
                // A document whose root has no name or id, and no children, weighs 0 and never
                // adds to eviction pressure.
                return xhtmlDocument.getRootNode().calculateSubTreeStringDataLength() * 2;
            }
        };
    }

    /**
     * すべてのキャッシュを破棄します。
     */
    public void clear() {
        mCache.evictAll();
    }

    /**
     * 指定されたキーと対応する {@link XhtmlDocument} を取得します。
     *
     * @param path 指定したXHTMLファイルとパスが対応する {@link XhtmlDocument}
     * @return     指定したXHTMLファイルと対応する {@link XhtmlDocument}のインスタンスを返します。<br>
     *               もしXHTMLファイルからまだインスタンス化されていない場合、もしくはキャッシュから破棄された場合、nullになります。
     */
    @Nullable
    public XhtmlDocument get(@NonNull String path) {
        return mCache.get(path);
    }

    /**
     * 指定されたキーと対応するXHTMLファイルから生成した {@link XhtmlDocument} をキャッシュします。
     *
     * @param  path   XHTMLファイル参照パス
     * @param  document  XHTMLファイルから生成した {@link XhtmlDocument} のインスタンス
     */
    public void put(@NonNull String path, @NonNull XhtmlDocument document) {
        mCache.put(path, document);
    }
}
