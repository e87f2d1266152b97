package jp.welvimex.android.mars.core.android.widget;

import android.content.Context;
import android.view.animation.Interpolator;

/**
 * The scroller of the mars viewer: the platform's {@link android.widget.OverScroller}, which also
 * tells whether a scroll or fling is still running.
 */
public class OverScroller extends android.widget.OverScroller {

    public OverScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    /** True while a scroll or fling has not finished. */
    public boolean isScrolling() {
        // Negation of isFinished(), so this also reads false once forceFinished(true) or
        // abortAnimation() has stopped the scroller.
        return !isFinished();
    }
}
