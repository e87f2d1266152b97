/*
 * A click listener that logs the thumbnail read-more event and then forwards to the EndFunction's
 * read click listener, passing null as the view.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.view.View;

public class EndFunction$14
  implements View.OnClickListener
{
  public final EndFunction mEndFunction;
  
  public EndFunction$14(EndFunction endFunction)
  {
    mEndFunction = endFunction;
  }
  
  @Override
  public void onClick(View view)
  {
    mEndFunction.logReadMoreEvent("read_more_thumbnail_end_of_mateba");
    mEndFunction.mReadClickListener.onClick(null);
  }
}
