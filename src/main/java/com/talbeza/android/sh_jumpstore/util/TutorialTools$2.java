package com.talbeza.android.sh_jumpstore.util;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

/*
 * チュートリアルのダイアログの戻るを無効化する
 */
public class TutorialTools$2 implements DialogInterface.OnKeyListener {
    public TutorialTools$2() {
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back is always consumed so the tutorial cannot be left that way; other keys defer to
        // MGDialogManager.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // イベントは消費する
            return true;
        }
        return MGDialogManager.shouldConsumeKey(keyCode);
    }
}
