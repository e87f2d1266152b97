/*
 * Captures every argument of one performAction call so that its observer can replay the call
 * later. The observer receives this holder and reads all saved arguments through it. In the
 * observer, reads of finished happen under the manager's lock.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.Context;

import java.util.Observer;

public class MGPurchaseContentsManager$1InnerCancelDownloading {
    public final MGPurchaseContentsManager manager;
    public final Observer observer;
    public final MGOnlineContentsListItem item;
    public final MGPurchaseContentsManager.ACTION_TYPE type;
    public final Context context;
    public final boolean notifyUser;
    public final MGTaskManager.ConnectionNotifyListener listener;
    public final boolean cancelable;
    public final boolean restartOnly;
    public final boolean silent;
    public final MGPurchaseContentsManager.PurchaseProcess purchaseProcess;
    /**
     * Once true, the observer returns at once from every update without retrying.
     */
    public volatile boolean finished = false;

    public MGPurchaseContentsManager$1InnerCancelDownloading(MGPurchaseContentsManager manager, MGOnlineContentsListItem item,
            MGPurchaseContentsManager.ACTION_TYPE type, Context context, boolean notifyUser,
            MGTaskManager.ConnectionNotifyListener listener, boolean cancelable, boolean restartOnly, boolean silent,
            MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        this.manager = manager;
        this.item = item;
        this.type = type;
        this.context = context;
        this.notifyUser = notifyUser;
        this.listener = listener;
        this.cancelable = cancelable;
        this.restartOnly = restartOnly;
        this.silent = silent;
        this.purchaseProcess = purchaseProcess;
        finished = false;
        // The observer is created last and is passed this holder, so every field is assigned
        // before the observer exists.
        observer = new MGPurchaseContentsManager$1InnerCancelDownloading$1(this, manager);
    }
};
