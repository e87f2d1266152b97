/*
 * Passes the new-title badge callback on to the activity's static showNewTitleBadge helper, with
 * no condition or state of its own.
 */
package com.talbeza.android.sh_jumpstore.main;

/** バッヂ表示のリスナー */
public class MainActivity$28 implements MainActivity.ListenerForShowBadgeOfNewTitle {
    public final MainActivity activity;

    public MainActivity$28(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowBadge() {
        // Forwards the new-title badge notification to showNewTitleBadge.
        MainActivity.showNewTitleBadge(activity);
    }
}
