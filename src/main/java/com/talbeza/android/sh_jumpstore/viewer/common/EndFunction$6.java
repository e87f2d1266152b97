/*
 * A click listener that ignores the view and forwards to the EndFunction's alternate read
 * listener, passing null.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.view.View;

public class EndFunction$6
  implements View.OnClickListener
{
  public final EndFunction mEndFunction;
  
  public EndFunction$6(EndFunction endFunction)
  {
    mEndFunction = endFunction;
  }
  
  @Override
  public void onClick(View view)
  {
    mEndFunction.mReadAltClickListener.onClick(null);
  }
}
