/*
 * Runnable that shows an OK-only message saying the content is already rented. It reaches the
 * context through two owner links back to the prepare task's EndFunction. Confirming does nothing
 * more, so the viewer stays open.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

public class EndFunction$EndFunctionPrepareTask$11$1$1 implements Runnable {
	public final EndFunction$EndFunctionPrepareTask$11$1 owner;

	public EndFunction$EndFunctionPrepareTask$11$1$1(EndFunction$EndFunctionPrepareTask$11$1 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// One context supplies both strings and also shows the dialog.
		Context context = this.owner.owner.task.endFunction.context;
		String message = context.getString(R.string.content_rental_already);

		String okLabel = this.owner.owner.task.endFunction.context.getString(R.string.MGV_DLG_LABEL_OK);
		MGDialogManager.showMessageDialog(context, message, okLabel, new MGDialogManager.SingleBtnAlertDlgListener() {
			@Override
			public void onConfirm() {
				// The dialog only informs the user; nothing follows.
			}
		});
	}
}
