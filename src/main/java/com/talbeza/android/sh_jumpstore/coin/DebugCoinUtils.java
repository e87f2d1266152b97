package com.talbeza.android.sh_jumpstore.coin;

import android.app.Dialog;
import android.content.Context;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinHistory;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;

import java.util.List;

public class DebugCoinUtils {

	/**
	 * Builds a toast text from a bonus-coin response; on a non-OK result or null info/history it
	 * returns only the result name and code, and an empty list gives an empty string.
	 */
	public static String describeCoinHistory(CoinManager.CoinManagerResponse response, CoinInfo coinInfo, List<CoinHistory> coinHistories) {
		String result = "";
		CoinManager.CoinManagerResult resultCode = response.getResult();
		if (resultCode != CoinManager.CoinManagerResult.RESULT_OK || coinInfo == null || coinHistories == null) {
			result += resultCode.name() + ", " + response.getCode();
		} else {
			for (CoinHistory coinHistory : coinHistories) {
				// Each entry is appended to the text built so far, so the last line of one entry
				// runs straight into the next entry's label with no separator.
				StringBuilder sb = new StringBuilder(result);
				// 履歴種別の序数で表示文言を切り替える
				switch (coinHistory.getEvent().getType().ordinal()) {
					case 0:
						sb.append("コイン購入");
						break;
					case 1:
						sb.append(coinHistory.getEvent().getDescription());
						break;
					case 2:
						sb.append("連続ログインボーナス：").append(coinHistory.getEvent().getCount()).append("日目");
						break;
					case 3:
						sb.append("閲覧ボーナス：").append(coinHistory.getEvent().getDescription());
						break;
					case 4:
						sb.append("定期購読申込ボーナス：").append(coinHistory.getEvent().getDescription());
						break;
					case 5:
						sb.append("定期購読継続ボーナス：").append(coinHistory.getEvent().getDescription());
						break;
					case 6:
						sb.append("購入：").append(coinHistory.getEvent().getDescription());
						break;
					case 7:
						sb.append("運営からの贈答");
						break;
					case 8:
						sb.append("運営による没収");
						break;
					case 9:
						sb.append("ボーナスコイン上限超過");
						break;
					case 10:
						sb.append("退会");
						break;
					case 11:
						sb.append("閲覧：").append(coinHistory.getEvent().getDescription());
						break;
					case 12:
						sb.append("データ引き継ぎ");
						break;
					case 13:
						sb.append("引き継ぎ先へ移動");
						break;
					case 14:
						sb.append("アンケートへの回答に対する報酬");
						break;
					case 16:
						sb.append("広告による報酬");
						break;
					case 17:
						sb.append("動画広告による報酬");
						break;
					default:
						sb.append("不明なイベント");
						break;
				}
				// Each entry ends with a line break and its own formatted coin total.
				sb.append(System.getProperty("line.separator"))
						.append(coinHistory.toCoinInfo().getFormattedTotalCoins() + " Coin GET!");
				result = sb.toString();
			}
		}
		return result;
	}

	static class DebugBonusCoinDialog extends Dialog {

		public DebugBonusCoinDialog(Context context) {
			super(context);

			// The layout set here is set again by the caller after construction.
			setTitle("コインテスト");

			setContentView(R.layout.debug_coin_bonus_view);
		}
	}
}
