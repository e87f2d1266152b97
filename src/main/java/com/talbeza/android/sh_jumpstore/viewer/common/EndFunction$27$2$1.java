package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;

/**
 * Callback for the contents-list refresh after a -27 PPV error; it always reports the original
 * code.
 */
public class EndFunction$27$2$1
  implements MGTaskManager.GetContentsListConnectionListener
{
  public final EndFunction$27$2 mOuter;
  public final String mContentId;
  
  public EndFunction$27$2$1(EndFunction$27$2 paramOuter, String paramString)
  {
    mOuter = paramOuter;
    mContentId = paramString;
  }
  
  @Override
  public void onContentsList(int paramInt, String paramString)
  {
    MGOnlineContentsListItem localMGOnlineContentsListItem = MGContentsManager.findItem(mContentId);
    // The current content is replaced only when the original code was 0 and the refreshed item
    // exists.
    if ((mOuter.mCode == 0) && (localMGOnlineContentsListItem != null)) {
      mOuter.mOuter.mEndFunction.currentContent = localMGOnlineContentsListItem;
    }
    // Runs even when the lookup fails, so the user always sees the error.
    mOuter.mOuter.mEndFunction.showPurchaseError(mOuter.mCode);
  }
}
