/*
 * Abstract FrameLayout base for the pager that PagerFragment shows. It holds whether paging is
 * enabled, whether a page is selected and an optional scroll listener; the base class only stores
 * these for subclasses to use.
 */
package com.talbeza.android.sh_jumpstore.pagerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class PagerView extends FrameLayout {

  /** Pager内のスクロールの変化を通知するためのリスナ */
  public interface PagerScrollListener {
    void onScrollStart();
    void onScrollEnd();
  }

  public PagerScrollListener scrollListener = null;
  public boolean pageSelected = false;
  public boolean enabled = false;

  public void setPagingEnabled(boolean enabled){
    this.enabled = enabled;
  }

  /**
   * Only sets the flag; the index is ignored at this level.
   */
  public void selectPage(int index) {
    pageSelected = true;
  }

  public PagerScrollListener getScrollListener() {
    return this.scrollListener;
  }

  /**
   * True only while paging is enabled and no page is selected. clearSelected makes paging
   * available again.
   */
  public boolean isPagingAvailable() {
    return enabled && !pageSelected;
  }

  public boolean isPageSelected() {
    return this.pageSelected;
  }

  public void clearSelected(){
    pageSelected = false;
  }

  public PagerView(final Context context) {
    super(context);
  }

  public PagerView(final Context context, final AttributeSet attrs){
    super(context, attrs);
  }

  public PagerView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setPagerScrollListener(final PagerScrollListener listener) {
    this.scrollListener = listener;
  }
}
