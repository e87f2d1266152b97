/*
 * The callback for the share-target picker. The selected position picks one of three ShareUtils
 * calls, and each call is followed by its own analytics event. The URL, thumbnail bitmap and
 * message are fixed at construction.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.graphics.Bitmap;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.util.ShareUtils;

public class EndFunction$19
  implements MGDialogManager.SelectShareListener
{
  public final EndFunction mEndFunction;
  public final String mShareUrl;
  public final Bitmap mHalfThumbnail;
  public final String mShareMessage;
  
  public EndFunction$19(EndFunction endFunction, String shareUrl, Bitmap halfThumbnail, String shareMessage)
  {
    mEndFunction = endFunction;
    mShareUrl = shareUrl;
    mHalfThumbnail = halfThumbnail;
    mShareMessage = shareMessage;
  }
  
  @Override
  public void onItemSelected(int position)
  {
    // Only positions 0, 1 and 2 do anything; any other position shares nothing and logs nothing.
    switch (position)
    {
    case 0: 
      // Only this target receives the bitmap; the next target gets the message text and the last
      // gets only the URL.
      ShareUtils.shareImageToTwitter(mEndFunction.context, mShareUrl, mHalfThumbnail);
      mEndFunction.logShareEvent("share_twitter_tap_end_of_mateba");
      break;
    case 1: 
      ShareUtils.shareViaFacebook(mEndFunction.context, mShareMessage);
      mEndFunction.logShareEvent("share_facebook_tap_end_of_mateba");
      break;
    case 2: 
      ShareUtils.shareViaLine(mEndFunction.context, mShareUrl);
      mEndFunction.logShareEvent("share_line_tap_end_of_mateba");
      break;
    }
  }
}
