/*
 * Only forwards the two constructors to LoopViewPager and adds no behavior of its own, so it can
 * be named in layout XML wherever its parent type could be.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.uphyca.android.loopviewpager.LoopViewPager;

/**
 * 検索インデクスのタブを切り替える LoopViewPager。
 */
public class OnLayoutCatchableLoopViewPager extends LoopViewPager {

    public OnLayoutCatchableLoopViewPager(Context context) {
        super(context);
    }

    public OnLayoutCatchableLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
