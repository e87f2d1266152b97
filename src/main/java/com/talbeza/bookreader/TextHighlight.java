/*
 * An immutable value for one highlight: id, CFI range, type, ARGB color and a fixed format number.
 * The constructor rejects nulls and rewrites the range through CfiParser. Equality and hashing use
 * the rewritten range.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.cfi.CfiParser;

/**
 * <p>
 *  ハイライトの情報を表す
 * </p>
 *
 * <p>
 *  {@link TextHighlightSet} の JSON キーとの対応関係は以下の通り。
 * </p>
 *
 * <table border="1">
 *     <thead>
 *         <tr>
 *             <th>TextHighlight</th>
 *             <th>JSONKey</th>
 *         </tr>
 *     </thead>
 *     <tbody>
 *         <tr>
 *             <td>color</td>
 *             <td>color</td>
 *         </tr>
 *         <tr>
 *             <td>range</td>
 *             <td>ranges</td>
 *         </tr>
 *         <tr>
 *             <td>id</td>
 *             <td>id</td>
 *         </tr>
 *         <tr>
 *             <td>type</td>
 *             <td>type</td>
 *         </tr>
 *     </tbody>
 * </table>
 */
public class TextHighlight {

    /**
     * Every instance gets this value in format, and TextHighlightSet writes it under the "format"
     * key.
     */
    public static final int FORMAT_NUMBER = 1;

    @NonNull
    public final String id;
    @NonNull
    public final String range;  // cfi
    @NonNull
    public final String type;
    public final int color;     // ARGB カラー
    public final int format;

    public static final String TYPE_NORMAL = "normal";
    public static final String TYPE_EXTRA = "extra";

    public TextHighlight(@NonNull String id, @NonNull String range, @NonNull String type, int color) {
        // The @NonNull annotations are not checked at run time, so this explicit check throws
        // before any null reaches CfiParser or the fields.
        if (id == null || range == null || type == null) {
            throw new NullPointerException();
        }
        this.format = FORMAT_NUMBER;
        this.id = id;

        // cfi の assertion を削除し、範囲の指標順を並び替える
        this.range = CfiParser.rearrangeCfiRange(CfiParser.removeAssertion(range));
        this.type = type;
        this.color = color;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof TextHighlight)) {
            return false;
        }

        // format is left out here and in hashCode. It is the same constant for every instance, so
        // the comparison loses nothing.
        TextHighlight wrapper = (TextHighlight) obj;
        return this.id.equals(wrapper.id)
            && this.range.equals(wrapper.range)
            && this.type.equals(wrapper.type)
            && this.color == wrapper.color;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + this.id.hashCode();
        result = 31 * result + this.range.hashCode();
        result = 31 * result + this.type.hashCode();
        result = 31 * result + this.color;
        return result;
    }
}
