/*
 * Runs when a contents-list fetch finishes for a neighbouring content and decides how its
 * navigation button appears. If the activity is still running, it looks the id up in the content
 * cache. A missing, unavailable, locked, or hidden-and-unpurchased item hides the button.
 * Otherwise right-to-left layouts show it. Left-to-right layouts may hide it, then show the
 * opposite button with a background chosen from end-page state or content type.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.view.View;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;

public class ReaderActivity$58 implements MGTaskManager.GetContentsListConnectionListener {
    public final ReaderActivity activity;
    public final String contentsId;
    public final View button;

    public ReaderActivity$58(ReaderActivity activity, String contentsId, View button) {
        this.activity = activity;
        this.contentsId = contentsId;
        this.button = button;
    }

    @Override
    public void onContentsList(int responseCode, String response) {
        // A finishing activity is skipped, so no views are touched after it starts closing.
        if (!this.activity.isFinishing()) {
            MGOnlineContentsListItem contentsItem = MGContentsManager.findItem(this.contentsId);
            // Any one condition hides the button: no cached item, not available, locked by
            // required contents, or hidden and not purchased. A hidden item stays reachable once
            // bought.
            if (contentsItem == null ||
                    !contentsItem.isAvailable() ||
                    StoreConfig.isLockedByRequiredContents(contentsItem) ||
                    (contentsItem.isHidden() && !contentsItem.isPurchased())) {
                // 4 is View.INVISIBLE and 0 is View.VISIBLE. An invisible button keeps its layout
                // space.
                this.button.setVisibility(4);
            } else if (this.activity.isRightToLeft()) {
                this.button.setVisibility(0);
            } else {
                // The button is hidden unless both the button area and the main menu are shown. If
                // they are, its visibility is left as it is.
                if (!(ReaderActivity.isButtonAreaShown(this.activity) && ReaderActivity.checkMainMenuShown(this.activity))) {
                    this.button.setVisibility(4);
                }
                // The current content's type picks the drawable. A type other than comic or
                // magazine leaves the background unchanged unless the end page is showing.
                MGOnlineContentsListItem.ContentsType contentsType = ReaderActivity.getContentsItem(this.activity).getContentsType();
                // Identity comparison finds which of the two buttons this listener was created
                // for. The other button is made visible and restyled.
                if (ReaderActivity.getPreviousButton(this.activity) == this.button) {
                    ReaderActivity.getNextButton(this.activity).setVisibility(0);
                    // End-page state takes priority over content type when choosing the drawable.
                    if (ReaderActivity.isEndShown(this.activity)) {
                        ReaderActivity.getNextButton(this.activity).setBackgroundResource(R.drawable.btn_next_right);
                    } else if (contentsType == MGOnlineContentsListItem.ContentsType.comic) {
                        ReaderActivity.getNextButton(this.activity).setBackgroundResource(R.drawable.btn_next_comic_right);
                    } else if (contentsType == MGOnlineContentsListItem.ContentsType.magazine) {
                        ReaderActivity.getNextButton(this.activity).setBackgroundResource(R.drawable.btn_next_magazine_right);
                    }
                }
                if (ReaderActivity.getNextButton(this.activity) == this.button) {
                    ReaderActivity.getPreviousButton(this.activity).setVisibility(0);
                    if (ReaderActivity.isEndShown(this.activity)) {
                        ReaderActivity.getPreviousButton(this.activity).setBackgroundResource(R.drawable.btn_before_right);
                    } else if (contentsType == MGOnlineContentsListItem.ContentsType.comic) {
                        ReaderActivity.getPreviousButton(this.activity).setBackgroundResource(R.drawable.btn_before_comic_right);
                    } else if (contentsType == MGOnlineContentsListItem.ContentsType.magazine) {
                        ReaderActivity.getPreviousButton(this.activity).setBackgroundResource(R.drawable.btn_before_magazine_right);
                    }
                }
            }
        }
    }
}
