package com.talbeza.android.sh_jumpstore.util;

import android.view.View;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;

// doneボタンを押したときの動作
public class TutorialTools$3 implements View.OnClickListener {
    public TutorialTools tools;
    public MGDatabaseManager manager;
    public TutorialTools.TutorialDialog dialog;

    @Override
    public void onClick(View view) {
        AdjustEventParameter parameter = new AdjustEventParameter();
        // The event is tracked before closing, so it is recorded even if closing throws.
        AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("Tutorial_complete", parameter);
        // チュートリアルを閉じて完了を通知する
        TutorialTools.close(this.tools, this.manager, this.dialog, 1);
    }
}
