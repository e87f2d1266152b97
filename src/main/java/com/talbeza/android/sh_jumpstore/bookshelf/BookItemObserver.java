/*
 * Keeps one cover view and its read button in step with a contents id, and redraws them when the
 * purchase or download manager announces a change for that id. The constructor registers with both
 * managers and release unregisters; suspend and resume gate the notifications. update runs on the
 * notifying thread, filters by type and id, then posts to a handler where it checks again and
 * renders using the current field values. bind can reassign the same observer to other contents,
 * so the fields are volatile and read again on the handler thread.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;

import java.util.Observable;
import java.util.Observer;

/**
 * 本棚系の画像バインドを行うObserver実装クラス。
 */
public class BookItemObserver implements Observer {

    public final Button readButton;
    public final View coverView;
    /**
     * Written by bind and read by update on the notifying thread, hence volatile.
     */
    volatile public String contentsId;
    // 棚の表示タイプ
    volatile public BookshelfCoverViewRenderer.ViewType viewType;
    // 棚上のインデックス
    volatile public int coverIndex;
    final public MGPurchaseContentsManager purchaseManager;
    final public MGDownloadServiceManager downloadManager;
    /**
     * A Handler created without a Looper argument is tied to the constructing thread's Looper, so
     * posted work runs on that thread.
     */
    public final Handler handler = new Handler();
    volatile public boolean suspended = false;
    volatile public Bitmap coverBitmap;

    public BookItemObserver(View view, Button readButton,
                            MGPurchaseContentsManager purchaseContentsManager,
                            MGDownloadServiceManager downloadServiceManager) {
        this.readButton = readButton;
        this.coverView = view;
        this.purchaseManager = purchaseContentsManager;
        this.downloadManager = downloadServiceManager;
        // Both managers keep a reference to this observer until release removes it.
        purchaseContentsManager.addObserver(this);
        downloadServiceManager.addObserver(this);
    }

    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    public void release() {
        // Later update calls return early once this is set; a runnable that was already posted
        // does not check this flag.
        suspended = true;
        this.coverBitmap = null;
        purchaseManager.deleteObserver(this);
        downloadManager.deleteObserver(this);
    }

    /**
     * 通知がこのコンテンツに関するものかを判定する。
     */
    private boolean matchesNotification(ObserverNotificationInfo notification) {
        // notification.observerType is the notification type; only content-status and downloading
        // notifications can match.
        if (ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER != notification.observerType
                && ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER != notification.observerType) {
            return false;
        }
        switch (notification.observerType) {
            case DOWNLOADING_OBSERVER:
                // A download notification matches only when it is a finished-file notice for this
                // id.
                if (!notification.downloadingInfo.contentsId.equals(contentsId)
                    || ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE != notification.downloadingInfo.notifyType) {
                    return false;
                }
                break;
            case CONTENTS_STATUS_CHANGED_OBSERVER:
                // A status change matches for any change to this id.
                if (!notification.contentsStatusInfo.contentsKey.equals(contentsId)) {
                    return false;
                }
                break;
            default:
        }
        return true;
    }

    public void bind(String contentsId, Bitmap coverBitmap,
                     BookshelfCoverViewRenderer.ViewType viewType, int coverIndex) {

        this.contentsId = contentsId;
        this.viewType = viewType;
        this.coverIndex = coverIndex;
        this.coverBitmap = coverBitmap;
        // The null id becomes an empty string for the fields and the lookup, but renderCover on
        // the next line still receives the parameter as it was passed.
        if (this.contentsId == null) {
            this.contentsId = "";
        }
        ShelfConfig.coverViewRenderer.renderCover(coverView, coverBitmap, contentsId, this.viewType, this.coverIndex, purchaseManager);
        MGOnlineContentsListItem item = MGContentsManager.findItem(this.contentsId);
        updateReadButton(item);
    }

    private void updateReadButton(MGOnlineContentsListItem item) {
        // When the contents are not found, the error is logged and the button is left unchanged.
        if (item == null) {
            Log.e("PUBLIS", "BookItemObserver:updateReadButton() item == null");
            return;
        }
        if (this.readButton == null) {
            // ボタンが無い場合は更新しない
            return;
        }
        // If the mask matches, the button shows the label from ShelfUtils at text size 14;
        // otherwise it shows the download label at size 9.
        if (item.matchesStatusMaskSafe(192)) {
            this.readButton.setTextSize(14);
            this.readButton.setText(ShelfUtils.getShelfButtonLabel(contentsId));
        } else {
            this.readButton.setTextSize(9);
            this.readButton.setText(R.string.shelf_btn_download);
        }
    }

    @Override
    public void update(Observable observable, final Object data) {
        if (suspended) {
            return;
        }
        if (this.contentsId == null) {
            return;
        }
        final ObserverNotificationInfo notification = (ObserverNotificationInfo) data;
        // 通知が対象のものかを判定
        if (!matchesNotification(notification)) {
            return;
        }
        // MainThreadでの処理へ切り替え
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 再確認を取る
                if (!matchesNotification(notification)) {
                    return;
                }
                ShelfConfig.coverViewRenderer.renderCover(coverView, coverBitmap, contentsId, viewType, coverIndex, purchaseManager);
                MGOnlineContentsListItem item = MGContentsManager.findItem(contentsId);
                updateReadButton(item);
            }
        });
    }
}
