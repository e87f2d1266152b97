/*
 * A connection notifier that acts only on results for the EndFunction's current content. It logs
 * and consumes cancellations, and for nonzero results it stops observing contents and forwards the
 * code to the handler as an error. It returns true for those two cases and false for everything
 * else, including other content ids.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;

import java.util.List;

public class EndFunction$22
  implements MGTaskManager.ConnectionNotifyListener
{
  /**
   * This field is neither final nor set in any constructor here, so it must be assigned before
   * onNotify runs; synchronizing on null throws.
   */
  public EndFunction mEndFunction;
  
  @Override
  public boolean onNotify(int type, int result, String contentId, MGLightContentsListItem item, List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents)
  {
    // Locks on the EndFunction so currentContent cannot change between the null check and the id
    // comparison.
    synchronized (mEndFunction)
    {
      if ((mEndFunction.currentContent != null) && (mEndFunction.currentContent.contentsId.equals(contentId)))
      {
        // The cancel check comes before the nonzero check, so a cancel result is never sent on as
        // an error.
        if (EndFunction.isCanceled(mEndFunction, result))
        {
          Log.e("PUBLIS", "EndFunctionDlg mSelectOnConnectionNotify.OnConnectionNotify() Cancel");
          return true;
        }
        if (result != 0)
        {
          // The observer is removed before the error is sent, so no further content updates reach
          // it after the failure.
          mEndFunction.mContentsObservable.deleteObserver(mEndFunction.mContentsObserver);
          mEndFunction.handler.sendErrorMessage(result);
          return true;
        }
        return false;
      }
      return false;
    }
  }
}
