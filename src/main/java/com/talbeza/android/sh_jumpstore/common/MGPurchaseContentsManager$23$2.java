/*
 * Runs the confirmation step of a coin purchase, posted to the manager's main handler with the
 * total and owned coins from the coin-info reply. It re-finds the item, then shows a two-button
 * dialog whose message depends on single or multiple purchase and on a zero total. OK starts the
 * buy, while cancel or dismiss cancels it. The manager's stored update dialog acts as a guard:
 * while one is stored, a new run cancels at once, and the dialog listener clears it after each
 * answer.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.app.AlertDialog;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.util.StringUtils;

public class MGPurchaseContentsManager$23$2 implements Runnable {
    public final int ownedCoins;
    public final int totalPrice;
    public final MGPurchaseContentsManager$23 outer;
    public final String contentsId;

    public MGPurchaseContentsManager$23$2(MGPurchaseContentsManager$23 outer, String contentsId, int totalPrice, int ownedCoins) {
        this.outer = outer;
        this.contentsId = contentsId;
        this.totalPrice = totalPrice;
        this.ownedCoins = ownedCoins;
    }

    @Override
    public void run() {
        // The item is looked up again at run time; a missing or unpriced item ends the buy in the
        // else branch.
        final MGOnlineContentsListItem item = MGContentsManager.findItem(this.contentsId);
        if(item != null && item.getIssueSafe() != null) {
            // While the manager holds a dialog, this purchase is cancelled rather than showing a
            // second dialog.
            if(MGPurchaseContentsManager.getUpdateDialog(this.outer.manager) != null) {
                MGPurchaseContentsManager$23.cancelPurchase(this.outer, this.contentsId, item);
            } else {
                final MGDialogManager.TwinBtnAlertDlgListenerWithCancel dialogListener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                    @Override
                    public void onResult(boolean result) {
                        // The answer is acted on first; the stored dialog is then dismissed and
                        // cleared, which lets the next confirmation show.
                        if(result) {
                            MGPurchaseContentsManager$23$2.this.outer.startBuyContent(contentsId);
                        } else {
                            MGPurchaseContentsManager$23.cancelPurchase(MGPurchaseContentsManager$23$2.this.outer,
                                    MGPurchaseContentsManager$23$2.this.contentsId, item);
                        }

                        if(MGPurchaseContentsManager.getUpdateDialog(MGPurchaseContentsManager$23$2.this.outer.manager) != null) {
                            MGPurchaseContentsManager.getUpdateDialog(MGPurchaseContentsManager$23$2.this.outer.manager).dismiss();
                            MGPurchaseContentsManager.setUpdateDialog(MGPurchaseContentsManager$23$2.this.outer.manager, (AlertDialog)null);
                        }

                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the dialog counts as answering cancel.
                        this.onResult(false);
                    }
                };
                String dialogTitle = this.outer.manager.context.getString(R.string.end_function_purchase_confirmation);
                String dialogMessage;
                // For a single purchase, the item's price text is formatted through the coin_price
                // resource and shown with the title.
                if(MGPurchaseContentsManager.getRequestedContentIds(outer.manager) == null) {
                    String issueString = String.format(this.outer.manager.context.getString(R.string.coin_price),
                            item.getIssueString());
                    dialogMessage = String.format(this.outer.manager.context.getString(R.string.end_function_purchase_confirmation_message),
                            item.getTitle(), issueString);
                } else {
                    // For a multiple purchase, the count is the size of the requested id list as
                    // stored, so three ids give "3" even if the coin callback found fewer items.
                    String totalPriceString = StringUtils.formatNumber(totalPrice);
                    String numberCount = String.valueOf(MGPurchaseContentsManager.getRequestedContentIds(outer.manager).size());
                    String ownedCoinsString = StringUtils.formatNumber(ownedCoins);
                    // A zero total picks the all-free message, which takes only the count and the
                    // owned coins.
                    if(totalPrice == 0) {
                        dialogMessage = String.format(this.outer.manager.context.getString(R.string.end_function_selected_purchase_confirmation_message_about_all_free_content),
                                numberCount, ownedCoinsString);
                    } else {
                        dialogMessage = String.format(this.outer.manager.context.getString(R.string.end_function_selected_purchase_confirmation_message),
                                totalPriceString, numberCount, ownedCoinsString);
                    }
                }

                // The returned dialog is stored so the listener can dismiss it and so later runs
                // see it.
                MGPurchaseContentsManager.setUpdateDialog(outer.manager, MGDialogManager.showTwinButtonDialogWithLabels(
                        MGPurchaseContentsManager.getCurrentActivity(outer.manager), dialogTitle, dialogMessage,
                        outer.manager.context.getString(R.string.MGV_DLG_LABEL_OK),
                        outer.manager.context.getString(R.string.MGV_DLG_LABEL_CANCEL), true, dialogListener
                ));
                // If no dialog was returned, the purchase is cancelled through the same path as
                // the cancel button; nothing is stored, so the dismiss step is skipped.
                if(MGPurchaseContentsManager.getUpdateDialog(outer.manager) == null) {
                    dialogListener.onCancel();
                }

            }
        } else {
            // For a missing or unpriced item, the pending entry is removed, and its listener, if
            // set, gets -1.
            MGPurchaseContentsManager.BuyContentsInfo buyInfo = MGPurchaseContentsManager.getBuyContentsInfo(this.outer.manager, this.contentsId);
            this.outer.manager.removeBuyContentsInfo(this.contentsId);
            if(buyInfo != null && buyInfo.listener != null) {
                buyInfo.listener.onNotify(0, -1, this.contentsId, null, null);
            }

        }
    }
}
