/*
 * Second coin-info handler. It reports errors the same way as the first, then uses the saved
 * rental status and the work's medal to choose between showing coin consumption and requesting the
 * next content's rental right. Coin consumption is skipped only when the saved status names the
 * current content and the medal's progress is non-zero. In that case needsPurchase decides whether
 * the user must first confirm a finish warning.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;
import com.talbeza.android.sh_jumpstore.store.model.RentalWorkStatus;

public class EndFunction$EndFunctionPrepareTask$9 implements CoinManager.GetCoinInfoListener {
	public final EndFunction.EndFunctionPrepareTask task;

	public EndFunction$EndFunctionPrepareTask$9(EndFunction.EndFunctionPrepareTask task) {
		this.task = task;
	}

	@Override
	public void onCoinInfo(CoinManager.CoinManagerResponse paramCoinManagerResponse, CoinInfo paramCoinInfo) {
		if (!this.task.endFunction.isActivityAlive()) {
			return;
		}
		// A null response reports -1, and a non-zero code is reported unchanged.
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
			EndFunction localEndFunction = this.task.endFunction;
			RentalWorkStatus localRentalWorkStatus = localEndFunction.databaseManager.getRentalWorkStatus(localEndFunction.currentContent.getBannerUrl());
			// Coin consumption is shown when there is no saved status, a status for other content,
			// no medal, or a medal with zero progress.
			if (localRentalWorkStatus == null) {
				EndFunction.EndFunctionPrepareTask.showCoinConsumptionFor(this.task, paramCoinInfo);
				return;
			}
			String str = localRentalWorkStatus.getContentsId();
			if (str != null && str.equals(this.task.endFunction.currentContent.contentsId)) {
				CoinInfo.WorkMedalInfo localWorkMedalInfo = paramCoinInfo.findWorkMedal(this.task.endFunction.currentContent.getBannerUrl());
				if (localWorkMedalInfo == null) {
					EndFunction.EndFunctionPrepareTask.showCoinConsumptionFor(this.task, paramCoinInfo);
					return;
				}
				if (localWorkMedalInfo.getProgress() == 0) {
					EndFunction.EndFunctionPrepareTask.showCoinConsumptionFor(this.task, paramCoinInfo);
					return;
				}
				// When purchase is needed, the dialog listener carries the medal and coin info
				// into the same next-content step. Otherwise the next content is fetched at once.
				if (EndFunction.needsPurchase(this.task.endFunction, this.task.endFunction.contentId)) {
					EndFunction.showFinishWarning(this.task.endFunction, new EndFunction$EndFunctionPrepareTask$9$1(this, localWorkMedalInfo, paramCoinInfo));
				} else {
					StoreUtils.getNextContent2(this.task.endFunction.purchaseManager, this.task.endFunction.currentContent, new StoreUtils.GetNextContentListener() {
						@Override
						public void onNextContent(int code, MGOnlineContentsListItem nextContent) {
							if (!EndFunction$EndFunctionPrepareTask$9.this.task.endFunction.isActivityAlive()) {
								return;
							}
							// If the lookup succeeds, a rental right is requested with false, the
							// medal ID and the coin info. If it fails, the viewer closes.
							if (code ==0) {
								EndFunction.EndFunctionPrepareTask.requestRentalRightFor(EndFunction$EndFunctionPrepareTask$9.this.task, false, localWorkMedalInfo.getMedalId(), paramCoinInfo, nextContent);
								return;
							}
							EndFunction$EndFunctionPrepareTask$9.this.task.endFunction.handler.finishViewer();
						}
					});
				}
				return;
			}

			EndFunction.EndFunctionPrepareTask.showCoinConsumptionFor(this.task, paramCoinInfo);
			return;
		}
		// RESULT_OK with a null CoinInfo, or any other result, is reported as -1.
		this.task.endFunction.showPurchaseError(-1);
	}
}
