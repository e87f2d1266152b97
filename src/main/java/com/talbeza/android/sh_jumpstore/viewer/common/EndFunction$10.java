/*
 * A click listener that ignores the clicked view and passes its EndFunction to the static
 * cancelAndNotify helper.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.view.View;

public class EndFunction$10
  implements View.OnClickListener
{
  public final EndFunction mEndFunction;
  
  public EndFunction$10(EndFunction endFunction)
  {
    mEndFunction = endFunction;
  }
  
  @Override
  public void onClick(View view)
  {
    EndFunction.cancelAndNotify(mEndFunction);
  }
}
