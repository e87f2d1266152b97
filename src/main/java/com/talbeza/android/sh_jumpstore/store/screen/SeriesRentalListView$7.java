package com.talbeza.android.sh_jumpstore.store.screen;

import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;

public class SeriesRentalListView$7 implements CoinManager.GetCoinInfoListener {
	/** このSeriesRentalListViewの親view. */
	public SeriesRentalListView view;

	@Override
	public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
		// Clears the pending flag whatever the response, so a later refresh without coin info
		// shows an error instead of waiting.
		view.worksPending = false;
		long nextCheckTime = System.currentTimeMillis() + 10 * 60 * 1000;
		// Replays the refresh that refreshView deferred while coin info was loading.
		if(view.pendingRefresh){
			view.pendingRefresh = false;
			this.view.refreshView();
		}
	}
}
