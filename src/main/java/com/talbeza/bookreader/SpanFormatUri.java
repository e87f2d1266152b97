/*
 * Parses a link of the form path#-span-format-/start/end into a path and two positions, each made
 * of a node id and an index. It returns null when any piece does not match. create splits at the
 * first '#', checks the mark, splits the rest at the first '/', and hands each side to
 * Position.create.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * <p>
 *  span要素にフォーマットを適用するためのURIの形式を表すクラス。
 * </p>
 *
 * <p>
 *  URIの形式は以下の通り。
 * </p>
 *
 * <pre>{@code
 * <SPINEの相対パス(例: ItemRef/Itemref200.xhtml)>#-span-format-/<開始ノードのid>-<開始spanのindex>/<終了ノードのid>-<終了spanのindex>
 * }</pre>
 *
 * <p>
 *  例:
 * </p>
 *
 * <pre>{@code
 * ItemRef/Itemref200.xhtml#-span-format-/256-1/300-1
 * }</pre>
 */
public class SpanFormatUri {

    public static final String SPAN_FORMAT_MARK = "-span-format-";   // URIのフラグメント部分に付与されるフォーマット埋め込み指定

    @NonNull
    public final String path;    // 埋め込み指定を含まないURI

    @NonNull
    public final Position start; // 選択開始位置

    @NonNull
    public final Position end;   // 選択終了位置

    public SpanFormatUri(@NonNull String path, @NonNull Position start, @NonNull Position end) {
        this.path = path;
        this.start = start;
        this.end = end;
    }

    /**
     * URIをパースして {@link SpanFormatUri} オブジェクトを組み立てる。
     * @param uri パースするURI
     * @return {@link SpanFormatUri} もしくはパース失敗時は {@code null}
     */
    @Nullable
    public static SpanFormatUri create(@NonNull String uri) {
        // # より前の部分を取得
        String path = StringUtils.substringBefore(uri, "#", "");
        // # より後の部分を取得
        String fragment = StringUtils.substringAfter(uri, "#", "");
        // With fallback "", a URI with no '#' gives an empty path and an empty fragment, so it
        // fails here. The '/' after the mark is part of the required prefix.
        if (path.isEmpty() || !fragment.startsWith(SPAN_FORMAT_MARK + "/")) {
            return null;
        }
        // For ItemRef/Itemref200.xhtml#-span-format-/256-1/300-1 this leaves "256-1/300-1", which
        // splits into "256-1" and "300-1".
        String position = fragment.substring(SPAN_FORMAT_MARK.length() + 1);
        // "/" の前後に分割
        String startPosition = StringUtils.substringBefore(position, "/", "");
        // Only the first '/' splits. Anything after a second '/' stays in the end part, and its
        // index then fails to parse.
        String endPosition = StringUtils.substringAfter(position, "/", "");
        if (startPosition.isEmpty() || endPosition.isEmpty()) {
            return null;
        }
        // 開始・終了それぞれ "<ノードID>-<span要素のindex>" の結合とみなして分割してPositionオブジェクトに変換
        Position start = Position.create(startPosition);
        Position end = Position.create(endPosition);
        if (start == null || end == null) {
            return null;
        }
        return new SpanFormatUri(path, start, end);
    }

    /**
     * PositionはURIに埋め込まれたノードIDとspan要素のindexのペアを表す。
     */
    static class Position {

        @NonNull
        public final String id;

        public final int index;

        public Position(@NonNull String id, int index) {
            this.id = id;
            this.index = index;
        }

        @Nullable
        public static Position create(@NonNull String input) {
            // The id is whatever comes before the first '-', and the index is the rest. So "256-1"
            // gives id "256" and index 1. "a--1" parses to index -1 and is rejected, and text with
            // no '-' gives an empty id.
            String id = StringUtils.substringBefore(input, "-", "");
            if (id.isEmpty()) {
                return null;
            }
            try {
                int index = Integer.parseInt(StringUtils.substringAfter(input, "-", ""));
                if (index < 0) {
                    return null;
                }
                return new Position(id, index);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
