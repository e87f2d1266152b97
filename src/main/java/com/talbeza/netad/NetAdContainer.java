/*
 * Switches between ad views with a half-second transition that combines a fade and a horizontal
 * slide. An incoming view slides in from the right while fading in, and the outgoing one slides
 * out to the left while fading out. showView appends the new view, advances to it and only then
 * removes the previous one, so after each call the incoming view is the only child placed through
 * showView. currentView tracks that child, and removeAllViews resets it so the next showView has
 * nothing to remove.
 */
package com.talbeza.netad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

public class NetAdContainer extends ViewFlipper {
    public View currentView = null;

    public NetAdContainer(Context context) {
        super(context);
        // The incoming view starts one full width to the right (x = 1.0 relative to self) at alpha
        // 0 and ends at x = 0, alpha 1, over 500 ms.
        AnimationSet inAnimationSet = createAnimation(500, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        // The outgoing view moves from x = 0 to x = -1.0 of its own width while fading from alpha
        // 1 to 0, so it leaves to the left as the new one enters.
        AnimationSet outAnimationSet = createAnimation(500, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        setInAnimation(inAnimationSet);
        setOutAnimation(outAnimationSet);
    }

    /**
     * Builds a set with a shared interpolator that runs an alpha fade and a translate for the same
     * duration. The type/value pairs go straight to TranslateAnimation in fromX, toX, fromY, toY
     * order.
     */
    public final AnimationSet createAnimation(int duration, float in_alpha, float out_alpha, int inXAnimationType, float in_x, int outXAnimationType, float out_x, int inYAnimationType, float in_y, int outYAnimationType, float out_y) {
        AnimationSet set = new AnimationSet(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(in_alpha, out_alpha);
        alphaAnimation.setDuration(duration);
        set.addAnimation(alphaAnimation);

        TranslateAnimation translateAnimation = new TranslateAnimation(inXAnimationType, in_x, outXAnimationType, out_x, inYAnimationType, in_y, outYAnimationType, out_y);
        translateAnimation.setDuration(duration);
        set.addAnimation(translateAnimation);

        return set;
    }

    @Override
    public void onDetachedFromWindow() {
        // An IllegalArgumentException from the superclass detach is swallowed, and flipping is
        // stopped so no further automatic flips run.
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            stopFlipping();
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        currentView = null;
    }

    public void showView(View view, ViewGroup.LayoutParams params) {
        addView(view, params);
        // The new view was appended after the current one, so showNext moves to it. The previous
        // view is removed only afterwards, once it is no longer the displayed child.
        showNext();
        if (currentView != null) {
            removeView(currentView);
        }
        currentView = view;
    }
}
