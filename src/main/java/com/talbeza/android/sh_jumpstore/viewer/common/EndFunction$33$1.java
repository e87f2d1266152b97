/*
 * Answers the unread PPV content dialog. Yes runs EndFunction$33$1$1 on a new thread. No, and
 * cancel, which is treated as no, delete the current PPV rights if there are any.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.PpvRights;

public class EndFunction$33$1
  implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel
{
  public final EndFunction$33 mOuter;
  
  public EndFunction$33$1(EndFunction$33 paramOuter)
  {
    mOuter = paramOuter;
  }
  
  @Override
  public void onCancel()
  {
    // Cancelling the dialog takes exactly the same path as answering no.
    onResult(false);
  }
  
  @Override
  public void onResult(boolean confirmed)
  {
    if (confirmed)
    {
      Thread thread = new Thread(new EndFunction$33$1$1(this));
      // The lowest priority keeps the lookup from competing with the UI.
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.start();
    }
    else
    {
      // If there are no current rights, declining does nothing more.
      PpvRights currentRights = mOuter.mEndFunction.mPpvManager.getCurrentPpvRights();
      if (currentRights != null) {
        // EndFunction$29 reports the deletion result, showing an error or signalling that the
        // rights were released.
        mOuter.mEndFunction.mPpvManager.deletePpvRights(currentRights.getRightId(), new EndFunction$29(mOuter.mEndFunction));
      }
    }
  }
}
