/*
 * Debug helpers for the coin system: describeCoinHistory turns a CoinManager bonus response into
 * display text, and a set of click listeners fires test calls on CoinManager.
 * ShowBonusCoinDialogClickListener opens a full-window dialog and wires its five buttons to
 * listeners that share the same CoinManager. The three bonus-notification results all go to one
 * BonusCoinToastListener, which passes them back into describeCoinHistory and shows a short toast.
 * The reward button instead queries reward info and toasts its ad fields. Listeners can only be
 * attached once the dialog's content view is set, since each button is looked up by id.
 */
package com.talbeza.android.sh_jumpstore.coin;

import app.common.util.log.LogHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinHistory;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.RewardInfo;

import java.util.List;

public class DebugCoinUtils {

	/**
	 * Builds text from a bonus response. A non-OK result, or a null coinInfo or list, yields the
	 * enum name of the result, then ", ", then the response code; coinInfo is not otherwise read.
	 * An OK result with an empty list returns the empty string.
	 */
	public static String describeCoinHistory(CoinManager.CoinManagerResponse response, CoinInfo coinInfo, List<CoinHistory> coinHistories) {
		String result = "";
		CoinManager.CoinManagerResult resultCode = response.getResult();
		if (resultCode != CoinManager.CoinManagerResult.RESULT_OK || coinInfo == null || coinHistories == null) {
			result += resultCode.name() + ", " + response.getCode();
		} else {
			// Each history entry is appended to the text built so far: its event label, a line
			// separator, then its total coins with " Coin GET!". Nothing follows that suffix, so a
			// second entry's label starts on the same line as the first entry's coin total.
			for (CoinHistory coinHistory : coinHistories) {
				StringBuilder sb = new StringBuilder(result);
				// 履歴種別の序数で表示文言を切り替える
				switch (coinHistory.getEvent().getType().ordinal()) {
					// Cases match on enum declaration order, so reordering the event type enum
					// changes which label each entry gets.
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
					// Ordinal 15 has no case, so it takes this unknown-event label, as does any
					// ordinal above 17.
					default:
						sb.append("不明なイベント");
						break;
				}
				sb.append(System.getProperty("line.separator"))
						.append(coinHistory.toCoinInfo().getFormattedTotalCoins() + " Coin GET!");
				result = sb.toString();
			}
		}
		return result;
	}

	/**
	 * Sets its title and inflates the coin test layout that holds the buttons the show listener
	 * looks up by id.
	 */
	static class DebugBonusCoinDialog extends Dialog {

		public DebugBonusCoinDialog(Context context) {
			super(context);

			setTitle("コインテスト");

			setContentView(R.layout.debug_coin_bonus_view);
		}
	}

	/**
	 * Shows the describeCoinHistory text for each bonus callback as a short toast in the stored
	 * context.
	 */
	public static final class BonusCoinToastListener implements CoinManager.NotificationForBonusCoinListener {
		public final Context context;

		public BonusCoinToastListener(Context context) {
			this.context = context;
		}

		@Override
		public void onBonusCoin(CoinManager.CoinManagerResponse response, CoinInfo coinInfo, List<CoinHistory> coinHistories) {
			String description = DebugCoinUtils.describeCoinHistory(response, coinInfo, coinHistories);
			Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks CoinManager for the continuous-login bonus, and the result goes to the given listener.
	 */
	public static final class ContinuousLoginBonusClickListener implements View.OnClickListener {
		public final CoinManager coinManager;
		public final CoinManager.NotificationForBonusCoinListener listener;

		public ContinuousLoginBonusClickListener(CoinManager coinManager, CoinManager.NotificationForBonusCoinListener listener) {
			this.coinManager = coinManager;
			this.listener = listener;
		}

		@Override
		public void onClick(View view) {
			coinManager.notifyBonusCoinByContinuousLogin(listener);
		}
	}

	/**
	 * Reports completion of reading content with a fixed test id, passing the result to the
	 * listener.
	 */
	public static final class ReadingCompletionBonusClickListener implements View.OnClickListener {
		public final CoinManager coinManager;
		public final CoinManager.NotificationForBonusCoinListener listener;

		public ReadingCompletionBonusClickListener(CoinManager coinManager, CoinManager.NotificationForBonusCoinListener listener) {
			this.coinManager = coinManager;
			this.listener = listener;
		}

		@Override
		public void onClick(View view) {
			coinManager.notifyReadingContentCompletion("TEST_XXXXXXXXX00000_51", listener);
		}
	}

	/**
	 * Reports a custom event by a fixed id and event name; the second listener below does the same
	 * with a different pair.
	 */
	public static final class FirstCustomEventClickListener implements View.OnClickListener {
		public final CoinManager coinManager;
		public final CoinManager.NotificationForBonusCoinListener listener;

		public FirstCustomEventClickListener(CoinManager coinManager, CoinManager.NotificationForBonusCoinListener listener) {
			this.coinManager = coinManager;
			this.listener = listener;
		}

		@Override
		public void onClick(View view) {
			coinManager.notifyCustomEventCompletion("DMfI4ztJUGw66Kdj0hF", "initial_install", listener);
		}
	}

	public static final class SecondCustomEventClickListener implements View.OnClickListener {
		public final CoinManager coinManager;
		public final CoinManager.NotificationForBonusCoinListener listener;

		public SecondCustomEventClickListener(CoinManager coinManager, CoinManager.NotificationForBonusCoinListener listener) {
			this.coinManager = coinManager;
			this.listener = listener;
		}

		@Override
		public void onClick(View view) {
			coinManager.notifyCustomEventCompletion("aRaYIRsy7aUISa2DBrSE", "daikichi", listener);
		}
	}

	public static final class RewardInfoClickListener implements View.OnClickListener {
		public final CoinManager coinManager;
		public final Context context;

		public RewardInfoClickListener(CoinManager coinManager, Context context) {
			this.coinManager = coinManager;
			this.context = context;
		}

		@Override
		public void onClick(View view) {
			// Requests reward info through a callback, which toasts either a fixed failure message
			// or the offerwall URL, user id, hashed user id and label, one per line.
			coinManager.getRewardInfo(new CoinManager.GetRewardInfoListener() {
				@Override
				public void onRewardInfo(CoinManager.CoinManagerResponse response, RewardInfo rewardInfo) {
					// Failure covers both a non-OK result and an OK result that carries no reward
					// info.
					if (response.getResult() != CoinManager.CoinManagerResult.RESULT_OK || rewardInfo == null) {
						Toast.makeText(RewardInfoClickListener.this.context, "response.getCoinManagerResult() != RESULT_OK", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(RewardInfoClickListener.this.context, LogHelper.newBuilder("URL = ").append(rewardInfo.getAd().getCaReward().getOfferwallUrl()).append("\nuser_id = ").append(rewardInfo.getAd().getCaReward().getUserId()).append("\ncrypt = ").append(rewardInfo.getAd().getCaReward().getHashedUserId()).append("\ndpid = ").append(rewardInfo.getLabel()).toString(), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	public static final class ShowBonusCoinDialogClickListener implements View.OnClickListener {
		public final Activity activity;
		public final CoinManager coinManager;

		public ShowBonusCoinDialogClickListener(Activity activity, CoinManager coinManager) {
			this.activity = activity;
			this.coinManager = coinManager;
		}

		@Override
		public void onClick(View view) {
			// Built on the activity so the dialog shows over it and the toasts below use it as
			// their context.
			Dialog dialog = new DebugCoinUtils.DebugBonusCoinDialog(activity);
			// MATCH_PARENT in both directions makes the dialog fill the window.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// A touch outside doesn't dismiss the dialog, but the back key still does.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.debug_coin_bonus_view);
			dialog.show();
			// One toast listener, bound to the activity, is shared by the four notification
			// buttons.
			CoinManager.NotificationForBonusCoinListener bonusCoinListener = new BonusCoinToastListener(this.activity);
			// Buttons are found after setContentView, so findViewById searches the dialog's own
			// layout.
			dialog.findViewById(R.id.notification_for_bonus_coin_by_continuous_login_btn).setOnClickListener(new ContinuousLoginBonusClickListener(this.coinManager, bonusCoinListener));
			dialog.findViewById(R.id.notification_for_bonus_coin_by_the_completion_of_reading_content_btn).setOnClickListener(new ReadingCompletionBonusClickListener(this.coinManager, bonusCoinListener));
			dialog.findViewById(R.id.notification_for_bonus_coin_by_the_completion_of_custom_event_btn1).setOnClickListener(new FirstCustomEventClickListener(this.coinManager, bonusCoinListener));
			dialog.findViewById(R.id.notification_for_bonus_coin_by_the_completion_of_custom_event_btn2).setOnClickListener(new SecondCustomEventClickListener(this.coinManager, bonusCoinListener));
			// The reward button takes the activity directly, since its callback toasts reward
			// fields rather than a coin history.
			dialog.findViewById(R.id.notification_for_bonus_coin_by_reward_advertising_btn).setOnClickListener(new RewardInfoClickListener(this.coinManager, this.activity));
		}
	}
}
