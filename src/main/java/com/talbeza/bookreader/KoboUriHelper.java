/*
 * Stateless helpers for position strings. They detect the span-format and dom-position markers
 * after a '#', pull bracketed kobo ids out of a CFI, and walk an XhtmlDocument along a parsed
 * DomPositionUri route to a text node.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Kobo形式やDOM位置形式のURI・CFIを扱うヘルパー。 */
public class KoboUriHelper {

    /** CFIからSpanを抽出するためのパターン。 */
    public static final Pattern KOBO_ID_PATTERN = Pattern.compile("\\[(kobo\\.\\d+\\.\\d+)\\]");

    /** CFIに"Span"形式のデータが含まれているかチェックする。 */
    public static boolean isSpanFormat(@NonNull Uri uri) {
        return isSpanFormat(uri.toString());
    }

    /** CFIに"Span"形式のデータが含まれているかチェックする。 */
    public static boolean isSpanFormat(@NonNull String cfi) {
        // The index must be above 0, so a string that begins with the marker and has no path
        // before the '#' is not span format.
        return cfi.indexOf("#-span-format-/") > 0;
    }

    /** Cfiにkobo.**.**のspanId形式が付加されているかチェックする */
    public static boolean hasKoboSpanId(@NonNull String koboSpanCfi) {
        return KOBO_ID_PATTERN.matcher(koboSpanCfi).find();
    }

    /** cfiにspan形式が含まれているかを確認する。 */
    public static boolean hasSpanFormatRange(@NonNull List<TextHighlight> textHighlights) {
        // Returns true as soon as any highlight's range carries the span marker; an empty list
        // gives false.
        for (TextHighlight item : textHighlights) {
            if (KoboUriHelper.isSpanFormat(item.range)) {
                return true;
            }
        }
        return false;
    }

    /** Cfiからkobo.**.**部分の文字列を抽出する。 */
    @NonNull
    public static String[] extractKoboSpanIdFromCfi(@NonNull String cfi) {
        Matcher matcher = KOBO_ID_PATTERN.matcher(cfi);

        // The first pass counts matches so the result array has exactly the right size; reset
        // rewinds the matcher for the second pass, which fills the array.
        int itemCount = 0;
        while (matcher.find()) {
            itemCount++;
        }
        matcher.reset();

        String[] registry = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            if (!matcher.find()) {
                continue;
            }

            // Group 1 drops the brackets, so '[kobo.12.3]' yields 'kobo.12.3'.
            registry[i] = matcher.group(1);
        }

        return registry;
    }

    /** "dom-position" 形式のデータが含まれているかチェックする。 */
    public static boolean isDomPosition(@NonNull Uri uri) {
        return isDomPosition(uri.toString());
    }

    /** "dom-position" 形式のデータが含まれているかチェックする。 */
    public static boolean isDomPosition(@NonNull String cfi) {
        // Uses the same > 0 rule as isSpanFormat, with the marker and '/' that
        // DomPositionUri.create expects.
        return cfi.indexOf("#" + DomPositionUri.DOM_FORMAT_MARK + "/") > 0;
    }

    /** 指定したDOM位置に対応するテキストNodeをXhtmlDocumentから見つける。 */
    @Nullable
    public static XhtmlDocument.Node findNode(
            @NonNull XhtmlDocument xhtmlDocument, @NonNull DomPositionUri.Position startPosition) {
        // Starts at the document root, so the route's first step, body(0), is looked up as a child
        // of the root.
        XhtmlDocument.Node current = xhtmlDocument.getRootNode();
        int routeCount = startPosition.route.length;
        for (int i = 0; i < routeCount; i++) {
            DomPositionUri.TagItem route = startPosition.route[i];
            // Each step descends to the child that matches the name and index; a missing child
            // ends the search with null.
            current = current.findChild(route.name, route.index);
            if (current == null) {
                return null;
            }
            if (i == routeCount - 1) {
                // At the last step this returns that element's first text node, and the offset is
                // not used. An empty route skips the loop and returns null.
                return current.findText(0);
            }
        }

        return null;
    }
}
