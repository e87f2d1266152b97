package com.talbeza.android.sh_jumpstore.util;

import android.view.View;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;

/**
 * skipを押したときの動作
 */
public class TutorialTools$4 implements View.OnClickListener {
    public TutorialTools tools;
    public MGDatabaseManager manager;
    public TutorialTools.TutorialDialog dialog;

    @Override
    public void onClick(View view) {
        // The pager must be read before close, because close sets it to null.
        int currentItem = TutorialTools.getPager(this.tools).getCurrentItem();
        // getCurrentItem is 0-based; after is the 1-based page the user skipped from, e.g. 2 when
        // the second page is showing.
        int after = currentItem + 1;
        // 閉じる
        TutorialTools.close(this.tools, this.manager, this.dialog, 0);
        AdjustEventParameter parameter = new AdjustEventParameter();
        parameter.setCallbackParam3(String.valueOf(after));
        AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("Tutorial_skip", parameter);
    }
}
