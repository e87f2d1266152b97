/*
 * Click handler for the drawer menu button: it opens the drawer, then sends a top-screen analytics
 * event for the menu button with the remaining fields null.
 */
package com.talbeza.android.sh_jumpstore.main;

import android.view.View;

import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;

/** ドロワーメニューを開くボタン用の、押下時に呼び出されるリスナ。 */
public class MainActivity$19 implements View.OnClickListener {
    public final MainActivity activity;

    public MainActivity$19(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.openDrawerMenu(activity);
        AnalyticsConfig.analyticsAction.sendEvent("top", "menu_bt", null, null, null, null);
    }
}
