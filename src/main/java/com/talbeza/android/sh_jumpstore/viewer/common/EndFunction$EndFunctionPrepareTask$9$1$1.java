package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;

/**
 * Next-content result after the finish warning was confirmed. Code 0 requests a rental right with
 * flag false, using the held medal ID and coin info. nextContent is passed on even when null. Any
 * other code closes the viewer.
 */
public class EndFunction$EndFunctionPrepareTask$9$1$1 implements StoreUtils.GetNextContentListener {
	public final EndFunction$EndFunctionPrepareTask$9$1 owner;

	public EndFunction$EndFunctionPrepareTask$9$1$1(EndFunction$EndFunctionPrepareTask$9$1 paramEndFunction$EndFunctionPrepareTask$9$1) {
		this.owner = paramEndFunction$EndFunctionPrepareTask$9$1;
	}

	@Override
	public void onNextContent(int paramInt, MGOnlineContentsListItem paramMGOnlineContentsListItem) {
		if (!this.owner.owner.task.endFunction.isActivityAlive()) {
			return;
		}
		if (paramInt == 0) {
			EndFunction.EndFunctionPrepareTask.requestRentalRightFor(this.owner.owner.task, false, this.owner.medalInfo.getMedalId(), this.owner.coinInfo, paramMGOnlineContentsListItem);
			return;
		}
		this.owner.owner.task.endFunction.handler.finishViewer();
	}
}
