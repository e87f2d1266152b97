/*
 * The callback for deleting PPV rights. A null response is ignored, a nonzero result code shows
 * the purchase error for that code, and 0 calls onPpvRightsReleased on the EndFunction.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.PpvManager;

public class EndFunction$29
  implements PpvManager.DeletePpvRightsListener
{
  public final EndFunction mEndFunction;
  
  public EndFunction$29(EndFunction endFunction)
  {
    mEndFunction = endFunction;
  }
  
  @Override
  public void onPpvRightsDeleted(MGConnectionManager.MGResponse response)
  {
    if (response == null) {
      return;
    }
    int code = MGConnectionManager.getResultCode(response.resultCode);
    if (code != 0) {
      mEndFunction.showPurchaseError(code);
    } else {
      EndFunction.onPpvRightsReleased(mEndFunction);
    }
  }
}
