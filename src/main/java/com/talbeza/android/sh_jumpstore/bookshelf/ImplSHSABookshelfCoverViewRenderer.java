/*
 * Extends the base cover renderer so that each cover update also shows or hides a not-downloaded
 * icon at the bottom.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

public class ImplSHSABookshelfCoverViewRenderer extends ImplBookshelfCoverViewRenderer {
    /**
     * 表紙画像を更新し、未ダウンロードの場合は未DLアイコンを表示する。
     * @param container             本棚アイテムのView
     * @param bitmap                表紙画像
     * @param item                  コンテンツ情報
     * @param shelfItemState        本棚アイテムの状態
     * @param shelfType             表示種別
     */
    @Override
    public void updateCoverView(View container, Bitmap bitmap, MGOnlineContentsListItem item, int shelfItemState, ViewType shelfType) {

        // The base class sets the image and opacity first and returns early on a null item. The
        // check below repeats that guard for this class's own step.
        super.updateCoverView(container, bitmap, item, shelfItemState, shelfType);

        if (item == null) {
            //万が一nullの場合は異常処理をする
            Log.e("PUBLIS",  "ImplSHSABookshelfCoverViewRendererupdateCoverView() item == null");
            return;
        }

        // Not null-checked, so the cell layout must contain shelf_cover_not_downloaded.
        ImageView notDownloadedView = (ImageView)container.findViewById(R.id.shelf_cover_not_downloaded);

        //未DLの場合は下部に未DLアイコンを表示する
        if (!isDownloaded(item)
                && ShelfUtils.getCurrentShelfId() != 0) {
            // Shown only when the item does not match the downloaded mask and the current shelf id
            // is non-zero.
            notDownloadedView.setVisibility(View.VISIBLE);
            notDownloadedView.setImageResource(R.drawable.not_downloaded_icon_on_shelf);
        } else {
            notDownloadedView.setVisibility(View.GONE);
        }

    }

}
