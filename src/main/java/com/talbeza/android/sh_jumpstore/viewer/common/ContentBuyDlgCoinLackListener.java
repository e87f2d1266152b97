/*
 * Handles the two buttons of the coin-shortage dialog for one content item. Both buttons record
 * the tap for analytics and send a charge event; the purchase button also queues the coin purchase
 * screen without the shortage message. The public fields dlg and item are set by whoever creates
 * this listener and must be set before either callback runs.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.coin.CoinLackDialog;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

public class ContentBuyDlgCoinLackListener implements CoinLackDialog.CoinLackDialogClickListener {

    /** 所有クラス自体の参照 */
    public ContentBuyDlg dlg;

    /** 課金対象のコンテンツ情報 */
    public MGOnlineContentsListItem item;

    @Override
    public void onCancelled() {
        AnalyticsConfig.analyticsAction.sendEvent(
                "coin",
                "confirm_charge_coin_tap",
                dlg.contentId,
                "cancel",
                null,
                null
        );
        //チャージキャンセルカルテ計測
        dlg.sendChargeEvent(item, "cancel");
    }

    @Override
    public void onPurchaseClicked() {
        AnalyticsConfig.analyticsAction.sendEvent(
                "coin",
                "confirm_charge_coin_tap",
                dlg.contentId,
                "charge",
                null,
                null
        );
        // コイン購入画面表示
        dlg.sendCoinPurchase(false, null);
        // コインチャージカルテの送信
        dlg.sendChargeEvent(item, "ok");
    }
}
