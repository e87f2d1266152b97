/*
 * Handles the coin-info reply for the current work. A missing response or a non-zero code becomes
 * a purchase error. A good reply uses the work's medal, found by banner URL, to choose between
 * requesting a PPV rental and telling the user the rental needs no coin. After the user confirms
 * that message, the viewer closes.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

public class EndFunction$EndFunctionPrepareTask$10 implements CoinManager.GetCoinInfoListener {
	public final EndFunction.EndFunctionPrepareTask task;

	public EndFunction$EndFunctionPrepareTask$10(EndFunction.EndFunctionPrepareTask task) {
		this.task = task;
	}

	@Override
	public void onCoinInfo(CoinManager.CoinManagerResponse paramCoinManagerResponse, CoinInfo paramCoinInfo) {
		// The reply can come after the activity has closed, so all UI work is skipped in that
		// case.
		if (!this.task.endFunction.isActivityAlive()) {
			return;
		}
		// A null response is reported with the generic code -1, and a non-zero code is reported
		// unchanged.
		if (paramCoinManagerResponse == null) {
			this.task.endFunction.showPurchaseError(-1);
			return;
		}
		int i = paramCoinManagerResponse.getCode();
		if (i != 0) {
			this.task.endFunction.showPurchaseError(i);
			return;
		}
		if (paramCoinManagerResponse.getResult() == CoinManager.CoinManagerResult.RESULT_OK && paramCoinInfo != null) {
			CoinInfo.WorkMedalInfo localWorkMedalInfo = paramCoinInfo.findWorkMedal(this.task.endFunction.currentContent.getBannerUrl());
			if (localWorkMedalInfo == null) {
				EndFunction.EndFunctionPrepareTask.requestPpvRentalAfterCoin(this.task, paramCoinInfo);
				return;
			}
			// When the medal is missing, or found but with zero progress, the coin path carries on
			// to the rental request.
			if (localWorkMedalInfo.getProgress() == 0) {
				EndFunction.EndFunctionPrepareTask.requestPpvRentalAfterCoin(this.task, paramCoinInfo);
				return;
			}
			// The progress dialog is closed first so it does not stay on screen under the message.
			if (this.task.endFunction.progressDialog.isShowing()) {
				this.task.endFunction.progressDialog.dismiss();
			}
			EndFunction endFunction = this.task.endFunction;
			String str1 = endFunction.context.getString(R.string.can_rental_without_coin);
			String str2 = this.task.endFunction.context.getString(R.string.MGV_DLG_LABEL_OK);
			MGDialogManager.showMessageDialog(endFunction.context, str1, str2, new MGDialogManager.SingleBtnAlertDlgListener() {
				@Override
				public void onConfirm() {
					EndFunction$EndFunctionPrepareTask$10.this.task.endFunction.handler.finishViewer();
				}
			});
			return;
		}
		// RESULT_OK with a null CoinInfo, or any other result, also ends here with -1.
		this.task.endFunction.showPurchaseError(-1);
	}
}
