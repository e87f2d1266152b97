/*
 * Builds the header banner carousel: a horizontal RecyclerView with a PagerSnapHelper that snaps
 * one banner at a time, plus a RadioGroup of indicator dots. create() has to run first, because it
 * inflates the views and sets up the layout manager, snap helper and adapter that the other
 * methods use. With two or more banners the adapter reports Integer.MAX_VALUE items and maps each
 * position onto the list by modulo. Scrolling starts from a large multiple of the banner count, so
 * it can wrap in either direction. Touch and settle events go to an optional TopBannerListener,
 * and taps send analytics and pass the banner's link to TopUtils.requestExtensionScheme.
 */
package com.talbeza.android.sh_jumpstore.store.topscreen;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.main.MainActivity;
import com.talbeza.android.util.ScreenUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class TopBanner {

    /**
     * Height-to-width ratio, about 0.467, used when a banner's image size is 0 in either
     * dimension.
     */
    private static final float DEFAULT_ASPECT_RATIO = 336 / (float) 720;

    /**
     * onTouchBegin fires for every down and move event on the list and onTouchEnd for any other
     * action; onBannerSettled fires only when notifySettled is called.
     */
    public interface TopBannerListener {

        void onTouchBegin(TopBanner banner);

        void onTouchEnd(TopBanner banner);

        void onBannerSettled(TopBanner banner);
    }

    public TopBannerRecyclerAdapter adapter;
    public View rootView;

    public RadioGroup radioGroup;

    public LinearLayoutManager layoutManager;

    public PagerSnapHelper snapHelper;

    public RecyclerView recyclerView;

    public TopBannerListener listener;

    public TopBanner create(ViewGroup parent) {
        rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_top_upper_banner, parent, false);
        radioGroup = rootView.findViewById(R.id.top_banner_radio_group);
        recyclerView = rootView.findViewById(R.id.top_banner_recycler);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(false);
        // タッチ状態をリスナーへ通知する
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false in every case lets the RecyclerView still handle the touch and
                // scroll.
                if (listener == null) {
                    return false;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    listener.onTouchBegin(TopBanner.this);
                } else {
                    listener.onTouchEnd(TopBanner.this);
                }
                return false;
            }
        });

        layoutManager = new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // バナーを1枚単位でスナップさせる
        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Set when the list starts settling, so the indicator is updated once on the next
            // scroll callback rather than on every frame.
            public boolean snapPending = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        // スナップ位置へ移動し始めたら次のスクロールでインジケータを更新する
                        snapPending = true;
                        break;
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!snapPending) {
                    return;
                }

                // The current scroll delta picks the page being settled on; this virtual adapter
                // position goes to updateIndicator, which applies the modulo.
                int position = snapHelper.findTargetSnapPosition(layoutManager, dx, dy);

                updateIndicator(position);

                snapPending = false;
            }
        });

        adapter = new TopBannerRecyclerAdapter();
        recyclerView.setAdapter(adapter);

        return this;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * The real banner count, not the adapter's virtual item count.
     */
    public int getBannerCount() {
        if (adapter == null) {
            return 0;
        }
        return adapter.getBannerSize();
    }

    public Context getContext() {
        // Before create() this is null, so setSwipeInterceptionEnabled sees no MainActivity and
        // does nothing.
        if (rootView == null) {
            Log.e("PUBLIS", "TopBanner: call the create() with root layout first.");
            return null;
        }
        return rootView.getContext();
    }

    /*
     * 真ん中の位置を返す
     *
     * @return 真ん中の位置
     */
    public final int getCenteredPosition() {
        // BASE is 1073741823, rounded down to a multiple of size so that position % size is 0 and
        // the first banner shows: with 4 banners the remainder is 3, giving 1073741820, which
        // leaves about a billion pages in each direction.
        int BASE = Integer.MAX_VALUE / 2;
        int size = adapter.getBannerSize();
        if (size == 0) {
            return 0;
        }
        return BASE - (BASE % size);
    }

    public void notifySettled() {
        if (listener != null) {
            listener.onBannerSettled(this);
        }
    }

    /**
     * @param elements TopBannerに表示するバナーリスト (nullやemptyの場合非表示)
     * @return this
     */
    public TopBanner setBanners(List<BannerList.BannerElement> elements) {
        // With no banners the block is hidden and swipe interception removed; the adapter keeps
        // whatever banners it held before.
        if (elements == null || elements.isEmpty()) {
            rootView.setVisibility(View.GONE);
            setSwipeInterceptionEnabled(false);

            return this;
        }
        // A single banner cannot be swiped because getItemCount returns 1, so only multi-banner
        // lists register the root for swipe interception.
        if (elements.size() == 1) {
            rootView.setVisibility(View.VISIBLE);
            //スワイプの親と子のViewが縦スクロール中に横方向のタッチを検知しないようにインターセプター
            setSwipeInterceptionEnabled(false);
        } else {
            rootView.setVisibility(View.VISIBLE);
            //スワイプの親と子のViewが縦スクロール中に横方向のタッチを検知しないようにインターセプター
            setSwipeInterceptionEnabled(true);
        }
        // ここでバナーのViewのアスペクト比を計算する、縦スクロールの中で画像の切り替え時に高さが変動し、スクロールがガクガクする。
        // 全画像から最大のアスペクト比を計算してそれをベースにRecyclerViewのアスペクト比を決めてしまう。
        float aspectRatio = 0.0f;
        // Banners of 720x336 and 720x480 give ratios of 0.467 and 0.667; 0.667 is used, so a list
        // 1080 pixels wide is 720 pixels high on every page.
        for (BannerList.BannerElement e : elements) {
            float currentAspect = computeAspectRatio(e.imageWidth, e.imageHeight);
            // 最大のアスペクト比を採用する
            if (aspectRatio < currentAspect) {
                aspectRatio = currentAspect;
            }
        }
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        // The root view's width; before it is laid out (banners restored while the screen is built,
        // or an answer that comes before the first layout) the screen's width, which the root spans.
        layoutParams.width = rootView.getWidth() != 0 ? rootView.getWidth() : ScreenUtils.getScreenWidth(getContext());
        layoutParams.height = (int) (layoutParams.width * aspectRatio);
        recyclerView.setLayoutParams(layoutParams);

        // RecyclerViewにデータをセット
        adapter.replaceBanners(elements);
        // インジケータをセット
        radioGroup.removeAllViews();
        int buttonSize = radioGroup.getContext().getResources().getDimensionPixelSize(R.dimen.top_radio_button_size);
        RadioGroup.LayoutParams buttonLayoutParams = new RadioGroup.LayoutParams(buttonSize, buttonSize);

        // One non-clickable dot per real banner; the dots only follow the scroll position.
        for (int i = 0; i < adapter.getBannerSize(); i++) {
            RadioButton button = new RadioButton(radioGroup.getContext());
            button.setLayoutParams(buttonLayoutParams);
            button.setButtonDrawable(R.drawable.selector_top_banner_style_button);
            button.setClickable(false);
            radioGroup.addView(button);
        }
        // The jump to the centred position also checks the first dot.
        scrollToPage(getCenteredPosition(), false);
        return this;
    }

    public TopBanner setListener(TopBannerListener listener) {
        this.listener = listener;
        return this;
    }

    public final void updateIndicator(int position) {
        if (adapter == null) {
            return;
        }

        int bannerSize = adapter.getBannerSize();
        // インジケータを更新
        RadioButton btn = ((RadioButton) radioGroup.getChildAt(position % bannerSize));
        btn.setChecked(true);
    }


    /**
     * バナーを1枚フリックさせて、次のバナーを表示する
     */
    public void scrollToNext() {
        // The view currently snapped in gives the adapter position; the next page is scrolled to
        // smoothly, and the dot moves at once instead of after settling.
        View view = snapHelper.findSnapView(layoutManager);
        int position = recyclerView.getChildAdapterPosition(view);
        // 基本ここに来ることはないが万が一のために
        if (position + 1 < Integer.MAX_VALUE) {
            scrollToPage(position + 1, true);
        } else {
            // 最大サイズまで行ったので最初の要素に差し戻す
            int size = adapter.getBannerSize();
            // The same centred position that getCenteredPosition computes, jumped to without
            // animation.
            scrollToPage((size == 0) ? 0 : Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2) % size, false);
        }
    }

    /**
     * 指定位置へのナビゲート
     * (「回転すし」にするため)
     */
    public final void scrollToPage(int position, boolean isSmooth) {
        if (isSmooth) {
            recyclerView.smoothScrollToPosition(position);
        } else {
            recyclerView.scrollToPosition(position);
        }
        updateIndicator(position);
    }

    public void setSwipeInterceptionEnabled(boolean swipeInterceptionEnabled) {
        // TopBannerをaddViewPagerSwipeInterceptionViewの対象として追加・削除する

        //スワイプの親と子のViewが縦スクロール中に横方向のタッチを検知しないようにインターセプター
        if (!(getContext() instanceof MainActivity)) {
            return;
        }
        MainActivity mainActivity = (MainActivity) getContext();
        if (swipeInterceptionEnabled) {
            mainActivity.addViewPagerSwipeInterceptionView(rootView);
        } else {
            mainActivity.removeViewPagerSwipeInterceptionView(rootView);
        }

    }

    public final float computeAspectRatio(int bannerWidth, int bannerHeight) {
        // A zero size would make the ratio 0, infinity or NaN, so the default ratio is returned
        // instead.
        if (bannerHeight == 0 || bannerWidth == 0) {
            // 画像サイズが取れないときは暫定アスペクトを設定
            return DEFAULT_ASPECT_RATIO;
        }
        return bannerHeight / (float) bannerWidth;
    }

    private static class TopBannerRecyclerViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public TopBannerRecyclerViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.top_banner_image);
        }
    }

    private class TopBannerRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * replaceBanners clears this list and copies the caller's elements into it, so later
         * changes to the caller's list do not reach it.
         */
        public List<BannerList.BannerElement> banners = new ArrayList<>();

        public TopBannerRecyclerAdapter() {
            super();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TopBannerRecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_top_upper_banner_element, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // getItemCount reports 1 even with no banners, so this guard keeps the empty case from
            // indexing the list.
            if (banners.size() == 0) {
                return;
            }
            final BannerList.BannerElement element = banners.get(position % banners.size());

            TopBannerRecyclerViewHolder viewHolder = (TopBannerRecyclerViewHolder) holder;
            ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
            // Each page takes the root's current width and its own image's ratio, inside a list
            // whose height setBanners fixed from the largest ratio.
            layoutParams.width = rootView.getWidth();
            layoutParams.height = (int) (layoutParams.width * computeAspectRatio(element.imageWidth, element.imageHeight));
            viewHolder.itemView.setLayoutParams(layoutParams);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String hqlValue = null;
                    // The link's ga query parameter, if present and non-empty, is passed to
                    // sendEvent; a missing link or parameter passes null.
                    if (element.linkUrl != null) {
                        Uri uri = Uri.parse(element.linkUrl);
                        hqlValue = uri.getQueryParameter("ga");
                        if (hqlValue != null && hqlValue.equals("")) {
                            hqlValue = null;
                        }
                    }

                    AnalyticsConfig.analyticsAction.sendEvent("top",
                            "top_banner", null, hqlValue, element.linkUrl, null);

                    AdjustEventParameter paramMap = new AdjustEventParameter();
                    paramMap.setCallbackParam3(element.linkUrl);
                    paramMap.setCallbackParam4(element.imageUrl);
                    ((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).trackAdjustEvent("top_action_banner_center", paramMap);

                    TopUtils.requestExtensionScheme(getContext(), element.linkUrl);
                }
            });

            int sdkVersion = Build.VERSION.SDK_INT;
            // The image load is skipped once the hosting activity is destroyed; the click listener
            // above has already been set.
            if (getContext() instanceof Activity) {
                if (((Activity) getContext()).isDestroyed()) {
                    Log.e("PUBLIS", "TopBanner: parent activity is already destroyed.");
                    return;
                }
            }
            Glide.with(getContext()).load(element.imageUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.color.cover_loading_background).dontAnimate().into(viewHolder.image);
        }


        @Override
        public int getItemCount() {
            // With 0 or 1 banner a single item is shown; with more, Integer.MAX_VALUE virtual
            // items let the list wrap, and each binds to the banner at position % size.
            if (getBannerSize() <= 1) {
                // 画像が1枚以下の場合、画像をスクロールさせる必要がないのでViewは1個でいい
                return 1;
            } else {
                // 画像が複数あるならSnapによる回転すしができるように番兵画像
                return Integer.MAX_VALUE;
            }
        }

        public int getBannerSize() {
            return banners.size();
        }

        /**
         * notifyDataSetChanged rebinds every visible page; setBanners then resets the scroll
         * position and the dots.
         */
        public void replaceBanners(List<BannerList.BannerElement> banners) {
            this.banners.clear();
            this.banners.addAll(banners);
            notifyDataSetChanged();
        }
    }
}
