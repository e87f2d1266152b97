package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

/**
 * Once coins are refreshed after a purchase, sends one Adjust purchase event.
 */
public class EndFunction$28
  implements CoinManager.GetCoinInfoListener
{
  public final EndFunction mEndFunction;
  
  public EndFunction$28(EndFunction paramEndFunction)
  {
    mEndFunction = paramEndFunction;
  }
  
  @Override
  public void onCoinInfo(CoinManager.CoinManagerResponse paramCoinManagerResponse, CoinInfo paramCoinInfo)
  {
    mEndFunction.coinManager.getCoinInfoNotifier().notifyCoinInfoChanged();
    // The enabled flag is cleared before tracking, so the same purchase is reported only once.
    if ((((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction).getAdjustEnabled()) && (mEndFunction.currentContent != null))
    {
      ((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction).setAdjustEnabled(false);
      EndFunction localEndFunction = mEndFunction;
      MGOnlineContentsListItem localMGOnlineContentsListItem = localEndFunction.currentContent;
      AdjustAnalyticsConfig.updateScreenName(localEndFunction.context);
      AdjustAnalyticsAction localAdjustAnalyticsAction = (AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction;
      AdjustEventParameter localAdjustEventParameter = new AdjustEventParameter();
      localAdjustEventParameter.setCallbackParam3(localMGOnlineContentsListItem.getContentsId());
      localAdjustEventParameter.setCallbackParam4(localMGOnlineContentsListItem.getContentsType().name());
      localAdjustEventParameter.setCallbackParam5(AdjustAnalyticsConfig.getContentsType(localMGOnlineContentsListItem));
      localAdjustEventParameter.setCallbackParam6(localMGOnlineContentsListItem.getSubtitle());
      // Reports "0" when the item is available and "1" when it is not.
      localAdjustEventParameter.setCallbackParam7(localMGOnlineContentsListItem.isAvailable() ? "0" : "1");
      localAdjustEventParameter.setCallbackParam8(AdjustAnalyticsConfig.screenName);
      CoinInfo localCoinInfo = localEndFunction.coinManager.getCachedCoinInfo();
      // Without cached coin info, the coin parameters 9 and 10 are left unset.
      if (localCoinInfo != null)
      {
        localAdjustEventParameter.setCallbackParam9("" + localCoinInfo.getUsableCoins());
        int i = localCoinInfo.getTotalCoins();
        // Example: total 120 plus reward 30 gives param10 "150".
        localAdjustEventParameter.setCallbackParam10("" + (localCoinInfo.getRewardCoins() + i));
      }
      localAdjustEventParameter.setCallbackParam13(localMGOnlineContentsListItem.getBannerUrl());
      // Only the first PPV purchase is tracked as first_purchase_p; marking it first sends later
      // purchases as purchase_p.
      if (localAdjustAnalyticsAction.getFirstPpvPurchase())
      {
        localAdjustAnalyticsAction.markFirstPpvPurchase();
        AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("first_purchase_p", localAdjustEventParameter);
      }
      else
      {
        AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("purchase_p", localAdjustEventParameter);
      }
    }
  }
}
