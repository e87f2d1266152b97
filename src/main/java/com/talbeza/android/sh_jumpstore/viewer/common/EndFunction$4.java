package com.talbeza.android.sh_jumpstore.viewer.common;

import android.view.View;

import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;

/**
 * Extension link button: closes the screen, then hands the URL to the scheme utility.
 */
public class EndFunction$4
  implements View.OnClickListener
{
  public final EndFunction mEndFunction;
  public final String mExtensionUrl;
  
  public EndFunction$4(EndFunction endFunction, String extensionUrl)
  {
    mEndFunction = endFunction;
    mExtensionUrl = extensionUrl;
  }
  
  @Override
  public void onClick(View view)
  {
    // The screen is cancelled before the URI is handled; the return value of handleUri is
    // ignored.
    EndFunction.cancelAndNotify(mEndFunction);
    ExtensionSchemeUtils.handleUri(mEndFunction.context, mExtensionUrl);
  }
}
