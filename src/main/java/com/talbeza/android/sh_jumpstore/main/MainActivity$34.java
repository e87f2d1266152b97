/*
 * Listener for the first animation after launch. The current screen view is made visible at both
 * start and end, and the back key stays locked for the whole run of the animation.
 */
package com.talbeza.android.sh_jumpstore.main;

import android.view.View;
import android.view.animation.Animation;

/** 起動後に最初に実行するアニメーション処理のリスナー。 */
public class MainActivity$34 implements Animation.AnimationListener {
    public final MainActivity activity;

    public MainActivity$34(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // The screen view may be null, so each access is checked first.
        if (MainActivity.getCurrentScreenView(activity) != null) {
            MainActivity.getCurrentScreenView(activity).setVisibility(View.VISIBLE);
        }

        // アニメーション開始時に呼ばれ、終了までロックされる
        MainActivity.setBackKeyLocked(activity, true);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (MainActivity.getCurrentScreenView(activity) != null) {
            MainActivity.getCurrentScreenView(activity).setVisibility(View.VISIBLE);
        }

        // アニメーション完了後にロック解除
        MainActivity.setBackKeyLocked(activity, false);

        // Set only once the animation has finished, on a static field shared by every MainActivity
        // instance.
        MainActivity.firstRunPending = true;
    }
}
