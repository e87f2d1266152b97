/*
 * Refreshes the activity's alarms for the captured items, and is skipped once the activity is
 * finishing so that no update runs after it starts closing.
 */
package com.talbeza.android.sh_jumpstore.store;

import java.util.List;

public class SeriesRentalActivity$20 implements Runnable {
    public final SeriesRentalActivity activity;
    public final List items;

    public SeriesRentalActivity$20(SeriesRentalActivity activity, List items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        activity.updateAlarm(items);
    }
}
