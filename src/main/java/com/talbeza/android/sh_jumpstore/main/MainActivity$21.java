/*
 * Receives the result of the initial-settings dialog. On a true result all preferences are applied
 * at once, and 300 milliseconds later, through the activity's main handler, a short toast confirms
 * completion; a false result or a cancel does nothing.
 */
package com.talbeza.android.sh_jumpstore.main;

import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.preference.PublisPreferenceManager;

/** 初期設定ダイアログの結果を受け取るリスナ。 */
public class MainActivity$21 implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    public final MainActivity activity;

    public MainActivity$21(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean result) {
        if (result == false) {
            return;
        }

        PublisPreferenceManager.getInstance().applyAllPreferences();
        MainActivity.getMainHandler(activity).postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.setting_initsetting_completed, Toast.LENGTH_SHORT).show();
            }
        }, 300);
    }

    @Override
    public void onCancel() {
    }
}
