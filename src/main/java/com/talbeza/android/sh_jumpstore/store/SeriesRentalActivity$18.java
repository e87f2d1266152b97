package com.talbeza.android.sh_jumpstore.store;

import android.view.MotionEvent;
import android.view.View;

public class SeriesRentalActivity$18 implements View.OnTouchListener {
    public SeriesRentalActivity$18(SeriesRentalActivity activity) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes only ACTION_MOVE, blocking drag scrolling while taps and other events pass
        // through.
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }
}
