/*
 * Contents-list pass run after a restore-related result: every item whose locked flag is set is
 * unlocked and has its download error reset, and any pending buy entry for it is reported to its
 * listener and removed.
 */
package com.talbeza.android.sh_jumpstore.common;

import java.util.List;

public class MGPurchaseContentsManager$22$2 implements MGContentsManager.ContentsListOperationRunner {
    public final int resultCode;
    public final MGPurchaseContentsManager$22 outer;

    public MGPurchaseContentsManager$22$2(MGPurchaseContentsManager$22 outer, int resultCode) {
        this.outer = outer;
        this.resultCode = resultCode;
    }

    @Override
    public int run(List<MGOnlineContentsListItem> contentsList) {
        for (MGOnlineContentsListItem item : contentsList) {
            if (item.isLockedSafe()) {
                item.setLockedSafe(false);
                item.resetDownloadError();
                MGPurchaseContentsManager.BuyContentsInfo buyInfo = MGPurchaseContentsManager.getBuyContentsInfo(outer.outer, item.contentsId);
                // Items without a buy entry are still unlocked and reset; only the notify and the
                // removal are skipped.
                if (buyInfo == null) {
                    continue;
                }
                if (buyInfo.listener != null) {
                    int errorCode;
                    // Result codes 107 and 113 report -100 and any other code reports -101, so for
                    // example code 6 gives -101.
                    if (resultCode == 107 || resultCode == 113) {
                        errorCode = -100;
                    } else {
                        errorCode = -101;
                    }
                    buyInfo.listener.onNotify(0, errorCode, item.contentsId, null, null);
                }
                outer.outer.removeBuyContentsInfo(item.contentsId);
            }

        }
        return 0;
    }
}
