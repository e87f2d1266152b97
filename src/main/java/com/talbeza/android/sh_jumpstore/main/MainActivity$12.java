/*
 * Handles a request to refresh rental notification icons by posting work to the activity's main
 * handler. The medal update with the cached coin info and the optional callback therefore run
 * later on that handler's looper, not inside the caller.
 */
package com.talbeza.android.sh_jumpstore.main;

import com.talbeza.android.sh_jumpstore.store.StoreUtils;

/** レンタル通知アイコンの更新要求を受け取るリスナー。 */
public class MainActivity$12 implements StoreUtils.TabRentalNotityIconListener {
    public final MainActivity activity;

    public MainActivity$12(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void registerRentalIconListener(final StoreUtils.RentalNotityIconListener iconListener) {
        MainActivity.getMainHandler(activity).post(new Runnable() {
            @Override
            public void run() {
                MainActivity.triggerMedalUpdate(activity, MainActivity.getCoinManager(activity).getCachedCoinInfo());
                // A null listener still gets the medal update; only the callback is skipped.
                if (iconListener == null) {
                    return;
                }
                iconListener.onRentalIconUpdate();
            }
        });
    }
}
