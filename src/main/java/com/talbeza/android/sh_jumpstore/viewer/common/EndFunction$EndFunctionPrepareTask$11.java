/*
 * Receives the result of posting a rental right and records it before handing off to the handler.
 * For codes 0 and -26 it updates the rental work status from the current content and resets the
 * banner's rental work state to 0. The given item's id, category and title are added only when
 * that item allows download.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.PpvManager;
import com.talbeza.android.sh_jumpstore.common.PpvRentalRight;

public class EndFunction$EndFunctionPrepareTask$11 implements PpvManager.PostPpvRentalRightListener {
	public final EndFunction.EndFunctionPrepareTask task;
	public final MGOnlineContentsListItem item;
	public final CoinInfo info;
	public final boolean flag;

	public EndFunction$EndFunctionPrepareTask$11(EndFunction.EndFunctionPrepareTask task, MGOnlineContentsListItem item, CoinInfo info, boolean flag) {
		this.task = task;
		this.item = item;
		this.info = info;
		this.flag = flag;
	}

	@Override
	public void onPpvRentalRightPosted(int code, PpvRentalRight right) {
		if ((code == 0) || (code == -26)) {
			String bannerUrl = task.endFunction.currentContent.getBannerUrl();
			MGOnlineContentsListItem current = task.endFunction.currentContent;
			String contentsId = current.contentsId;
			int category = current.getCategory();
			// These stay null, 0 and null when the item is null or does not allow download.
			String selectedContentsId = null;
			int selectedCategory = 0;
			String selectedTitle = null;
			if ((item != null) && (item.allowsDownload())) {
				selectedContentsId = item.contentsId;
				selectedCategory = item.getCategory();
				selectedTitle = EndFunction.EndFunctionPrepareTask.titleOf(task, item);
			}
			task.endFunction.databaseManager.updateRentalWorkStatus(bannerUrl, contentsId, category,
				selectedContentsId, selectedCategory, selectedTitle);
			task.endFunction.databaseManager.setRentalWorkState(bannerUrl, 0);
		}
		// This is posted for every code, so the runnable decides between success, coin consumption
		// and error handling.
		task.endFunction.handler.post(new EndFunction$EndFunctionPrepareTask$11$1(this, code, right));
	}
}
