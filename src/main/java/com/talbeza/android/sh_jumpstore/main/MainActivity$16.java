/*
 * Click handler that closes the drawer if it is open and starts the account authentication
 * activity. The start-scene extra tells that screen which scene to begin with.
 */
package com.talbeza.android.sh_jumpstore.main;

import android.content.Intent;
import android.view.View;

import com.talbeza.android.sh_jumpstore.preference.AccountAuthActivity;

/** 会員認証ボタン用のリスナ。 */
public class MainActivity$16 implements View.OnClickListener {
    public final MainActivity activity;

    public MainActivity$16(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // ドロワーメニューを閉じる
        MainActivity.closeDrawerMenuIfOpen(activity);
        // 認証画面に遷移
        Intent intent = new Intent(activity, AccountAuthActivity.class);
        intent.putExtra("intentextra_start_scene", "com-access-signin");
        activity.startActivity(intent);
    }
}
