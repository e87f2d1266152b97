/*
 * Holds one product row of the store list: after inflation it looks up and caches its child views,
 * and it colours the download progress bar. Two methods show or hide the background and text that
 * mark an item as openable in the viewer; they differ in how they handle a missing view.
 */
package com.talbeza.android.sh_jumpstore.store.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.util.ProgressBarUtil;

public class StoreProductListItemView extends RelativeLayout {
    /**
     * Every field stays null until onFinishInflate binds it, and stays null if its ID is not in
     * the layout.
     */
    public RelativeLayout productListArea = null;
    public CoverImageView coverImage = null;
    public ProgressBar downloadProgressBar = null;
    public ProgressBar subsPriceProgressBar = null;
    public ImageView categoryIcon = null;
    public TextView title = null;
    public TextView author = null;
    public Button priceButton = null;
    public Button lookInsideButton = null;
    public ImageView coinImage = null;
    public TextView coinPrice = null;
    public CheckBox checkBox = null;
    public LinearLayout alphaView = null;
    public View canOpenViewerBackground = null;
    public TextView canOpenViewerText = null;

    public StoreProductListItemView(Context context) {
        super(context);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Each cast throws if the view found under that ID has a different type.
        productListArea = (RelativeLayout) findViewById(R.id.product_list_area);
        coverImage = (CoverImageView) findViewById(R.id.coverImage);
        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progree_bar);
        subsPriceProgressBar = (ProgressBar) findViewById(R.id.subs_price_progressBar);
        categoryIcon = (ImageView) findViewById(R.id.category_icon);
        title = (TextView) findViewById(R.id.title);
        author = (TextView) findViewById(R.id.author);
        priceButton = (Button) findViewById(R.id.price_button);
        lookInsideButton = (Button) findViewById(R.id.lookinside_button);
        coinImage = (ImageView) findViewById(R.id.coin_image);
        coinPrice = (TextView) findViewById(R.id.coin_price);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        alphaView = (LinearLayout)findViewById(R.id.store_listitem_alpha_view);

        // ビューワーを開けるアイテムを示す背景と文言の取得
        canOpenViewerBackground = findViewById(R.id.can_open_viewer_background);
        canOpenViewerText = (TextView)findViewById(R.id.can_open_viewer_text_view);

        // ダウンロードの進捗部分のプログレスの色設定
        ProgressBarUtil.setSecondaryColor(downloadProgressBar, getResources().getColor(R.color.download_progress_bar_on_cover_tint));

    }

    /**
     * ビューワーを開けることを示す背景と文言の表示を切り替える。
     */
    public void setPreviewVisible(boolean visible) {
        // Each overlay view is checked on its own, so one missing view does not stop the other
        // from changing; false uses GONE, so the hidden views take no space.
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (canOpenViewerBackground != null) {
            canOpenViewerBackground.setVisibility(visibility);
        }
        if (canOpenViewerText != null) {
            canOpenViewerText.setVisibility(visibility);
        }
    }

    /**
     * Constructor used by layout inflation; onFinishInflate then binds the child views.
     */
    public StoreProductListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 指定アイテムがViewerを呼び出し可能な場合は背景と文言を表示する。
     *
     * @param isOpenable Viewerが利用可能ならtrue
     *                   利用可能でないならfalseを設定する
     */

    public void setViewerOpenable(boolean isOpenable) {
        // Unlike setPreviewVisible, nothing changes unless both overlay views exist.
        if (canOpenViewerText != null
                && canOpenViewerBackground != null) {
            if (isOpenable) {
                canOpenViewerText.setVisibility(VISIBLE);
                canOpenViewerBackground.setVisibility(VISIBLE);
            } else {
                canOpenViewerText.setVisibility(GONE);
                canOpenViewerBackground.setVisibility(GONE);
            }
        }
    }

}
