/*
 * Shows a full-screen dialog that loops a frame animation while loading: onCreate inflates the
 * layout and starts the image's animation, and onStart stretches the window to fill the screen.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.talbeza.android.sh_jumpstore.R;

/**
 * ローディングの進行状況を表す画像を再生するダイアログ
 */
public class LoadingAnimationDialog extends Dialog {

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public LoadingAnimationDialog(@NonNull Context context) {
        // The full-screen theme hides the title bar and status bar.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading_animation);
        final ImageView loadingAnimationImage = (ImageView)findViewById(R.id.iv_loading);
        // The cast needs the layout's iv_loading image to hold an animation-list drawable, or it
        // throws ClassCastException.
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingAnimationImage.getDrawable();
        // Loops the frames instead of stopping on the last one.
        animationDrawable.setOneShot(false);
        animationDrawable.start();
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        super.onStart();
        // Makes the window fill the screen in both width and height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
