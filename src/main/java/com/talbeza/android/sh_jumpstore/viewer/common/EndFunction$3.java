/*
 * The read-more click handler at the end of a book. In look-inside mode it calls the optional
 * click listener and then cancels the screen; otherwise it forwards to the read listener. In both
 * modes it sends an analytics event, named after the mode, when a content title is known.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.view.View;

import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;

public class EndFunction$3
  implements View.OnClickListener
{
  public final EndFunction mEndFunction;
  
  public EndFunction$3(EndFunction endFunction)
  {
    mEndFunction = endFunction;
  }
  
  @Override
  public void onClick(View view)
  {
    if (mEndFunction.mIsLookInside)
    {
      View.OnClickListener clickListener = mEndFunction.mClickListener;
      // mClickListener may be null and is checked first, while mReadClickListener below is called
      // without a check.
      if (clickListener != null) {
        clickListener.onClick(null);
      }
      EndFunction.cancelAndNotify(mEndFunction);
    }
    else
    {
      mEndFunction.mReadClickListener.onClick(null);
    }
    if (mEndFunction.mContentTitle != null)
    {
      String action = mEndFunction.mIsLookInside ? "read_more_end_of_book_look_inside" : "read_more_end_of_book";
      AnalyticsConfig.analyticsAction.sendEvent("viewer", action, mEndFunction.contentId, mEndFunction.mContentTitle, null, null);
    }
  }
}
