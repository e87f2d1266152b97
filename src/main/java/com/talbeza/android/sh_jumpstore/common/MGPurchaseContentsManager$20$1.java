/*
 * Reports a received content list to notifyContentListReceived with the fixed arguments true,
 * true, false, false and 0.
 */
package com.talbeza.android.sh_jumpstore.common;

public class MGPurchaseContentsManager$20$1 implements Runnable {
    public final MGPurchaseContentsManager$20 outer;

    public MGPurchaseContentsManager$20$1(MGPurchaseContentsManager$20 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.this$0.notifyContentListReceived(true, true, false, false, 0);
    }
}
