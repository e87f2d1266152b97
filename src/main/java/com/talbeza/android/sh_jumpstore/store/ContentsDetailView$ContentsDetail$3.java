/*
 * Click handler that opens the store top screen through the outer detail view and then records a
 * TOPPAGE action event. Navigation starts before the event is sent.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.view.View;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;

public class ContentsDetailView$ContentsDetail$3 implements View.OnClickListener {
	public final ContentsDetailView.ContentsDetail contentsDetail;

	public ContentsDetailView$ContentsDetail$3(ContentsDetailView.ContentsDetail detail, ContentsDetailView view) {
		contentsDetail = detail;
	}

	@Override
	public void onClick(View v) {
		contentsDetail.outer.startStoreTop();
		contentsDetail.outer.sendActionEvent(AdjustAnalyticsAction.ActionType.TOPPAGE);
	}
}
