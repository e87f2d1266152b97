package com.talbeza.bookreader.container;

import java.net.URI;

/**
 * URIのフィルター・変換を行うためのinterface。
 */
public interface UriFilter {
    /**
     * キーを指定してURIを変換する。
     */
    URI filterWithKey(String uri, String key);
}
