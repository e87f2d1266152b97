/*
 * Click handler for the top-screen bookshelf button: it starts the bookshelf activity, then
 * records a top-screen analytics event for the button with the remaining event fields null.
 */
package com.talbeza.android.sh_jumpstore.main;

import android.content.Intent;
import android.view.View;

import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.bookshelf.ShelfActivity;

public class MainActivity$22 implements View.OnClickListener {
    public final MainActivity activity;

    public MainActivity$22(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // 本棚画面起動
        Intent intent = new Intent(activity, ShelfActivity.class);
        activity.startActivity(intent);

        AnalyticsConfig.analyticsAction.sendEvent("top", "bookshelf_bt", null, null, null, null);
    }
}
