/*
 * A CoverImageView whose size is set from layout attributes. When both maxWidth and maxHeight are
 * given, it measures itself to the largest size that fits the drawable inside that box at the
 * drawable's own aspect ratio. Otherwise, or with no drawable, it measures like a plain ImageView.
 */
package com.talbeza.android.sh_jumpstore.store.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.talbeza.android.sh_jumpstore.R;

public class AdjustableCoverImageView extends CoverImageView {
    /**
     * A zero in either field turns the fitting off. Both are read in pixels from the
     * AdjustableCoverImageView styleable.
     */
    public int maxWidth;
    public int maxHeight;

    public AdjustableCoverImageView(Context context) {
        this(context, null);
    }

    public AdjustableCoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.maxWidth = 0;
        this.maxHeight = 0;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AdjustableCoverImageView);
            this.maxWidth = typedArray.getDimensionPixelOffset(1, 0);
            this.maxHeight = typedArray.getDimensionPixelOffset(0, 0);
            typedArray.recycle();
        }
    }

    @Override // android.widget.ImageView, android.view.View
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (this.maxWidth != 0 && this.maxHeight != 0) {
            // Fit the drawable inside maxWidth x maxHeight keeping its aspect ratio.
            double maxAspect = (1.0d * this.maxWidth) / this.maxHeight;
            int d_w = drawable.getIntrinsicWidth();
            int d_h = drawable.getIntrinsicHeight();
            double drawableAspect = (1.0d * d_w) / d_h;
            // A drawable wider than the box is limited by width, otherwise by height. With a
            // 200x100 box, a 300x100 drawable gives 200x66 and a 100x100 drawable gives 100x100.
            // The parent's measure specs are not consulted on this path.
            if (drawableAspect > maxAspect) {
                d_w = this.maxWidth;
                d_h = (int) (d_w / drawableAspect);
            } else {
                d_h = this.maxHeight;
                d_w = (int) (d_h * drawableAspect);
            }
            setMeasuredDimension(d_w, d_h);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
