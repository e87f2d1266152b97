/*
 * Click handler for the coin purchase button: it closes the drawer menu if it is open, then starts
 * the coin purchase activity from the held activity.
 */
package com.talbeza.android.sh_jumpstore.main;

import android.content.Intent;
import android.view.View;

import com.talbeza.android.sh_jumpstore.coin.CoinPurchaseActivity;

/** コイン購入ボタン用の、押下時に呼び出されるリスナ。 */
public class MainActivity$15 implements View.OnClickListener {
    public final MainActivity activity;

    public MainActivity$15(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // ドロワーメニューを閉じる
        MainActivity.closeDrawerMenuIfOpen(activity);
        // コイン購入画面を起動する
        Intent intent = new Intent(activity, CoinPurchaseActivity.class);
        activity.startActivity(intent);
    }
}
