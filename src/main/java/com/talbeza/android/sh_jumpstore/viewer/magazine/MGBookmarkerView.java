/*
 * Animation listener that, when an animation ends, flips the bookmark: if bookmarkImage is
 * currently shown it hides both container and image, otherwise it makes only the image visible.
 * Both public fields must be assigned before any animation ends.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

public class MGBookmarkerView implements Animation.AnimationListener {
    public View container;
    public ImageView bookmarkImage;

    @Override
    public void onAnimationEnd(Animation animation) {
        // isShown is true only when the image and all its ancestors are visible.
        if (bookmarkImage.isShown()) {
            // アニメ終了後にcontainerとbookmarkImageを消す。
            container.setVisibility(View.INVISIBLE);
            bookmarkImage.setVisibility(View.INVISIBLE);
            // アニメーションをクリアして明示的に終了させる。
            bookmarkImage.clearAnimation();
        } else {
            // アニメ終了後に表示状態にする。
            bookmarkImage.setVisibility(View.VISIBLE);
            bookmarkImage.clearAnimation();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // 何もしない
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
