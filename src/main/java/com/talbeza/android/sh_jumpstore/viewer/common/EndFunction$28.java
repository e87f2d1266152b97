/*
 * Runs after coin info has been reloaded following a purchase. It always notifies coin-info
 * observers. When the adjust flag is set and a current content exists, it clears the flag and
 * tracks one purchase event with the content's details, coin counts and screen name.
 * EndFunction$27 sets the flag just before the reload, so the event is tied to that one purchase.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

public class EndFunction$28
  implements CoinManager.GetCoinInfoListener
{
  public final EndFunction mEndFunction;
  
  public EndFunction$28(EndFunction endFunction)
  {
    mEndFunction = endFunction;
  }
  
  @Override
  public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo)
  {
    mEndFunction.coinManager.getCoinInfoNotifier().notifyCoinInfoChanged();
    // Both conditions must hold; without a current content the flag is left set.
    if ((((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction).getAdjustEnabled()) && (mEndFunction.currentContent != null))
    {
      ((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction).setAdjustEnabled(false);
      EndFunction endFunction = mEndFunction;
      MGOnlineContentsListItem item = endFunction.currentContent;
      // The screen name is refreshed here because it is read into parameter 8 below.
      AdjustAnalyticsConfig.updateScreenName(endFunction.context);
      AdjustAnalyticsAction adjustAction = (AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction;
      AdjustEventParameter eventParameter = new AdjustEventParameter();
      eventParameter.setCallbackParam3(item.getContentsId());
      eventParameter.setCallbackParam4(item.getContentsType().name());
      eventParameter.setCallbackParam5(AdjustAnalyticsConfig.getContentsType(item));
      eventParameter.setCallbackParam6(item.getSubtitle());
      // Parameter 7 is "0" when the item is available and "1" otherwise.
      eventParameter.setCallbackParam7(item.isAvailable() ? "0" : "1");
      eventParameter.setCallbackParam8(AdjustAnalyticsConfig.screenName);
      CoinInfo cachedCoinInfo = endFunction.coinManager.getCachedCoinInfo();
      // Parameters 9 and 10 are filled only when cached coin info exists; otherwise they are left
      // unset.
      if (cachedCoinInfo != null)
      {
        eventParameter.setCallbackParam9("" + cachedCoinInfo.getUsableCoins());
        int totalCoins = cachedCoinInfo.getTotalCoins();
        // For example, 30 reward coins plus 100 total coins gives "130".
        eventParameter.setCallbackParam10("" + (cachedCoinInfo.getRewardCoins() + totalCoins));
      }
      eventParameter.setCallbackParam13(item.getBannerUrl());
      // This flag chooses between the first-purchase event and the regular one, and
      // markFirstPpvPurchase is called just before the first-purchase event is tracked.
      if (adjustAction.getFirstPpvPurchase())
      {
        adjustAction.markFirstPpvPurchase();
        AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("first_purchase_p", eventParameter);
      }
      else
      {
        AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("purchase_p", eventParameter);
      }
    }
  }
}
