package com.uphyca.android.loopviewpager;

/** Stand-in for the loopviewpager library's adapter base (see LoopViewPager). */
public abstract class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {
}
