/*
 * Click handler for a first-episode button that starts a purchase of the captured episode. Taps
 * are ignored while seriesCommon is loading or a viewer is starting. Outside the RECOVERED state,
 * it verifies PPV rights and starts the purchase at once. In RECOVERED, it first fetches coin info
 * and goes on only when coin info arrives.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.view.View;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;

public class SeriesRentalActivity$23 implements View.OnClickListener {
    public final SeriesRentalActivity activity;
    public final String episodeId;
    public final SeriesRentalActivity.RecoveryState recoveryState;

    public SeriesRentalActivity$23(SeriesRentalActivity activity, String episodeId,
            SeriesRentalActivity.RecoveryState recoveryState) {
        this.activity = activity;
        this.episodeId = episodeId;
        this.recoveryState = recoveryState;
    }

    @Override
    public void onClick(View v) {
        if (activity.seriesCommon.isLoading()) {
            return;
        }
        if (!StoreUtils.isViewerStarting()) {
            activity.trackDetailAction(activity.workData, "episode1", episodeId);
            // Each path calls verifyPpvRights before startPurchase, passing the episode id with a
            // null second argument.
            if (recoveryState != SeriesRentalActivity.RecoveryState.RECOVERED) {
                activity.seriesCommon.verifyPpvRights();
                activity.seriesCommon.startPurchase(episodeId, null);
                return;
            }
            activity.coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
                @Override
                public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
                    // A null coin info shows the coin_purchase_offline_message toast and ends here
                    // without a purchase.
                    if (coinInfo == null) {
                        Toast.makeText(activity.getApplicationContext(), R.string.coin_purchase_offline_message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    CoinInfo.WorkMedalInfo medalInfo = coinInfo.findWorkMedal(activity.workId);
                    // A missing medal or zero progress only shows an error toast; the purchase
                    // below still starts.
                    if (medalInfo == null || medalInfo.getProgress() == 0) {
                        Toast.makeText(activity.getApplicationContext(), R.string.series_list_notification_button_error, Toast.LENGTH_LONG).show();
                    }
                    activity.seriesCommon.verifyPpvRights();
                    activity.seriesCommon.startPurchase(episodeId, null);
                }
            });
        }
    }
}
