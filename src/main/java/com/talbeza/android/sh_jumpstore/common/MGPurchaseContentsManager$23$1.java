/*
 * Handles the coin-balance reply for a coin purchase. It re-finds the item, totals the price of
 * either that item or the manager's requested contents ids, and compares the total with the coin
 * balance. Failures and shortfalls go to postResult with an error code and the affected items, and
 * a single purchase without an account may stop at login guidance. Otherwise the confirmation step
 * is posted to the manager's main handler with the total and the owned coins.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.store.topscreen.LoginGuidanceUtils;

import java.util.ArrayList;
import java.util.List;

public class MGPurchaseContentsManager$23$1 implements CoinManager.GetCoinInfoListener {
    public final String contentsId;
    public final MGPurchaseContentsManager$23 outer;

    public MGPurchaseContentsManager$23$1(MGPurchaseContentsManager$23 outer, String contentsId) {
        this.outer = outer;
        this.contentsId = contentsId;
    }

    @Override
    public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
        final MGOnlineContentsListItem item = MGContentsManager.findItem(this.contentsId);
        if(item != null && item.getIssueSafe() != null) {
            if(response != null && coinInfo != null) {
                CoinManager.CoinManagerResult result = response.getResult();
                // A non-OK coin response is passed on with the response's own code and a list
                // holding just this item.
                if(result != CoinManager.CoinManagerResult.RESULT_OK) {
                    ArrayList buyResult = new ArrayList();
                    buyResult.add(new MGLightContentsListItem(item));
                    MGPurchaseContentsManager$23.postResult(this.outer, response.getCode(), this.contentsId, buyResult);
                    return;
                }

                final int ownedCoins = coinInfo.getSpendableCoins();
                int totalPrice = 0;
                final ArrayList requestedItems = new ArrayList();
                int rewardCoins;
                // A null requested-id list means a single purchase priced by this item. Otherwise
                // ids that are not found are skipped, and the rest are summed and collected; for
                // example ids priced 100 and 50 give 150.
                if(MGPurchaseContentsManager.getRequestedContentIds(this.outer.manager) == null) {
                    totalPrice = Integer.valueOf(item.getIssueSafe()).intValue();
                } else {
                    for (String requestedId : (List<String>) MGPurchaseContentsManager.getRequestedContentIds(this.outer.manager)) {
                        MGOnlineContentsListItem requestedItem = MGContentsManager.findItem(requestedId);
                        if(requestedItem == null) {
                            continue;
                        }

                        totalPrice += Integer.valueOf(requestedItem.getIssueSafe()).intValue();
                        requestedItems.add(new MGLightContentsListItem(requestedItem));
                    }
                }

                boolean hasEnoughRewardCoins = false;
                // Reward coins count only for items with a preview, and only when they cover the
                // whole total; a partial reward balance is never added to spendable coins.
                if(item.hasPreview()) {
                    rewardCoins = coinInfo.getRewardCoins();
                    if(rewardCoins >= totalPrice) {
                        hasEnoughRewardCoins = true;
                    }
                }

                // For example, a total of 150 with 120 owned coins and no covering reward coins
                // posts -28 with the requested items, or with just this item for a single
                // purchase.
                if(!hasEnoughRewardCoins && ownedCoins < totalPrice) {
                    if(MGPurchaseContentsManager.getRequestedContentIds(this.outer.manager) == null) {
                        requestedItems.add(new MGLightContentsListItem(item));
                    }

                    MGPurchaseContentsManager$23.postResult(this.outer, -28, this.contentsId, requestedItems);
                    return;
                }

                // Only a single purchase made with no account checks login guidance, and the
                // purchase is cancelled when the guidance is shown.
                if(MGPurchaseContentsManager.getRequestedContentIds(this.outer.manager) == null &&
                        MGPurchaseContentsManager.getAccountManager(this.outer.manager).getAccount() == null){
                    if(LoginGuidanceUtils.showGuidance(MGPurchaseContentsManager.getCurrentActivity(this.outer.manager))) {
                        MGPurchaseContentsManager$23.cancelPurchase(this.outer, contentsId, item);
                        return;
                    }
                }

                MGPurchaseContentsManager.getMainHandler(this.outer.manager).post(new MGPurchaseContentsManager$23$2(this.outer, this.contentsId, totalPrice, ownedCoins));
                return;
            } else {
                // A null response or coin info is reported as -1 with this item.
                Log.e("PUBLIS", "MGPurchaseContentsManager:requestShowBillingConfirmMessageIfHasEnoughCoins onGetCoinInfo null");
                ArrayList buyResult = new ArrayList();
                buyResult.add(new MGLightContentsListItem(item));
                MGPurchaseContentsManager$23.postResult(this.outer, -1, this.contentsId, buyResult);
            }
        } else {
            // An item that is gone or has no price ends the buy: its pending entry is removed, and
            // its listener, if set, gets -1.
            MGPurchaseContentsManager.BuyContentsInfo buyInfo = MGPurchaseContentsManager.getBuyContentsInfo(this.outer.manager, this.contentsId);
            this.outer.manager.removeBuyContentsInfo(this.contentsId);
            if (buyInfo != null && buyInfo.listener != null) {
                buyInfo.listener.onNotify(0, -1, this.contentsId, null, null);
            }

        }
    }
}
