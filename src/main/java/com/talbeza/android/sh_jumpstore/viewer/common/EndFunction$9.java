/*
 * The callback for a contents list request. When it completes, it looks the item up by id, and if
 * the item is found it logs a free-read event in rental mode and tracks the recommend action.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;

public class EndFunction$9
  implements MGTaskManager.GetContentsListConnectionListener
{
  public final EndFunction mEndFunction;
  public final String mContentId;
  
  public EndFunction$9(EndFunction endFunction, String contentId)
  {
    mEndFunction = endFunction;
    mContentId = contentId;
  }
  
  @Override
  public void onContentsList(int code, String message)
  {
    // The lookup runs whatever code was returned; a missing item ends the callback without logging
    // or tracking anything.
    MGOnlineContentsListItem item = MGContentsManager.findItem(mContentId);
    if (item != null)
    {
      if (mEndFunction.mIsRental) {
        mEndFunction.logMatebaFreeRead(item);
      }
      mEndFunction.trackRecommendAction(item);
    }
  }
}
