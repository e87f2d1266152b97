/*
 * Handles a tap on an item in the recently checked list. The tapped item's contentsId becomes the
 * outer view's current content. Then an analytics event with the item's id, title and artist is
 * sent, followed by a RECENTLY_CHECK action event. Of the item's fields, the action event carries
 * only the first magazine tag.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.view.View;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;

public class ContentsDetailView$ContentsDetail$13 implements ContentsListItemRecyclerAdapter.OnContentItemClickListener{
	public final ContentsDetailView.ContentsDetail contentsDetail;

	public ContentsDetailView$ContentsDetail$13(ContentsDetailView.ContentsDetail detail, ContentsDetailView view) {
		contentsDetail = detail;
	}

	@Override
	public void onContentItemClick(View v, MGLightContentsListItem listItem) {
		// contentidの更新
		contentsDetail.outer.contentId = listItem.contentsId;
		AnalyticsConfig.analyticsAction.sendEvent("detail", "last_checked_content ",
					listItem.getContentsId(),
					listItem.getTitle(),
					listItem.getArtist(),
					null);
		
		contentsDetail.outer.sendActionEvent(null,
                null,
                null,
                listItem.getFirstTagText(SLIM_CONFIG.TagGroupType.MAGAZINE),
                null,
                AdjustAnalyticsAction.ActionType.RECENTLY_CHECK);
	}
}
