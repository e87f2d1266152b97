/*
 * Bundles a character rectangle with a text direction derived from its shape once, at
 * construction.
 */
package com.talbeza.bookreader;

import android.graphics.RectF;

import androidx.annotation.NonNull;

public class SelectionHandleParameters {
    /**
     * Not final; assigning a new rectangle leaves mTextDirection unchanged.
     */
    @NonNull
    public RectF mCharPos;
    @NonNull
    public final TextDirection mTextDirection;

    public SelectionHandleParameters(@NonNull RectF charPos) {
        mTextDirection = convertToTextDirection(charPos);
        mCharPos = charPos;
    }

    /**
     * A 20x10 rectangle, wider than tall, gives TOP_TO_BOTTOM; a square or taller rectangle gives
     * LEFT_TO_RIGHT.
     */
    private @NonNull TextDirection convertToTextDirection(@NonNull RectF charPos) {
        // テキスト方向は文字符の幅と高さの長短比較で判断する
        // なお、文字符の幅と高さは等しい場合（全角フォントの場合）は左→右をデフォルトとする
        if (charPos.width() > charPos.height()) {
            return TextDirection.TOP_TO_BOTTOM;
        } else {
            return TextDirection.LEFT_TO_RIGHT;
        }
    }

    public @NonNull RectF getCharacterPosition() {
        return mCharPos;
    }

    public @NonNull TextDirection getTextDirection() {
        return mTextDirection;
    }

}
