package com.talbeza.android.sh_jumpstore;

/**
 * リワード広告（オファーウォール）のページを表示する画面。
 * CoinManager#startRewardActivityWithAdNetwork が、Intent の data にページの URL、
 * extra "extra" に DefaultWebActivity の表示設定を入れて起動する。
 */
public class RewardActivity extends DefaultWebActivity {

    @Override
    public void onPause() {
        super.onPause();
        // 獲得したコインを次回の取得で反映させるため、画面を閉じるときにキャッシュを破棄する
        if (isFinishing()) {
            coinManager.resetCoinInfoCache();
        }
    }
}
