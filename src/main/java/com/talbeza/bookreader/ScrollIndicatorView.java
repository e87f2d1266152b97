/*
 * Draws a scroll indicator, centred in the view, only the first time each sheet is reported
 * through setSheetStatus after forgetSheetIds. mShownSheetIds remembers which sheets were already
 * shown. updateStatus sizes the drawables from the stored view size and marks them visible. onDraw
 * draws the horizontal indicator when horizontal scrolling is possible, otherwise the vertical
 * one. Bounds are recalculated only through updateStatus, so setViewSize should come before
 * setSheetStatus or a setter.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

/**
 * ScrollIndicatorをDrawする<code>View</code>
 * ScrollIndicatorはスクロールバーのことで、スクロール可能領域を表すための領域。
 */
public class ScrollIndicatorView extends View {
    /** 表示すべきインジケータ(DrawとかBoundsとかをもっているクラス) */
    @Nullable
    public Drawable mVerticalScrollIndicator;
    /**
     * Drawn in preference to the vertical indicator whenever horizontal scrolling is set.
     */
    @Nullable
    public Drawable mHorizontalScrollIndicator;
    /** インジケータ表示可能かどうか */
    public boolean mIsVisible;
    /** 'mIsIndicatorUpdated'が'false'の場合、ふたたびインジケータ表示状態に更新必要 */
    public boolean mIsIndicatorUpdated;

    //スクロールインジケータが表示されたviewのscrollIdを管理する。
    public final Set<String> mShownSheetIds = new HashSet<>();

    /**
     * Used to centre the indicators; changing these alone does not move existing bounds.
     */
    public int mViewWidth;
    public int mViewHeight;
    /**
     * Both flags are replaced on each setSheetStatus call.
     */
    public boolean mIsVerticalScrollable;
    public boolean mIsHorizontalScrollable;

    /**
     * Seeds the shown-id set, so that a null sheet id counts as already shown.
     */
    public ScrollIndicatorView(Context context) {
        super(context);
        forgetSheetIds();
    }

    /**
     * Detaches the callback and cancels anything scheduled, so a replaced drawable can no longer
     * invalidate or animate this view.
     */
    private void dispose(@Nullable Drawable drawable) {
        if (drawable == null) {
            return;
        }
        drawable.setCallback(null);
        unscheduleDrawable(drawable);
    }

    /**
     * Passing the current instance does nothing. Otherwise the indicator stays hidden until the
     * next setSheetStatus, because mIsVisible is cleared and updateStatus then only sets bounds.
     */
    public void setHorizontalScrollIndicator(@NonNull Drawable t) {
        if (t == mHorizontalScrollIndicator) {
            return;
        }
        mIsIndicatorUpdated = false;
        mIsVisible = false;
        dispose(mHorizontalScrollIndicator);
        mHorizontalScrollIndicator = t;
        mHorizontalScrollIndicator.setCallback(this);
        updateStatus();
    }

    public void setVerticalScrollIndicator(@NonNull Drawable t) {
        if (t == mVerticalScrollIndicator) {
            return;
        }
        mIsIndicatorUpdated = false;
        mIsVisible = false;
        dispose(mVerticalScrollIndicator);
        mVerticalScrollIndicator = t;
        mVerticalScrollIndicator.setCallback(this);
        updateStatus();
    }

    /**
     * 現在表示しているscroll viewのscrollId.
     *
     * 本メソッドを呼び出したあとにも、現在表示しているviewでインジケータ表示したviewが存在すると表示したままの状態(表示させない)にする。
     * 表示しているviewが切り替わったときは、新しく表示したviewのscrollId(引数)に上記viewのscrollIdがあるかどうかでインジケータを表示するかどうかがわかる。
     *
     * @param sheetId 新しく表示したviewのscrollId
     */
    public void setSheetStatus(String sheetId, boolean isVerticalScrollable, boolean isHorizontalScrollable) {
        mIsIndicatorUpdated = false;
        // Set.add returns true only for an id not yet recorded. Example: "a" makes the indicator
        // visible, a second "a" hides it, and "b" shows it again.
        mIsVisible = mShownSheetIds.add(sheetId);
        mIsVerticalScrollable = isVerticalScrollable;
        mIsHorizontalScrollable = isHorizontalScrollable;
        updateStatus();
        // Redraws so the indicator appears, or is removed when not visible.
        invalidate();
    }

    public void setViewSize(int viewWidth, int viewHeight) {
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        // Hides the indicator until the next setSheetStatus, but leaves the drawable bounds at
        // their old size.
        mIsVisible = false;
        invalidate();
    }

    /**
     * スクロールviewのscrollIdを初期化
     */
    public void forgetSheetIds() {
        mShownSheetIds.clear();
        // Recording null means a null sheet id never shows the indicator.
        mShownSheetIds.add(null);
        mIsIndicatorUpdated = false;
    }

    private void updateStatus() {
        // Once a drawable has been made visible, nothing is recalculated until a setter or
        // forgetSheetIds clears the flag.
        if (mIsIndicatorUpdated) {
            return;
        }

        updateStatus(mHorizontalScrollIndicator, mIsHorizontalScrollable);
        updateStatus(mVerticalScrollIndicator, mIsVerticalScrollable);
    }
    private void updateStatus(Drawable drawable, boolean isScrollable) {
        if (drawable == null) {
            return;
        }
        updateIndicatorBounds(drawable);
        // Bounds are set even when the indicator is hidden or the view cannot scroll.
        if (!mIsVisible || !isScrollable) {
            return;
        }
        // The second argument restarts the drawable, for example an animation it runs.
        drawable.setVisible(true, true);
        mIsIndicatorUpdated = true;
    }

    private void updateIndicatorBounds(Drawable scrollIndicator) {
        int width = scrollIndicator.getIntrinsicWidth();
        int height = scrollIndicator.getIntrinsicHeight();
        // A negative intrinsic size means the drawable has none, so it fills the view. Otherwise
        // it is centred: a 100x40 drawable in a 1080x1920 view gets bounds 490, 940, 590, 980.
        if (width < 0 || height < 0) {
            //幅，高さの情報ないときはビュー全体
            scrollIndicator.setBounds(0, 0, mViewWidth, mViewHeight);
        }
        else {
            int left = (mViewWidth - width) / 2;
            int top = (mViewHeight - height) / 2;
            int right = left + width;
            int bottom = top + height;
            scrollIndicator.setBounds(left, top, right, bottom);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mIsVisible) {
            return;
        }
        // At most one indicator is drawn, even if both directions can scroll.
        if (mIsHorizontalScrollable) {
            if (mHorizontalScrollIndicator != null) {
                mHorizontalScrollIndicator.draw(canvas);
            }
        } else if (mIsVerticalScrollable) {
            if (mVerticalScrollIndicator != null) {
                mVerticalScrollIndicator.draw(canvas);
            }
        }
    }

    @Override
    public boolean verifyDrawable(@NonNull Drawable who) {
        if (who.equals(mHorizontalScrollIndicator)) {
            return true;
        }
        if (who.equals(mVerticalScrollIndicator)) {
            return true;
        }
        return super.verifyDrawable(who);
    }
}
