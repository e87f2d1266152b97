/*
 * Builds the grid-style banner block of the top screen: inflate2 creates the root layout and its
 * GridLayout, then bind fills that grid with one tile per banner element. Each tile gets an image
 * loaded by Glide, a size derived from the screen width and the element's aspect ratio, and a cell
 * position computed from its index. Each tile also gets a click handler that reports analytics
 * before opening the link. inflate2 must run before bind, since bind uses both stored views.
 */
package com.talbeza.android.sh_jumpstore.store.topscreen;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.util.ScreenUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * グリッドバナーのViewを生成して返す
 *
 */
public class GridBannerSection {

    /**
     * Both views are set by inflate2 and stay null until then.
     */
    public View rootView;
    public GridLayout gridLayout;

    public GridBannerSection inflate2(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.list_item_top_grid_banner_fill, null, false);
        gridLayout = (GridLayout) rootView.findViewById(R.id.banner_grid_layout_fill);
        return this;
    }

    public GridBannerSection bind(BannerList.GridBannerElement banner) {
        // Clears earlier tiles so binding again replaces the grid instead of appending to it.
        gridLayout.removeAllViews();

        List<BannerList.BannerElement> elements = banner.elements;
        if (elements == null) {
            Log.e("PUBLIS", "GridBannerSection: banner is empty.");
            return this;
        }

        String gridType = banner.type;
        // The medium type is a single full-width column; every other type uses two columns side by
        // side.
        int columns = (gridType
            .equals("medium")) ? 1 : 2;
        int defaultImgWidth = (gridType == "medium") ? 750 : 340;
        int defaultImgHeight = (gridType == "medium") ? 140 : 145;
        // Each tile's width in pixels: for example, a 1080 px wide screen with two columns gives
        // 540.
        int imageColumnWidthPx = ScreenUtils.getScreenWidth(rootView.getContext()) / columns;

        // 各バナーのViewを生成しOnClickを設定
        int index = 0;
        for (final BannerList.BannerElement element : elements) {
            LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
            View v = null;

            if (gridType.equals("medium")) {
                v = inflater.inflate(R.layout.top_grid_medium_banner_element, null, false);
            } else {
                v = inflater.inflate(R.layout.top_grid_medium_banner_element, null, false);
            }
            ImageView imageView = (ImageView) v.findViewById(R.id.banner_image);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Google Analytics送信
                    String linkUrl = element.linkUrl;
                    // The optional ga query parameter is passed to the analytics event as a
                    // tracking id; a missing or empty value is sent as null.
                    String sGoogleAdwordsClickTrackingId = null;
                    if (linkUrl != null) {
                        Uri uri = Uri.parse(linkUrl);
                        sGoogleAdwordsClickTrackingId = uri.getQueryParameter("ga");
                        if (sGoogleAdwordsClickTrackingId != null && sGoogleAdwordsClickTrackingId.equals("")) {
                            sGoogleAdwordsClickTrackingId = null;
                        }
                    }
                    AnalyticsConfig.analyticsAction.sendEvent("top", "grid_banner", null, sGoogleAdwordsClickTrackingId, linkUrl, null);

                    // Adjust - top_action_banner_middle
                    AdjustEventParameter adjustNativeParams = new AdjustEventParameter();
                    // Adjust receives the link and image URL so the tapped banner can be
                    // identified in that event.
                    adjustNativeParams.setCallbackParam3(linkUrl);
                    adjustNativeParams.setCallbackParam4(element.imageUrl);
                    ((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).trackAdjustEvent("top_action_banner_middle", adjustNativeParams);

                    // Open the link.
                    TopUtils.requestExtensionScheme(rootView.getContext(), linkUrl);
                }
            });

            // With no image URL the tile is still added, just without a picture.
            if (element.imageUrl != null && !element.imageUrl.isEmpty()) {
                Glide.with(rootView.getContext()).load(element.imageUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(imageView);
            }

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = imageColumnWidthPx;
            // A zero size falls back to the defaults picked above, so the ratio below can still be
            // computed.
            int _width = (element.imageWidth != 0) ? element.imageWidth : defaultImgWidth;
            int _height = (element.imageHeight != 0) ? element.imageHeight : defaultImgHeight;

            // Keeps the image's aspect ratio at the column width: a 340x145 image in a 540 px
            // column gives 145 * 540 / 340 = 230 px after truncation.
            params.height = (int) ((float) _height * imageColumnWidthPx / _width);

            // Fills rows left to right: with two columns, index 0 goes to row 0 col 0, index 1 to
            // row 0 col 1, and index 2 to row 1 col 0.
            int colIndex = index % columns;
            int rowIndex = (int) (index / columns);

            final float scale = rootView.getContext().getResources().getDisplayMetrics().density;
            // Converts dp to pixels with rounding; at density 2.75, 16 dp is 44 px and 2 dp is 6
            // px (5.5 + 0.5).
            int padding16dp = (int) ((16 * scale) + 0.5f);
            int padding2dp = (int) ((2 * scale) + 0.5f);

            // Multi-column grids get a 16 dp outer margin and a 2 dp gap next to neighbours, so
            // the left tile pads 16 left and 2 right and the right tile the reverse.
            if (!gridType.equals("medium")) {
                if (colIndex == 0) {
                    v.setPadding(padding16dp, 0, padding2dp, 0);
                } else if (colIndex == columns - 1) {
                    v.setPadding(padding2dp, 0, padding16dp, 0);
                } else {
                    v.setPadding(padding2dp, 0, padding2dp, 0);
                }
            }

            // Places the tile explicitly in its cell rather than relying on the grid's own fill
            // order.
            params.columnSpec = GridLayout.spec(colIndex);
            params.rowSpec = GridLayout.spec(rowIndex);
            v.setLayoutParams(params);
            gridLayout.addView(v);

            index++;
        }

        return this;
    }

    public View getRootView() {
        return rootView;
    }
}
