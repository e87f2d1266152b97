/*
 * Handles the user-data response of a contents sync. A successful response is parsed into depended
 * items and widened with restrained contents owned through a purchased parent. Three passes then
 * run over the locked contents list: mark listed items purchased, release items no longer listed,
 * and, with notifyUi, re-save every changed item. The counts from the first two passes choose the
 * Result. resultListener is called last on every path, with date as the response detail.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result;
import com.talbeza.android.sh_jumpstore.common.util.UserContentsJsonTools.UserContentsDependedListParser;
import com.talbeza.android.sh_jumpstore.common.util.UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MGPurchaseContentsManager$20$2 implements MGTaskManager.GetUserDependedDataConnectionListener {
    public final MGPurchaseContentsManager$20 outer;
    /**
     * When false, no changed items are collected, re-saved or reported to the UI; only
     * resultListener hears the outcome.
     */
    public final boolean notifyUi;
    public final ContentsManagerContentsSyncResultListener resultListener;

    public MGPurchaseContentsManager$20$2(MGPurchaseContentsManager$20 outer, boolean notifyUi,
            ContentsManagerContentsSyncResultListener l) {
        this.outer = outer;
        this.notifyUi = notifyUi;
        this.resultListener = l;
    }

    @Override
    // Parses the received data, updates the database and returns the result in the listener.
    public void onUserDataReceived(int code, byte[] response, String date) {
        Result result;
        // Marks whether the sync succeeded.
        boolean clearCache = false;
        // Only code 0 carries data to parse; 3 counts as no update, and any other value counts as
        // a network failure.
        if (code == 0) {
            Map dependedItems = new HashMap();
            boolean parsed = true;
            try {
                UserContentsDependedListParser jsonParser = new UserContentsDependedListParser(response);
                while (jsonParser.hasNext()) {
                    UserContentsDependedItem contentsItem = jsonParser.parseNextItem();
                    if (contentsItem != null) {
                        // Only items associated with the app and owning contents are handled.
                        if (contentsItem.associatedWithApp && !contentsItem.ownedContents.isEmpty()) {
                            // Items are keyed by contentId, so a later item with the same id
                            // replaces the earlier one.
                            dependedItems.put(contentsItem.contentId, contentsItem);
                        }
                    } else {
                        Log.e("PUBLIS", "MGPurchaseContentsManager:OnGetUserDependedDataConnection Illegal UserContentsDependedItem");
                        // The throw is caught below, so one null item turns the whole response
                        // into a network failure and no database pass runs.
                        throw new JsonSyntaxException("Illegal UserContentsDependedItem");
                    }
                }
                jsonParser.reset();
            } catch (JsonSyntaxException e1) {
                e1.printStackTrace();
                parsed = false;
            } catch (JsonIOException e2) {
                e2.printStackTrace();
                parsed = false;
            }

            if (!parsed) {
                result = Result.RESULT_NG_WITH_NETWORK;
            } else {
                // Applies restrained contents.
                List dependedItemsKey = new ArrayList();
                Set dependedItemsKeySet = dependedItems.keySet();
                dependedItemsKey.addAll(dependedItemsKeySet);
                for (String key : (List<String>) dependedItemsKey) {
                    UserContentsDependedItem topItem = (UserContentsDependedItem) dependedItems.get(key);
                    // Only a parent with a purchase date passes ownership on; ids already listed,
                    // or not found locally, are skipped.
                    if (topItem != null && topItem.purchasedDate != null) {
                        for (String dependItemKey : topItem.ownedContents) {
                            if (!dependedItems.containsKey(dependItemKey)) {
                                MGOnlineContentsListItem restrainedItem = MGContentsManager.findItem(dependItemKey);
                                if (restrainedItem != null) {
                                    // Create a UserContentsDependedItem for the restrained contents,
                                    // taking over the purchase date of its parent item.
                                    UserContentsDependedItem restrained = new UserContentsDependedItem(dependItemKey,
                                            topItem.shared, restrainedItem.hasHistory, restrainedItem.getVolume(),
                                            restrainedItem.getTypeCode(), restrainedItem.getIssueSafe(),
                                            restrainedItem.getThumbnail(), restrainedItem.getNumber(),
                                            topItem.purchasedDate, topItem.associatedWithApp,
                                            new ArrayList<String>(0), key, topItem.purchasedExternally, null, null,
                                            false, false);
                                    dependedItems.put(dependItemKey, restrained);
                                }
                            }
                        }
                    }
                }

                // Updates the information of the dependedItems in the "item".
                Map updatedItems = new HashMap();
                // runner2's second transaction returns the count of items marked purchased, or -1
                // on a null map entry.
                MGContentsManager.ContentsListOperationRunner runner2 = new MGPurchaseContentsManager$20$2$1(this, dependedItems,
                        updatedItems);
                int resultCount2 = outer.this$0.runOnContentsListLocked(runner2);

                // Releasing unavailable items including subscription items.
                Map collected = new HashMap();
                // This pass resets cached items the list no longer covers, and collects them only
                // when notifyUi is true.
                int len = outer.this$0.runOnContentsListLocked(new MGPurchaseContentsManager$20$5(outer, dependedItems, notifyUi, collected));
                if (notifyUi) {
                    // Stores the changed items again.
                    MGContentsManager.ContentsListOperationRunner runner3;
                    // Re-saving happens only when a pass reported a positive count.
                    if (resultCount2 > 0 || len > 0) {
                        Map allItems = new HashMap();
                        allItems.putAll(updatedItems);
                        // If an id appears in both maps, the collected entry wins because it is
                        // added last.
                        allItems.putAll(collected);
                        runner3 = new MGPurchaseContentsManager$20$2$3(this, allItems);
                    } else {
                        runner3 = null;
                    }
                    if (runner3 != null) {
                        outer.this$0.runOnContentsListLocked(runner3);
                    }
                }

                // A positive count from either pass wins. For example, resultCount2 -1 with len 2
                // gives RESULT_OK, -1 with 0 gives RESULT_NG_WITH_DATABASE, and 0 with 0 gives
                // RESULT_OK_NOUPDATE.
                if (resultCount2 > 0 || len > 0) {
                    result = Result.RESULT_OK;
                    clearCache = true;
                } else if (resultCount2 != 0 || len != 0) {
                    result = Result.RESULT_NG_WITH_DATABASE;
                } else {
                    // data for update is not found.
                    result = Result.RESULT_OK_NOUPDATE;
                    clearCache = true;
                    date = "200";
                }
            }
        } else if (code == 3) {
            result = Result.RESULT_OK_NOUPDATE;
            clearCache = true;
        } else {
            result = Result.RESULT_NG_WITH_NETWORK;
        }

        // Success and no-update both clear the online contents cache; any failure calls
        // onSyncFailed instead.
        if (notifyUi) {
            if (clearCache) {
                outer.this$0.deleteOnlineContentsCache();
            } else {
                outer.this$0.onSyncFailed();
            }

            // UI thread replace.
            MGPurchaseContentsManager.getMainHandler(outer.this$0).post(new MGPurchaseContentsManager$20$2$4(this, result, code));
        }
        MGConnectionManager.MGResponse mgResponse = new MGConnectionManager.MGResponse();
        mgResponse.detail = date;
        // Called on every path, including parse and network failures, on the thread that delivered
        // the response, while the UI runnable may still be pending.
        resultListener.onContentsSyncResult(result, mgResponse);
    }
}
