/*
 * Shows a store screen that first downloads a category list as JSON in the background, sorts it
 * and shows it as a horizontal strip of image tiles above a product area. Selecting a tile rebinds
 * it, and binding the selected tile lazily builds a StoreProductListTabView for that position
 * inside productListContainer, hides the tab shown before and hands it the outer view's pager
 * scroll listener, handler and titlebar settings. createLoader never returns a loader; it starts
 * CategoryLoader, whose result fills the adapter and reselects the remembered category.
 * requestContents throttles reloads to once per ten minutes and clears categoryListReady so the
 * category list can be fetched again. A list scroll listener turns changes of the first visible
 * row into handleScrollDelta calls, which flip titlebarVisible and post a Message to the handler.
 */
package com.talbeza.android.sh_jumpstore.store.screen;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.connect.gson.CategoriesForGson;
import com.talbeza.android.sh_jumpstore.common.connect.gson.CategoryOrderComparator;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.pagerview.PagerView;
import com.talbeza.android.sh_jumpstore.store.ContentsListBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreScreenBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.util.CoverImageCache;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;
import com.talbeza.android.util.ScreenUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品リストタブの新着画面・無料画面のViewです
 */
public class StoreProductListCategoryView extends StoreProductListView {
    /**
     * Guards createLoader against starting a second CategoryLoader: set just before the task is
     * started and cleared in onPostExecute or on the unknown-keyword error path.
     */
    public boolean loading = false;
    /**
     * Earliest time in milliseconds at which requestContents may reload. Because it starts ten
     * minutes ahead, requestContents calls within ten minutes of construction are cancelled; it is
     * saved and restored with the instance state.
     */
    public long nextUpdateTime = System.currentTimeMillis() + 600 * 1000L;
    /**
     * True once a non-empty category list has been installed in the adapter; while true
     * createLoader does nothing, and setCurrentCategoryByCategoryName only reselects at once when
     * it is true. requestContents clears it before reloading.
     */
    public boolean categoryListReady = false;
    public RecyclerView categoryRecyclerView;
    public CategoryRecyclerAdapter categoryAdapter;
    public LinearLayout productListContainer;
    /**
     * Name of the category to keep selected across reloads; written when the selected tile is
     * bound and by setCurrentCategoryByCategoryName, read by selectCurrentCategory.
     */
    public String currentCategoryName = null;
    /**
     * Running value for handleScrollDelta, which sets it back to zero at the end of every call.
     */
    public int scrollAccumulator = 0;

    /**
     * Registers this screen for PRODUCT_LIST_CATEGORY_VIEW; buildView may return null when
     * buildStoreScreen rejects the list create type.
     */
    public static final StoreViewBuilder.ViewBuilder productListCategoryBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.PRODUCT_LIST_CATEGORY_VIEW;
        }

        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            return StoreProductListCategoryView.buildStoreScreen(buildViewInfo, StoreConfig.StoreScreenType.PRODUCT_LIST_CATEGORY_VIEW);
        }
    };

    /**
     * Must run before applyViewInfo and any loading, because createLoader, the adapter and the
     * setters below use the views and categoryAdapter created here.
     */
    @Override
    public void initLayout() {
        // レイアウトファイルからビューを作成する
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.store_product_list_category_view, null);
        listView = (ProgressListView) view.findViewById(R.id.productList);
        progressBarLayout = (CustomProgressBarLayout) view.findViewById(R.id.progressBar);
        listView.setOnScrollListenerForTitlebar(titlebarScrollListener);
        errorView = view.findViewById(R.id.error_view);

        // ボトムボタン用マージンの追加
        int buttonHeight = this.context.getResources().getDimensionPixelSize(R.dimen.bookshelf_button_height);
        int buttonMargin = this.context.getResources().getDimensionPixelSize(R.dimen.bookshelf_button_margin_bottom);
        // Extra bottom padding keeps the last rows clear of the bottom button: with a 48 px button
        // and an 8 px margin, 64 px are added to the existing padding.
        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(),
                listView.getPaddingBottom() + buttonHeight + buttonMargin * 2);

        categoryRecyclerView = (RecyclerView) view.findViewById(R.id.category_recycler);
        // The strip scrolls horizontally on its own and does not take part in nested scrolling
        // with the product list.
        categoryRecyclerView.setNestedScrollingEnabled(false);
        categoryRecyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        categoryRecyclerView.setLayoutManager(layoutManager);
        categoryAdapter = new CategoryRecyclerAdapter();
        categoryRecyclerView.setAdapter(categoryAdapter);

        productListContainer = (LinearLayout) view.findViewById(R.id.product_list_container);

        this.addView(view);
    }

    /**
     * Owns the category list, the selected and previous positions and the tab views, which are
     * created lazily and keyed by adapter position rather than by category. Selection is applied
     * by rebinding items: onBindViewHolder of the selected position does the tab switch.
     */
    class CategoryRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<CategoriesForGson.Category> categories = new ArrayList<>();
        public int previousPosition = 0;
        public int selectedPosition = 0;
        public int screenWidth;
        public int itemWidth;
        public int itemHeight;
        public int itemMargin;
        /**
         * Position to tab view; each tab view put here is also added to productListContainer and
         * is shown or hidden rather than removed.
         */
        public Map<Integer, StoreProductListTabView> tabViews = new HashMap<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Sizes are computed here, before the first bind uses them. For a 1080 px screen:
            // margin 10, width (1080 - 60) / 3.5 = 291, height 291 * 150 / 350 = 124, so about
            // three and a half tiles fit across.
            screenWidth = ScreenUtils.getScreenWidth(StoreProductListCategoryView.this.context);
            itemMargin = (int) (screenWidth * 0.01);
            itemWidth = (int) ((screenWidth - itemMargin * 6) / 3.5);
            itemHeight = (itemWidth * 150) / 350;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.list_item_category_element, parent, false);
            return new CategoryRecyclerViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CategoryRecyclerViewHolder categoryViewHolder = (CategoryRecyclerViewHolder) holder;
            // categoryContainerの設定
            int itemLeftMargin = itemMargin;
            int itemRightMargin = itemMargin;
            // 先頭のアイテムのみ左側のmarginを倍にする
            if (position == 0) {
                itemLeftMargin = itemMargin * 2;
            }
            // 先頭以外の末尾のアイテムのみ右側のmarginを倍にする
            if (position != 0 && position == getItemCount() - 1) {
                itemRightMargin = itemMargin * 2;
            }
            ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) categoryViewHolder.categoryContainer.getLayoutParams());
            layoutParams.setMargins(itemLeftMargin, itemMargin * 2, itemRightMargin, itemMargin * 2);
            categoryViewHolder.categoryContainer.setLayoutParams(layoutParams);
            // 画像の設定
            final String imageUrl = categories.get(position).getImageUrl();
            // Without an image URL the tile is sized and its placeholder shown, and Glide is not
            // called.
            if (imageUrl == null) {
                applyItemSize(categoryViewHolder.categoryImage);
                categoryViewHolder.dummyView.setVisibility(View.VISIBLE);
            } else {
                final ImageView imageView = categoryViewHolder.categoryImage;
                final View placeholderView = categoryViewHolder.dummyView;
                Context context = StoreProductListCategoryView.this.getContext();
                // Activityが破棄中の場合はGlideにビットマップをロードさせても意味がないので、呼び出さないようにする.
                if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                    Glide.with(context).load(imageUrl)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    // On a failed load the placeholder takes the tile size and is
                                    // shown instead of the image.
                                    applyItemSize(placeholderView);
                                    placeholderView.setVisibility(View.VISIBLE);
                                    return true;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    placeholderView.setVisibility(View.GONE);
                                    if (resource instanceof GlideBitmapDrawable) {
                                        applyItemSize(imageView);
                                        imageView.setImageDrawable(resource);
                                    }
                                    return true;
                                }
                            })
                            .into(imageView);
                }
            }

            // May hold a tab view built on an earlier bind of this position.
            StoreProductListTabView storeView = tabViews.get(position);

            // 各カテゴリー画像、listのタグの設定
            if (selectedPosition == position) {
                currentCategoryName = categories.get(position).getName();
                ((CategoryRecyclerViewHolder) holder).categoryImage.setAlpha(0xFF);
                ((CategoryRecyclerViewHolder) holder).categoryContainer.setOnClickListener(null);
                // The new tab copies the outer view's tag group type, keyword and sort orders,
                // gets 50 as the last createTagGroupInfo argument, and shares every manager of
                // this view.
                if (storeView == null) {
                    StoreViewBuilder.BuildViewInfo buildViewInfo =
                            StoreProductListView.createTagGroupInfo(StoreConfig.StoreScreenType.PRODUCT_LIST_TAB_VIEW, loadingParams.getTagGroupType(), loadingParams.getKeyword(),
                            loadingParams.getSortOrders(), 50)
                            .createBuildViewInfo(StoreProductListCategoryView.this.context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
                            downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
                    storeView = StoreProductListTabView.createTabView(buildViewInfo,
                            categories.get(position), getListSelectedListener());
                    tabViews.put(position, storeView);
                    productListContainer.addView(storeView);
                } else {
                    storeView.refreshIfExpired();
                }
                // 表示するタブViewのタブとしての設定を行う
                storeView.setPagerScrollListener(StoreProductListCategoryView.this.getScrollListener());
                storeView.setHandler(StoreProductListCategoryView.this.handler);
                storeView.setTitlebarHeight(StoreProductListCategoryView.this.titlebarHeight);
                storeView.setTitlebarState(StoreProductListCategoryView.this.titlebarVisible);

                // Tabのスクロールを同期させるためにonScrollEnd()を呼び出す.
                PagerView.PagerScrollListener scrollListener = StoreProductListCategoryView.this.getScrollListener();
                if (scrollListener != null) {
                    // Calling onScrollEnd at once keeps the pager's scroll state in step with the
                    // newly shown tab.
                    scrollListener.onScrollEnd();
                }

                // 前回のタブListViewを解除しVisibleをGONEにする
                StoreProductListTabView previousTab = tabViews.get(previousPosition);
                // When previous and selected are the same, for example on the first bind where
                // both are 0, the tab stays visible and attached.
                if (previousTab != null && previousPosition != selectedPosition) {
                    previousTab.setVisibility(View.GONE);
                    previousTab.setPagerScrollListener(null);
                    previousTab.setHandler(null);
                }
                // 今回のタブListViewをセットする
                storeView.setVisibility(View.VISIBLE);

                // リストを再リクエスト
                StoreProductListCategoryView.this.requestContents(StoreProductListCategoryView.this.contentsLoadingListener);
            } else {
                ((CategoryRecyclerViewHolder) holder).categoryImage.setAlpha(0x80);
                ((CategoryRecyclerViewHolder) holder).categoryContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // false skips the jump scroll; the tapped tile is only smooth-scrolled
                        // toward the centre.
                        selectPosition(position, false);
                        CategoriesForGson.Category category = getSelectedCategory();
                        if (category != null){
                            // 新着画面でのカテゴリクリックをトラッキング
                            if (getOuterView().loadingParams.getKeyword() == "New_SHST01A") {
                                KarteConfig.action.track(getOuterView().context,
                                        "new", "新着画面", category.getName(), false);
                            }
                            // 無料画面でのカテゴリクリックをトラッキング
                            else if (getOuterView().loadingParams.getKeyword() == "Free_SHST01A") {
                                KarteConfig.action.track(getOuterView().context,
                                        "free", "無料画面", category.getName(), false);
                            }
                        }
                    }
                });
            }
        }

        private StoreProductListCategoryView getOuterView(){
            return StoreProductListCategoryView.this;
        }

        /**
         * Notifying both positions rebinds them, and the rebind of the selected position performs
         * the actual tab switch; when p equals the current selection the same item is notified
         * twice.
         */
        private void selectPosition(final int p, boolean fromOnBindView) {
            previousPosition = selectedPosition;
            selectedPosition = p;
            notifyItemRangeChanged(previousPosition, 1);
            notifyItemRangeChanged(selectedPosition, 1);
            // 選択したカテゴリが中央近辺に来るようにスクロールする
            if (fromOnBindView) {
                // The jump scroll is relative to the current offset. Example with itemWidth 291 on
                // a 1080 px screen, position 4: 4 * 291 + 145 - 540 = 769 px to the right.
                int scrollOffset = selectedPosition * itemWidth + (itemWidth / 2) - (screenWidth / 2);
                StoreProductListCategoryView.this.categoryRecyclerView.scrollBy(scrollOffset, 0);
            }
            // タップ時のスムーススクロール
            CategoryRecyclerViewHolder categoryContainerView = (CategoryRecyclerViewHolder) categoryRecyclerView.findViewHolderForAdapterPosition(selectedPosition);
            if (categoryContainerView != null) {
                View categoryContainer = categoryContainerView.categoryContainer;
                if (categoryContainer != null) {
                    int center = categoryContainer.getLeft() + (itemWidth / 2);
                    int scrollOffset = center - (screenWidth / 2);
                    StoreProductListCategoryView.this.categoryRecyclerView.smoothScrollBy(scrollOffset, 0);
                }
            }
        }

        /**
         * Uses itemWidth and itemHeight from onCreateViewHolder and expects the view to already
         * carry layout params.
         */
        public final void applyItemSize(View v) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = itemWidth;
            params.height = itemHeight;
            v.setLayoutParams(params);
        }

        /**
         * Requires a non-empty list when no name is remembered, since it reads element 0; in that
         * case it only records that name and leaves selectedPosition unchanged.
         */
        public void selectCurrentCategory() {
            if (StoreProductListCategoryView.this.currentCategoryName == null) {
                StoreProductListCategoryView.this.currentCategoryName = categories.get(0).getName();
                return;
            }
            int position = 0;
            // Linear search by name; when nothing matches the loop ends with position equal to the
            // size, which is reset to 0. Example: names A, B, C and remembered D give 3, then 0.
            for (CategoriesForGson.Category category : categories) {
                if (category.getName().equals(StoreProductListCategoryView.this.currentCategoryName)) {
                    break;
                }
                position++;
            }
            if (position > categories.size() - 1) {
                position = 0;
            }
            final int p = position;
            // The selection runs 300 ms later on mainHandler, after the data change just notified,
            // and asks selectPosition for the jump scroll.
            StoreProductListCategoryView.this.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectPosition(p, true);
                }
            }, 300);
        }

        /**
         * Returns null for an empty list; otherwise selectedPosition must lie within the current
         * list.
         */
        public CategoriesForGson.Category getSelectedCategory() {
            if (categories.size() == 0) {
                return null;
            }
            return categories.get(selectedPosition);
        }
    }

    /**
     * Caches the tile container, image and placeholder views looked up once per created item view.
     */
    private class CategoryRecyclerViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout categoryContainer;
        public ImageView categoryImage;
        public View dummyView;

        public CategoryRecyclerViewHolder(View itemView) {
            super(itemView);
            categoryContainer = (FrameLayout) itemView.findViewById(R.id.category_container);
            categoryImage = (ImageView) itemView.findViewById(R.id.category_image);
            dummyView = itemView.findViewById(R.id.dummy);
        }
    }

    public StoreProductListCategoryView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
        super(buildViewInfo);
    }

    // タイトルバーの表示切替のためにスクロールイベントを監視するリスナー
    public AbsListView.OnScrollListener titlebarScrollListener = new AbsListView.OnScrollListener() {
        int previousFirstVisibleItem = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Setting 1 while titlebarVisible is false makes the next row change count as a scroll
            // rather than as the initial position.
            if (!titlebarVisible) {
                previousFirstVisibleItem = 1;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (previousFirstVisibleItem != firstVisibleItem) {
                // A previous value of 0 is taken as the list's initial position, so the first
                // change is only recorded. Example: previous 0 and first row 2 stores 2 without
                // notifying.
                if (previousFirstVisibleItem == 0) {
                    //リストの初期位置
                    previousFirstVisibleItem = firstVisibleItem;
                } else if (previousFirstVisibleItem > firstVisibleItem) {
                    handleScrollDelta(previousFirstVisibleItem - firstVisibleItem > 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE);
                    previousFirstVisibleItem = firstVisibleItem;
                } else {
                    handleScrollDelta(previousFirstVisibleItem - firstVisibleItem > 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE);
                    previousFirstVisibleItem = firstVisibleItem;
                }
            }
            // At the end of a list longer than the screen with titlebarVisible true, previous
            // becomes first - 1, so the next callback sees a forward move: previous 4 for first
            // row 5 gives 4 - 5 = -1, MAX_VALUE, and the flag turns false. With first row 1 the
            // stored 0 is treated as the initial position instead.
            if (firstVisibleItem + visibleItemCount == totalItemCount && visibleItemCount != totalItemCount) {
                if (titlebarVisible) {
                    previousFirstVisibleItem = firstVisibleItem - 1;
                }
            }
        }
    };

    /**
     * Listener handed to requestContents by this view: preparing clears the current list,
     * completion jumps back to the top and the end of a load empties the shared CoverImageCache.
     */
    public ContentsListBaseView.ContentsLoadingListener contentsLoadingListener = new ContentsListBaseView.ContentsLoadingListener() {
        @Override
        public void onLoadStart() {
        }

        @Override
        public void onLoadPrepared() {
            // 先にあるコンテンツリストの破棄
            StoreProductListCategoryView.this.clearList();
        }

        @Override
        public void onLoadComplete() {
            // 常にリストの先頭（1番上）を表示するようにする.
            ProgressListView listView = StoreProductListCategoryView.this.listView;
            listView.setSelectionFromTop(0, 0);
        }

        @Override
        public void onLoadCanceled() {

        }

        @Override
        public void onLoadEnd() {
            CoverImageCache.INSTANCE.clear();
        }
    };

    /**
     * onResume()が呼び出される際に追加処理を行う
     */
    @Override
    public void onResume() {
        //コンテンツの詳細から戻る場合、再表示処理が必要
        if (canPopChild()) {
            if (this.detailView != null) {
                this.detailView.onResume();
            }
        }
        if (!isPageSelected()) {
            return;
        }
        // 画面に戻る度にコンテンツの更新をかける
        StoreProductListCategoryView.this.requestContents(contentsLoadingListener);
    }

    @Override
    public void onScrollStarted() {
        // The flag is set before the pager listener is told, so code reacting to onScrollStart
        // sees it.
        this.scrolling = true;
        PagerView.PagerScrollListener scrollListener = getScrollListener();
        if (scrollListener != null) {
            scrollListener.onScrollStart();
        }
    }

    @Override
    public void onScrollStopped() {
        this.scrolling = false;
        // adapter is the base list's adapter, not categoryAdapter.
        if (this.adapter != null) {
            // リストが高さ0の場合があるので、リフレッシュ
            this.adapter.notifyDataSetChanged();
        }
        PagerView.PagerScrollListener scrollListener = getScrollListener();
        if (scrollListener != null) {
            scrollListener.onScrollEnd();
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle written by onSaveInstanceState; a missing time keeps the current
        // nextUpdateTime, and any other state goes straight to the parent.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("SAVED_STATE_KEY_PARENT"));
            this.nextUpdateTime = bundle.getLong("SAVED_STATE_KEY_NEXT_UPDATE_TIME", this.nextUpdateTime);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // 前回の状態を保存する
        Bundle bundle2 = new Bundle(this.getContext().getClassLoader());
        bundle2.putParcelable("SAVED_STATE_KEY_PARENT", superState);
        bundle2.putLong("SAVED_STATE_KEY_NEXT_UPDATE_TIME", this.nextUpdateTime);
        return bundle2;
    }

    /**
     * スクロール量を累計し、タイトルバーの表示状態の変更を通知する
     */
    public final void handleScrollDelta(int scrollValue) {
        // Clamping to ±10 turns Integer.MIN_VALUE and Integer.MAX_VALUE into -10 and +10.
        int delta;
        if (scrollValue > 10) {
            delta = 10;
        } else if (scrollValue < -10) {
            delta = -10;
        } else {
            delta = scrollValue;
        }
        // 方向が逆転したら累計値をリセットする
        float deltaPlus = Math.signum(delta);
        float scrollAccumulatedPlus = Math.signum(scrollAccumulator);
        // Since every call ends by zeroing the accumulator, it is 0 here, the sign product is 0
        // and the accumulator becomes this call's delta; hide is therefore true only for a clamped
        // value of -10.
        if (deltaPlus * scrollAccumulatedPlus < 0) {
            scrollAccumulator = delta;
        } else {
            scrollAccumulator += delta;
        }
        boolean hide = scrollAccumulator <= -10;
        scrollAccumulator = 0;
        if (hide == titlebarVisible) {
            // 変える必要のない状態変更リクエスト
            return;
        }
        // titlebarVisible takes the value of hide: true sends what 0, false sends
        // Integer.MIN_VALUE. Example: +10 gives hide false, so a flag that was true becomes false
        // and Integer.MIN_VALUE is sent; no message is sent without a handler.
        titlebarVisible = hide;
        Message msg = Message.obtain();
        if (titlebarVisible) {
            // 隠す
            msg.what = 0;
        } else {
            // 表示する
            msg.what = Integer.MIN_VALUE;
        }
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Null or empty names are ignored. Before the category list is ready the name is only stored,
     * and onPostExecute applies it through selectCurrentCategory.
     */
    public void setCurrentCategoryByCategoryName(String name) {
        if (name == null || name.equals("")) {
            return;
        }
        currentCategoryName = name;
        if (categoryAdapter != null && categoryListReady) {
            categoryAdapter.selectCurrentCategory();
        }
    }

    /**
     * Null when the adapter does not exist yet or the list is empty.
     */
    public String getSelectedCategoryName() {
        if (categoryAdapter == null) {
            return null;
        } else {
            CategoriesForGson.Category selectedCategory = categoryAdapter.getSelectedCategory();
            if (selectedCategory == null) {
                return null;
            } else {
                return selectedCategory.getName();
            }
        }
    }

    /**
     * カテゴリTabのViewBuilder関数です
     * パラメータをBuildViewInfoに格納しインスタンスを生成します
     */
    public static StoreScreenBaseView buildStoreScreen(StoreViewBuilder.BuildViewInfo buildViewInfo, StoreConfig.StoreScreenType storeScreenType) {
        // Returns null for an unacceptable list create type. The order initLayout, applyViewInfo,
        // loadDefault lets the layout fields exist before view info is applied and before loading
        // starts.
        StoreProductListCategoryView view = null;
        if (isAcceptableType4(buildViewInfo.getListCreateType())) {
            view = new StoreProductListCategoryView(buildViewInfo);
            view.initLayout();
            view.applyViewInfo(buildViewInfo);
            view.loadDefault();
        } else {
            Log.e("PUBLIS", "StoreProductListTabView::buildStoreScreen() unacceptable create type");
        }
        return view;
    }

    @Override
    public ServerContentListLoader createLoader(int loadingType) {
        // 多重Asyncを防ぐ
        if (loading || categoryListReady) {
            return null;
        }
        loading = true;
        String url;
        // SERVER_CONNECTION_TYPE 5 picks the test URLs; in both branches the keyword picks the new
        // or free list, and any other keyword shows the connection error and clears loading so a
        // later call can run.
        if (SLIM_CONFIG.SERVER_CONNECTION_TYPE == 5) {
            // テスト環境へのURL接続の場合
            if (loadingParams.getKeyword() == "New_SHST01A") {
                // テスト環境の新着画面
                url = context.getString(com.talbeza.android.sh_jumpstore.R.string.test_category_json_url_of_new);
            } else if (loadingParams.getKeyword() == "Free_SHST01A") {
                // テスト環境の無料画面
                url = context.getString(com.talbeza.android.sh_jumpstore.R.string.test_category_json_url_of_free);
            }
            else {
                // これ以外の種別はエラーとする
                showErrorView(com.talbeza.android.sh_jumpstore.R.string.connect_error_msg, com.talbeza.android.sh_jumpstore.R.drawable.search_korosensei);
                loading = false;
                return null;
            }
        } else {
            // 本番環境へのURL接続の場合
            if (loadingParams.getKeyword() == "New_SHST01A") {
                // 本番環境の新着画面
                url = context.getString(com.talbeza.android.sh_jumpstore.R.string.category_json_url_of_new);
            } else if (loadingParams.getKeyword() == "Free_SHST01A") {
                // 本番環境の無料画面
                url = context.getString(com.talbeza.android.sh_jumpstore.R.string.category_json_url_of_free);
            }
            else {
                // これ以外の種別はエラーとする
                showErrorView(com.talbeza.android.sh_jumpstore.R.string.connect_error_msg, com.talbeza.android.sh_jumpstore.R.drawable.search_korosensei);
                loading = false;
                return null;
            }
        }

        // バックグラウンドでカテゴリの読み込みを行う
        new CategoryLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        return null;
    }

    /**
     * CategoryListのロード処理です
     * カテゴリ一覧のjsonを取得し、表示順に並べてカテゴリーのリストに設定します。取得できない場合はカテゴリーエラーを表示します
     */
    private class CategoryLoader extends AsyncTask<String, Void, MGConnectionManager.MGResponse> {

        @Override
        protected MGConnectionManager.MGResponse doInBackground(String... params) {
            return MGConnectionManager.sendRequest(params[0], null, true, true, -1, -1);
        }

        @Override
        protected void onPostExecute(MGConnectionManager.MGResponse response) {
            // ローディング完了
            loading = false;
            progressBarLayout.fadeOut();
            CategoriesForGson result = null;
            // The body is parsed only when a response exists and its result code maps to 0; the
            // bytes are decoded as UTF-8 before Gson reads them.
            if (response != null && MGConnectionManager.getResultCode(response.resultCode) == 0) {
                result = new Gson().fromJson(new String(response.body, StandardCharsets.UTF_8), CategoriesForGson.class);
            }
            // A missing or empty category list shows the no-item view and leaves categoryListReady
            // false, so a later createLoader call may fetch again.
            if (result == null || result.mCategories == null || result.mCategories.isEmpty()) {
                // エラー表示を行う
                StoreProductListCategoryView.this.showErrorView(com.talbeza.android.sh_jumpstore.R.string.no_item_found, com.talbeza.android.sh_jumpstore.R.drawable.search_chopper);
                return;
            }
            // Recommended entries are appended to a copy of the categories, and the combined list
            // is ordered by CategoryOrderComparator.
            List<CategoriesForGson.Category> categories = new ArrayList<>(result.mCategories);
            if (result.mRecommedList != null) {
                categories.addAll(result.mRecommedList);
            }
            Collections.sort(categories, new CategoryOrderComparator());
            categoryAdapter.categories = categories;
            // The flag is set before selectCurrentCategory so that later
            // setCurrentCategoryByCategoryName calls reselect at once.
            categoryListReady = true;
            categoryAdapter.notifyDataSetChanged();
            categoryAdapter.selectCurrentCategory();
        }
    }

    /**
     * Each skipped request calls onLoadCanceled on a non-null listener: when offline, before
     * nextUpdateTime, or while the loader status is anything but FINISHED.
     */
    public void requestContents(ContentsListBaseView.ContentsLoadingListener loadingListener) {
        // 通信状態を確認
        if (MGConnectionManager.isNetworkOffline()) {
            if (loadingListener != null) {
                loadingListener.onLoadCanceled();
            }
            return;
        }

        // リクエスト制限：
        // 1. 一定時間内の連続リクエスト
        // 2. Loaderのステータスが終了以外
        // 上記の場合、リクエストをスキップする
        long now = System.currentTimeMillis();
        // Example: an accepted request at time T sets the next allowed time to T plus ten minutes,
        // so a call five minutes later is cancelled; a call exactly at that time is cancelled too,
        // since the test is less than or equal.
        if(now <= nextUpdateTime){
            if(loadingListener != null){
                loadingListener.onLoadCanceled();
            }
            return;
        }
        AsyncTask.Status s = getLoaderStatus();
        if (s != AsyncTask.Status.FINISHED) {
            if (loadingListener != null) {
                loadingListener.onLoadCanceled();
            }
            return;
        }

        // The time is moved only after every check passed, so cancelled calls never push it
        // further out.
        nextUpdateTime = System.currentTimeMillis() + (60 * 10 * 1000L);

        // Cleared so that createLoader, which returns at once while this is true, can fetch the
        // category list again.
        categoryListReady = false;

        // 既存ロード処理の呼び出し
        super.loadContents(loadingListener);
    }

    @Override
    public void setPagerScrollListener(PagerView.PagerScrollListener pagerScrollListener) {
        super.setPagerScrollListener(pagerScrollListener);
        StoreProductListTabView tabView = categoryAdapter.tabViews.get(categoryAdapter.selectedPosition);
        if (tabView != null) {
            tabView.setPagerScrollListener(pagerScrollListener);
        }
    }

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
        StoreProductListTabView tabView = categoryAdapter.tabViews.get(categoryAdapter.selectedPosition);
        if (tabView != null) {
            tabView.setHandler(handler);
        }
    }

    @Override
    public void setTitlebarHeight(int titlebarHeight) {
        this.titlebarHeight = titlebarHeight;
        StoreProductListTabView tabView = categoryAdapter.tabViews.get(categoryAdapter.selectedPosition);
        if (tabView != null) {
            tabView.setTitlebarHeight(titlebarHeight);
        }
    }

    @Override
    public void setTitlebarState(Boolean state) {
        super.setTitlebarState(state);
        StoreProductListTabView tabView = categoryAdapter.tabViews.get(categoryAdapter.selectedPosition);
        if (tabView != null) {
            tabView.setTitlebarState(state);
        }
    }

}
