/*
 * A runnable that refreshes the contents list entry for the EndFunction's current content. It
 * hands the outcome to EndFunction$27$2$1 together with the stored result code.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;

public class EndFunction$27$2
  implements Runnable
{
  public final EndFunction$27 mRightsListener;
  public final int mCode;
  
  public EndFunction$27$2(EndFunction$27 rightsListener, int code)
  {
    mRightsListener = rightsListener;
    mCode = code;
  }
  
  @Override
  public void run()
  {
    // currentContent is read here without a null check, so it must be set by the time this
    // runnable runs.
    String contentId = mRightsListener.mEndFunction.currentContent.contentsId;
    EndFunction$27$2$1 listListener = new EndFunction$27$2$1(this, contentId);
    // A content with no saved copy gets a full list request; a content already saved gets an
    // update request instead.
    if (MGContentsManager.getSavedItem(contentId) == null) {
      mRightsListener.mEndFunction.purchaseManager.requestContentsList(contentId, listListener, true);
    } else {
      mRightsListener.mEndFunction.purchaseManager.requestContentsListUpdate(contentId, listListener, true, false);
    }
  }
}
