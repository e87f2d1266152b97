/*
 * Receives the coin balance fetched by checkCoinsAndBuy or checkCoinsAndShow and decides whether
 * to send the user to coin purchase or on to the purchase confirmation. With checkOnClick false
 * the decision is made at once; with true the confirmation dialog is shown and the decision runs
 * when its positive button is tapped. Missing data or an unknown item closes the dialog, and a
 * non-OK result shows an error with the response code.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.store.topscreen.LoginGuidanceUtils;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.ReaderActivity;

/**
 * コイン情報を受け取り、コイン不足ならコイン購入画面に誘導し、そうでなければ購入確認ダイアログを表示するリスナ
 */
public class ContentBuyDlgCoinInfoListener implements CoinManager.GetCoinInfoListener {
    public final ContentBuyDlg dlg;
    public final boolean checkOnClick;

    public ContentBuyDlgCoinInfoListener(ContentBuyDlg dlg, boolean checkOnClick) {
        this.dlg = dlg;
        this.checkOnClick = checkOnClick;
    }

    @Override
    public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
        // A null response or coin info, and an unknown item or one with no coin price, both end in
        // sendClose.
        if (response != null && coinInfo != null) {
            final MGOnlineContentsListItem item = MGContentsManager.findItem(this.dlg.contentId);
            if (item != null && item.getIssueSafe() != null) {
                if (response.getResult() != CoinManager.CoinManagerResult.RESULT_OK) {
                    this.dlg.sendErrorCode(response.getCode());
                    return;
                }
                final int sbcoin = coinInfo.getSpendableCoins();
                // The coin price is parsed with Integer.valueOf, which throws on a non-numeric
                // price.
                final int price = Integer.valueOf(item.getIssueSafe());
                // Reward coins count only for items with a preview. For example, price 100,
                // spendable 80 and reward 120 gives enough=true with a preview, so the purchase
                // proceeds; without a preview the result is 80 < 100, a coin shortage.
                final boolean enough = item.hasPreview() && coinInfo.getRewardCoins() >= price;
                if (this.checkOnClick) {
                    // ボタン押下時にコイン不足かどうかを判定する
                    this.dlg.showDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The same rule as the immediate branch, evaluated with the values
                            // captured when the coin info arrived and not refreshed at tap time.
                            if (!enough && sbcoin < price) {
                                ContentBuyDlg.showCoinLack(dlg, item);
                            } else {
                                // ログイン案内を表示した場合は購入しない
                                if (!item.hasPreview() && dlg.accountManager.getAccount() == null
                                        && LoginGuidanceUtils.showGuidance(dlg.context)) {
                                    return;
                                }
                                dlg.buyConfirmListener.onClick(dialog, which);
                            }
                            // The last-page purchase is tracked after either outcome, but only
                            // when the viewer is a ReaderActivity.
                            Context context = dlg.context;
                            if (context != null && context instanceof ReaderActivity) {
                                ((ReaderActivity) context).trackPurchaseAction(item, "last");
                            }
                        }
                    });
                } else if (!enough && sbcoin < price) {
                    ContentBuyDlg.showCoinLack(this.dlg, item);
                } else {
                    // ログイン案内を表示した場合は購入確認ダイアログを表示しない
                    if (!item.hasPreview() && this.dlg.accountManager.getAccount() == null
                            && LoginGuidanceUtils.showGuidance(this.dlg.context)) {
                        return;
                    }
                    this.dlg.showPurchaseDialog();
                }
                return;
            }
            this.dlg.sendClose();
            return;
        }
        Log.e("PUBLIS", "ContentBuyDlg::showIfHasEnoughCoinsToBuyContent onGetCoinInfo null");
        this.dlg.sendClose();
    }
}
