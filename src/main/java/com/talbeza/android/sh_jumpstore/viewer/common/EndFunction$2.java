/*
 * Sizes the cover image view on its first layout pass. Once the width is known, it sets the height
 * so that the height-to-width proportion matches the product list cover dimensions, and then the
 * listener unregisters itself.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.store.view.CoverImageView;

public class EndFunction$2
  implements ViewTreeObserver.OnGlobalLayoutListener
{
  public final EndFunction mEndFunction;
  public final CoverImageView mCoverImageView;
  
  public EndFunction$2(EndFunction endFunction, CoverImageView coverImageView)
  {
    mEndFunction = endFunction;
    mCoverImageView = coverImageView;
  }
  
  @Override
  public void onGlobalLayout()
  {
    ViewGroup.LayoutParams layoutParams = mCoverImageView.getLayoutParams();
    // getWidth is nonzero only after layout, which is why this runs in a global-layout callback.
    // For example, with dimensions of 150 high and 100 wide and a width of 300, the height becomes
    // 150/100*300 = 450, and the int cast drops any fraction.
    float width = mCoverImageView.getWidth();
    // Keep the cover's height/width ratio as defined by the product list dimensions
    layoutParams.height = ((int)(mEndFunction.context.getResources().getDimension(R.dimen.productlist_coverimage_height) / mEndFunction.context.getResources().getDimension(R.dimen.productlist_coverimage_width) * width));
    // Removing the listener stops the height from being recomputed on every later layout pass.
    if (mCoverImageView.getViewTreeObserver().isAlive()) {
      mCoverImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
  }
}
