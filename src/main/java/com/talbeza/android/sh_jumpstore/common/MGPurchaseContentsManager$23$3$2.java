/*
 * Reacts to the two buttons of a coin-shortage dialog raised during a content purchase, reading
 * the outcome data from the enclosing result runnable held in parent. Both handlers log a
 * confirm_charge_coin_tap analytics event for parent.contentsId, drop activity from the manager's
 * foreground activities, report an outcome, and then tell the manager's lack-coin click listener
 * which button was pressed. Cancel reports -7; charge reports parent.resultCode, using the same
 * item-count rule as the result runnable.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.app.Activity;

import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.coin.CoinLackDialog;

import java.util.List;

public class MGPurchaseContentsManager$23$3$2 implements CoinLackDialog.CoinLackDialogClickListener {
    public Activity activity;
    public MGOnlineContentsListItem item;
    public MGTaskManager.ConnectionNotifyListener listener;
    public List items;
    public MGPurchaseContentsManager$23$3 parent;

    @Override
    public void onCancelled() {
        AnalyticsConfig.analyticsAction.sendEvent("coin", "confirm_charge_coin_tap", this.parent.contentsId, "cancel", (String) null, (Long) null);
        if (this.activity != null) {
            MGPurchaseContentsManager.getForegroundActivities(this.parent.parent.manager).remove(this.activity);
        }
        // Cancel discards the pending purchase record for the content before reporting -7 through
        // notifyPurchaseResult.
        this.parent.parent.manager.removeBuyContentsInfo(this.parent.contentsId);
        MGPurchaseContentsManager.notifyPurchaseResult(this.parent.parent.manager, -7, this.item, (MGLightContentsListItem) null, this.listener);
        if (MGPurchaseContentsManager.getLackCoinClickListener(this.parent.parent.manager) != null) {
            MGPurchaseContentsManager.getLackCoinClickListener(this.parent.parent.manager).onCancelClicked();
        }
    }

    @Override
    public void onPurchaseClicked() {
        AnalyticsConfig.analyticsAction.sendEvent("coin", "confirm_charge_coin_tap", this.parent.contentsId, "charge", (String) null, (Long) null);
        if (this.activity != null) {
            MGPurchaseContentsManager.getForegroundActivities(this.parent.parent.manager).remove(this.activity);
        }
        // With no returned items the bare result is reported. Exactly one item outside a bulk
        // request is passed itself, in the else branch. Anything else unlocks the requested ids
        // and notifies with a list.
        if (this.parent.items == null || this.parent.items.size() == 0) {
            MGPurchaseContentsManager.notifyPurchaseResult(this.parent.parent.manager, this.parent.resultCode, this.item, (MGLightContentsListItem) null, this.listener);
        } else if (this.parent.items.size() != 1 || MGPurchaseContentsManager.getRequestedContentIds(this.parent.parent.manager) != null) {
            // resetItems unlocks each requested content and clears its download error before any
            // listener hears the result.
            this.parent.parent.resetItems(MGPurchaseContentsManager.getRequestedContentIds(this.parent.parent.manager));
            if (this.listener != null) {
                // The caller's listener gets this object's own items field as the list, while the
                // manager-wide listener below gets no list.
                this.listener.onNotify(0, this.parent.resultCode, this.item.contentsId, (MGLightContentsListItem) null, this.items);
            }
            if (MGPurchaseContentsManager.getConnectionNotifyListener(this.parent.parent.manager) != null) {
                MGPurchaseContentsManager.getConnectionNotifyListener(this.parent.parent.manager).onNotify(0, this.parent.resultCode, this.parent.contentsId, (MGLightContentsListItem) null, (List) null);
            }
        } else {
            MGPurchaseContentsManager.notifyPurchaseResult(this.parent.parent.manager, this.parent.resultCode, this.item, (MGLightContentsListItem) this.parent.items.get(0), this.listener);
        }
        if (MGPurchaseContentsManager.getLackCoinClickListener(this.parent.parent.manager) != null) {
            MGPurchaseContentsManager.getLackCoinClickListener(this.parent.parent.manager).onChargeClicked();
        }
    }
}
