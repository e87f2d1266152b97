/*
 * Sizes the cover image view once its width is first known. The height is set from the width using
 * the product list cover height-to-width proportion, and the listener then unregisters itself so
 * this happens only once.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.store.view.CoverImageView;

public class EndFunction$5
  implements ViewTreeObserver.OnGlobalLayoutListener
{
  public final EndFunction mEndFunction;
  public final CoverImageView mCoverImageView;
  
  public EndFunction$5(EndFunction endFunction, CoverImageView coverImageView)
  {
    mEndFunction = endFunction;
    mCoverImageView = coverImageView;
  }
  
  @Override
  public void onGlobalLayout()
  {
    ViewGroup.LayoutParams layoutParams = mCoverImageView.getLayoutParams();
    // The width is read inside the layout callback because it is 0 before layout. For example,
    // with dimensions of 120 high and 80 wide and a width of 200, the height is 120/80*200 = 300,
    // and the int cast drops any fraction.
    float width = mCoverImageView.getWidth();
    // Keep the cover's height/width ratio as defined by the product list dimensions
    layoutParams.height = ((int)(mEndFunction.context.getResources().getDimension(R.dimen.productlist_coverimage_height) / mEndFunction.context.getResources().getDimension(R.dimen.productlist_coverimage_width) * width));
    // Unregistering stops the height from being set again on every later layout pass.
    if (mCoverImageView.getViewTreeObserver().isAlive()) {
      mCoverImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
  }
}
