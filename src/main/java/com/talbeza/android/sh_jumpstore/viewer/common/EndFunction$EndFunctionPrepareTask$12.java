/*
 * Listener for a two-button dialog. Confirming starts purchase or download of the current content
 * with its current streaming flag, and declining closes the viewer.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

public class EndFunction$EndFunctionPrepareTask$12 implements MGDialogManager.TwinBtnAlertDlgListener {
	public final EndFunction.EndFunctionPrepareTask task;

	public EndFunction$EndFunctionPrepareTask$12(EndFunction.EndFunctionPrepareTask task) {
		this.task = task;
	}

	@Override
	public void onResult(boolean confirmed) {
		// Either answer ends this step, so neither leaves the viewer waiting.
		if (confirmed) {
			this.task.endFunction.startPurchaseOrDownload(this.task.endFunction.currentContent, this.task.endFunction.isStreaming);
			return;
		}
		this.task.endFunction.handler.finishViewer();
	}
}
