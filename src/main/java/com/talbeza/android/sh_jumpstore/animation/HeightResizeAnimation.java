/*
 * Animates a view's height from startHeight by heightDelta, writing the new value into the view's
 * layout params on each frame and requesting layout; willChangeBounds reports true.
 */
package com.talbeza.android.sh_jumpstore.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightResizeAnimation extends Animation{
    public View     view;
    public int      heightDelta;
    public int      startHeight;

    public HeightResizeAnimation(View view, int heightDelta, int startHeight) {
        this.view = view;
        this.heightDelta = heightDelta;
        this.startHeight = startHeight;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Truncated to int: startHeight 100 and heightDelta -60 at interpolatedTime 0.5 give 70.
        int height = (int)(startHeight+heightDelta*interpolatedTime);
        view.getLayoutParams().height = height;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

}
