package com.talbeza.bookreader;

import androidx.annotation.NonNull;

/**
 * 文字列分割系処理の static method をまとめたユーティリティ
 */
public class StringUtils {
    /**
     * 文字列を区切り文字列で分割する。
     * 区切りが連続する箇所は空文字列になる。
     * @param str 分割するソース文字列
     * @param separator 分割区切り文字列
     * @return {@param str} を {@param separator} で分割した文字列の配列
     */
    @NonNull
    public static String[] split(@NonNull String str, @NonNull String separator) {
        // An empty input gives a single empty element, not an empty array.
        if (str.isEmpty()) {
            return new String[] { "" };
        }
        // First pass only counts separators so the array can be sized exactly.
        int cursor = 0, delimCount = 0;
        while ((cursor = str.indexOf(separator, cursor)) != -1) {
            delimCount++;
            // The cursor advances one char, not separator.length(), so a multi-char separator can
            // be counted at overlapping positions and the pieces keep its later chars; this is
            // reliable only for a one-char separator.
            cursor++;
        }
        String[] result = new String[delimCount + 1];
        cursor = 0;
        for (int i = 0; i < delimCount; i++) {
            int prevCursor = cursor;
            cursor = str.indexOf(separator, cursor);
            result[i] = str.substring(prevCursor, cursor);
            cursor++;
        }
        // The tail after the last separator; a trailing separator yields a final "" element.
        result[delimCount] = str.substring(cursor);
        return result;
    }

    /**
     * @param input 文字列
     * @param separator 分割区切り文字列
     * @return {@param input} に {@param separator} が無いと {@param input} そのもの、有ると最初の区切り以降の文字列
     */
    @NonNull
    public static String substringAfter(@NonNull String input, @NonNull String separator) {
        return substringAfter(input, separator, input);
    }

    /**
     * @param input 文字列
     * @param separator 分割区切り文字列
     * @return {@param input} に {@param separator} が無いと {@param input} そのもの、有ると最後の区切り以降の文字列
     */
    @NonNull
    public static String substringAfterLast(@NonNull String input, @NonNull String separator) {
        return substringAfterLast(input, separator, input);
    }

    /**
     * @param input 文字列
     * @param separator 分割区切り文字列
     * @return {@param input} に {@param separator} が無いと {@param input} そのもの、有ると最初の区切りより前の文字列
     */
    @NonNull
    public static String substringBefore(@NonNull String input, @NonNull String separator) {
        return substringBefore(input, separator, input);
    }

    /**
     * @param input 文字列
     * @param separator 分割区切り文字列
     * @return {@param input} に {@param separator} が無いと {@param input} そのもの、有ると最後の区切りより前の文字列
     */
    @NonNull
    public static String substringBeforeLast(@NonNull String input, @NonNull String separator) {
        return substringBeforeLast(input, separator, input);
    }

    // 区切りが無い場合は fallback を返す
    @NonNull
    public static String substringAfter(@NonNull String input, @NonNull String separator,
                                         @NonNull String fallback) {
        int start = input.indexOf(separator);
        // start + 1 skips only one char, so this assumes a one-char separator.
        return start != -1 ? input.substring(start + 1) : fallback;
    }

    // 区切りが無い場合は fallback を返す
    @NonNull
    public static String substringAfterLast(@NonNull String input, @NonNull String separator,
                                             @NonNull String fallback) {
        int start = input.lastIndexOf(separator);
        // Same one-char separator assumption as substringAfter.
        return start != -1 ? input.substring(start + 1) : fallback;
    }

    // 区切りが無い場合は fallback を返す
    @NonNull
    public static String substringBefore(@NonNull String input, @NonNull String separator,
                                          @NonNull String fallback) {
        int start = input.indexOf(separator);
        return start != -1 ? input.substring(0, start) : fallback;
    }

    // 区切りが無い場合は fallback を返す
    @NonNull
    public static String substringBeforeLast(@NonNull String input, @NonNull String separator,
                                              @NonNull String fallback) {
        int start = input.lastIndexOf(separator);
        return start != -1 ? input.substring(0, start) : fallback;
    }
}
