package com.talbeza.android.sh_jumpstore.coin;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.RewardInfo;

/**
 * Button handler that fetches reward-ad info and shows its parameters in a toast instead of using
 * them.
 */
public final class DebugCoinUtils$6 implements View.OnClickListener {
    public final CoinManager coinManager;
    public final Context context;

    public DebugCoinUtils$6(CoinManager coinManager, Context context) {
        this.coinManager = coinManager;
        this.context = context;
    }

    @Override // android.view.View$OnClickListener
    public void onClick(View view) {
        coinManager.getRewardInfo(new CoinManager.GetRewardInfoListener() {
            // from class: com.talbeza.android.sh_jumpstore.coin.DebugCoinUtils.6.1
            @Override // com.talbeza.android.sh_jumpstore.common.CoinManager.GetRewardInfoListener
            public void onRewardInfo(CoinManager.CoinManagerResponse response, RewardInfo rewardInfo) {
                // A null reward info is treated the same as a failed result, so the else branch
                // can dereference it.
                if (response.getResult() != CoinManager.CoinManagerResult.RESULT_OK || rewardInfo == null) {
                    Toast.makeText(DebugCoinUtils$6.this.context, "response.getCoinManagerResult() != RESULT_OK", Toast.LENGTH_SHORT).show();
                } else {
                    // Assumes the ad and its parameter object are non-null whenever the reward
                    // info is present; a short toast may cut off the four lines.
                    Toast.makeText(DebugCoinUtils$6.this.context, LogHelper.newBuilder("URL = ").append(rewardInfo.getAd().getCaReward().getOfferwallUrl()).append("\nuser_id = ").append(rewardInfo.getAd().getCaReward().getUserId()).append("\ncrypt = ").append(rewardInfo.getAd().getCaReward().getHashedUserId()).append("\ndpid = ").append(rewardInfo.getLabel()).toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
