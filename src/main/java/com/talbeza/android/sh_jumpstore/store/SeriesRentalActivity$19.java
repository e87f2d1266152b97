/*
 * Handles a coin-info response for the series screen. Unless the activity is finishing, it redraws
 * the recovered notification for the captured work and episode and the stored rental rights. It
 * then schedules the alarm from the work's medal info, but only when both the coin info and a
 * medal entry exist.
 */
package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;

public class SeriesRentalActivity$19 implements CoinManager.GetCoinInfoListener {
    public final SeriesRentalActivity activity;
    public final String workId;
    public final String episodeId;

    public SeriesRentalActivity$19(SeriesRentalActivity activity, String workId, String episodeId) {
        this.activity = activity;
        this.workId = workId;
        this.episodeId = episodeId;
    }

    @Override
    public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
        if (activity.isFinishing()) {
            return;
        }
        // The recovered button and rights are redrawn even when coin info is null, so the screen reflects
        // the offline state.
        activity.showRecoveredNotification(workId, episodeId);
        activity.showRentalRights(activity.rentalRights);
        if (coinInfo == null) {
            return;
        }
        // The medal is looked up by the activity's current workId, not by the workId field
        // captured here.
        CoinInfo.WorkMedalInfo medalInfo = coinInfo.findWorkMedal(activity.workId);
        if (medalInfo == null) {
            return;
        }
        activity.scheduleAlarm(medalInfo);
    }
}
