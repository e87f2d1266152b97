/*
 * Listener for the next-content lookup after the user confirms the finish warning. On code 0 it
 * requests a rental right for the fetched content, passing false, the stored medal ID and the coin
 * info. On failure it closes the viewer, and it does nothing if the activity is gone.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;

public class EndFunction$EndFunctionPrepareTask$9$1$1 implements StoreUtils.GetNextContentListener {
	public final EndFunction$EndFunctionPrepareTask$9$1 owner;

	public EndFunction$EndFunctionPrepareTask$9$1$1(EndFunction$EndFunctionPrepareTask$9$1 owner) {
		this.owner = owner;
	}

	@Override
	public void onNextContent(int code, MGOnlineContentsListItem nextContent) {
		if (!this.owner.owner.task.endFunction.isActivityAlive()) {
			return;
		}
		if (code == 0) {
			EndFunction.EndFunctionPrepareTask.requestRentalRightFor(this.owner.owner.task, false, this.owner.medalInfo.getMedalId(), this.owner.coinInfo, nextContent);
			return;
		}
		this.owner.owner.task.endFunction.handler.finishViewer();
	}
}
