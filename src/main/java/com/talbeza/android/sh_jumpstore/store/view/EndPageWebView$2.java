package com.talbeza.android.sh_jumpstore.store.view;

import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_jumpstore.viewer.magazine.MGViewerActivity;

public class EndPageWebView$2 implements ViewPager.OnPageChangeListener {

    public EndPageWebView endPageWebView;

    @Override
    public void onPageScrollStateChanged(int state) {
        // State 2 is SCROLL_STATE_SETTLING. Edge handling runs as soon as the pager starts
        // settling, and runs again from onPageSelected.
        if(state == 2 && (EndPageWebView.getActivity(this.endPageWebView) instanceof MGViewerActivity)) {
            EndPageWebView.onPageEdgeReached(this.endPageWebView);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Selections made while the pager is hidden are ignored.
        if(!EndPageWebView.isPagerShown(this.endPageWebView)) {
            return;
        }

        if(EndPageWebView.getActivity(this.endPageWebView) instanceof MGViewerActivity) {
            EndPageWebView.onPageEdgeReached(this.endPageWebView);
        }
    }
}
