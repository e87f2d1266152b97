/*
 * Handles a tap on another volume of the same series. The tapped item becomes the outer view's
 * current content. An analytics event with its id, title and artist is sent, then an
 * ANOTHER_VOLUME action event with its id, content type and subtitle. The action event calls
 * toString() on the item's content type, so the type must be non-null.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.view.View;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;

public class ContentsDetailView$ContentsDetail$6 implements ContentsListItemRecyclerAdapter.OnContentItemClickListener {
	public final ContentsDetailView.ContentsDetail contentsDetail;

	/**
	 * シリーズの別巻のコンテンツ
	 */
	public ContentsDetailView$ContentsDetail$6(ContentsDetailView.ContentsDetail detail, ContentsDetailView view) {
		contentsDetail = detail;
	}

	@Override
	public void onContentItemClick(View v, MGLightContentsListItem listItem) {
		
		// contentidの更新
		contentsDetail.outer.contentId = listItem.contentsId;
		
		AnalyticsConfig.analyticsAction.sendEvent("detail", "same_series_content",
				listItem.getContentsId(),
				listItem.getTitle(),
				listItem.getArtist(),
				null);
		contentsDetail.outer.sendActionEvent(listItem.getContentsId(),
                listItem.getContentsType().toString(),
                listItem.getSubtitle(),
                null,
                null,
                AdjustAnalyticsAction.ActionType.ANOTHER_VOLUME);
	}
}
