package com.talbeza.bookreader;

import android.graphics.Canvas;
import android.graphics.PointF;

import androidx.annotation.NonNull;

/**
 * テキスト選択カーソルを描画・操作するクラスが実装すべきインターフェースです。
 */
public interface SelectionHandle {
    /**
     * テキスト選択カーソルを描画します。
     *
     */
    void draw(@NonNull Canvas canvas, @NonNull SelectionHandleParameters param);

    /**
     * テキスト選択カーソルに対するHit Testを行ないます。
     *
     * @return Hitした場合true
     */
    boolean hitTest(@NonNull PointF point, @NonNull SelectionHandleParameters param);
}
