/*
 * A FrameLayout that reports each child addition and removal to one optional listener after the
 * framework's own handling. The callbacks carry no reference to the child, so a listener that
 * needs the child must inspect the layout's children itself.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 子Viewの追加・削除をリスナに通知する FrameLayout。
 */
public class AddAndRemoveViewCatchableFrameLayout extends FrameLayout {

    /** 子Viewの追加・削除の通知を受け取るリスナ */
    public interface OnAddOrRemoveViewListener {
        /** 子Viewが追加された後に呼ばれる */
        void onViewAdded();

        /** 子Viewが削除された後に呼ばれる */
        void onViewRemoved();
    }

    /**
     * The listener is public and nullable; a later setOnAddOrRemoveViewListener call replaces it,
     * and null stops the notifications.
     */
    public OnAddOrRemoveViewListener listener = null;

    public AddAndRemoveViewCatchableFrameLayout(Context context) {
        super(context);
    }

    public AddAndRemoveViewCatchableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddAndRemoveViewCatchableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnAddOrRemoveViewListener(OnAddOrRemoveViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewAdded(View child) {
        // ViewGroup calls this after the child is already in its child list, and the super call
        // lets any hierarchy-change listener hear of the change before this listener does.
        super.onViewAdded(child);
        if (listener != null) {
            listener.onViewAdded();
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (listener != null) {
            listener.onViewRemoved();
        }
    }
}
