/*
 * Shows the unread PPV content warning dialog with the content title in its message, and hands the
 * answer to EndFunction$33$1. When the network is offline it shows a connection error instead, and
 * no dialog appears.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

public class EndFunction$33
  implements Runnable
{
  public final EndFunction mEndFunction;
  public final String mContentTitle;
  public final String mContentId;
  
  public EndFunction$33(EndFunction endFunction, String contentTitle, String contentId)
  {
    mEndFunction = endFunction;
    mContentTitle = contentTitle;
    mContentId = contentId;
  }
  
  @Override
  public void run()
  {
    // Checking the network first means the offline case returns before any dialog is built.
    if (MGConnectionManager.isNetworkOffline())
    {
      EndFunction.showConnectError(mEndFunction);
      return;
    }
    Context context = mEndFunction.context;
    // String.format puts the title into the warning text, and the yes and no labels are read from
    // the application context's resources.
    MGDialogManager.showTwinButtonDialogWithCancel(context, String.format(context.getApplicationContext().getString(R.string.unread_ppv_content_warning), mContentTitle), mEndFunction.context.getApplicationContext().getString(R.string.unread_ppv_content_warning_dialog_yes), mEndFunction.context.getApplicationContext().getString(R.string.unread_ppv_content_warning_dialog_no), false, new EndFunction$33$1(this));
  }
}
