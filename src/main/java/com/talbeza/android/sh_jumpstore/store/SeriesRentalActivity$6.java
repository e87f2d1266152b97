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
        final int height = SeriesRentalActivity.getHeaderHolder(activity).expandableView.getHeight();
        // Both animations share one duration and interpolator; expand starts at -height to grow
        // back to height.
        final Animation collapseAnimation = new HeightResizeAnimation(SeriesRentalActivity.getHeaderHolder(activity).expandableView, height, 0);
        collapseAnimation.setInterpolator(AnimationUtils.loadInterpolator(activity.getApplicationContext(), android.R.interpolator.decelerate_quint));
        collapseAnimation.setDuration(400);
        final Animation expandAnimation = new HeightResizeAnimation(SeriesRentalActivity.getHeaderHolder(activity).expandableView, -height, height);
        expandAnimation.setInterpolator(AnimationUtils.loadInterpolator(activity.getApplicationContext(), android.R.interpolator.decelerate_quint));
        expandAnimation.setDuration(400);
        SeriesRentalActivity.getHeaderHolder(activity).toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore taps while an animation is still running
                if (SeriesRentalActivity.getHeaderHolder(activity).expandableView.getHeight() == 0 || SeriesRentalActivity.getHeaderHolder(activity).expandableView.getHeight() == height) {
                    SeriesRentalActivity.getHeaderHolder(activity).expandableView.clearAnimation();
                    // Any height other than full starts collapseAnimation paired with the expand
                    // arrow rotation; full height runs expandAnimation with the collapse rotation.
                    if (SeriesRentalActivity.getHeaderHolder(activity).expandableView.getHeight() != height) {
                        SeriesRentalActivity.getHeaderHolder(activity).expandableView.startAnimation(collapseAnimation);
                        SeriesRentalActivity.getHeaderHolder(activity).arrowImage.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.arrow_expand_rotate));
                        return;
                    }
                    SeriesRentalActivity.getHeaderHolder(activity).expandableView.startAnimation(expandAnimation);
                    SeriesRentalActivity.getHeaderHolder(activity).arrowImage.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.arrow_collapse_rotate));
                }
            }
        });
        // After the height is captured the view starts collapsed at zero height.
        SeriesRentalActivity.getHeaderHolder(activity).expandableView.getLayoutParams().height = 0;
        SeriesRentalActivity.getHeaderHolder(activity).expandableView.requestLayout();
        // The listener removes itself so the animations are built once; without this each layout
        // would reset the view to zero.
        if (SeriesRentalActivity.getHeaderHolder(activity).expandableView.getViewTreeObserver().isAlive()) {
            int sdkVersion = Build.VERSION.SDK_INT;
            SeriesRentalActivity.getHeaderHolder(activity).expandableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
