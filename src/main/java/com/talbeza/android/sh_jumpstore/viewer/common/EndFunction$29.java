package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.PpvManager;

/**
 * Result of deleting PPV rights: an error code shows a purchase error, and success releases the
 * rights.
 */
public class EndFunction$29
  implements PpvManager.DeletePpvRightsListener
{
  public final EndFunction mEndFunction;
  
  public EndFunction$29(EndFunction paramEndFunction)
  {
    mEndFunction = paramEndFunction;
  }
  
  @Override
  public void onPpvRightsDeleted(MGConnectionManager.MGResponse paramMGResponse)
  {
    // A null response is ignored without notifying.
    if (paramMGResponse == null) {
      return;
    }
    int i = MGConnectionManager.getResultCode(paramMGResponse.resultCode);
    if (i != 0) {
      mEndFunction.showPurchaseError(i);
    } else {
      EndFunction.onPpvRightsReleased(mEndFunction);
    }
  }
}
