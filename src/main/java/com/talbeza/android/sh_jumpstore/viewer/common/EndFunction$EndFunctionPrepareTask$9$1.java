/*
 * Receives the answer to the finish warning raised from the coin-info path. It holds the medal and
 * coin info found there until the user decides. Confirming fetches the next content through
 * StoreUtils.getNextContent2, with the reply going to the $9$1$1 listener, and declining closes
 * the viewer.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;

public class EndFunction$EndFunctionPrepareTask$9$1 implements MGDialogManager.TwinBtnAlertDlgListener {
	public final EndFunction$EndFunctionPrepareTask$9 owner;
	public final CoinInfo.WorkMedalInfo medalInfo;
	public final CoinInfo coinInfo;

	public EndFunction$EndFunctionPrepareTask$9$1(EndFunction$EndFunctionPrepareTask$9 owner, CoinInfo.WorkMedalInfo medalInfo, CoinInfo coinInfo) {
		this.owner = owner;
		this.medalInfo = medalInfo;
		this.coinInfo = coinInfo;
	}

	@Override
	public void onResult(boolean confirmed) {
		if (confirmed) {
			EndFunction endFunction = this.owner.task.endFunction;
			// Passing this gives the listener access to medalInfo, coinInfo and, through owner,
			// the task.
			StoreUtils.getNextContent2(endFunction.purchaseManager, endFunction.currentContent, new EndFunction$EndFunctionPrepareTask$9$1$1(this));
			return;
		}
		this.owner.task.endFunction.handler.finishViewer();
	}
}
