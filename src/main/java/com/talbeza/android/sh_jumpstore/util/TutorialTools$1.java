package com.talbeza.android.sh_jumpstore.util;

import android.content.DialogInterface;

/**
 * チュートリアルのダイアログがキャンセルされた時の後始末
 */
public class TutorialTools$1 implements DialogInterface.OnCancelListener {
    public TutorialTools tools;

    @Override
    public void onCancel(DialogInterface dialog) {
        // Observers receive false, unlike the true sent when dismissDialog completes normally.
        TutorialTools.notifyListeners(this.tools, false);
        // Unlike dismissTutorial, this path does not write ALREADY_SHOWN_TUTORIAL, does not clear
        // the pager listener or contents, and sends no broadcast.
        if (TutorialTools.getDialog(this.tools) != null) {
            TutorialTools.TutorialDialog dialog2 = TutorialTools.getDialog(this.tools).get();
            // リークを防止したいので既存のダイアログを捨てる
            TutorialTools.setDialog(this.tools, null);
        }
        TutorialTools.getCircles(this.tools).clear();
        TutorialTools.setPager(this.tools, null);
        TutorialTools.setFinishButton(this.tools, null);
        TutorialTools.setSkipView(this.tools, null);
        TutorialTools.getImageIds(this.tools).clear();
        if (TutorialTools.getAdapter(this.tools) != null) {
            TutorialTools.getAdapter(this.tools).notifyDataSetChanged();
            TutorialTools.setAdapter(this.tools, null);
        }
        if (TutorialTools.instance != null) {
            TutorialTools tmp = TutorialTools.instance.get();
            TutorialTools.instance = null;
        }
    }
}
