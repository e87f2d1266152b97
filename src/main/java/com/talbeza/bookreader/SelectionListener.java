/*
 * Callbacks for the start of a text selection, each change to the selected range, and its end,
 * which passes the selected text or null.
 */
package com.talbeza.bookreader;

import androidx.annotation.Nullable;

import java.util.EventListener;

public interface SelectionListener extends EventListener {
    /**
     * 文字選択処理が開始されたことを通知する。
     */
    void onSelectionStarted();
    /**
     * 選択範囲が変更されたことを通知する。
     */
    void onSelectionChanged();
    /**
     * 文字選択処理が終了したことを通知する。
     * @param selectedText 選択中のテキスト、選択していない場合はnull
     */
    void onSelectionFinished(@Nullable String selectedText);
}
