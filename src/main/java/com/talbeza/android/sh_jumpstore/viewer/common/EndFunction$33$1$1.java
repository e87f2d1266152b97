/*
 * Background work that runs after the user agrees to open unread PPV content. It looks up the
 * content item by id and sends a load-failed message when the item is missing. Otherwise it starts
 * the purchase or download, first fetching PPV rights when no local license is found.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

public class EndFunction$33$1$1
  implements Runnable
{
  public final EndFunction$33$1 mOuter;
  
  public EndFunction$33$1$1(EndFunction$33$1 paramOuter)
  {
    mOuter = paramOuter;
  }
  
  @Override
  public void run()
  {
    // This runs on the low-priority thread started by EndFunction$33$1, so failures are sent back
    // through the EndFunction's handler rather than shown directly.
    MGOnlineContentsListItem localMGOnlineContentsListItem = mOuter.mOuter.mEndFunction.purchaseManager.findItem(mOuter.mOuter.mContentId);
    if (localMGOnlineContentsListItem == null)
    {
      mOuter.mOuter.mEndFunction.handler.sendLoadFailedMessage();
      Log.e("PUBLIS", "showUnreadPpvContentDialogIfNecessary() can't get content data.");
      return;
    }
    // Without a local license, fetch the PPV rights before starting
    if (mOuter.mOuter.mEndFunction.purchaseManager.loadLicenseFor(mOuter.mOuter.mContentId, MGContentsManager.LoadLicenseSortMode.NONE) == null)
    {
      mOuter.mOuter.mEndFunction.mPpvManager.getPpvRights(new EndFunction$33$1$1$1(this, localMGOnlineContentsListItem));
    }
    else
    {
      // currentContent is set before the start call, just as the rights path in
      // EndFunction$33$1$1$1 does.
      mOuter.mOuter.mEndFunction.currentContent = localMGOnlineContentsListItem;
      mOuter.mOuter.mEndFunction.startPurchaseOrDownload(localMGOnlineContentsListItem, mOuter.mOuter.mEndFunction.isStreaming);
    }
  }
}
