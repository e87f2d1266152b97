/*
 * Routes single taps from the book reader in a fixed order. Taps the reader already handled are
 * skipped, and link taps go to the activity's link handling. Every other tap is mapped to a page
 * turn left or right, or to a menu update. Double taps and long presses do nothing.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import androidx.annotation.NonNull;

import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.bookreader.PhysicalDirection;
import com.talbeza.bookreader.TapEventListener;

/**
 * Taps on the page: a link opens, a tap in a side area turns the page that way, any other tap
 * shows or hides the menus.
 */
public class ReaderTapEventListener implements TapEventListener {
    public final ReaderActivity activity;

    public ReaderTapEventListener(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSingleTap(@NonNull TapEvent event) {
        // A tap the page view already consumed must not also turn the page or toggle the menus.
        if (event.mIsHandled) {
            return;
        }
        // Links win over the tap areas. A link target without a URI falls through to the area
        // check.
        if ((event.mTargetType == TargetType.INTERNAL_LINK || event.mTargetType == TargetType.EXTERNAL_LINK)
                && event.mUri != null) {
            activity.handleLink(event.mUri);
            return;
        }
        // The direction comes from the tap coordinates and the open contents item. LEFT and RIGHT
        // turn to the neighbouring page in that physical direction, not by reading order.
        switch (ViewerUtil.getTapPageMoveDirection(activity, event.mX, event.mY, activity.getContentsItem())) {
            case LEFT:
                activity.bookPageView.goNeighborPage(PhysicalDirection.LEFT, null);
                break;
            case RIGHT:
                activity.bookPageView.goNeighborPage(PhysicalDirection.RIGHT, null);
                break;
            default:
                activity.updateViews();
                break;
        }
    }

    @Override
    public void onDoubleTap(@NonNull TapEvent event) {
    }

    @Override
    public void onLongPress(@NonNull TapEvent event) {
    }
}
