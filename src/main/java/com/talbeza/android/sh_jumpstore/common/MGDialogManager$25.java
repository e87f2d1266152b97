/*
 * Turns a tap in the book-edit list into one of five callbacks, based on the item's state and the
 * tapped index. Purchased-and-downloaded items map index 0 and 1 to the first and second options.
 * Free-safe or available items map 0 to the fourth option, and any other item maps 0 to the third.
 * Every other case reaches onFallbackOption.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.DialogInterface;

public final class MGDialogManager$25 implements DialogInterface.OnClickListener {
    public MGOnlineContentsListItem item;
    public MGDialogManager.SelectBookEditDlgListener listener;

    public void onClick(DialogInterface dialog, int which) {
        if (item.isPurchasedAndDownloaded()) {
            if (which == 0) {
                listener.onFirstOption();
                return;
            } else if (1 == which) {
                listener.onSecondOption();
                return;
            }
        } else if (item.isFreeSafe() || item.isAvailable()) {
            if (which == 0) {
                listener.onFourthOption();
                return;
            }
        } else if (which == 0) {
            listener.onThirdOption();
            return;
        }
        listener.onFallbackOption();
    }
}
