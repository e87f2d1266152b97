package com.talbeza.android.util;

/**
 * 文字種の変換などの文字列ユーティリティ
 */
public class StringUtils {

    /**
     * カタカナをひらがなに変換する。それ以外の文字はそのまま。
     * @param str 対象文字列 (null の場合は null)
     */
    public static String toHiragana(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // ァ(U+30A1) 〜 ヶ(U+30F6) のうち、ひらがなに対応があるのは ヴ(U+30F4) まで
            if (c >= '\u30A1' && c <= '\u30F6' && c != '\u30F5' && c != '\u30F6') {
                // Katakana and hiragana sit 0x60 apart, e.g. ア U+30A2 minus 0x60 gives あ U+3042,
                // and ヴ U+30F4 gives ゔ U+3094.
                builder.append((char) (c - 0x60));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * ひらがなをカタカナに変換する。それ以外の文字はそのまま。
     * @param str 対象文字列 (null の場合は null)
     */
    public static String hiraganaToKatakana(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // The same 0x60 shift in reverse, so ゔ U+3094 becomes ヴ U+30F4. Characters past U+3094
            // are kept as they are.
            if (c >= '\u3041' && c <= '\u3094') {
                builder.append((char) (c + 0x60));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * URI の中の "+" を "%20" に置き換える (空白の表現をそろえる)。
     * @param uri 対象URI (null の場合は null)
     */
    public static String plusToPercent20(String uri) {
        if (uri == null) {
            return null;
        }
        // Every "+" anywhere in the string is replaced, not only those in a query, e.g. "a+b"
        // gives "a%20b".
        return uri.replace("+", "%20");
    }
}
