/*
 * The last step of the unread PPV content flow when no local license exists. Once the PPV rights
 * arrive, it makes the stored item the current content and starts its purchase or download. A null
 * rights array stops the flow silently.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.PpvManager;
import com.talbeza.android.sh_jumpstore.common.PpvRights;

public class EndFunction$33$1$1$1
  implements PpvManager.GetPpvRightsListener
{
  public final EndFunction$33$1$1 mOuter;
  public final MGOnlineContentsListItem mItem;
  
  public EndFunction$33$1$1$1(EndFunction$33$1$1 paramOuter, MGOnlineContentsListItem item)
  {
    mOuter = paramOuter;
    mItem = item;
  }
  
  @Override
  public void onPpvRightsReceived(MGConnectionManager.MGResponse response, PpvRights[] rights)
  {
    if (rights == null) {
      return;
    }
    // The EndFunction is reached through three mOuter links back up to EndFunction$33.
    EndFunction endFunction = mOuter.mOuter.mOuter.mEndFunction;
    endFunction.currentContent = mItem;
    endFunction.startPurchaseOrDownload(mItem, endFunction.isStreaming);
  }
}
