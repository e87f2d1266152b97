/*
 * Opens a progressive product list of a serial's works when a same-author entry is tapped, and
 * wraps it in a popup screen placed over the detail view. The list is built from a serial-id
 * fragment info for item.name. It is titled with that name and carries the current contentId as
 * secondary text. The popup passes resume, pause and destroy on to the list. On back, once the
 * popup has no children left, the detail view handles the back press. While the popup is up,
 * recommend-area cover loading is cancelled, and it is refreshed after the popup empties on back.
 * Analytics and SAME_WRITER events are sent whether or not the popup was added.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.view.View;
import android.widget.FrameLayout;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.common.SerialsConnectTools;
import com.talbeza.android.sh_jumpstore.store.screen.StoreProductListView;

public class ContentsDetailView$ContentsDetail$9 implements ContentsListItemRecyclerAdapter.OnSerialsItemClickListener {
	public final ContentsDetailView.ContentsDetail contentsDetail;

	/**
	 * 同じ著者のコンテンツ
	 */
	public ContentsDetailView$ContentsDetail$9(ContentsDetailView.ContentsDetail detail, ContentsDetailView view) {
		contentsDetail = detail;
	}

	@Override
	public void onSerialsItemClick(View v, SerialsConnectTools.SerialsGetItemInfo item) {

        StoreFragmentInfo fragmentInfo = StoreProductListView.createSerialIdInfo(
                StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW,
                item.name,
                StoreConfig.serialSortOrders,
                50,
                new StoreSearchIndexSeriesListView.CustomizeSearchSeriesListViewBuildInfo().createProductListViewInfo());
        StoreScreenBaseView outer = contentsDetail.outer;
        StoreViewBuilder.BuildViewInfo buildViewInfo = fragmentInfo.createBuildViewInfo(outer.context,
                outer.downloadManager, outer.fileManager, outer.databaseManager,
                outer.purchaseContentsManager, outer.downloadServiceManager, outer.taskManager,
                outer.networkConnection, outer.accountManager, outer.syncManager, outer.coinManager);
        buildViewInfo.setPageTitle(item.name);
        buildViewInfo.setSecondaryText(contentsDetail.outer.contentId);
        final StoreProductListView productListView = (StoreProductListView) StoreViewBuilder.instance
                .buildView(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, buildViewInfo);

        StoreScreenBaseView popupView = new StoreScreenBaseView(contentsDetail.outer.context) {
            @Override
            public void onResume() {
                productListView.onResume();
            }

            @Override
            public boolean handleBackPress() {
                // super.handleBackPress() lets the popup pop its own child first. Only when that
                // leaves it empty does the detail view's back handling run, and its result
                // replaces the popup's result.
                boolean result = super.handleBackPress();
                // 子ビューがなくなった場合は詳細画面の戻る処理を行う
                if (getChildCount() == 0) {
                    result = ContentsDetailView$ContentsDetail$9.this.contentsDetail.outer.handleBackPress();
                    ContentsDetailView$ContentsDetail$9.this.contentsDetail.outer.recommendAreaView.refreshCoverImages();
                }
                return result;
            }

            @Override
            public void onPause() {
                productListView.onPause();
            }

            @Override
            public void onDestroy() {
                productListView.onDestroy();
            }
        };
        // One MATCH_PARENT params object is shared by the popup and the list, so both fill their
        // parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        popupView.setLayoutParams(params);
        productListView.setLayoutParams(params);
        popupView.addChildView(productListView, true, null, false);

        // Visibility, z-order, the subView reference and the cover-image cancel only run if
        // addChild accepts the popup; if it returns false, none of these steps happen.
        if (contentsDetail.outer.addChild(popupView)) {
            popupView.setVisibility(View.VISIBLE);
            productListView.bringToFront();
            productListView.setVisibility(View.VISIBLE);
            contentsDetail.outer.subView = popupView;

            contentsDetail.outer.recommendAreaView.cancelCoverImages();
        }

		// These events use only item.name, so they do not depend on the popup having been shown.
		AnalyticsConfig.analyticsAction.sendEvent("detail", "other_works",
                null,
                item.name,
				null,
				null);
		
		contentsDetail.outer.sendActionEvent(null,
                null,
                null,
                null,
                item.name,
                AdjustAnalyticsAction.ActionType.SAME_WRITER);
	}
	
}
