/*
 * Static helpers that recognise and parse the reader's string position forms: epubcfi(...),
 * char-index(...), spine-index:N, and fragments carrying the page-rate or acs-position marks.
 * convertMarsReference and normalizeUri use java.net.URI normalisation. A wrong prefix, an
 * unparsable number or an out-of-range value yields null, or -1 for page numbers, rather than an
 * exception.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;

import jp.welvimex.android.mars.core.MarsView;

public class UriUtils {

    public static final String SPINE_INDEX_PREFIX = "spine-index:";
    public static final String EPUB_CFI_PREFIX = "epubcfi(";
    public static final String CHAR_INDEX_PREFIX = "char-index(";
    public static final String FRAGMENT_SUFFIX = ")";

    public static final String ACS_POSITION_MARK = "-acs-position-";
    public static final String PAGE_RATE_MARK = "-page-rate-";

    /**
     * Convert URI to Path.
     *
     * @param uri URI
     * @return Internal path
     */
    @NonNull
    public static String convertCgvUri(@NonNull Uri uri) {
        String ret = uri.toString();
        // A "#epubcfi(" string comes back without its leading '#' and is not decoded; any other
        // string is percent-decoded.
        if (ret.startsWith("#" + EPUB_CFI_PREFIX)) {
            return ret.substring(1);
        } else {
            return Uri.decode(ret);
        }
    }

    /**
     * hrefもしくはsrcとして与えられたURIを、S時代の"相対パス#フラグメント"("/"もしくは"#"から始まる)形式に変換 */
    @Nullable
    public static String convertMarsReference(@Nullable Uri uri) {
        if (uri == null) {
            return null;
        }
        String uriString = uri.toString();
        if (uriString.startsWith("#" + EPUB_CFI_PREFIX)) {
            // 先頭の"#"を除いたCFIを返す
            return uriString.substring(1);
        }
        // Resolves "." and ".." segments, so "a/./b/../c.xhtml" becomes "a/c.xhtml". Returns null
        // when java.net.URI rejects the string.
        Uri normalizedUri = normalizeUri(uri);
        if (normalizedUri == null) {
            return null;
        }
        // The fragment is read from the original uri. An ordinary fragment is dropped by returning
        // only the path, while page-rate and acs-position fragments are kept.
        String fragment = uri.getFragment();
        if (fragment != null &&
                !fragment.startsWith(UriUtils.ACS_POSITION_MARK) &&
                !fragment.startsWith(UriUtils.PAGE_RATE_MARK)) {
            // 通常のフラグメント付きURIの場合、フラグメントを除去したパスを返す。
            return normalizedUri.getPath();
        }
        // フラグメントが無い場合、またはacs-position/page-rateのフラグメントの場合はそのまま返す。
        return normalizedUri.toString();
    }

    // ++++ char-index形式URI関連 ++++

    public static boolean isCharIndex(@NonNull String cgvFileUri) {
        return (cgvFileUri.startsWith(CHAR_INDEX_PREFIX)
                && cgvFileUri.endsWith(FRAGMENT_SUFFIX));
    }

    @Nullable
    public static MarsView.CharIndexContainer convertToCharIndexContainer(@NonNull String charIndex) {
        if (!isCharIndex(charIndex)) {
            return null;
        }
        // Strips the prefix and the closing parenthesis, so "char-index(123)" leaves "123".
        String indexSuffix = charIndex.substring(CHAR_INDEX_PREFIX.length(), charIndex.length() - FRAGMENT_SUFFIX.length());
        try {
            long longValue = Long.parseLong(indexSuffix);
            // longValueが負の値の場合でも、上位・下位に別れたときに0以上になる可能性があるので、下の行でもう一度チェックする
            int spineIndex = (int) (longValue >> 32);
            int charIndexInSpine = (int) (longValue & 0xffff_ffffL);
            if (spineIndex < 0 || charIndexInSpine < 0) {
                return null;
            }
            return new MarsView.CharIndexContainer(spineIndex, charIndexInSpine);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ++++ spine-index形式URI関連 ++++

    public static boolean isSpineIndex(@NonNull String cgvFileUri) {
        return cgvFileUri.startsWith(SPINE_INDEX_PREFIX);
    }

    public static int convertToPageNumberFromSpineIndex(@NonNull String spineIndex) {
        if (!isSpineIndex(spineIndex)) {
            return -1;
        }
        try {
            // "spine-index:3" gives 3. A value of 0 or below, or a non-number, gives -1.
            int pageNumber = Integer.parseInt(spineIndex.substring(SPINE_INDEX_PREFIX.length()));
            return (pageNumber <= 0) ? -1 : pageNumber;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // NOTE: pageNumberは1から始まる
    @Nullable
    public static MarsView.CharIndexContainer convertToCharIndexContainerFromSpineIndex(@NonNull String spineIndex) {
        int pageNumber = convertToPageNumberFromSpineIndex(spineIndex);
        if (pageNumber < 1) {
            return null;
        }
        // The 1-based page number becomes a 0-based spine index, so "spine-index:1" maps to spine
        // 0, character 0.
        return new MarsView.CharIndexContainer(pageNumber - 1, 0);
    }

    // ++++ page-rate形式URI関連 ++++

    public static boolean isPageRate(@NonNull String cgvFileUri) {
        return cgvFileUri.contains("#" + PAGE_RATE_MARK);
    }

    @Nullable
    public static MarsView.RateInItemContainer convertToRateInItemContainer(@NonNull String pageRateUri) {
        int index = pageRateUri.indexOf("#" + PAGE_RATE_MARK);
        // index < 1 rejects both a missing mark (-1) and a mark at position 0 that leaves no href.
        // For example, "ch1.xhtml#-page-rate-0.25" gives href "ch1.xhtml" and rate 0.25; the rate
        // must be at least 0 and less than 1.
        if (index < 1) {
            return null;
        }
        String manifestItemHref = pageRateUri.substring(0, index);
        String rateString = pageRateUri.substring(index + ("#" + PAGE_RATE_MARK).length());
        try {
            float rate = Float.parseFloat(rateString);
            if (rate < 0 || rate >= 1) {
                return null;
            }
            return new MarsView.RateInItemContainer(manifestItemHref, rate);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ++++ acs-position形式URI関連 ++++

    /**
     * acsあつめで飛ばされてきたURIかを判定する
     * */
    public static boolean isAcsPosition(@NonNull String cgvFileUri) {
        return cgvFileUri.contains("#" + ACS_POSITION_MARK);
    }

    // ++++ その他の共通関数 ++++

    /**
     * url文字列をnormalizeする。文字列として与えられたURLをその通りに変換するので、参照されるファイルは
     * 存在していてもしていなくてもよい。
     *
     * @param source normalize対象となるURLを表すUri
     * @return normalize後のURLを表すUri
     */
    @Nullable
    public static Uri normalizeUri(@Nullable Uri source) {
        if (source == null) {
            return null;
        }
        URI uri;
        try {
            uri = new URI(source.toString()).normalize();
        } catch (URISyntaxException e) {
            return null;
        }
        // toASCIIString percent-encodes non-ASCII characters before the result is parsed back into
        // an android Uri.
        return Uri.parse(uri.toASCIIString());
    }

}
