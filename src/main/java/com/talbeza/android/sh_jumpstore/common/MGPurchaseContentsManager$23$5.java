/*
 * Handles the checkout of a bulk request: it maps the raw response code and queues processing
 * through postResult, keyed by the originating id rather than the comma-joined id list.
 */
package com.talbeza.android.sh_jumpstore.common;

import java.util.List;

public class MGPurchaseContentsManager$23$5 implements MGPurchaseContentsManager.ConnectCoinCheckoutsListener {
    public final MGPurchaseContentsManager$23 parent;
    public final String contentsId;

    public MGPurchaseContentsManager$23$5(MGPurchaseContentsManager$23 parent, String str) {
        this.parent = parent;
        this.contentsId = str;
    }

    @Override
    public void onCoinCheckoutsCompleted(MGConnectionManager.MGResponse response, List<MGLightContentsListItem> list) {
        int resultCode = MGConnectionManager.getResultCode(response.resultCode);
        MGPurchaseContentsManager$23.postResult(this.parent, resultCode, this.contentsId, list);
    }
}
