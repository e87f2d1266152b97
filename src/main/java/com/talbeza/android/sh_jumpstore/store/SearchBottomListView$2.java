package com.talbeza.android.sh_jumpstore.store;

import android.view.MotionEvent;
import android.view.View;

/**
 * Requests child focus for the touched view while the touch moves.
 */
public class SearchBottomListView$2 implements View.OnTouchListener {
    public final SearchBottomListView owner;

    public SearchBottomListView$2 (SearchBottomListView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            owner.requestChildFocus(v, v);
        }
        return false;
    }
}
