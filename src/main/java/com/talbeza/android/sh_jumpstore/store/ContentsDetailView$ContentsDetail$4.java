/*
 * Handles a tap on a recommended item. The tapped id becomes the outer view's current content, and
 * an analytics event records the id and presentation type. A RECOMMEND action event follows, with
 * the item's id, content type and subtitle. Those fields come from an MGContentsManager lookup.
 * When the item is not known yet, the contents list is requested online first, and the action
 * event is sent from the completion callback.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.view.View;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.store.view.SubRecommendAreaView;

public class ContentsDetailView$ContentsDetail$4 implements SubRecommendAreaView.RecommendItemClickListener {
	public final ContentsDetailView.ContentsDetail contentsDetail;

	/**
	 * おすすめエリアのコンテンツがタップされたときの処理
	 */
	public ContentsDetailView$ContentsDetail$4(ContentsDetailView.ContentsDetail detail, ContentsDetailView view) {
		contentsDetail = detail;
	}
	@Override
	public void onRecommendItemClick(View v, final String contentId, String presentationType) {
		contentsDetail.outer.contentId = contentId;
		AnalyticsConfig.analyticsAction.sendEvent("detail", "recommend",
				contentId,
				presentationType,
				null,
				null);
		MGOnlineContentsListItem item = MGContentsManager.findItem(contentId);
		if (item == null) {
			//コンテンツ詳細が存在しない場合
			//オンラインからコンテンツ詳細を取得
			contentsDetail.outer.purchaseContentsManager.requestContentsList(contentId, new MGTaskManager.GetContentsListConnectionListener() {
                @Override
                public void onContentsList(int resultCode, String url) {
                    // The callback ignores resultCode and url and looks up the captured contentId
                    // again; if the item is still missing, no action event is sent for this tap.
                    MGOnlineContentsListItem rItem = MGContentsManager.findItem(contentId);
                    if (rItem != null) {
                        contentsDetail.outer.sendActionEvent(rItem.getContentsId(),
                                rItem.getContentsType().toString(),
                                rItem.getSubtitle(),
                                null,
                                null,
                                AdjustAnalyticsAction.ActionType.RECOMMEND);
                    }
                }
            }, false);
		} else {
			contentsDetail.outer.sendActionEvent(item.getContentsId(),
                    item.getContentsType().toString(),
                    item.getSubtitle(),
                    null,
                    null,
                    AdjustAnalyticsAction.ActionType.RECOMMEND);
		}
	}
}
