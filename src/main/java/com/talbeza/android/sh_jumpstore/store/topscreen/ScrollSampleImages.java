/*
 * Builds a horizontal strip of banner images from a layout and fills it from a list of
 * BannerElement. create2 must run first: it inflates the root view, finds the title, strip and
 * background views and installs the adapter, and getContext depends on that root. bind sets the
 * title, the colours and the shared descriptionVisible flag, hands the elements to the adapter and
 * scrolls to a start position. The adapter reports a very large item count and maps each position
 * onto the element list by modulo, so the strip repeats in both directions. A tap sends an
 * analytics event chosen by screen type and opens the element's link through TopUtils.
 */
package com.talbeza.android.sh_jumpstore.store.topscreen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.util.ScreenUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class ScrollSampleImages {
    // Views
    public View root;
    public TextView title;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public LinearLayout background;
    public ScrollSampleImagesRecyclerAdapter adapter;
    public StoreConfig.StoreScreenType screenType;
    /**
     * Read by the adapter for every item, so descriptions show on all items or on none.
     */
    public boolean descriptionVisible = true;

    /**
     * Returns null, after logging, when create2 has not been called yet.
     */
    public Context getContext(){
        if(this.root == null){
            Log.e("PUBLIS", "ScrollSampleImages: call the create() with root layout first.");
            return null;
        }
        return this.root.getContext();
    }

    public View getRoot(){ return this.root; }

    public ScrollSampleImages create2(Context context, int rootLayoutId, StoreConfig.StoreScreenType screenType){
        this.screenType = screenType;
        // Inflated without a parent, so the caller must add getRoot() to a view hierarchy.
        this.root = LayoutInflater.from(context).inflate(rootLayoutId, null, false);

        this.title = this.root.findViewById(R.id.top_scroll_sample_images_title);
        this.recyclerView = this.root.findViewById(R.id.top_scroll_sample_images_recycler);
        this.recyclerView.setNestedScrollingEnabled(false);
        this.recyclerView.setHasFixedSize(false);
        this.layoutManager = new LinearLayoutManager(this.getContext(), RecyclerView.HORIZONTAL, false);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.background = this.root.findViewById(R.id.top_scroll_sample_images_background);

        this.adapter = new ScrollSampleImagesRecyclerAdapter();
        this.recyclerView.setAdapter(this.adapter);

        return this;
    }

    /**
     * visibleImageCount is how many images, fractions allowed, fit across the screen width; 0 or
     * less keeps each image at its own dp size. Colour strings go to TopUtils, with black text and
     * white backgrounds when TopUtils returns false.
     */
    public ScrollSampleImages bind(String title, List<BannerList.BannerElement> elements, float visibleImageCount, String bandBgcolor, String textColor, String bgcolor){
        // Reset first, so a list in which no description is non-empty hides descriptions on every
        // item.
        this.descriptionVisible = false;
        // A null list empties the adapter and sets only the title and band visibility; colours and
        // scroll position stay as they were.
        if (elements == null) {
            this.adapter.setElements(null, 0);
            this.title.setText(title);
            if (background != null) {
                // The title band is hidden when the title is null or only whitespace.
                if (title == null || title.trim().isEmpty() == true) {
                    background.setVisibility(View.GONE);
                } else {
                    background.setVisibility(View.VISIBLE);
                }
            }
            return this;
        }
        for(BannerList.BannerElement element : elements){
            if (element != null && TextUtils.isEmpty(element.description) == false) {
                this.descriptionVisible = true;
                break;
            }
        }
        this.title.setText(title);
        if (background != null) {
            if (title == null || title.trim().isEmpty() == true) {
                background.setVisibility(View.GONE);
            } else {
                background.setVisibility(View.VISIBLE);
            }
        }

        Resources resources = this.getContext().getResources();
        if(TopUtils.setTextColor(this.title, textColor) == false){
            this.title.setTextColor(resources.getColor(R.color.black));
        }
        // When the layout has no background view, the background colour goes onto the title view
        // instead.
        if(this.background != null) {
            if (TopUtils.setViewBackgroundColor(this.background, bgcolor) == false) {
                this.background.setBackgroundColor(resources.getColor(R.color.white));
            }
        } else {
            // background could be null
            if(TopUtils.setViewBackgroundColor(this.title, bgcolor) == false) {
                this.title.setBackgroundColor(resources.getColor(R.color.white));
            }
        }
        if(TopUtils.setViewBackgroundColor(this.recyclerView, bandBgcolor) == false){
            this.recyclerView.setBackgroundColor(resources.getColor(R.color.white));
        }

        // Runs after descriptionVisible is set, so the notifyDataSetChanged inside setElements
        // binds items with the final flag.
        this.adapter.setElements(elements, visibleImageCount);

        // Starts near the middle of the virtual list and rounds down to a multiple of the element
        // count, so element 0 comes first. Example: 3 elements give 524288 - 524288 % 3 = 524288 -
        // 2 = 524286, and 524286 % 3 = 0.
        int position = 0;
        int elementCount = this.adapter.getElementCount();
        if(elementCount != 0){
            position = ScrollSampleImagesRecyclerAdapter.DEFAULT_POSITION;
            position = position - position % elementCount;
        }

        this.recyclerView.scrollToPosition(position);

        return this;
    }

    private static class ScrollSampleImagesRecyclerViewHolder extends RecyclerView.ViewHolder{
        public ImageView image;
        public TextView title;
        public TextView description;

        public ScrollSampleImagesRecyclerViewHolder(View itemView){
            super(itemView);

            this.image = itemView.findViewById(R.id.top_scroll_sample_images_element_image);
            this.title = itemView.findViewById(R.id.top_scroll_sample_images_element_title);
            this.description = itemView.findViewById(R.id.top_scroll_sample_images_element_description);
        }
    }

    private class ScrollSampleImagesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        /**
         * Half of the count that getItemCount reports, so the user can scroll a long way in either
         * direction from the start.
         */
        public static final int DEFAULT_POSITION = 524288;

        public List<BannerList.BannerElement> elements = new ArrayList<>();
        /**
         * Target image height in pixels, computed by setElements. A value of 0 means images are
         * sized from their own dp dimensions instead.
         */
        public float imageScale;

        public ScrollSampleImagesRecyclerAdapter(){
        }

        public int getElementCount(){
            return this.elements.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            View view = LayoutInflater.from(
                    ScrollSampleImages.this.getContext()).inflate(R.layout.list_item_top_scroll_sample_images_element, parent, false);
            return new ScrollSampleImagesRecyclerViewHolder(view);

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position){
            // Positions run far past the list size, and the modulo maps them back: with 3
            // elements, position 524286 shows element 0. getItemCount returns 0 for an empty list,
            // so this line never runs with size 0.
            BannerList.BannerElement element = this.elements.get(position % this.elements.size());
            ScrollSampleImagesRecyclerViewHolder holder = (ScrollSampleImagesRecyclerViewHolder)viewHolder;

            int width = 0;
            int height;
            // With a target height, each image is scaled to that height and its width follows the
            // aspect ratio. Example: imageScale 776 and an image 150 wide and 100 high give scale
            // 7.76, width 1164 and height 776.
            if(this.imageScale > 0){
                float scale = this.imageScale / element.imageHeight;
                width = Math.round((float)element.imageWidth * scale);
                height = Math.round(this.imageScale);
            }
            else{
                // Without a target height, the width and height in dp are converted to pixels and
                // shrunk to three quarters.
                width = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, element.imageWidth, ScrollSampleImages.this.getContext().getResources().getDisplayMetrics()) * 0.75f);
                height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, element.imageHeight, ScrollSampleImages.this.getContext().getResources().getDisplayMetrics()) * 0.75f);
            }

            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            // The width goes on the whole item view and the height on the image view only, so the
            // title and description add to the item height.
            layoutParams.width = width;
            holder.itemView.setLayoutParams(layoutParams);
            if(ScrollSampleImages.this.screenType == StoreConfig.StoreScreenType.SERIES_RENTAL_LISTVIEW){
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }

            layoutParams = holder.image.getLayoutParams();
            layoutParams.height = height;
            holder.image.setLayoutParams(layoutParams);

            // Glide loads the URL into the image view with a colour placeholder.
            // DiskCacheStrategy.SOURCE caches the downloaded data on disk.
            Glide.with(ScrollSampleImages.this.getContext()).load(element.imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.color.cover_loading_background).dontAnimate().into(holder.image);

            holder.title.setText(element.title);
            if (element.title == null || element.title.trim().isEmpty() == true) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
            }
            if (ScrollSampleImages.this.descriptionVisible) {
                holder.description.setVisibility(View.VISIBLE);
            } else {
                holder.description.setVisibility(View.GONE);
            }
            holder.description.setText(element.description);


            // The listener captures this position's element, so a recycled holder gets a new
            // listener on each bind.
            holder.itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    String gaLabel= null;
                    String contsCd= null;
                    // The ga and work_id query parameters, when present and not empty, become the
                    // analytics label and the content code. An empty value counts as absent.
                    if (element.linkUrl != null) {
                        Uri uri = Uri.parse(element.linkUrl);
                        gaLabel= uri.getQueryParameter("ga");
                        if (gaLabel != null && gaLabel.equals("")) {
                            // パラメータ自体はあるがLabel名が空の場合は無しと扱う
                            gaLabel= null;
                        }
                        contsCd = uri.getQueryParameter("work_id");
                        if(contsCd != null && contsCd.equals("")) {
                            contsCd= null;
                        }
                    }

                    // Only three screen types send an event, each with its own category. The link
                    // is opened for every screen type.
                    if (ScrollSampleImages.this.screenType == StoreConfig.StoreScreenType.STORE_TOP_VIEW) {
                        AnalyticsConfig.analyticsAction.sendEvent("top",
                                "scroll_image", null, gaLabel, element.linkUrl, null);
                    } else if (screenType== StoreConfig.StoreScreenType.SERIES_RENTAL_LISTVIEW){
                        AnalyticsConfig.analyticsAction.sendEvent("mateba_top", "top_thumbnail", contsCd);
                    } else if (ScrollSampleImages.this.screenType == StoreConfig.StoreScreenType.SEARCH_BOTTOM_LIST_VIEW) {
                        AnalyticsConfig.analyticsAction.sendEvent("search",
                                "scroll_image", null, gaLabel, element.linkUrl, null);
                    }

                    TopUtils.requestExtensionScheme(ScrollSampleImages.this.getContext(), element.linkUrl);
                }
            });
        }

        @Override
        public int getItemCount(){
            // Any non-empty list reports 1048576 items, and the modulo in onBindViewHolder repeats
            // the elements across them.
            return this.elements.isEmpty() ? 0 : 1048576;
        }

        /**
         * Replaces the list and recomputes imageScale so that visibleImageCount images at one
         * common height, plus their margins, fill the screen width. Example: elements 100x200 and
         * 150x100 (width x height) with count 1.5 give minHeight 100 and widths 50 + 150 × 0.5 =
         * 125. With screen 1000 and margin 10, (1000 - 10×3) / 125 × 100 = 776.
         */
        public void setElements(List<BannerList.BannerElement> elements, float visibleImageCount){
            this.elements.clear();

            if(elements != null) {
                this.elements.addAll(elements);

                float imageWidthSum = 0;
                this.imageScale = 0;
                if(visibleImageCount > 0 && this.elements.isEmpty() == false){
                    // Each image is first normalized to the smallest height in the list, so the
                    // widths can be added up.
                    float minHeight = this.elements.get(0).imageHeight;
                    for(BannerList.BannerElement element : this.elements){
                        if(minHeight > element.imageHeight){
                            minHeight = element.imageHeight;
                        }
                    }

                    int visibleImageCountInt = (int)Math.floor(visibleImageCount);
                    for(int i = 0; i < visibleImageCountInt; i++){
                        BannerList.BannerElement element = this.elements.get(i % this.elements.size());
                        imageWidthSum += minHeight / element.imageHeight * element.imageWidth;
                    }
                    // The fractional part adds that share of the next image's width. Counts above
                    // the list size wrap around through the modulo.
                    float afterDot = visibleImageCount - visibleImageCountInt;
                    if(afterDot > 0){
                        BannerList.BannerElement element = this.elements.get(visibleImageCountInt % this.elements.size());
                        imageWidthSum += minHeight / element.imageHeight * element.imageWidth * afterDot;
                    }
                    // Margins are counted twice per visible image. The result is the height at
                    // which the normalized widths plus the margins equal the screen width.
                    this.imageScale = (ScreenUtils.getScreenWidth(ScrollSampleImages.this.getContext()) - ScrollSampleImages.this.getContext().getResources().getDimension(R.dimen.list_item_top_scroll_sample_images_element_margin) * (visibleImageCount * 2)) / imageWidthSum * minHeight;
                }
            }

            this.notifyDataSetChanged();
        }
    }
}
