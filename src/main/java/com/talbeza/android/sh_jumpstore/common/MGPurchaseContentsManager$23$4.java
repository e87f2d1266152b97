/*
 * Maps the response's raw code with MGConnectionManager.getResultCode and passes it, with the
 * stored id and returned items, to postResult, which queues result processing on the manager's
 * main handler.
 */
package com.talbeza.android.sh_jumpstore.common;

import java.util.List;

/**
 * Forwards the coin checkout result of a single content purchase.
 */
public class MGPurchaseContentsManager$23$4 implements MGPurchaseContentsManager.ConnectCoinCheckoutsListener {
    public final MGPurchaseContentsManager$23 parent;
    public final String contentsId;

    public MGPurchaseContentsManager$23$4(MGPurchaseContentsManager$23 parent, String str) {
        this.parent = parent;
        this.contentsId = str;
    }

    @Override
    public void onCoinCheckoutsCompleted(MGConnectionManager.MGResponse response, List<MGLightContentsListItem> items) {
        int resultCode = MGConnectionManager.getResultCode(response.resultCode);
        MGPurchaseContentsManager$23.postResult(parent, resultCode, contentsId, items);
    }
}
