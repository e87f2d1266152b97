/*
 * Key filter for a dialog: shouldConsumeKey swallows most keys but lets back, enter and the D-pad
 * through.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class MGDialogManager$15 implements DialogInterface.OnKeyListener {
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return MGDialogManager.shouldConsumeKey(keyCode);
    }
}
