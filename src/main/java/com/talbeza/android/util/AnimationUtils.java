/*
 * Slides one view out to the left while another slides in from the right, fades a view in from a
 * resource animation, and clears a view's running animation. A duration of -1 becomes 300 through
 * defaultDuration. Every listener passed in goes through wrapListener, which replaces whatever
 * listener the Animation already held and tolerates null.
 */
package com.talbeza.android.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.talbeza.android.sh_jumpstore.R;

/**
 * アニメーションに関する処理をまとめたクラス
 */
public final class AnimationUtils {
    /**
     * 第1のViewから第2のViewに、右から左に流れるスライドでViewの表示を切り替え
     * @param toHide 隠すview
     * @param toShow 表示するview
     * @param duration アニメーションの時間 (-1が指定されたらデフォルト値を使用)
     */
    public static void slideAndHide(final View toHide, View toShow, int duration) {
        // The listener is attached to the incoming animation, so toHide disappears only after
        // toShow has finished sliding in.
        slideViews(toHide, toShow, duration, new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (toHide != null) toHide.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    public static void slideViews(View from, View to, int duration, Animation.AnimationListener listener) {
        duration = defaultDuration(duration);

        // Both animations take their distance from the outgoing view's width. With a width of 400,
        // the incoming view travels from 400 to 0 and the outgoing view travels from 0 to -400.
        TranslateAnimation outAnim = new TranslateAnimation(from.getWidth(), 0, 0, 0);
        TranslateAnimation inAnim = new TranslateAnimation(0, -from.getWidth(), 0, 0);
        outAnim.setDuration(duration);
        inAnim.setDuration(duration);

        // Set listener
        outAnim.setAnimationListener(listener);

        // 複数のAnimationオブジェクトにリスナーをセットする場合、最後にセットしたものだけ
        // が有効になるため注意
        wrapListener(outAnim, listener);
        // The outgoing view gets a wrapper around null, so no caller callback fires for it.
        wrapListener(inAnim, null);

        to.startAnimation(outAnim);
        from.startAnimation(inAnim);
    }

    /**
     * フェードインアニメーション
     * @param target アニメーションさせたいview
     * @param duration アニメーションの時間 (-1が指定されたらデフォルト値を使用)
     * @param listener アニメーションの各イベントに対応するリスナ
     */
    public static void fadeIn(View target, int duration, Animation.AnimationListener listener) {
        duration = defaultDuration(duration);

        // R.anim.fade_in is loaded first, and its duration is then overwritten by the resolved
        // value.
        Animation anim = android.view.animation.AnimationUtils.loadAnimation(target.getContext(), R.anim.fade_in);
        anim.setDuration(duration);

        // adapt with listener
        wrapListener(anim, listener);

        target.startAnimation(anim);
    }

    /**
     * アニメーションをリセット
     * @param target アニメーションさせたいview
     */

    public static void resetAnimation(View target) {
        Animation anim = target.getAnimation();
        if (anim == null) return;

        // Resetting before clearAnimation makes the same Animation object start from its beginning
        // if it is reused.
        anim.reset();
        target.clearAnimation();
    }

    /**
     * Installs a forwarding listener that passes each of the three callbacks to listener when it
     * is non-null. Because setAnimationListener keeps only one listener, this overwrites any
     * listener set before.
     */
    public static void wrapListener(Animation that, final Animation.AnimationListener listener) {
        that.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (listener != null) {
                    listener.onAnimationRepeat(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
    }

    public static int defaultDuration(int duration) {
        return duration == -1 ? 300 : duration;
    }
}
