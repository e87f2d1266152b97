/*
 * A LinearLayout that tells one optional listener whenever its size changes, after LinearLayout
 * has handled the change.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * サイズの変化をリスナに通知する LinearLayout。
 */
public class SizeChangeCatchableLinearLayout extends LinearLayout {

    /** サイズ変化の通知を受け取るリスナ */
    public interface OnSizeChangedListener {
        /** サイズが変わった後に呼ばれる */
        void onSizeChanged();
    }

    public OnSizeChangedListener listener = null;

    public SizeChangeCatchableLinearLayout(Context context) {
        super(context);
    }

    public SizeChangeCatchableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeChangeCatchableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            // The new and old sizes are not passed on; getWidth and getHeight already return the
            // new size at this point, so a listener can read the size from the layout.
            listener.onSizeChanged();
        }
    }
}
