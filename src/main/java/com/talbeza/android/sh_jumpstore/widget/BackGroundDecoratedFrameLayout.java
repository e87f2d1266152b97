/*
 * A frame layout with a fixed white background that, when inflated from XML, adds a linear layout
 * inflated from its own resource as its only child, reachable through innerLayout.
 */
package com.talbeza.android.sh_jumpstore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talbeza.android.sh_jumpstore.R;

public class BackGroundDecoratedFrameLayout extends FrameLayout {

    public final LinearLayout innerLayout;

    public BackGroundDecoratedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 子のLinearLayoutを追加する
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the layout attributes on the resource's root element are not applied.
        innerLayout = (LinearLayout) inflater.inflate(R.layout.background_decoreted_frame_layout, null);
        addView(innerLayout);

        // 色は白固定
        setBackgroundResource(R.color.white);
    }

    public void reset() {
        // 何もしない
    }
}
