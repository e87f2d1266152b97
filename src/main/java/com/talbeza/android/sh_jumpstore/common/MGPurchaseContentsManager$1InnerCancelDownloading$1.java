/*
 * Retries a purchase action once the targeted contents reaches a settled status. It filters
 * manager notifications down to status changes for the saved contents id. It then unregisters
 * itself and replays performAction with the arguments saved in the enclosing holder.
 */
package com.talbeza.android.sh_jumpstore.common;

import java.util.Observable;
import java.util.Observer;

public class MGPurchaseContentsManager$1InnerCancelDownloading$1 implements Observer {
    public final MGPurchaseContentsManager$1InnerCancelDownloading downloading;

    /**
     * The manager argument is not stored; the manager is reached through the holder instead.
     */
    public MGPurchaseContentsManager$1InnerCancelDownloading$1(MGPurchaseContentsManager$1InnerCancelDownloading downloading,
            MGPurchaseContentsManager manager) {
        this.downloading = downloading;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The whole update runs under the manager's monitor, and once finished is true every later
        // notification is ignored.
        synchronized (downloading.manager) {
            if (downloading.finished) {
                return;
            }
            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
            if (info.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER) {
                return; // Do nothing.
            }
            String contentsId = downloading.item.contentsId;
            if (!info.contentsStatusInfo.contentsKey.equals(contentsId)) {
                return; // Do nothing.
            }
            ContentsListStatus.ContentsStatus newStatus = info.contentsStatusInfo.contentsStatus;
            // Any status outside these three leaves the observer registered to wait for the next
            // change.
            if (newStatus != ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED
                    && newStatus != ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED
                    && newStatus != ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED) {
                return; // We wait for another notification.
            }
            // Remove this observer.
            downloading.manager.deleteObserver(downloading.observer);
            // Perform retry.
            MGOnlineContentsListItem localItem = MGContentsManager.findItem(downloading.item.contentsId);
            if (localItem == null) {
                return;
            }
            MGPurchaseContentsManager.performAction(downloading.manager, downloading.type, downloading.context, localItem, downloading.notifyUser,
                    downloading.listener, downloading.cancelable, downloading.restartOnly, downloading.silent, downloading.purchaseProcess);
        }
    }
};
