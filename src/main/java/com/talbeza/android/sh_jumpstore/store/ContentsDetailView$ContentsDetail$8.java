/*
 * Opens the book search top screen from the detail view, then reports the tap. The outer view's
 * managers are bundled into a build info, and the builder creates the NEW_STORE_SEARCH_TOP_VIEW
 * screen, which is added as a child before any event is sent.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.view.View;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

public class ContentsDetailView$ContentsDetail$8 implements View.OnClickListener {
	public final ContentsDetailView.ContentsDetail contentsDetail;

	public ContentsDetailView$ContentsDetail$8(ContentsDetailView.ContentsDetail detail, ContentsDetailView view) {
		contentsDetail = detail;
	}

	@Override
	public void onClick(View v) {
		// 書籍検索画面を開く
		StoreScreenBaseView outer = contentsDetail.outer;
		StoreViewBuilder.BuildViewInfo productListViewInfo = new StoreViewBuilder.BuildViewInfo(outer.context,
				outer.downloadManager, outer.fileManager,
				outer.databaseManager, outer.purchaseContentsManager,
				outer.downloadServiceManager, outer.taskManager,
				outer.networkConnection, outer.accountManager, outer.syncManager,
				outer.coinManager);
		StoreScreenBaseView screen = StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.NEW_STORE_SEARCH_TOP_VIEW, productListViewInfo);
		contentsDetail.outer.addChild(screen);
		// analytics処理
		MGOnlineContentsListItem item = MGContentsManager.findItem(contentsDetail.outer.contentId);
		// アイテムがnullになる場合は無視
		if (item != null) {
			AnalyticsConfig.analyticsAction.sendEvent("detail", "search",
					item.getContentsId(),
					item.getTitle(),
					null,
					null);
		}
		contentsDetail.outer.sendActionEvent(AdjustAnalyticsAction.ActionType.SEARCH);
	}
}
