/*
 * Sends one coin checkout request, a blocking call made inside run(), and routes the outcome to
 * the checkout listener according to the mapped result code. Code 0 sends a purchase report per
 * customer id before notifying. Code -5 re-authenticates and retries through
 * PurchaseRetryAuthListener, which builds the next attempt from this object's fields. The -27,
 * -26, -31 and 6 codes pass item lists parsed from the body, and they treat a non-null
 * requested-ids list on the manager as a multi-content purchase. Some paths, such as -26 with
 * nothing to report, never call the listener.
 */
package com.talbeza.android.sh_jumpstore.common;

import com.talbeza.android.sh_jumpstore.aigent.AigentServerConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 購入のリトライ処理を扱うクラス
 *
 */
public class PurchaseRetryRunnable implements Runnable {

    public final MGPurchaseContentsManager manager;
    /**
     * contentsIds and customerIds are comma-separated strings sent as they are, and split only
     * where a case needs the individual ids.
     */
    public final String contentsIds;
    public final String customerIds;
    public final MGPurchaseContentsManager.ConnectCoinCheckoutsListener listener;
    /**
     * Number of checkout attempts already made; it is compared against 3 in the -5 case and
     * incremented by PurchaseRetryAuthListener.
     */
    public final int retryCount;

    public PurchaseRetryRunnable(MGPurchaseContentsManager manager, String contentsIds, String customerIds,
            MGPurchaseContentsManager.ConnectCoinCheckoutsListener listener,
            int retryCount) {
        this.manager = manager;
        this.contentsIds = contentsIds;
        this.customerIds = customerIds;
        this.listener = listener;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        // コイン消費&コンテンツ購入要求
        MGConnectionManager.MGResponse response = MGConnectionManager.requestCoinCheckouts(SLIM_CONFIG.productCode,
                "3.5.5", manager.getContentsDir(), contentsIds, customerIds);
        // A null response is replaced by an empty one, so resultCode can be read below and the
        // listener always receives a non-null response.
        if(response == null) {
            response = new MGConnectionManager.MGResponse();
        }
        int errorCode = MGConnectionManager.getResultCode(response.resultCode);
        switch(errorCode) {
            case 0: {
                List<String> customerIdList = new ArrayList<String>();
                // For example, "12,34" becomes ["12", "34"]; the list feeds both the number check
                // and the report loop.
                customerIdList.addAll((Arrays.asList(customerIds.split(","))));

                // 数値でないIDが含まれていれば例外となる
                for (String _customerId : customerIdList) {
                    // A NumberFormatException here escapes run(), so no reports are sent and the
                    // listener is never called.
                    Integer.parseInt(_customerId);
                }
                // Only the first content id is used for reports: for contentsIds "A,B", one report
                // per customer id is sent for A alone.
                MGOnlineContentsListItem itemFirsrt = MGContentsManager.findItem(contentsIds.split(",")[0]);
                if(itemFirsrt != null) {
                    for (String _customerId : customerIdList) {
                        new AigentServerConnection.PurchaseReportTask(itemFirsrt.contentsId, manager.context, _customerId)
                                .execute(new Void[0]);
                    }
                }
                if (listener != null) {
                    listener.onCoinCheckoutsCompleted(response, null);
                }
                break;
            }
            case -5: {
                // Re-auth is tried only while retryCount is 3 or less; with retryCount 4, the -5
                // response goes straight to the listener.
                if (retryCount > 3) {
                    if (listener != null) {
                        listener.onCoinCheckoutsCompleted(response, null);
                    }
                    break;
                }
                // 再認証してから購入処理を再実行する
                MGPurchaseContentsManager.getAccountManager(manager).enqueueAuth(
                        MGPurchaseContentsManager.getAccountManager(manager).getAccount(),
                        MGPurchaseContentsManager.getAccountManager(manager).getPassword(),
                        new PurchaseRetryAuthListener(this));
                break;
            }
            case -28: {
                if (listener != null) {
                    listener.onCoinCheckoutsCompleted(response, null);
                }
                break;
            }
            case -27: {
                String issue = null;
                // If the body holds no parsable list or no items, a new empty response is reported
                // instead of the server response.
                MGContentsManager.LightContentsList contentsList = manager.parseLightContentsList(response.body, null);
                if(contentsList == null) {
                    if (listener != null) {
                        listener.onCoinCheckoutsCompleted(new MGConnectionManager.MGResponse(), null);
                    }
                    break;
                }
                List<MGLightContentsListItem> items = contentsList.getItems();
                if(items == null) {
                    if (listener != null) {
                        listener.onCoinCheckoutsCompleted(new MGConnectionManager.MGResponse(), null);
                    }
                    break;
                }
                // In the multi-content case, setItemValue is called with the whole contentsIds
                // string for every item, each time with that item's issue, and all items go to the
                // listener.
                if (MGPurchaseContentsManager.getRequestedContentIds(manager) != null) {
                    // 複数購入コンテンツの場合
                    for(MGLightContentsListItem item : items) {
                        issue = item.getIssueSafe();
                        manager.setItemValue(contentsIds, issue);
                    }
                    if (listener != null) {
                        listener.onCoinCheckoutsCompleted(response, items);
                    }
                    break;
                }
                // In the single-content case, an item matches only when its contentsId equals the
                // entire contentsIds string; the first match is reported alone and run() returns.
                for(MGLightContentsListItem item : items) {
                    if(item.contentsId.equals(contentsIds)) {
                        issue = item.getIssueSafe();
                        manager.setItemValue(contentsIds, issue);
                        if (listener != null) {
                            List<MGLightContentsListItem> _items = new ArrayList<MGLightContentsListItem>();
                            _items.add(item);
                            listener.onCoinCheckoutsCompleted(response, _items);
                        }
                        return;
                    }
                }
                // 一致するコンテンツが無い場合はエラーで返す
                if (listener != null) {
                    listener.onCoinCheckoutsCompleted(new MGConnectionManager.MGResponse(), null);
                }
                break;
            }
            case -26: {
                // Code -26 notifies the listener only in the multi-content case and only when the
                // body parses to a non-null item list; otherwise the listener is not called.
                if (MGPurchaseContentsManager.getRequestedContentIds(manager) != null) {
                    // 複数購入コンテンツの場合
                    MGContentsManager.LightContentsList contentsList = manager.parseLightContentsList(response.body, null);
                    if(contentsList != null) {
                        List<MGLightContentsListItem> items = contentsList.getItems();
                        if(items != null) {
                            if (listener != null) {
                                listener.onCoinCheckoutsCompleted(response, items);
                            }
                        }
                    }
                }
                break;
            }
            case -31: {
                // In the multi-content case, -31 reports the raw response; otherwise it falls
                // through into case 6, whose single-content branch reports the response with null
                // items.
                if (MGPurchaseContentsManager.getRequestedContentIds(manager) != null) {
                    if (listener != null) {
                        listener.onCoinCheckoutsCompleted(response, null);
                    }
                    break;
                }
            }
            //$FALL-THROUGH$
            case 6: {
                if (MGPurchaseContentsManager.getRequestedContentIds(manager) != null) {
                    // 複数購入コンテンツの場合
                    MGPurchaseContentsManager.getDownloadManager(manager);
                    List<MGTaskManager.ConnectionNotifyListener.SubContent> contents =
                            MGDownloadManager.parseSubContents(response.body);
                    // An unparsable sub-content list is reported as a new empty response rather
                    // than the server response.
                    if(contents == null) {
                        if (listener != null) {
                            listener.onCoinCheckoutsCompleted(new MGConnectionManager.MGResponse(), null);
                        }
                    } else {
                        List<MGLightContentsListItem> downloadingItems = new ArrayList<MGLightContentsListItem>();
                        for(MGTaskManager.ConnectionNotifyListener.SubContent subContent : contents) {
                            // Sub-contents that are not known locally are skipped, so
                            // downloadingItems can be shorter than the parsed list.
                            MGOnlineContentsListItem subItem = MGContentsManager.findItem(subContent.id);
                            if(subItem == null) {
                                continue;
                            }
                            downloadingItems.add(new MGLightContentsListItem(subItem));
                        }
                        if (listener != null) {
                            listener.onCoinCheckoutsCompleted(response, downloadingItems);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onCoinCheckoutsCompleted(response, null);
                    }
                }
                break;
            }
            // Any other code, including unmapped ones, passes the raw response on with no items.
            default: {
                if (listener != null) {
                    listener.onCoinCheckoutsCompleted(response, null);
                }
            }
        }
    }
}
