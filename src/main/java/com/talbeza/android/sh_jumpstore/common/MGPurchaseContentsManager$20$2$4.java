/*
 * Posted to the main handler to report the sync outcome to the UI. A no-update result is passed on
 * with the fixed value 3. Every other result passes the connection code received; for example,
 * RESULT_OK after code 0 passes 0.
 */
package com.talbeza.android.sh_jumpstore.common;

import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result;

public class MGPurchaseContentsManager$20$2$4 implements Runnable {
    public final MGPurchaseContentsManager$20$2 outer;
    public final Result result;
    public final int code;

    public MGPurchaseContentsManager$20$2$4(MGPurchaseContentsManager$20$2 outer, Result result, int code) {
        this.outer = outer;
        this.result = result;
        this.code = code;
    }

    @Override
    public void run() {
        if (result == Result.RESULT_OK_NOUPDATE) {
            outer.outer.this$0.notifyContentListReceived(false, false, true, true, 3);
        } else {
            outer.outer.this$0.notifyContentListReceived(false, false, true, true, code);
        }
    }
}
