/*
 * Parses a URI of the form path#-dom-position-/START/END into a file path plus a start and an end
 * DOM position. create splits off the path at '#', checks and strips the marker, cuts the rest at
 * '/', and hands each half to Position.create. Position.create splits its half on '-' into a route
 * of TagItem steps and a final numeric offset. Each step reads as 'name(index)', and a bare 'body'
 * counts as body(0). Most parse failures return null rather than throwing, so callers must
 * null-check the result of each create.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** DOMの位置情報とNodeを一致させるためにDOMの位置情報を展開するクラス。 */
public class DomPositionUri {
    /** DOMの位置情報を表すキーワード。 */
    public static final String DOM_FORMAT_MARK = "-dom-position-";

    /** タグの位置情報。{タグ名}({インデックス})になる。 */
    static class TagItem {
        public TagItem(@NonNull String name, int index) {
            this.name = name;
            this.index = index;
        }

        /** タグ。 */
        public final String name;

        /** インデックス。 */
        public final int index;

        /**
         * DOMの一要素分の情報からTagItemを生成する。
         *
         * @param uriPart DOMの一要素分の情報
         * @return TagItemの位置情報を格納したクラス
         */
        @Nullable
        public static TagItem create(@NonNull String uriPart) {
            // "body"のみは"body(0)"の省略形と考えて処理する。
            if ("body".equals(uriPart)) {
                // Plain 'body' has no parentheses, so it is caught here before the '(' split,
                // which would not parse it.
                return new TagItem(uriPart, 0);
            }

            // Nodeの記述フォーマットは"{タグ名}({インデックス})"
            String name = StringUtils.substringBefore(uriPart, "(", "");

            // The name before '(' must be non-empty and the part must end with ')'; for 'div(3)'
            // the digits sit between index name.length() + 1 = 4 and length - 1 = 5, giving '3'.
            if (!name.isEmpty() && uriPart.endsWith(")")) {
                try {
                    int index =
                            Integer.parseInt(uriPart.substring(name.length() + 1, uriPart.length() - 1));
                    return new TagItem(name, index);
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }
            // Reached for a missing name, a missing ')' or a non-numeric index such as 'p(x)'.
            return null;
        }
    }

    /** DOMの位置情報。 */
    static class Position {
        /** タグ要素が一つずつ格納される。 */
        public final TagItem[] route;

        /** 開始位置。 */
        public final int offset;

        public Position(@NonNull TagItem[] route, int offset) {
            this.route = route;
            this.offset = offset;
        }

        /** 指定した文字列からDOM開始位置、もしくは終了位置を指す情報を生成する。 */
        @Nullable
        public static Position create(@NonNull String rawText) {
            // "body"で始まり、要素が2つ以上あるときのみ処理する。
            String[] uriParts = StringUtils.split(rawText, "-");
            // There must be at least a route and an offset, and the first part must be 'body';
            // 'body-p(3)-12' splits into body, p(3) and 12.
            if (uriParts.length >= 2 && "body".equals(uriParts[0])) {
                // Every part except the last becomes a route step, so the route keeps 'body' as
                // its first entry, giving [body(0), p(3)] in the example.
                TagItem[] routes = new TagItem[uriParts.length - 1];
                // offsetを除くroute情報の解析
                for (int i = 0; i < routes.length; i++) {
                    routes[i] = TagItem.create(uriParts[i]);
                }
                // The last part is the offset, 12 in the example; a non-numeric tail makes the
                // whole position null.
                try {
                    // offsetは最後の記述に対応
                    int offset = Integer.parseInt(uriParts[uriParts.length - 1]);
                    return new Position(routes, offset);
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }
            return null;
        }
    }

    public DomPositionUri(@NonNull String path, @NonNull Position start, @NonNull Position end) {
        this.path = path;
        this.start = start;
        this.end = end;
    }

    /** 本文ファイルのパス。 */
    public final String path;

    /** DOMで開始位置を表す情報。 */
    public final Position start;

    /** DOMで終了位置を表す情報。 */
    public final Position end;

    /**
     * DOMの位置情報を含むテキストからDomPositionUriを生成する。
     *
     * @param uriString DOMの位置情報を含むテキスト
     * @return DomPositionUriクラス。指定したuriStringからDOM開始位置、終了位置を取得する。
     */
    @Nullable
    public static DomPositionUri create(@NonNull String uriString) {
        // For 'text.xhtml#-dom-position-/body-p(3)-12/body-p(3)-20', the path is 'text.xhtml' and
        // the hash is everything after the '#'.
        String path = StringUtils.substringBefore(uriString, "#", "");
        String hash = StringUtils.substringAfter(uriString, "#", "");
        // Both a non-empty path and the marker followed by '/' are required; the marker plus its
        // slash (length + 1 characters) is then stripped, leaving 'body-p(3)-12/body-p(3)-20'.
        if (!path.isEmpty() && hash.startsWith(DOM_FORMAT_MARK + "/")) {
            hash = hash.substring(DOM_FORMAT_MARK.length() + 1);
            // Start is the text before the first '/' and end is the text after it; both must be
            // non-empty before they are parsed.
            String startText = StringUtils.substringBefore(hash, "/", "");
            String endText = StringUtils.substringAfter(hash, "/", "");
            if (!startText.isEmpty() && !endText.isEmpty()) {
                Position start = Position.create(startText);
                Position end = Position.create(endText);
                // If either position fails to parse, the whole URI is rejected.
                if (start != null && end != null) {
                    return new DomPositionUri(path, start, end);
                }
            }
        }
        return null;
    }
}
