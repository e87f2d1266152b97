/*
 * Shows a horizontally swiping Gallery of adapter items above a row of radio-button dots that mark
 * the current position. Selecting an item in the gallery checks the dot whose view id equals the
 * item's position. A DataSetObserver registered in setAdapter keeps the dots numbered 0..count-1
 * as the adapter grows or shrinks. Touch listeners set on this view are forwarded to the gallery's
 * touches instead, and the observer and listeners are released when the view leaves the window.
 */
package com.talbeza.android.sh_jumpstore.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SpinnerAdapter;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.util.ViewUtil;

public class PreviewView extends LinearLayout{

    /**
     * Holds the listener passed to setOnTouchListener; the gallery's touch handler calls it.
     */
    public OnTouchListener touchListener;
    public DotIndicator dotIndicator = null;
    /**
     * A field initializer runs after the super constructor, so getContext() already returns the
     * context here.
     */
    public PreviewGallery gallery = new PreviewGallery(getContext());
    public SpinnerAdapter adapter;
    /**
     * Kept so that the observer can be unregistered when the adapter is replaced or the view is
     * detached.
     */
    public DataSetObserver adapterObserver;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gallery.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With no listener set, the touch is left unconsumed and the gallery handles it
                // normally.
                if(touchListener == null) return false;

                return touchListener.onTouch(v, event);
            }
        });
        gallery.setSpacing(20);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Dot ids equal gallery positions, so checking by position selects the matching
                // dot.
                dotIndicator.check(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                /* nothing to do */
            }
        });
        gallery.setUnselectedAlpha(1.2f);
        dotIndicator = new DotIndicator(getContext());
        dotIndicator.setGravity(Gravity.CENTER);
        dotIndicator.setBackgroundDrawable(null);
        dotIndicator.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);
        addView(gallery);
        addView(dotIndicator);
    }

    @Override
    public void onDetachedFromWindow() {
        if(adapter != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
        }
        adapterObserver = null;
        adapter = null;

        ViewUtil.clearListeners(this);

        super.onDetachedFromWindow();
    }

    public void setAdapter(SpinnerAdapter adapter) {
        // The gallery receives the new adapter before the old observer is removed. The dots start
        // empty and are created only when the adapter next reports a change.
        gallery.setAdapter(adapter);
        if(this.adapter != null) {
            this.adapter.unregisterDataSetObserver(adapterObserver);
        }
        this.adapter = adapter;
        // Linearlayoutの初期化
        dotIndicator.removeAllViews();
        // 追加されたViewに自動連番でIDを割り振る
        // RadioButtonのIDでGalleryのインデックスとインジケータの位置を紐付けるため
        this.adapter.registerDataSetObserver(adapterObserver = new DataSetObserver(){
            // Number of dots the observer believes exist. It starts at 0 for every new adapter,
            // which is why removeAllViews runs just before.
            public int count = 0;
            @Override
            public void onChanged() {
                // When the adapter shrinks, dots are removed from the front and the remaining ids
                // are renumbered after each removal. For example, going from 5 items to 3 removes
                // two dots and leaves ids 0,1,2.
                if (count > PreviewView.this.adapter.getCount()) {
                    // データを削除された場合はすべてのドットを再設定
                    while (count > PreviewView.this.adapter.getCount()) {
                        // 一度削除するとIDの通番が崩れるので、先頭を削除しては
                        // IDを再設定、という処理を繰り返す
                        dotIndicator.removeViewAt(0);
                        for (int i = 0; i < dotIndicator.getChildCount(); i++) {
                            dotIndicator.getChildAt(i).setId(i);
                        }
                        count--;
                    }
                } else if (count < PreviewView.this.adapter.getCount()) {
                    // データが追加された場合はドットインジケータを追加
                    for (int i = count; i < PreviewView.this.adapter.getCount(); i++) {
                        // When the adapter grows, only the new positions get dots, using ids from
                        // the old count up to the new count minus one.
                        dotIndicator.addDot(i);
                    }
                    // 選択されているインデックス（カーソルの位置）を設定
                    dotIndicator.check(gallery.getSelectedItemPosition());
                }
                // Records the new size even when nothing changed, so that the next notification
                // compares against it.
                count = PreviewView.this.adapter.getCount();
            }
        });
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    public void setSelection(int position) {
        gallery.setSelection(position);
    }
    public int getSelectedPosition() {
        return gallery.getSelectedItemPosition();
    }

    /**
     * Whatever the finger speed, a fling is sent on at ±900 horizontally, with zero and positive
     * speeds mapped to +900, so each fling scrolls a similar distance.
     */
    private static class PreviewGallery extends Gallery {

        public PreviewGallery(Context context) {
            super(context);
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            /* 弾き速度を固定値にする */
            if (velocityX < 0) {
                velocityX = -900;
            } else {
                velocityX = 900;
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * The group and each dot are made non-focusable and non-clickable, so the dots only show the
     * gallery's position and cannot be used to change it.
     */
    private static class DotIndicator extends RadioGroup {
        public DotIndicator(Context context) {
            super(context);
            setFocusable(false);
            setFocusableInTouchMode(false);
            setClickable(false);
            setOrientation(LinearLayout.HORIZONTAL);
        }

        public void addDot(int idx) {
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setFocusable(false);
            radioButton.setFocusableInTouchMode(false);
            radioButton.setClickable(false);
            radioButton.setGravity(Gravity.CENTER);
            radioButton.setButtonDrawable(R.drawable.dot_indicator_btn_list);
            radioButton.setBackgroundDrawable(null);
            radioButton.setPadding(0, 0, 0, 0);
            int dot_width = getContext().getResources().getDrawable(R.drawable.dot_indicator_btn_list).getMinimumWidth();
            // 内側に12pxほど余白を設けることでインジケータ全体の位置調整をする
            radioButton.setLayoutParams(new RadioGroup.LayoutParams(dot_width + 12, LayoutParams.WRAP_CONTENT));
            // The view id is the gallery position; check(position) and the renumbering in the
            // observer both rely on this.
            radioButton.setId(idx);
            addView(radioButton);
        }
    }
}
