/*
 * Handles the server reply after PPV rights are posted, and a null response is dropped. Codes 0
 * and -26 post a task that saves the content and starts its purchase or download. Code -27
 * refreshes the content list before showing an error, and -38 with rights present either deletes
 * those rights or posts an action for their content. Any other code shows a purchase error
 * straight away.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.PpvManager;
import com.talbeza.android.sh_jumpstore.common.PpvRights;

public class EndFunction$27
  implements PpvManager.PostPpvRightsListener
{
  public final EndFunction mEndFunction;
  
  public EndFunction$27(EndFunction endFunction)
  {
    mEndFunction = endFunction;
  }
  
  @Override
  public void onPpvRightsPosted(MGConnectionManager.MGResponse paramMGResponse, final PpvRights paramPpvRights)
  {
    if (paramMGResponse == null) {
      return;
    }
    int i = MGConnectionManager.getResultCode(paramMGResponse.resultCode);
    if (i != -38)
    {
      if (i != 0)
      {
        if (i == -27)
        {
          // -27 is the only code that triggers a list refresh; its error is shown later, once the
          // refresh completes in EndFunction$27$2$1.
          mEndFunction.handler.post(new EndFunction$27$2(this, i));
          return;
        }
        if (i != -26)
        {
          mEndFunction.showPurchaseError(i);
          return;
        }
      }
      // Reached for code 0 and also for -26, which falls through the checks above and is treated
      // as a success.
      mEndFunction.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // getNumber is parsed as an integer, so a non-numeric value throws here; the canceled
          // rights are saved only when the number is above 0.
          if (Integer.valueOf(mEndFunction.currentContent.getNumber()).intValue() > 0) {
            ViewerUtil.saveCanceledPpvRights(mEndFunction.databaseManager, paramPpvRights.getContentId(), paramPpvRights.getRightId());
          }
          mEndFunction.databaseManager.saveContent(mEndFunction.currentContent);
          mEndFunction.startPurchaseOrDownload(mEndFunction.currentContent, mEndFunction.isStreaming);
          ((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction).setAdjustEnabled(true);
          // The adjust flag is set just before this coin reload, so EndFunction$28 sends a
          // purchase event once the coin info arrives.
          mEndFunction.coinManager.loadCoinInfoFromServer(new EndFunction$28(mEndFunction));
        }
      });
    }
    else if (paramPpvRights != null)
    {
      // If no current id is stored, str is null, equals returns false and the else branch runs.
      String str = (String)com.talbeza.android.ibunko.Config.getInstance().getValueOr("CurrentContentId", (Object)null);
      if (paramPpvRights.getContentId().equals(str)) {
        // EndFunction$29 handles the deletion result.
        mEndFunction.mPpvManager.deletePpvRights(paramPpvRights.getRightId(), new EndFunction$29(mEndFunction));
      } else {
        mEndFunction.postAction(paramPpvRights.getContentId(), paramPpvRights.getContentName());
      }
    }
  }
}
