/*
 * A global-layout listener whose only job is to unregister itself from the cover view's observer
 * on the first layout pass, so it runs at most once.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.view.ViewTreeObserver;

import com.talbeza.android.sh_jumpstore.store.view.CoverImageView;

public class EndFunction$13
  implements ViewTreeObserver.OnGlobalLayoutListener
{
  public final CoverImageView mCoverImageView;
  
  public EndFunction$13(EndFunction endFunction, CoverImageView coverImageView)
  {
    mCoverImageView = coverImageView;
  }
  
  @Override
  public void onGlobalLayout()
  {
    // A dead ViewTreeObserver throws when a listener is removed from it, so removal is skipped in
    // that case.
    if (mCoverImageView.getViewTreeObserver().isAlive()) {
      mCoverImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
  }
}
