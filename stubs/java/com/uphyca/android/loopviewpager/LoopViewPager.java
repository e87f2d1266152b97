package com.uphyca.android.loopviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for the loopviewpager library (not served here): a ViewPager that pages through its
 * adapter's items; its listener types (SimpleOnPageChangeListener, OnPageChangeListener) are
 * ViewPager's. Paging past the last item does not wrap round to the first.
 */
public class LoopViewPager extends ViewPager {

    public LoopViewPager(Context context) {
        super(context);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
