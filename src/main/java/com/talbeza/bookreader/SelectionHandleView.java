/*
 * A View that draws up to two selection handles, start and end, onto its canvas. drawHandle and
 * clearHandle change the stored fields and call invalidate, so onDraw repaints from those fields.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.Nullable;

public class SelectionHandleView extends View {

    @Nullable
    public SelectionHandle mStartHandle;
    @Nullable
    public SelectionHandle mEndHandle;
    @Nullable
    public SelectionHandleParameters mStartParameters;
    @Nullable
    public SelectionHandleParameters mEndParameters;

    public SelectionHandleView(Context context) {
        super(context);
    }

    /**
     * Only the handles are nulled and the parameters are kept. onDraw needs both to be non-null,
     * so nothing is drawn until drawHandle sets new handles.
     */
    public void clearHandle() {
        mStartHandle = null;
        mEndHandle = null;
        invalidate();
    }

    /**
     * 開始文字選択ハンドル・終了選択ハンドルを描画する。
     * @param startHandle 開始選択ハンドル
     * @param startParameters 開始選択ハンドルのParameters
     * @param endHandle 終了選択ハンドル
     * @param endParameters 終了選択ハンドルのParameters
     */
    public void drawHandle(@Nullable SelectionHandle startHandle, @Nullable SelectionHandleParameters startParameters,
                               @Nullable SelectionHandle endHandle, @Nullable SelectionHandleParameters endParameters) {
        mStartHandle = startHandle;
        mStartParameters = startParameters;
        mEndHandle = endHandle;
        mEndParameters = endParameters;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each handle is checked on its own, so one can be drawn while the other is absent. The
        // start is painted first, so the end is drawn over it where they overlap.
        if (mStartHandle != null && mStartParameters != null) {
            mStartHandle.draw(canvas, mStartParameters);
        }
        if (mEndHandle != null && mEndParameters != null) {
            mEndHandle.draw(canvas, mEndParameters);
        }
    }
}
