/*
 * Handles a tap on an item in the same-magazine list by making it the outer view's current content
 * and reporting the tap. The analytics event carries the item's first magazine tag and artist, and
 * the action event, typed SAME_MAGAZINE, carries the same magazine tag. This method opens no
 * screen itself; it only updates contentId and sends the two events.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.view.View;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;

public class ContentsDetailView$ContentsDetail$11 implements ContentsListItemRecyclerAdapter.OnContentItemClickListener{
	public final ContentsDetailView.ContentsDetail contentsDetail;

	public ContentsDetailView$ContentsDetail$11(ContentsDetailView.ContentsDetail detail, ContentsDetailView view) {
		contentsDetail = detail;
	}

	@Override
	public void onContentItemClick(View v, MGLightContentsListItem listItem) {
		// contentidの更新
		contentsDetail.outer.contentId = listItem.contentsId;
		AnalyticsConfig.analyticsAction.sendEvent("detail", "other_works_on_same_magazine",
				listItem.getFirstTagText(SLIM_CONFIG.TagGroupType.MAGAZINE),
				listItem.getArtist(),
				null,
				null);
		
		contentsDetail.outer.sendActionEvent(null,
                null,
                null,
                listItem.getFirstTagText(SLIM_CONFIG.TagGroupType.MAGAZINE),
                null,
                AdjustAnalyticsAction.ActionType.SAME_MAGAZINE);
	}
}
