/*
 * Tints the third layer of a ProgressBar's layered progress drawable with a solid colour.
 */
package com.talbeza.android.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.widget.ProgressBar;

public class ProgressBarUtil {

    public static void setSecondaryColor(ProgressBar progressBar, int color) {
        // Requires a LayerDrawable and leaves drawables with two or fewer layers unchanged. SRC_IN
        // keeps each layer's shape and replaces its colour.
        LayerDrawable layerDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        if (layerDrawable.getNumberOfLayers() > 2) {
            layerDrawable.getDrawable(2).setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN);
        }
    }
}
