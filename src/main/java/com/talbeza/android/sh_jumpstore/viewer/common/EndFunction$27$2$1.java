/*
 * Runs after the contents list for one id has been refreshed. It looks the item up again and makes
 * it the EndFunction's current content only when the stored result code is 0 and the item exists.
 * It then shows the purchase error for the stored code.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;

public class EndFunction$27$2$1
  implements MGTaskManager.GetContentsListConnectionListener
{
  public final EndFunction$27$2 mListRefresh;
  public final String mContentId;
  
  public EndFunction$27$2$1(EndFunction$27$2 listRefresh, String contentId)
  {
    mListRefresh = listRefresh;
    mContentId = contentId;
  }
  
  @Override
  public void onContentsList(int code, String message)
  {
    MGOnlineContentsListItem item = MGContentsManager.findItem(mContentId);
    if ((mListRefresh.mCode == 0) && (item != null)) {
      mListRefresh.mRightsListener.mEndFunction.currentContent = item;
    }
    // The purchase error is shown whether or not the item was found.
    mListRefresh.mRightsListener.mEndFunction.showPurchaseError(mListRefresh.mCode);
  }
}
