/*
 * Draws the state of one shelf cover cell. renderCover looks up the item by group id, then updates
 * the cover image and opacity, the progress bar with its can-open overlay, and the check and tag
 * icons, in that order. Download state comes from masks tested on the item, and shelfItemState is
 * a bit set: 1 bookmarked, 2 finished, 4 selected. When ShelfState marks the current shelf as a
 * series shelf, the cover is never dimmed, no progress bar shows and the tag icon is hidden.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

public class ImplBookshelfCoverViewRenderer implements BookshelfCoverViewRenderer {

    public boolean isDownloaded(MGOnlineContentsListItem item ){
        // Tests the item's status against mask 192 through matchesStatusMaskSafe. isDownloading
        // does the same with mask 31.
        return item.matchesStatusMaskSafe(192);
    }

    public boolean isDownloading( MGOnlineContentsListItem item ){
        return item.matchesStatusMaskSafe(31);
    }

    public void updateProgressBar(View container, MGOnlineContentsListItem item, int shelfItemState, ViewType shelfType) {
        // A null item leaves the bar and overlay as they were.
        if (item == null) {
            //万が一nullの場合は異常処理をする
            Log.e("PUBLIS",  "ImplBookCoverViewStateListener:updateProgressBar() item == null");
            return;
        }

        ProgressBar bar = (ProgressBar) container.findViewById(R.id.shelf_cover_progress_bar);

        if (bar == null) {
            return;
        }

        // The bar shows only while downloading and off series shelves. The overlay is turned on
        // only if the item also counts as downloaded, and while downloading without that it is
        // left unchanged.
        if (isDownloading(item) && ShelfState.currentShelfType != Bookshelf.ShelfType.SERIES_SHELF) {
            bar.setVisibility(View.VISIBLE);
            bar.setProgress(item.getDownloadProgress());
            if( isDownloaded(item) ){
                setCanOpenViewerVisible(container, true);
            }
        } else {
            bar.setVisibility(View.GONE);
            setCanOpenViewerVisible(container, false);
        }
    }

    @Override
    public void renderCover(View container, Bitmap coverBitmap, String onlineContentsGroupId, ViewType shelfType, int shelfItemState, MGPurchaseContentsManager purchaseContentsManager) {
        // findItem may yield null, and each updater then logs and skips its item-dependent work.
        MGOnlineContentsListItem item = MGContentsManager.findItem(onlineContentsGroupId);
        updateCoverView(container, coverBitmap, item, shelfItemState, shelfType);
        updateProgressBar(container, item, shelfItemState, shelfType);
        updateIcon(container, item, shelfItemState, shelfType);
    }

    public void updateCoverView(View container, Bitmap bitmap, MGOnlineContentsListItem item, int shelfItemState, ViewType shelfType) {
        ImageView coverView = (ImageView)container.findViewById(R.id.cover);

        if (coverView == null) {
            //万が一nullの場合は異常処理をする
            Log.e("PUBLIS",  "ImplBookCoverViewStateListener:updateCoverView() coverView == null");
            return;
        }

        //表紙画像を表示する
        if( bitmap == null ){
            // A missing bitmap shows the loading drawable. The image is set before the item check,
            // so it updates even when the item is null.
            coverView.setImageResource(R.drawable.loading);  //null時は読み込み中画像を表示
        } else {
            coverView.setImageBitmap(bitmap);
        }

        if(item == null ){
            //万が一nullの場合は異常処理をする
            Log.e("PUBLIS",  "ImplBookCoverViewStateListener:updateCoverView() item == null");
            return;
        }

        //未DLの場合は薄くする
        if (isDownloaded(item) || ShelfState.currentShelfType== Bookshelf.ShelfType.SERIES_SHELF){
            // ImageView.setAlpha(int) takes 0 to 255, so 0xFF is opaque and 0x78 (120) is about
            // 47% opacity.
            coverView.setAlpha(0xFF);   //ダウンロード済み
        } else {
            coverView.setAlpha(0x78);   //未ダウンロード
        }
    }

    public void updateIcon(View container, MGOnlineContentsListItem item, int shelfItemState, ViewType shelfType) {
        if(item == null ){
            //万が一nullの場合は異常処理をする
            Log.e("PUBLIS",  "ImplBookCoverViewStateListener:updateIcon() item == null");
            return;
        }

        ImageView checkIconView = null;
        // Only the grid layout's check icon is used. In other view types checkIconView stays null
        // and is skipped.
        if (shelfType == ViewType.GRID) {
            //グリッド表示の場合のみチェックアイコンを使用する
            checkIconView = (ImageView) container.findViewById(R.id.check_icon);
        }
        ImageView tagIcon = (ImageView) container.findViewById(R.id.tag_icon);

        int checkIconVisibility = (isSelected(shelfItemState)) ? View.VISIBLE : View.GONE;
        if(checkIconView!=null) {
            checkIconView.setVisibility(checkIconVisibility);
            checkIconView.setImageResource(R.drawable.option_shelf_chk_filled);
        }
        // Finished takes precedence over bookmarked, so state 3 shows the finish tag. With neither
        // bit set, the tag becomes INVISIBLE and keeps its space in the layout.
        if(tagIcon!=null && isFinished(shelfItemState)) {
            if(tagIcon.getVisibility()!=View.VISIBLE) tagIcon.setVisibility(View.VISIBLE);
            tagIcon.setImageResource(R.drawable.common_tag_finish);
        } else if(tagIcon!=null && isBookmarked(shelfItemState)) {
            if(tagIcon.getVisibility()!=View.VISIBLE) tagIcon.setVisibility(View.VISIBLE);
            tagIcon.setImageResource(R.drawable.common_tag_bookmark);
        } else if(tagIcon!=null && tagIcon.getVisibility() != View.INVISIBLE) {
            tagIcon.setVisibility(View.INVISIBLE);
        }

        // Runs last, so on series shelves it overrides the visibility set above. The check icon is
        // hidden until ShelfState reports initialized, and the tag is always hidden.
        if (ShelfState.currentShelfType== Bookshelf.ShelfType.SERIES_SHELF) {
            if (checkIconView != null && !ShelfState.getInitialized()) {
                checkIconView.setVisibility(View.GONE); // シリーズ本棚初期表示時はチェックアイコンを非表示にしておく
            }
            if (tagIcon != null) {
                tagIcon.setVisibility(View.INVISIBLE); // シリーズ本棚では常にタグアイコンを非表示にしておく
            }
        }
    }
    public boolean isFinished(int shelfItemState) {
        // For example, state 6 is finished and selected but not bookmarked.
        return (shelfItemState & 2) == 2;
    }

    public boolean isBookmarked(int shelfItemState) {
        return (shelfItemState & 1) == 1;
    }

    public boolean isSelected(int shelfItemState) {
        return (shelfItemState & 4) == 4;
    }

    /**
     * 本棚表示中コンテンツ画像の下部に閲覧可能表示を表示／非表示にする。
     * @param container  ImageView の親ViewGroup
     * @param visible true：表示する／false：非表示にする
     */
    public final void setCanOpenViewerVisible(View container, boolean visible) {
        View canOpenViewerBackground = container.findViewById(R.id.can_open_viewer_background);
        TextView canOpenViewerTextView = (TextView) container.findViewById(R.id.can_open_viewer_text_view);

        // Both views are required, and if either is missing nothing changes.
        if(canOpenViewerBackground == null || canOpenViewerTextView == null) {
            //万が一nullの場合は異常処理をする
            Log.e("PUBLIS",  "ImplBookCoverViewStateListener:showCanOpenContentView() canOpenViewerBackground == null or canOpenViewerTextView == null");
            return;
        }

        if(visible) {
            canOpenViewerBackground.setVisibility(View.VISIBLE);
            canOpenViewerTextView.setVisibility(View.VISIBLE);
            // Redraws the background after it becomes visible.
            canOpenViewerBackground.invalidate();
        } else {
            canOpenViewerBackground.setVisibility(View.GONE);
            canOpenViewerTextView.setVisibility(View.GONE);
        }
    }

}
