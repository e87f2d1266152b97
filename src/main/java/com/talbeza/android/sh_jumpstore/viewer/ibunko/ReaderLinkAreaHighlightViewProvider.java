/*
 * Gives the book reader the views that mark link areas and drives their animation. Each area gets
 * a plain View filled with the link_area_highlight color. startAnimation sets every given view
 * pulsing, and stopAnimation ends that for every view.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.bookreader.LinkAreaHighlightViewProvider;
import com.talbeza.bookreader.LinkHighlightArea;

/**
 * Marks the link areas of a page with a blinking translucent box.
 */
public class ReaderLinkAreaHighlightViewProvider implements LinkAreaHighlightViewProvider {
    public final ReaderActivity activity;

    public ReaderLinkAreaHighlightViewProvider(ReaderActivity activity) {
        this.activity = activity;
    }

    @Nullable
    @Override
    public View createLinkAreaHighlightView(@NonNull LinkHighlightArea content) {
        View view = new View(activity);
        view.setBackgroundColor(activity.getResources().getColor(R.color.link_area_highlight));
        return view;
    }

    @Override
    public void startAnimation(@NonNull View[] targetView) {
        for (View view : targetView) {
            // Opacity falls from full to 20% over 500 ms. With REVERSE and INFINITE it rises back
            // and repeats without end, until stopAnimation clears it.
            AlphaAnimation blink = new AlphaAnimation(1.0f, 0.2f);
            blink.setDuration(500L);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);
            view.startAnimation(blink);
        }
    }

    @Override
    public void stopAnimation(@NonNull View[] targetView) {
        for (View view : targetView) {
            // Clearing drops the running blink, so the view is drawn at full opacity again.
            view.clearAnimation();
        }
    }
}
