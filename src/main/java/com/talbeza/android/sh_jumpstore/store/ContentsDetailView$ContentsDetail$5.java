/*
 * Opens the recommendation list screen when "see more" is tapped in the recommend area. The outer
 * view's shared managers are copied into a product-list build info, which is marked as a RECOMMEND
 * list. The tap values are mapped as follows: presentationType becomes the secondary text, comment
 * the page title, themeName the section name, and karteListId and pageSource are stored as given.
 * The built screen is added as a child of the detail view.
 */
package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.store.screen.StoreProductListView;
import com.talbeza.android.sh_jumpstore.store.screen.StoreRecommendProductListView;
import com.talbeza.android.sh_jumpstore.store.view.SubRecommendAreaView;

public class ContentsDetailView$ContentsDetail$5 implements SubRecommendAreaView.SeeMoreClickListener {
	public final ContentsDetailView.ContentsDetail contentsDetail;

	/**
	 * おすすめエリアの「もっと見る」がタップされたときの処理
	 */
	public ContentsDetailView$ContentsDetail$5(ContentsDetailView.ContentsDetail detail, ContentsDetailView view) {
		contentsDetail = detail;
	}

	@Override
	public void onSeeMoreClick(String presentationType,
			String comment,
			String karteListId,
			String themeName,
			String pageSource
			) {
		StoreScreenBaseView outer = contentsDetail.outer;
		StoreProductListView.StoreProductListViewBuildInfo productListViewInfo = new StoreProductListView.StoreProductListViewBuildInfo(outer.context,
				outer.downloadManager, outer.fileManager,
				outer.databaseManager, outer.purchaseContentsManager,
				outer.downloadServiceManager, outer.taskManager,
				outer.networkConnection, outer.accountManager, outer.syncManager,
				outer.coinManager, null);
		productListViewInfo.setListCreateType(StoreContentsArrayListCreater.ListCreateType.RECOMMEND);
		productListViewInfo.setSecondaryText(presentationType);
		productListViewInfo.setPageTitle(comment);
		productListViewInfo.setKarteListId(karteListId);
		productListViewInfo.setSectionName(themeName);
		productListViewInfo.setPageSource(pageSource);
		// The cast requires the builder to return a StoreRecommendProductListView for
		// STORE_RECOMMEND_LIST_VIEW; any other type throws ClassCastException.
		StoreRecommendProductListView recommendProductListView
				= (StoreRecommendProductListView)StoreViewBuilder.instance
				.buildView(StoreConfig.StoreScreenType.STORE_RECOMMEND_LIST_VIEW, productListViewInfo);
		contentsDetail.outer.addChild(recommendProductListView);
	}
}
