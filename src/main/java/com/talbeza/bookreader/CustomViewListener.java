package com.talbeza.bookreader;

import android.view.View;

import androidx.annotation.NonNull;

import java.util.EventListener;

/**
 * This listening class is used to show/hide custom views displayed by HTML contents.
 */

public interface CustomViewListener extends EventListener {


    /**
     * Called when an HTML content is going to show custom view.
     *
     * @param customView view of custom content document
     * @param callback   callback which is called when the custom view is no longer needed.
     */
    void onShowCustomView(
            @NonNull View customView,
            @NonNull CustomViewHiddenCallback callback
    );

    /**
     * Called when an HTML content is going to hide custom view.
     */
    void onHideCustomView();
}
