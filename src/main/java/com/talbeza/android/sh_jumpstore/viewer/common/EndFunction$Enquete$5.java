/*
 * Key listener for the survey dialog. Returning true from onKey consumes the key, and
 * MGDialogManager.shouldConsumeKey decides which key codes that applies to. The enquete argument
 * is not kept.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

public class EndFunction$Enquete$5 implements DialogInterface.OnKeyListener {

	public EndFunction$Enquete$5(EndFunction.Enquete enquete) {}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return MGDialogManager.shouldConsumeKey(keyCode);
	}
}
