/*
 * Key filter for a dialog that defers to shouldConsumeKey, so only back, enter and D-pad keys
 * reach it.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class MGDialogManager$26 implements DialogInterface.OnKeyListener {
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return MGDialogManager.shouldConsumeKey(keyCode);
    }
}
