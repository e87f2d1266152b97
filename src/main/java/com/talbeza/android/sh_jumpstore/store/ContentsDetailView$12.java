/*
 * Shows a loaded preview in the detail view only while the view is alive and the loaded item is
 * the content it is showing. The destroyed flag is read under the view's lock on the calling
 * thread and again inside the posted run, because the view can be destroyed before the UI thread
 * runs it.
 */
package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

public class ContentsDetailView$12 implements MGOnlineContentsListItem.PreviewLoadingListener {
    public ContentsDetailView.ContentsDetail contentsDetail;
    public ContentsDetailView contentsDetailView;
    @Override
    public void onPreviewLoaded(final MGOnlineContentsListItem item) {
        // 別スレッドから参照されるプロパティをロックオブジェクトを使って保護する
        synchronized(contentsDetailView.lock) {
            // すでに破棄されている場合はなにもしない
            if (contentsDetailView.destroyed) {
                return;
            }
        }
        // 表示中のコンテンツの情報ではない場合はなにもしない
        if (!item.contentsId.equals(contentsDetailView.contentId)) {
            return;
        }
        // リスナーを解除する
        item.setPreviewListener(null);
        // UIスレッドでプレビュー画像を表示する
        contentsDetailView.handler.post(new Runnable() {
            @Override
            public void run() {
                // 表示前に破棄されることもあり得るので再度チェック
                synchronized(contentsDetailView.lock) {
                    if (contentsDetailView.destroyed) {
                        return;
                    }
                }
                contentsDetail.loadPreview(item);
            }
        });
    }
}
