/*
 * Walks a view tree depth-first and clears the drawable of every ImageView it reaches. A null root
 * does nothing, and views that are neither an ImageView nor a ViewGroup are skipped.
 */
package com.talbeza.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView のユーティリティ
 */
public class ImageViewUtil {

    /**
     * 指定View以下のすべての ImageView から画像を外し、画像への参照を解放する。
     */
    public static void releaseImageViews(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseImageViews(group.getChildAt(i));
            }
        }
    }
}
