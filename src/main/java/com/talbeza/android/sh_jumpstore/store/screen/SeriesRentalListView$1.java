package com.talbeza.android.sh_jumpstore.store.screen;

import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;

public class SeriesRentalListView$1 implements StoreUtils.RentalNotityIconListener{
	/** このSeriesRentalListViewの親view. */
	public SeriesRentalListView view;

	@Override
	public void onRentalIconUpdate() {
		// Refreshes medal icons on items already shown; nothing happens before the adapter exists
		// or coin info is cached.
		if(view.adapter == null) return;
		CoinInfo coinInfo = SeriesRentalListView.getCoinManager(view).getCachedCoinInfo();
		// コイン情報が取得できていない場合は何もしない.
		if (coinInfo == null) {
			return;
		}
		view.adapter.applyMedalInfo(coinInfo.getWorkMedals());
		// Full rebind because medals may change on any row.
		view.adapter.notifyDataSetChanged();

	}

}
