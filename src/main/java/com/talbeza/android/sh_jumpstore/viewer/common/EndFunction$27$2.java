package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;

/**
 * Refreshes the current content's list entry, then hands off to EndFunction$27$2$1.
 */
public class EndFunction$27$2
  implements Runnable
{
  public final EndFunction$27 mOuter;
  public final int mCode;
  
  public EndFunction$27$2(EndFunction$27 paramOuter, int paramInt)
  {
    mOuter = paramOuter;
    mCode = paramInt;
  }
  
  @Override
  public void run()
  {
    String str = mOuter.mEndFunction.currentContent.contentsId;
    EndFunction$27$2$1 local1 = new EndFunction$27$2$1(this, str);
    // Without a saved item a full list request is made; otherwise only an update is requested.
    if (MGContentsManager.getSavedItem(str) == null) {
      mOuter.mEndFunction.purchaseManager.requestContentsList(str, local1, true);
    } else {
      mOuter.mEndFunction.purchaseManager.requestContentsListUpdate(str, local1, true, false);
    }
  }
}
