package com.talbeza.android.sh_jumpstore.coin;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;

public class CoinInfoView$2 implements CoinManager.GetCoinInfoListener {
	public CoinInfoView coinInfoView;

	@Override
	public void onCoinInfo(CoinManager.CoinManagerResponse coinManagerResponse, CoinInfo coinInfo) {
		if (coinManagerResponse == null || coinInfo == null) {
			Log.e("PUBLIS", "CoinInfoView::updateCoinInfoFromServer onGetCoinInfo null");
			return ;
		}
		// Unlike the listener in updateCoinInfo, any non-OK result resets all three fields to the
		// default text.
		if (coinManagerResponse.getResult() == CoinManager.CoinManagerResult.RESULT_OK) {
			coinInfoView.setCoinInfo(coinInfo);
		} else {
			coinInfoView.setCoinInfo(null);
		}
	}
}
