/*
 * Animation listener that makes the given view visible when the animation ends. Start and repeat
 * are ignored, and the activity argument is accepted but not stored.
 */
package com.talbeza.android.sh_jumpstore.main;

import android.view.View;
import android.view.animation.Animation;

public class MainActivity$23 implements Animation.AnimationListener {

    public final View view;

    public MainActivity$23(MainActivity activity, View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // 処理なし
    }
    @Override
    public void onAnimationRepeat(Animation animation) {
        // 処理なし
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // A null view is allowed and is simply skipped.
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
    }
}
