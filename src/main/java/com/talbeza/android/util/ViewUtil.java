/*
 * Static helpers for views. clearListeners walks a tree depth-first and detaches the click,
 * long-click, touch, key and focus listeners from every view. The padding helpers add opposite
 * paddings, and removeFromParent detaches a view from its ViewGroup parent.
 */
package com.talbeza.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

/**
 * View のユーティリティ
 */
public class ViewUtil {

    /** 指定View以下のすべての View からクリック・タッチ等のリスナーを外す。 */
    public static void clearListeners(View view) {
        if (view == null) {
            return;
        }
        // AdapterView はクリックリスナーを受け付けない (項目ごとのリスナーを使う)
        if (!(view instanceof AdapterView)) {
            view.setOnClickListener(null);
        }
        view.setOnLongClickListener(null);
        view.setOnTouchListener(null);
        view.setOnKeyListener(null);
        view.setOnFocusChangeListener(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearListeners(group.getChildAt(i));
            }
        }
    }

    /** 上下のパディングの合計 */
    public static int getViewVerticalPadding(View view) {
        // For example, a top padding of 8 px and a bottom padding of 12 px give 20; the values are
        // in pixels.
        return view.getPaddingTop() + view.getPaddingBottom();
    }

    /** 左右のパディングの合計 */
    public static int getViewHorizontalPadding(View view) {
        return view.getPaddingLeft() + view.getPaddingRight();
    }

    /** 親から View を外す */
    public static void removeFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        // A view with no parent, or whose parent is not a ViewGroup, such as the top of a window's
        // hierarchy, is left as it is.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
