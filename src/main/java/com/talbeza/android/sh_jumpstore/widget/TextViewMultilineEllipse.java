/*
 * Each of the three constructors sets end truncation after the superclass has applied any XML
 * attributes, so an ellipsize value given in layout XML is always replaced by END.
 */
package com.talbeza.android.sh_jumpstore.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 複数行表示で、最終行に収まらない文字列の末尾を「…」で省略する TextView
 */
public class TextViewMultilineEllipse extends TextView {

    public TextViewMultilineEllipse(Context context) {
        super(context);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public TextViewMultilineEllipse(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public TextViewMultilineEllipse(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
