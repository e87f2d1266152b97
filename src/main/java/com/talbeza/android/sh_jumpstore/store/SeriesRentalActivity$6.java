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
        // Measured in a layout pass so the full expanded height is known before the view is
        // collapsed below.
        final int height = activity.headerHolder.expandableView.getHeight();
        // Both animations share one duration and interpolator; expand starts at -height to grow
        // back to height.
        final Animation collapseAnimation = new HeightResizeAnimation(activity.headerHolder.expandableView, height, 0);
        collapseAnimation.setInterpolator(AnimationUtils.loadInterpolator(activity.getApplicationContext(), android.R.interpolator.decelerate_quint));
        collapseAnimation.setDuration(400);
        final Animation expandAnimation = new HeightResizeAnimation(activity.headerHolder.expandableView, -height, height);
        expandAnimation.setInterpolator(AnimationUtils.loadInterpolator(activity.getApplicationContext(), android.R.interpolator.decelerate_quint));
        expandAnimation.setDuration(400);
        activity.headerHolder.toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore taps while an animation is still running
                if (activity.headerHolder.expandableView.getHeight() == 0 || activity.headerHolder.expandableView.getHeight() == height) {
                    activity.headerHolder.expandableView.clearAnimation();
                    // Any height other than full starts collapseAnimation paired with the expand
                    // arrow rotation; full height runs expandAnimation with the collapse rotation.
                    if (activity.headerHolder.expandableView.getHeight() != height) {
                        activity.headerHolder.expandableView.startAnimation(collapseAnimation);
                        activity.headerHolder.arrowImage.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.arrow_expand_rotate));
                        return;
                    }
                    activity.headerHolder.expandableView.startAnimation(expandAnimation);
                    activity.headerHolder.arrowImage.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.arrow_collapse_rotate));
                }
            }
        });
        // After the height is captured the view starts collapsed at zero height.
        activity.headerHolder.expandableView.getLayoutParams().height = 0;
        activity.headerHolder.expandableView.requestLayout();
        // The listener removes itself so the animations are built once; without this each layout
        // would reset the view to zero.
        if (activity.headerHolder.expandableView.getViewTreeObserver().isAlive()) {
            int sdkVersion = Build.VERSION.SDK_INT;
            activity.headerHolder.expandableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
