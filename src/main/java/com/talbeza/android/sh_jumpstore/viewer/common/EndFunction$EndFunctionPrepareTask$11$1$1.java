package com.talbeza.android.sh_jumpstore.viewer.common;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

/**
 * Posted only from the -26 branch, after the rental right has been saved and purchase or download
 * has started. It shows the content_rental_already message.
 */
public class EndFunction$EndFunctionPrepareTask$11$1$1 implements Runnable {
	public final EndFunction$EndFunctionPrepareTask$11$1 owner;

	public EndFunction$EndFunctionPrepareTask$11$1$1(EndFunction$EndFunctionPrepareTask$11$1 paramEndFunction$EndFunctionPrepareTask$11$1) {
		this.owner = paramEndFunction$EndFunctionPrepareTask$11$1;
	}

	@Override
	public void run() {
		Context localContext = this.owner.owner.task.endFunction.context;
		String str1 = localContext.getString(R.string.content_rental_already);

		String str2 = this.owner.owner.task.endFunction.context.getString(R.string.MGV_DLG_LABEL_OK);
		MGDialogManager.showMessageDialog(localContext, str1, str2, new MGDialogManager.SingleBtnAlertDlgListener() {
			@Override
			public void onConfirm() {
				// The dialog only informs the user; nothing follows.
			}
		});
	}
}
