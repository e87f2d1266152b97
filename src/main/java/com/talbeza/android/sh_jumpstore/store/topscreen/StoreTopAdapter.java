/*
 * Feeds the store top-screen list with rows built from RowItem entries. A row without a section
 * shows up to three cover thumbnails, and a section row shows a header, a sample-image strip, a
 * grid banner or a scroll banner according to its section type. Banner data arrives later through
 * the setters, which keep it by section order and call notifyDataSetChanged so that getView binds
 * the rows again. Header, sample-image and grid rows also carry the shared middle web banners and
 * two scroll-banner slots; showMiddleBanner and bindScrollBanners set their visibility for each
 * section order, and the spacer views then copy that visibility. Clicks go to an IListenerItem
 * that is read from the adapter at click time.
 */
package com.talbeza.android.sh_jumpstore.store.topscreen;

import app.common.util.log.LogHelper;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.store.StoreWebViewLite;
import com.talbeza.android.sh_jumpstore.store.view.CoverImageView;
import com.talbeza.android.util.DateUtils;
import com.talbeza.android.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps rows to five view types: 0 is a section header, 1 a cover row, 2 sample images, 3 grid
 * banners and 4 a scroll banner. It also keeps the banner state for the whole adapter and the
 * timing for middle-banner reloads.
 */
public class StoreTopAdapter extends ArrayAdapter<RowItem> {

    /**
     * Time of the last middle-banner reload. showMiddleBanner compares it with lastUpdateTime, so
     * a web banner reloads only once after each markUpdated call.
     */
    public long lastShowTime;
    /**
     * Middle web banners, matched to sections by comparing their id with the section order.
     * addMiddleBanners builds one view for each entry, and showMiddleBanner picks the one that
     * matches.
     */
    public final List<MiddleBannerBuildViewInfo> mMiddleBannersInfos = new ArrayList<MiddleBannerBuildViewInfo>();
    public LayoutInflater inflater;
    public Context context;
    /**
     * Screen width in pixels, read once at construction; it sizes both the cover slots and the
     * middle banners.
     */
    public int screenWidth;
    /**
     * Width of one of the three cover slots: a third of the screen minus the list margin. For
     * example, 1080 px with a 24 px margin gives 336, and each slot is then laid out 336 by 672.
     */
    public int coverWidth;
    /**
     * Read by scrollListener, so that cover views can ask whether the list is scrolling; it is set
     * from outside with setScrollable.
     */
    public boolean scrollable = false;

    /**
     * These arrays are overwritten on each cover-row bind, so they point at the views of the cover
     * row bound most recently, not at every visible row.
     */
    public CoverImageView[] coverImages = null;
    public LinearLayout[] coverLayouts = null;
    public TextView[] coverTitles = null;
    /**
     * Set by markUpdated. A value newer than lastShowTime makes the next middle banner that is
     * shown reload.
     */
    public long lastUpdateTime = 0;

    public final boolean isTablet;


    /**
     * Pairs a section order (id) with the build info that StoreViewBuilder needs to create that
     * middle web banner.
     */
    public static class MiddleBannerBuildViewInfo {
        public int id;
        public StoreViewBuilder.BuildViewInfo buildViewInfo;
    }

    /**
     * Measures the layout once: it reads the screen width and tablet flag, derives coverWidth, and
     * cuts the thumbnail shadow image into two parts.
     */
    public StoreTopAdapter(Context context, int textViewResourceId, List<RowItem> rowItems, IListenerItem listener,
                           List<MiddleBannerBuildViewInfo> middleBannerInfos, MGPurchaseContentsManager purchaseContentsManager) {
        super(context, textViewResourceId, rowItems);
        this.listener = listener;
        this.context = context;
        mMPurchaseManager = purchaseContentsManager;

        // The entries are copied into the adapter's own list, so later changes to the caller's
        // list do not add or remove banners.
        mMiddleBannersInfos.addAll(middleBannerInfos);

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        screenWidth = ScreenUtils.getScreenWidth(this.context);

        isTablet = ScreenUtils.isTablet(context);

        Resources res = this.context.getResources();

        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.ic_thumb_shadow);
        Bitmap bitmapFront;
        Bitmap bitmapRear;

        if (isTablet) {
            // Tablet and phone compute coverWidth the same way; only the thumbnail dimensions used
            // below differ.
            coverWidth = (screenWidth / 3) - res.getDimensionPixelSize(R.dimen.margin_item_list);
            float sizeCover = res.getDimension(R.dimen.height_thumb_tablet);
            // The shadow is scaled to the thumbnail height and then split into a top part and a
            // part starting below it. Bitmap.createBitmap throws IllegalArgumentException if the
            // small height plus the final height exceeds the scaled height.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), (int)sizeCover, false);
            bitmapFront = Bitmap.createBitmap(bitmap,
                    0,
                    0,
                    bitmap.getWidth(),
                    (int) res.getDimension(R.dimen.height_thumb_small_tablet));
            bitmapRear = Bitmap.createBitmap(bitmap,
                    0,
                    (int) res.getDimension(R.dimen.height_thumb_small_tablet),
                    bitmap.getWidth(),
                    (int) res.getDimension(R.dimen.height_thumb_final_tablet));
        } else {
            coverWidth = (screenWidth / 3) - res.getDimensionPixelSize(R.dimen.margin_item_list);
            float sizeCover = res.getDimension(R.dimen.height_thumb) ;
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), (int)sizeCover, false);
            bitmapFront = Bitmap.createBitmap(bitmap,
                    0,
                    0,
                    bitmap.getWidth(),
                    (int) res.getDimension(R.dimen.height_thumb_small));
            bitmapRear = Bitmap.createBitmap(bitmap,
                    0,
                    (int) res.getDimension(R.dimen.height_thumb_small),
                    bitmap.getWidth(),
                    (int) res.getDimension(R.dimen.height_thumb_final));
        }

        new BitmapDrawable(res, bitmapFront);
        new BitmapDrawable(res, bitmapRear);

    }

    /**
     * Static accessor used by the click listener classes. It reads the field at click time, so a
     * later setListener also redirects listeners that are already attached to views.
     */
    public static IListenerItem getListener(StoreTopAdapter adapter) {
        return adapter.listener;
    }

    /**
     * Marks the data as changed, so that showMiddleBanner reloads the matching web banner the next
     * time a section is shown.
     */
    public void markUpdated() {
        long time = System.currentTimeMillis();
        lastUpdateTime = time;
    }

    /**
     * Callback implemented by the host. The three calls come from cover taps, from tag or URL
     * "more" buttons, and from recommend "more" buttons.
     */
    public static interface IListenerItem {

        void onStoreItemClick(StoreItem item);

        void onSectionMoreClick(String title, String tagGroup, String tagName, String url);

        void onRecommendClick(String sectionTitle, String type, String js, String sectionKey, String startId);
    }

    /**
     * Views of a cover row (view type 1). They are looked up once per inflated layout and kept in
     * the row view's tag.
     */
    private static class ViewHolderCovers {
        public TextView firstName;
        public TextView secondName;
        public TextView thirdName;
        public CoverImageView firstCover;
        public CoverImageView secondCover;
        public CoverImageView thirdCover;
        public LinearLayout firstLayout;
        public LinearLayout secondLayout;
        public LinearLayout thirdLayout;
        public LinearLayout mainLayout;
        public LinearLayout rootLayout;
    }

    //section header ViewHolder
    private static class ViewHolderSection {
        public TextView title;
        public View moreButton;
        public LinearLayout middleLayout;
        public ScrollBannerView topScrollBanner;
        public LinearLayout sectionsLayout;
        public FrameLayout backgroundLayout;
        public View nullDataView;
        public View sectionSpace1;
        public View sectionSpace2;
        public View sectionSpace3;
        public ScrollBannerView topScrollBanner2;
        public View sectionSpace4;
    }

    /**
     * The single top scroll banner. Every section-style row binds it to both banner slots when
     * first inflated, and bindScrollBanners decides which row actually shows it.
     */
    public BannerList.ScrollBanner scrollBanner;
    /**
     * Keyed by section order. getView looks entries up with sectionItem.getOrder(), and
     * SparseArray.get returns null for an order that has no entry.
     */
    public SparseArray<BannerList.ScrollBanner> scrollBanners;
    public SparseArray<BannerList.ScrollSampleImagesBanner> scrollSampleImagesBanners;
    public SparseArray<BannerList.GridBannerElement> gridBannerElements;

    /**
     * Null or empty input is ignored, so this setter and the ones like it can replace banner data
     * but never clear it. A real change triggers a full rebind through notifyDataSetChanged.
     */
    public void setScrollSampleImagesBanners(SparseArray<BannerList.ScrollSampleImagesBanner> scrollSampleImagesBanners) {
        if (scrollSampleImagesBanners != null && scrollSampleImagesBanners.size() != 0) {
            this.scrollSampleImagesBanners = scrollSampleImagesBanners;
            notifyDataSetChanged();
        }
    }

    public boolean getScrollable() {
        return scrollable;
    }

    public void setScrollBanners(SparseArray<BannerList.ScrollBanner> scrollBanners) {
        if (scrollBanners != null && scrollBanners.size() != 0) {
            this.scrollBanners = scrollBanners;
            notifyDataSetChanged();
        }
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * -1 means that no section has been chosen yet. bindScrollBanners fills it on the first call
     * that finds a non-empty scrollBanner and never recomputes it, so a later setScrollBanner
     * keeps the earlier choice.
     */
    public int selectedSectionId = -1;
    /**
     * Becomes true when the banner's itemCount equals a middle banner id. Like selectedSectionId,
     * it is never reset.
     */
    public boolean hasSelectedBanner = false;

    /**
     * Passed to ScrollSampleImages.create2 when a sample-image row is inflated; rows already
     * inflated keep the type they were built with.
     */
    public StoreConfig.StoreScreenType screenType = StoreConfig.StoreScreenType.STORE_TOP_VIEW;
    public final MGPurchaseContentsManager mMPurchaseManager;

    public void setScreenType(StoreConfig.StoreScreenType type) {
        screenType = type;
    }

    public void setListener(IListenerItem listener) {
        this.listener = listener;
    }

    public IListenerItem listener;

    /**
     * Only the first banner of the list is kept; a null or empty list leaves the previous banner
     * in place.
     */
    public void setScrollBanner(List<BannerList.ScrollBanner> scrollBanners) {
        if (scrollBanners != null && scrollBanners.size() != 0) {
            this.scrollBanner = scrollBanners.get(0);
            notifyDataSetChanged();
        }
    }

    public void setGridBannerElements(SparseArray<BannerList.GridBannerElement> gridBannerElements) {
        if (gridBannerElements != null && gridBannerElements.size() != 0) {
            this.gridBannerElements = gridBannerElements;
            notifyDataSetChanged();

        }
    }

    @Override
    public int getViewTypeCount() {
        // Must stay in step with getItemViewType, whose results run from 0 to 4; a list view
        // expects every type to be below this count.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a row with no section maps to 1, a "grid_banners" section to 3, and a
        // section with a null or unknown type to 0. Sample-image types are checked before the
        // others.
        RowItem rowItem = getItem(position);
        SectionItem sectionItem = rowItem.getSection();
        if(sectionItem == null) {
            return 1;
        }

        String sectionType = sectionItem.getSectionType();
        if(isScrollSampleImagesType(sectionType)) {
            return 2;
        }
        if(sectionType != null && sectionType.equals("grid_banners")) {
            return 3;
        }
        if(sectionType != null && sectionType.equals("scroll_banners")) {
            return 4;
        }

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each branch reuses convertView only when its tag is that branch's holder type. Otherwise
        // it inflates a new layout and stores the holder in the tag.
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            RowItem ri = getItem(position);
            final ArrayList<StoreItem> listCoverItems = ri.getItems();
            final ViewHolderCovers holder;

            if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ViewHolderCovers) {
                holder = (ViewHolderCovers) convertView.getTag();
            } else {
                holder = new ViewHolderCovers();
                convertView = inflater.inflate(R.layout.item_list_top_screen, null);
                holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.ll_root_layout);
                holder.firstName = (TextView) convertView.findViewById(R.id.tv_name_first);
                holder.firstCover = (CoverImageView) convertView.findViewById(R.id.iv_cover_first);
                holder.firstLayout = (LinearLayout) convertView.findViewById(R.id.ll_first);
                holder.firstLayout.getLayoutParams().width = coverWidth;
                holder.firstLayout.getLayoutParams().height = coverWidth * 2;
                holder.secondName = (TextView) convertView.findViewById(R.id.tv_name_second);
                holder.secondCover = (CoverImageView) convertView.findViewById(R.id.iv_cover_second);
                holder.secondLayout = (LinearLayout) convertView.findViewById(R.id.ll_second);
                holder.secondLayout.getLayoutParams().width = coverWidth;
                holder.secondLayout.getLayoutParams().height = coverWidth * 2;
                holder.thirdName = (TextView) convertView.findViewById(R.id.tv_name_third);
                holder.thirdCover = (CoverImageView) convertView.findViewById(R.id.iv_cover_third);
                holder.thirdLayout = (LinearLayout) convertView.findViewById(R.id.ll_third);
                holder.thirdLayout.getLayoutParams().width = coverWidth;
                holder.thirdLayout.getLayoutParams().height = coverWidth * 2;
                holder.mainLayout = (LinearLayout) convertView.findViewById(R.id.ll_main);
                convertView.setTag(holder);
            }

            LinearLayout mView = holder.rootLayout;
            // Row height is twice the cover width plus the bottom padding. A first item with
            // priority 0 selects the regular padding, and any other value selects the final
            // padding. For example, coverWidth 336 and a 16 px padding give a 688 px row.
            int hDim = coverWidth * 2;
            if (listCoverItems.get(0).getPriority() == 0) {
                hDim += context.getResources().getDimensionPixelSize(R.dimen.padding_item_list_top_screen);
                holder.mainLayout.setPadding(context.getResources().getDimensionPixelSize(R.dimen.padding_item_list_top_screen), 0
                        , context.getResources().getDimensionPixelSize(R.dimen.padding_item_list_top_screen),
                        context.getResources().getDimensionPixelSize(R.dimen.padding_item_list_top_screen));
            } else {
                hDim += context.getResources().getDimensionPixelSize(R.dimen.padding_final_item_list_top_screen);
                holder.mainLayout.setPadding(context.getResources().getDimensionPixelSize(R.dimen.padding_item_list_top_screen), 0
                        , context.getResources().getDimensionPixelSize(R.dimen.padding_item_list_top_screen),
                        context.getResources().getDimensionPixelSize(R.dimen.padding_final_item_list_top_screen));
            }
            mView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hDim));

            // All three slots are hidden first, so a recycled row with fewer items does not keep
            // covers from its previous row. The loop then reveals one slot per item, which caps a
            // row at three items.
            holder.firstLayout.setVisibility(View.INVISIBLE);
            holder.secondLayout.setVisibility(View.INVISIBLE);
            holder.thirdLayout.setVisibility(View.INVISIBLE);

            coverImages = new CoverImageView[]{holder.firstCover, holder.secondCover, holder.thirdCover};
            coverLayouts = new LinearLayout[]{holder.firstLayout, holder.secondLayout, holder.thirdLayout};
            coverTitles = new TextView[]{holder.firstName, holder.secondName, holder.thirdName};
            for (int i = 0; i < listCoverItems.size(); i++) {
                coverTitles[i].setText(listCoverItems.get(i).getName());
                coverLayouts[i].setVisibility(View.VISIBLE);
                loadImageToView(coverImages[i], listCoverItems.get(i));
                // New touch and click listeners replace the ones set on the previous bind.
                coverImages[i].setOnTouchListener(new CoverImageViewOnTouchListener());

                coverImages[i].setOnClickListener(new CoverClickListener(this, listCoverItems, i));
            }
            // The row label holds the background color. If TopUtils cannot apply it, the
            // background falls back to transparent.
            String bgColor = ri.getLabel();
            boolean ok = TopUtils.setViewBackgroundColor(holder.mainLayout, bgColor);
            if (!ok) {
                holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            // The layout may have no loading view, hence the null check. When present, it is shown
            // only while the row is selected.
            View sLoading = convertView.findViewById(R.id.loading_data_section);
            if (sLoading != null) {
                int sVisible = ri.isSelected() ? View.VISIBLE : View.GONE;
                sLoading.setVisibility(sVisible);
            }
        } else if (viewType == 0) {
            RowItem ri = getItem(position);
            final ViewHolderSection holder;

            if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ViewHolderSection) {
                holder = (ViewHolderSection) convertView.getTag();
            } else {
                holder = new ViewHolderSection();
                convertView = inflater.inflate(R.layout.sections_list_top_screen, null);
                holder.title = (TextView) convertView.findViewById(R.id.tv_title_sections);
                holder.moreButton = convertView.findViewById(R.id.ll_more);
                holder.middleLayout = convertView.findViewById(R.id.ll_middle);
                holder.topScrollBanner = convertView.findViewById(R.id.top_scroll_banner);

                holder.sectionsLayout = convertView.findViewById(R.id.ll_sections);
                holder.backgroundLayout = convertView.findViewById(R.id.background_list_top);

                // Middle banners and the top scroll banner are added and bound only when the
                // layout is inflated. A recycled row keeps those views, so a scrollBanner set
                // later is not bound again here.
                addMiddleBanners(holder.middleLayout);
                holder.topScrollBanner.bind(scrollBanner);
                holder.nullDataView = convertView.findViewById(R.id.viewNullData);

                holder.sectionSpace1 = convertView.findViewById(R.id.section_space1);
                holder.sectionSpace2 = convertView.findViewById(R.id.section_space2);
                holder.sectionSpace3 = convertView.findViewById(R.id.section_space3);

                holder.topScrollBanner2 = convertView.findViewById(R.id.top_scroll_banner2);
                holder.topScrollBanner2.bind(scrollBanner);
                holder.sectionSpace4 = convertView.findViewById(R.id.section_space4);

                convertView.setTag(holder);
            }
            // A section whose span count is 0 shows the empty-data view instead of content.
            if (ri.getSection().getSpanCount() == 0) {
                holder.nullDataView.setVisibility(View.VISIBLE);
            } else {
                holder.nullDataView.setVisibility(View.GONE);
            }

            // Both calls set visibilities that the spacer logic at the end of this branch reads,
            // so they must run before it.
            showMiddleBanner(holder.middleLayout, ri);

            bindScrollBanners(holder.topScrollBanner, ri, holder.topScrollBanner2);

            View vSection = holder.sectionsLayout;
            View vBack = holder.backgroundLayout;

            String title = ri.getSection().getTitle() == null ? "" : ri.getSection().getTitle();
            String tagGroup = ri.getSection().getTagGroup();
            String tagName = ri.getSection().getTagName();
            String bgColor = ri.getSection().getBgcolor();
            String textColor = ri.getSection().getTextColor();

            String bandBgColor = ri.getSection().getBandBgcolor();

            String type = ri.getSection().getSectionType();
            String url = ri.getSection().getUrl();
            String specId = ri.getSection().getSpecId();

            String cat = ri.getSection().getCat();
            String xcat = ri.getSection().getXcat();

            final Resources res = getContext().getResources();
            // Each color comes from the section. When TopUtils reports that it could not apply a
            // color, a resource color is used instead: black for the text, white for the band and
            // both backgrounds.
            boolean valid = TopUtils.setTextColor(holder.title, textColor);
            if (!valid) {
                holder.title.setTextColor(res.getColor(R.color.black));
            }
            valid = TopUtils.setViewBackgroundColor(vSection, bandBgColor);
            if (!valid) {
                vSection.setBackgroundColor(res.getColor(R.color.white));
            }
            valid = TopUtils.setViewBackgroundColor(vBack, bgColor);
            if (!valid) {
                vBack.setBackgroundColor(res.getColor(R.color.white));
            }
            valid = TopUtils.setViewBackgroundColor(holder.nullDataView, bgColor);
            if (!valid) {
                holder.nullDataView.setBackgroundColor(res.getColor(R.color.white));
            }

            holder.title.setText(title);

            // The more button is chosen in this order. A "scroll_v2_contents" section with a URL
            // opens by URL. A "recommend" section opens recommendations. A missing tag group or
            // tag name, or the storetop_special/recently_check pair, hides the button. Any other
            // section opens by tag; for example, tagGroup "a", tagName "b" and a null type give
            // the tag listener.
            if (type != null && type.equals("scroll_v2_contents") && url != null) {
                holder.moreButton.setVisibility(View.VISIBLE);
                View.OnClickListener listenerSectionMore = new SectionMoreClickListener(this, title, url);
                holder.moreButton.setOnClickListener(listenerSectionMore);
            } else if ((type != null && type.equals("recommend")) || tagGroup == null || tagName == null || (tagGroup.equals("storetop_special") && tagName.equals("recently_check"))) {
                if ("recommend".equals(type)) {
                    holder.moreButton.setVisibility(View.VISIBLE);
                    View.OnClickListener listenerRecommend = new RecommendMoreClickListener(this, title, specId, cat, xcat);
                    holder.moreButton.setOnClickListener(listenerRecommend);
                } else {
                    holder.moreButton.setVisibility(View.GONE);
                }
            } else {
                holder.moreButton.setVisibility(View.VISIBLE);
                View.OnClickListener listenerTag = new TagMoreClickListener(this, title, tagGroup, tagName);
                holder.moreButton.setOnClickListener(listenerTag);
            }

            // Only when the layout has a loading view does selection also switch the background
            // layout between visible and gone.
            View mLoading = convertView.findViewById(R.id.loading_data_section);
            if (mLoading != null) {
                int vLoading = ri.getSection().isSelected() ? View.VISIBLE : View.INVISIBLE;
                mLoading.setVisibility(vLoading);
                holder.backgroundLayout.setVisibility(ri.getSection().isSelected() ? View.VISIBLE : View.GONE);
            }

            // The first row gets no top spacer. The other spacers appear only together with the
            // banner or middle area they separate.
            if (position == 0) {
                holder.sectionSpace1.setVisibility(View.GONE);
            } else {
                holder.sectionSpace1.setVisibility(View.VISIBLE);
            }

            if (holder.topScrollBanner.getVisibility() == View.VISIBLE) {
                holder.sectionSpace3.setVisibility(View.VISIBLE);
            } else {
                holder.sectionSpace3.setVisibility(View.GONE);
            }

            if (holder.middleLayout.getVisibility() == View.VISIBLE) {
                holder.sectionSpace2.setVisibility(View.VISIBLE);
            } else {
                holder.sectionSpace2.setVisibility(View.GONE);
            }

            if (holder.topScrollBanner2.getVisibility() == View.VISIBLE) {
                holder.sectionSpace4.setVisibility(View.VISIBLE);
            } else {
                holder.sectionSpace4.setVisibility(View.GONE);
            }
        } else if (viewType == 2) {
            final ScrollSampleImages scrollSampleImages;

            if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ScrollSampleImages) {
                scrollSampleImages = (ScrollSampleImages)convertView.getTag();
            } else {
                // create2 inflates the sample-image layout and returns a holder whose root becomes
                // the row view.
                scrollSampleImages = new ScrollSampleImages().create2(
                        getContext(),
                        R.layout.list_item_top_scroll_sample_images,
                        screenType);
                convertView = scrollSampleImages.getRoot();
                LinearLayout middleLayout = convertView.findViewById(R.id.ll_middle);
                addMiddleBanners(middleLayout);
                ScrollBannerView topScrollBanner = convertView.findViewById(R.id.top_scroll_banner);
                topScrollBanner.bind(scrollBanner);
                ScrollBannerView topScrollBanner2 = convertView.findViewById(R.id.top_scroll_banner2);
                topScrollBanner2.bind(scrollBanner);
                convertView.setTag(scrollSampleImages);
            }

            // These early returns leave the row as it was last bound, or as freshly inflated, when
            // there is no banner data or no matching section.
            if(scrollSampleImagesBanners == null || scrollSampleImagesBanners.size() == 0) {
                return convertView;
            }

            RowItem rowItem1 = getItem(position);
            if(rowItem1 == null) {
                return convertView;
            }

            LinearLayout middleLayout = convertView.findViewById(R.id.ll_middle);
            showMiddleBanner(middleLayout, rowItem1);
            ScrollBannerView topScrollBanner = convertView.findViewById(R.id.top_scroll_banner);
            ScrollBannerView topScrollBanner2 = convertView.findViewById(R.id.top_scroll_banner2);
            bindScrollBanners(topScrollBanner, rowItem1, topScrollBanner2);

            SectionItem sectionItem = rowItem1.getSection();
            if(sectionItem == null) {
                return convertView;
            }
            String sectionType = sectionItem.getSectionType();
            if(!isScrollSampleImagesType(sectionType)) {
                return convertView;
            }

            // The banner is looked up by section order, so the sample-image set must be keyed by
            // the same order values that the sections carry.
            BannerList.ScrollSampleImagesBanner scrollSampleImagesBanner = scrollSampleImagesBanners.get(sectionItem.getOrder());
            if(scrollSampleImagesBanner == null) {
                return convertView;
            }

            // Tablets take heightRatio in place of widthRatio. Ratios strictly between 0 and 1 are
            // raised to 1: for example, 0.5 becomes 1, while 1.5, 0 and negative values pass
            // through unchanged.
            float widthRatio;
            if (ScreenUtils.isTablet(getContext())) {
                widthRatio = scrollSampleImagesBanner.heightRatio;
            } else {
                widthRatio = scrollSampleImagesBanner.widthRatio;
            }
            if (widthRatio > 0 && widthRatio < 1) {
                widthRatio = 1;
            }
            scrollSampleImages.bind(
                    scrollSampleImagesBanner.title,
                    scrollSampleImagesBanner.elements,
                    widthRatio,
                    scrollSampleImagesBanner.headline,
                    scrollSampleImagesBanner.subtitle,
                    scrollSampleImagesBanner.moreUrl
            );

            // The spacers follow the same rules as in the section header branch.
            View sectionSpace1 = convertView.findViewById(R.id.section_space1);
            View sectionSpace2 = convertView.findViewById(R.id.section_space2);
            View sectionSpace3 = convertView.findViewById(R.id.section_space3);

            View sectionSpace4 = convertView.findViewById(R.id.section_space4);

            if (position == 0) {
                sectionSpace1.setVisibility(View.GONE);
            } else {
                sectionSpace1.setVisibility(View.VISIBLE);
            }

            if (topScrollBanner.getVisibility() == View.VISIBLE) {
                sectionSpace3.setVisibility(View.VISIBLE);
            } else {
                sectionSpace3.setVisibility(View.GONE);
            }

            if (middleLayout.getVisibility() == View.VISIBLE) {
                sectionSpace2.setVisibility(View.VISIBLE);
            } else {
                sectionSpace2.setVisibility(View.GONE);
            }

            if (topScrollBanner2.getVisibility() == View.VISIBLE) {
                sectionSpace4.setVisibility(View.VISIBLE);
            } else {
                sectionSpace4.setVisibility(View.GONE);
            }
        } else if (viewType == 3) {
            RowItem item = getItem(position);
            final GridBannerSection gridBannerSection;

            if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof GridBannerSection) {
                gridBannerSection = (GridBannerSection) convertView.getTag();
            } else {
                gridBannerSection = new GridBannerSection().inflate2(getContext());
                convertView = gridBannerSection.getRootView();
                LinearLayout middleLayout = convertView.findViewById(R.id.ll_middle);
                addMiddleBanners(middleLayout);
                ScrollBannerView topScrollBanner = convertView.findViewById(R.id.top_scroll_banner);
                topScrollBanner.bind(scrollBanner);
                ScrollBannerView topScrollBanner2 = convertView.findViewById(R.id.top_scroll_banner2);
                topScrollBanner2.bind(scrollBanner);
                convertView.setTag(gridBannerSection);
            }

            // Unlike branch 2, a null item only skips binding; the freshly inflated or recycled
            // view is still returned.
            if (item != null) {

                LinearLayout middleLayout = convertView.findViewById(R.id.ll_middle);
                showMiddleBanner(middleLayout, item);

                ScrollBannerView topScrollBanner = convertView.findViewById(R.id.top_scroll_banner);
                ScrollBannerView topScrollBanner2 = convertView.findViewById(R.id.top_scroll_banner2);
                bindScrollBanners(topScrollBanner, item, topScrollBanner2);

                SectionItem sectionItem = item.getSection();
                if(sectionItem != null) {
                    if (gridBannerElements != null && gridBannerElements.size() > 0) {
                        // SparseArray.get returns null when no element has this section order, and
                        // that value is passed to bind as it is.
                        BannerList.GridBannerElement gridBannerElement = gridBannerElements.get(sectionItem.getOrder());
                        gridBannerSection.bind(gridBannerElement);

                        View sectionSpace1 = convertView.findViewById(R.id.section_space1);
                        View sectionSpace2 = convertView.findViewById(R.id.section_space2);
                        View sectionSpace3 = convertView.findViewById(R.id.section_space3);
                        View sectionSpace4 = convertView.findViewById(R.id.section_space4);
                        if (position == 0) {
                            sectionSpace1.setVisibility(View.GONE);
                        } else {
                            sectionSpace1.setVisibility(View.VISIBLE);
                        }

                        // バーが表示されている時は余白を付ける
                        if (convertView.findViewById(R.id.top_scroll_banner).getVisibility() == View.VISIBLE) {
                            sectionSpace3.setVisibility(View.VISIBLE);
                        } else {
                            sectionSpace3.setVisibility(View.GONE);
                        }

                        if (convertView.findViewById(R.id.ll_middle).getVisibility() == View.VISIBLE) {
                            sectionSpace2.setVisibility(View.VISIBLE);
                        } else {
                            sectionSpace2.setVisibility(View.GONE);
                        }

                        if (convertView.findViewById(R.id.top_scroll_banner2).getVisibility() == View.VISIBLE) {
                            sectionSpace4.setVisibility(View.VISIBLE);
                        } else {
                            sectionSpace4.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (viewType == 4) {
            // In this branch the tag is the ScrollBannerView itself, which serves as the holder.
            if (convertView == null || convertView.getTag() == null || (!(convertView.getTag() instanceof ScrollBannerView))) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_top_scroll_banner, null, false);
                ScrollBannerView scrollBannerView = convertView.findViewById(R.id.scroll_banner);
                convertView.setTag(scrollBannerView);
            }
            // With no scroll banners, the inflated view is returned unbound.
            if (scrollBanners != null && scrollBanners.size() != 0) {
                RowItem item = getItem(position);
                if (item == null) {
                    return convertView;
                }
                SectionItem sectionItem = item.getSection();
                if (sectionItem == null) {
                    return convertView;
                }
                // Keyed by section order, like the other banner sets.
                BannerList.ScrollBanner scrollBanner = scrollBanners.get(sectionItem.getOrder());
                if (scrollBanner == null) {
                    return convertView;
                }

                ScrollBannerView scrollBannerView = (ScrollBannerView)convertView.getTag();
                scrollBannerView.bind(scrollBanner);


                // Only the row at position 0 drops its top spacer.
                if (position == 0) {
                    convertView.findViewById(R.id.section_space).setVisibility(View.GONE);
                } else {
                    convertView.findViewById(R.id.section_space).setVisibility(View.VISIBLE);
                }
            }

        } else {
            // Reached only if getItemViewType returns a value outside 0 to 4.
            LogHelper.logWithValue("StoreTopAdapter:getView() ivalid item view type : ", viewType, "PUBLIS");
            return convertView;
        }
        return convertView;
    }

    /**
     * Adds one web banner per middle-banner entry, all to the same layout; showMiddleBanner later
     * shows only the one that matches the row. Each view is tagged with its id as an Integer,
     * which showMiddleBanner unboxes.
     */
    public final void addMiddleBanners(final LinearLayout middleLayout) {
        for (final MiddleBannerBuildViewInfo buildViewInfo : mMiddleBannersInfos) {
            StoreWebViewLite v = (StoreWebViewLite)StoreViewBuilder.instance.buildView(
                    StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS,
                    buildViewInfo.buildViewInfo);
            // Uses a fixed 70:360 height-to-width ratio, multiplying before dividing so that
            // integer division loses less. For example, a 1080 px screen gives 210 px.
            final int height = screenWidth * 70 / 360;
            middleLayout.addView(v, new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            v.setTag(buildViewInfo.id);
        }
    }

    /**
     * Hides the area unless an entry's id equals the section order. For the first match, it shows
     * only the child web view tagged with that order and then stops. The row must have a section.
     */
    public final void showMiddleBanner(LinearLayout middleLayout, RowItem rowItem) {
        middleLayout.setVisibility(View.GONE);
        for (MiddleBannerBuildViewInfo buildViewInfo : mMiddleBannersInfos) {
            if (buildViewInfo.id != rowItem.getSection().getOrder()) {
                continue;
            }
            middleLayout.setVisibility(View.VISIBLE);
            int childCount = middleLayout.getChildCount();
            for (int i=0; i<childCount; ++i) {
                View buildView = middleLayout.getChildAt(i);
                if (!(buildView instanceof StoreWebViewLite)) {
                    continue;
                }
                StoreWebViewLite webview = (StoreWebViewLite) buildView;
                if ((int)webview.getTag() == rowItem.getSection().getOrder()) {
                    webview.setVisibility(View.VISIBLE);
                    // Reload only when data was updated after the last reload
                    if (lastShowTime < lastUpdateTime) {
                        webview.reloadFull();
                        // lastShowTime is shared by the whole adapter, so after one banner
                        // reloads, the others wait for the next markUpdated.
                        lastShowTime = System.currentTimeMillis();
                    }
                } else {
                    webview.setVisibility(View.GONE);
                }
            }
            break;
        }
    }

    /**
     * Darkens a cover while it is pressed and clears the filter on release, cancel or an outside
     * touch. Returning false leaves the event to the click listener.
     */
    private class CoverImageViewOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            CoverImageView img = (CoverImageView) v;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    img.setColorFilter(v.getContext().getResources().getColor(R.color.opacity_image_cover));
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                    img.clearColorFilter();
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Lets each CoverImageView ask the adapter whether the list is scrolling, answered from the
     * scrollable flag.
     */
    public final CoverImageView.ListViewScrollListener scrollListener = new CoverImageView.ListViewScrollListener() {
        @Override
        public boolean isScrolling() {
            return getScrollable();
        }
    };

    /**
     * Fades the cover from 20% to full opacity over 500 ms; it is called when a cover finishes
     * loading.
     */
    public void fadeInCover(CoverImageView iv) {
        ObjectAnimator coverFadeIn = ObjectAnimator.ofFloat(iv, View.ALPHA, 0.2f, 1.0f);
        coverFadeIn.setDuration(500);
        coverFadeIn.start();
    }

    /**
     * Wraps the store item in a light item that carries the content id, name, cover URL and cover
     * timestamp, with the other fields left empty or zero. It then sets the scroll and load
     * listeners and starts the cover load on the view.
     */
    public void loadImageToView(CoverImageView container, StoreItem item) {
        long coverThumbUpdate = 0;
        // Without a purchase manager, the view is left as it was and no load starts.
        if (mMPurchaseManager == null) {
            Log.e("PUBLIS", "StoreTopAdapter:loadImageToView mCmgr == null");
            return;
        }
        // A missing timestamp leaves the value at 0; otherwise the string is parsed to
        // milliseconds.
        if (item.getCoverTimestamp() != null) {
            coverThumbUpdate = DateUtils.parseToMillis(item.getCoverTimestamp());
        }
        MGLightContentsListItem cover = mMPurchaseManager.createLightItem(item.getContentId(),
                item.getName(), "", "", "", 0, null, null,
                null, item.getCoverUrl(), coverThumbUpdate, "",
                0, "", "", "", false, false, 0,
                new ArrayList<MGOnlineContentsListItem.TagGroup>(), null, null,
                null, null, 0, false, "", "", false);

        container.setListViewScrollListener(scrollListener);
        CoverImageView.LoadImageListener listenr = new CoverImageView.LoadImageListener() {
            @Override
            public void onImageLoaded(CoverImageView v) {
                fadeInCover(v);
            }
        };

        container.setLoadimageListener(listenr);
        container.setContents(cover).loadCover();
    }

    /**
     * Comparing from the constant side makes a null type return false.
     */
    public final boolean isScrollSampleImagesType(final String sectionType) {
        return "scroll_content_images".equals(sectionType) || "scroll_content_images_alias".equals(sectionType);
    }

    /**
     * Chooses, once, which section shows the top scroll banner, then sets both banner slots of the
     * row being bound.
     */
    public final void bindScrollBanners(ScrollBannerView topScrollBanner, RowItem ri, ScrollBannerView topScrollBanner2) {

        // Determine once which section shows the top scroll banner
        if (selectedSectionId == -1) {
            if (this.scrollBanner != null && this.scrollBanner.elements.size() != 0) {
                List<Integer> sectionIndexes = new ArrayList<>();

                // idsIndex counts the middle banners met before the first id greater than
                // itemCount. For example, ids 2 and 5 with itemCount 4 give idsIndex 1.
                int idsIndex = 0;
                for (MiddleBannerBuildViewInfo buildViewInfo : mMiddleBannersInfos) {
                    if (this.scrollBanner.itemCount == buildViewInfo.id) {
                        hasSelectedBanner = true;
                    }
                    if (this.scrollBanner.itemCount < buildViewInfo.id) {
                        break;
                    }
                    ++idsIndex;
                }

                // Collects the order of every row that has a section, in list order; the last
                // entry bounds the choice below.
                for (int i = 0; i < getCount(); i++) {
                    RowItem item1 = getItem(i);
                    SectionItem sectionItem = item1.getSection();
                    if (sectionItem != null) {
                        sectionIndexes.add(sectionItem.getOrder());
                    }
                }
                // Worked example: with orders 0, 1, 3, 4, no middle banners and itemCount 2, the
                // start value is 2 - 0 = 2. Index 2 holds order 3, not 2, so the loop moves to the
                // first order that is at least 2, which is 3. An itemCount above the last order
                // picks the last order, and a negative one picks 0.
                int lastOrder = sectionIndexes.get(sectionIndexes.size() - 1);
                if (this.scrollBanner.itemCount > lastOrder) {
                    selectedSectionId = lastOrder;
                } else if (this.scrollBanner.itemCount < 0) {
                    selectedSectionId = 0;
                } else {
                    selectedSectionId = Math.max(0, this.scrollBanner.itemCount - idsIndex);
                    if (selectedSectionId != sectionIndexes.get(selectedSectionId)) {
                        for (int orderId : sectionIndexes) {
                            if (selectedSectionId <= orderId) {
                                selectedSectionId = orderId;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // A banner placed at a middle banner's position uses the lower banner slot
        if (hasSelectedBanner) {
            topScrollBanner.setVisibility(View.GONE);
            if (this.scrollBanner != null &&
                    this.scrollBanner.elements.size() != 0 &&
                    this.scrollBanner.itemCount == ri.getSection().getOrder()) {
                topScrollBanner2.setVisibility(View.VISIBLE);
            } else {
                topScrollBanner2.setVisibility(View.GONE);
            }
        } else {
            topScrollBanner2.setVisibility(View.GONE);
            // Otherwise the row whose order equals selectedSectionId shows the upper slot, and
            // every other row hides both slots.
            if (this.scrollBanner != null &&
                    this.scrollBanner.elements.size() != 0 &&
                    selectedSectionId == ri.getSection().getOrder()) {
                topScrollBanner.setVisibility(View.VISIBLE);
            } else {
                topScrollBanner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends the title and URL with null tags; the listener is resolved at click time through
     * getListener.
     */
    public static class SectionMoreClickListener implements View.OnClickListener {
        public final StoreTopAdapter adapter;
        public final String title;
        public final String url;

        public SectionMoreClickListener(StoreTopAdapter adapter, String title, String url) {
            this.adapter = adapter;
            this.title = title;
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            StoreTopAdapter.getListener(this.adapter).onSectionMoreClick(title, null, null, url);
        }
    }

    public static class RecommendMoreClickListener implements View.OnClickListener {
        public final StoreTopAdapter adapter;
        public final String title;
        public final String specId;
        public final String cat;
        public final String xcat;

        public RecommendMoreClickListener(StoreTopAdapter adapter, String title, String specId, String cat, String xcat) {
            this.adapter = adapter;
            this.title = title;
            this.specId = specId;
            this.cat = cat;
            this.xcat = xcat;
        }

        @Override
        public void onClick(View v) {
            // Passes title, specId, cat and xcat in the listener's sectionTitle, type, js and
            // sectionKey positions, with null for startId.
            StoreTopAdapter.getListener(this.adapter).onRecommendClick(title, specId, cat, xcat, null);
        }
    }

    /**
     * Sends the title with the tag group and tag name, and a null URL.
     */
    public static class TagMoreClickListener implements View.OnClickListener {
        public final StoreTopAdapter adapter;
        public final String title;
        public final String tagGroup;
        public final String tagName;

        public TagMoreClickListener(StoreTopAdapter adapter, String title, String tagGroup, String tagName) {
            this.adapter = adapter;
            this.title = title;
            this.tagGroup = tagGroup;
            this.tagName = tagName;
        }

        @Override
        public void onClick(View v) {
            StoreTopAdapter.getListener(adapter).onSectionMoreClick(title, tagGroup, tagName, null);
        }
    }

    /**
     * Holds the whole row list and the slot index, so a click reports the item at that index.
     */
    public static class CoverClickListener implements View.OnClickListener {
        public final StoreTopAdapter adapter;
        public final ArrayList listCoverItems;
        public final int position;

        public CoverClickListener(StoreTopAdapter adapter, ArrayList listCoverItems, int position) {
            this.adapter = adapter;
            this.listCoverItems = listCoverItems;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            CoverImageView img = (CoverImageView) v;
            // A cover that has no contents set ignores clicks.
            if (img.getContents() == null) {
                return;
            }
            StoreTopAdapter.getListener(adapter).onStoreItemClick((StoreItem) listCoverItems.get(position));
        }
    }
}
