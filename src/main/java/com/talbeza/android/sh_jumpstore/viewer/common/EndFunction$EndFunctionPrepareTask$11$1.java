/*
 * Turns the result of a rental-right post into the next step on the handler. It first requests a
 * coin-info reload, then stops if the activity is gone. Code -28 opens coin consumption and codes
 * other than 0 and -26 show a purchase error. On success it stores the right when the flag is set,
 * then starts purchase or download.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.PpvRentalRight;

public class EndFunction$EndFunctionPrepareTask$11$1 implements Runnable {

	public final int code;
	public final PpvRentalRight right;
	public final EndFunction$EndFunctionPrepareTask$11 owner;

	public EndFunction$EndFunctionPrepareTask$11$1(EndFunction$EndFunctionPrepareTask$11 taskHolder, int code, PpvRentalRight right) {
		this.owner = taskHolder;
		this.code = code;
		this.right = right;
	}

	@Override
	public void run() {
		EndFunction endFunction = this.owner.task.endFunction;
		// The coin reload is requested before the liveness check, so it happens even when the
		// activity has already closed.
		endFunction.coinManager.loadCoinInfoFromServer(new EndFunction$28(endFunction));
		if (!this.owner.task.endFunction.isActivityAlive()) {
			return;
		}
		// This is checked before the generic error branch below, which would otherwise show -28 as
		// a purchase error.
		if (code == -28) {
			EndFunction.EndFunctionPrepareTask.showCoinConsumptionFor(this.owner.task, this.owner.info);
			return;
		}
		// This path returns early, so Adjust analytics is not enabled here; it also posts a
		// follow-up runnable.
		if (this.owner.flag && code == -26) {
			EndFunction installedFunction = this.owner.task.endFunction;
			MGDatabaseManager databaseManager = installedFunction.databaseManager;
			installedFunction.currentContent.getContentsId();
			ViewerUtil.getTimestamp();
			this.owner.task.endFunction.databaseManager.saveRentalRight(
				this.owner.task.endFunction.currentContent.getContentsId(),
				this.owner.task.endFunction.currentContent.getBannerUrl(),
				this.right.getRightId(),
				this.right.getRentalStartDate(),
				this.right.getRentalStopDate());
			EndFunction targetFunction = this.owner.task.endFunction;
			targetFunction.startPurchaseOrDownload(targetFunction.currentContent, targetFunction.isStreaming);
			this.owner.task.endFunction.handler.post(new EndFunction$EndFunctionPrepareTask$11$1$1(this));
			return;
		}


		// Only 0, or -26 with the flag unset, get past this check; for example, -5 becomes
		// showPurchaseError(-5).
		if ((code != 0) && (code != -26)) {

			this.owner.task.endFunction.showPurchaseError(this.code);

			return;

		}

		// A success code with no right falls back to error code -1.
		if (this.right == null) {

			this.owner.task.endFunction.showPurchaseError(-1);

			return;

		}

		if (this.owner.flag) {

			EndFunction installedFunction = this.owner.task.endFunction;
			MGDatabaseManager databaseManager = installedFunction.databaseManager;
			installedFunction.currentContent.getContentsId();
			ViewerUtil.getTimestamp();

			this.owner.task.endFunction.databaseManager.saveRentalRight(this.owner.task.endFunction.currentContent.getContentsId(), this.owner.task.endFunction.currentContent.getBannerUrl(), this.right.getRightId(), this.right.getRentalStartDate(), this.right.getRentalStopDate());

		}


		((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).setAdjustEnabled(true);

		EndFunction targetFunction = this.owner.task.endFunction;

		targetFunction.startPurchaseOrDownload(targetFunction.currentContent, targetFunction.isStreaming);

	}

}
