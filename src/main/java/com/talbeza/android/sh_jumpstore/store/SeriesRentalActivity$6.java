/*
 * Runs after the header's layout to turn expandContainer into a collapsible panel. It reads the
 * measured height, builds two 400 ms height animations from it, and makes titleContainerView
 * toggle between them while expandArrow rotates. It then sets the container height to 0 so the
 * panel starts closed, and removes itself from the observer so the setup runs only once.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.animation.HeightResizeAnimation;

public class SeriesRentalActivity$6 implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SeriesRentalActivity activity;

    public SeriesRentalActivity$6(SeriesRentalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // The height is read here, after layout, because getHeight returns 0 before layout; the
        // value is kept as the panel's full height.
        final int height = activity.headerHolder.expandContainer.getHeight();
        final Animation collapseAnimation = new HeightResizeAnimation(activity.headerHolder.expandContainer, height, 0);
        collapseAnimation.setInterpolator(AnimationUtils.loadInterpolator(activity.getApplicationContext(), android.R.interpolator.decelerate_quint));
        collapseAnimation.setDuration(400);
        final Animation expandAnimation = new HeightResizeAnimation(activity.headerHolder.expandContainer, -height, height);
        expandAnimation.setInterpolator(AnimationUtils.loadInterpolator(activity.getApplicationContext(), android.R.interpolator.decelerate_quint));
        expandAnimation.setDuration(400);
        activity.headerHolder.titleContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore taps while an animation is still running
                if (activity.headerHolder.expandContainer.getHeight() == 0 || activity.headerHolder.expandContainer.getHeight() == height) {
                    // Any animation left on the container is cleared before a new one starts.
                    activity.headerHolder.expandContainer.clearAnimation();
                    // At height 0, collapseAnimation runs with arrow_expand_rotate; at full
                    // height, expandAnimation runs with arrow_collapse_rotate.
                    if (activity.headerHolder.expandContainer.getHeight() != height) {
                        activity.headerHolder.expandContainer.startAnimation(collapseAnimation);
                        activity.headerHolder.expandArrow.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.arrow_expand_rotate));
                        return;
                    }
                    activity.headerHolder.expandContainer.startAnimation(expandAnimation);
                    activity.headerHolder.expandArrow.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.arrow_collapse_rotate));
                }
            }
        });
        activity.headerHolder.expandContainer.getLayoutParams().height = 0;
        activity.headerHolder.expandContainer.requestLayout();
        // isAlive is checked because calling a ViewTreeObserver that is no longer alive throws an
        // exception.
        if (activity.headerHolder.expandContainer.getViewTreeObserver().isAlive()) {
            int sdkVersion = Build.VERSION.SDK_INT;
            activity.headerHolder.expandContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
