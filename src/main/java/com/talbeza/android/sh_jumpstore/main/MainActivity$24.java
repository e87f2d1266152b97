/*
 * Counterpart of the show listener: when the animation ends, the given view is set to GONE so it
 * no longer takes layout space. A null view is skipped, and the activity argument is not stored.
 */
package com.talbeza.android.sh_jumpstore.main;

import android.view.View;
import android.view.animation.Animation;

public class MainActivity$24 implements Animation.AnimationListener {

    public final View view;

    public MainActivity$24(MainActivity activity, View view) {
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
        if (view == null) {return;}
        view.setVisibility(View.GONE);
    }
}
