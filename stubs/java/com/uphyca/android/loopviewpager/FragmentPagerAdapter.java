package com.uphyca.android.loopviewpager;

import androidx.fragment.app.FragmentManager;

/** Stand-in for the loopviewpager library's fragment adapter (see LoopViewPager). */
public abstract class FragmentPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
