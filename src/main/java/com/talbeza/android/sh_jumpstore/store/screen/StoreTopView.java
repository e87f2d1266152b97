/*
 * Builds and drives the store's top screen: a ListView whose header holds an auto-advancing banner
 * and whose body is a flat list of RowItem sections and item rows shown by StoreTopAdapter.
 * Content comes either from data cached in files and settings (restoreCachedContent) or from a
 * server fetch (loadServerData), whose result is applied later through pendingRunnable posted on
 * the main-thread handler. Recommend sections with spec "ap111" or "ap112" are emptied, filled
 * from cached recommendations, and then refreshed or removed as the recommendation callbacks
 * arrive. Each loading path ends in setRows, which flattens rowList into itemList and notifies the
 * adapter. The scroll listener and onScrollDelta turn list direction into the titlebarVisible flag
 * and handler messages, and saved state keeps the scroll position and the reload deadline
 * expireTime.
 */
package com.talbeza.android.sh_jumpstore.store.screen;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.aigent.AigentRecommendItem;
import com.talbeza.android.sh_jumpstore.aigent.AigentServerConnection;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.connect.PortalScreenConnect;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.main.MainActivity;
import com.talbeza.android.sh_jumpstore.pagerview.PagerView;
import com.talbeza.android.sh_jumpstore.store.ContentsDetailView;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreScreenBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.store.topscreen.BannerList;
import com.talbeza.android.sh_jumpstore.store.topscreen.PortalScreenInfo;
import com.talbeza.android.sh_jumpstore.store.topscreen.RowItem;
import com.talbeza.android.sh_jumpstore.store.topscreen.SectionItem;
import com.talbeza.android.sh_jumpstore.store.topscreen.StoreItem;
import com.talbeza.android.sh_jumpstore.store.topscreen.StoreListConnect;
import com.talbeza.android.sh_jumpstore.store.topscreen.StoreTopAdapter;
import com.talbeza.android.sh_jumpstore.store.topscreen.TopBanner;
import com.talbeza.android.sh_jumpstore.store.topscreen.TopUtils;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.util.ImageViewUtil;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Top-screen view that also serves as the adapter's item listener for store item taps, "more"
 * links and recommend links. It holds the list, banner and loading state shared by the builder,
 * the load callbacks, the recommendation listeners and the scroll listener.
 */
public class StoreTopView extends StoreScreenBaseView implements View.OnClickListener, StoreTopAdapter.IListenerItem {

    /** セクション(おすすめ)の読み込み中なら true。読み込み中は結果の反映を後に回す */
    public boolean isSectionLoading = false;

    /**
     * Factory for STORE_TOP_VIEW. buildView wires the managers, inflates the layout, header and
     * adapter, and then either restores cached content or starts a server load, depending on the
     * reload flag.
     */
    public static final StoreViewBuilder.ViewBuilder VIEW_BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_TOP_VIEW;
        }

        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo info) {
            final StoreTopView baseView = new StoreTopView(info.getContext(), info);
            baseView.setManager(info.getDownloadManager(), info.getFileManager(), info.getDatabaseManager(),
                    info.getPurchaseContentsManager(), info.getDownloadServiceManager(), info.getTaskManager(),
                    info.getNetworkConnection(),
                    info.getAccountManager(), info.getSyncManager(), info.getCoinManager());
            // While restored is true, the view is filled from the cache below and loadServerData
            // returns at once. onRestoreInstanceState sets it back to false, so later reloads can
            // run.
            baseView.restored = info.isReloadFlag();
            baseView.setChildContainer(info.getContainer());

            Context context = info.getContext();
            // Only a MainActivity host gets the UI-update hook. The hook re-runs setRows on the
            // current rowList without marking the adapter updated. Because setRows ignores null,
            // the hook does nothing until rows have been set once.
            if (context instanceof MainActivity) {
                ((MainActivity) context).setUpdateUIListener(new UpdateUIListener() {
                    @Override
                    public void onUpdateUI() {
                        baseView.setRows(baseView.rowList, false);
                    }
                });
            }

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            baseView.rootView = inflater.inflate(R.layout.list_store_top_view, null);
            baseView.addView(baseView.rootView);
            baseView.listView = (ListView) baseView.rootView.findViewById(R.id.lv_top_screen);

            // Headers
            // layout
            baseView.headerLayout = (LinearLayout)inflater.inflate(R.layout.header_top_screen, baseView.listView, false);
            // banner
            baseView.topBanner = new TopBanner().create(baseView.headerLayout);
            // Drives banner auto-advance: a Timer fires after 5 s and then every 5 s, and posts
            // scrollToNext to the main thread. Touching the banner stops the timer, and releasing
            // or settling it starts a new one.
            baseView.topBanner.setListener(new TopBanner.TopBannerListener() {
                // Creating and cancelling the task and timer are both posted through this
                // main-looper handler, so those fields are only written on the main thread, even
                // though TopBannerChangeTask.run executes on the Timer's own thread.
                private final Handler handler = new Handler(Looper.getMainLooper());
                private Timer timer;

                // This task is for banner scroll-like animation
                // Extends TimerTask class to override run method
                class TopBannerChangeTask extends TimerTask {

                    private TopBanner banner;

                    public TopBannerChangeTask(TopBanner banner) {
                        super();
                        this.banner = banner;
                    }

                    @Override
                    public void run() {
                        // Runs on the Timer thread, and the timer would otherwise keep firing
                        // after the screen is gone. isDestroyed is only called on API 17
                        // (JELLY_BEAN_MR1) and above, where it exists; older versions rely on
                        // isFinishing alone.
                        if (baseView.getContext() instanceof Activity) {
                            Activity activity = (Activity)(baseView.getContext());
                            if (activity.isFinishing() || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && activity.isDestroyed())) {
                                // Activityが終了している場合はタイマーを終了
                                cancelBannerTimers();
                                return;
                            }
                        }

                        // If there is no banner here, remove the timer
                        if ((banner == null) || (banner.getBannerCount() == 0)) {
                            cancelBannerTimers();
                            return;
                        }
                        // View changes must happen on the main thread, so the page change is
                        // posted instead of being done on the Timer thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // move to next page, then wait 5 more seconds
                                banner.scrollToNext();
                            }
                        });
                    }
                };

                private TimerTask task;

                // Zero or one banner returns before any timer work, so a single banner is never
                // animated.
                private void scheduleBannerChange(final TopBanner banner) {
                    // タイマー関連
                    if (banner.getBannerCount() <= 1) {
                        // No transition for single content
                        return;
                    }
                    // The cancel and the creation are posted to the same handler in this order, so
                    // the old task and timer are cancelled before the new ones are made, leaving
                    // one active timer.
                    cancelBannerTimers();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            task = new TopBannerChangeTask(banner);
                            timer = new Timer();
                            // Timer.schedule with a delay and a period repeats with a fixed delay:
                            // the first change comes 5000 ms after scheduling, then roughly every
                            // 5000 ms.
                            timer.schedule(task, 5000L, 5000L);
                        }
                    });
                }

                // Stopping is posted rather than done directly, so a call from the Timer thread
                // takes effect on the main thread. A scrollToNext already posted by the running
                // task can still execute.
                private void cancelBannerTimers() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (task != null) {
                                task.cancel();
                                task = null;
                            }
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                    });
                }

                @Override
                public void onBannerSettled(TopBanner banner) {
                    scheduleBannerChange(banner);
                }

                @Override
                public void onTouchBegin(TopBanner banner) {
                    cancelBannerTimers();
                }

                @Override
                public void onTouchEnd(TopBanner banner) {
                    scheduleBannerChange(banner);
                }
            });
            // The banner starts invisible. setRows later sets its height to 0 when there are no
            // banners, or to WRAP_CONTENT when there are some.
            baseView.topBanner.getRootView().setVisibility(View.INVISIBLE);
            baseView.headerLayout.addView(baseView.topBanner.getRootView());

            // The header is added before setAdapter, which ListView required before API 19.
            baseView.listView.addHeaderView(baseView.headerLayout);
            baseView.progressBar = (CustomProgressBarLayout)baseView.rootView.findViewById(R.id.progressBar);

            LinkedList<StoreTopAdapter.MiddleBannerBuildViewInfo> middleBannerBuildViewInfos = new LinkedList<>();

            // setRows refills this same itemList object and then calls notifyDataSetChanged. The
            // middle-banner info list is passed in empty.
            baseView.adapter = new StoreTopAdapter(baseView.getContext(), R.layout.item_list_top_screen, baseView.itemList,
                    baseView, middleBannerBuildViewInfos, baseView.purchaseContentsManager);
            baseView.listView.setAdapter(baseView.adapter);
            baseView.listView.setOnScrollListener(baseView.scrollListener);

            // A reload-flag build restores from the cache. Otherwise a fetch starts and the
            // adapter is marked updated right away.
            if (baseView.restored) {
                baseView.restoreCachedContent();
            } else {
                baseView.loadServerData();
                baseView.adapter.markUpdated();
            }

            // Returning false leaves every touch to the list's own scrolling. Each move event only
            // asks this view to give focus to the list.
            baseView.listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_MOVE:
                            baseView.requestChildFocus(v, v);
                            break;
                    }
                    return false;
                }
            });
            return baseView;
        }
    };

    /**
     * Saved state holding the first visible list position, the pixel top of that row and
     * expireTime. After recreation the list returns to the same place and the 10-minute reload
     * deadline survives.
     */
    private static class StoreTopSavedState extends View.BaseSavedState {
        public final int firstVisiblePosition;
        public final int topOffset;
        public final long expireTime;

        public StoreTopSavedState(Parcelable baseState, int firstVisiblePosition, int topOffset, long expireTime) {
            super(baseState);
            this.firstVisiblePosition = firstVisiblePosition;
            this.topOffset = topOffset;
            this.expireTime = expireTime;
        }

        @Override
        public void writeToParcel(Parcel destination, int flags) {
            super.writeToParcel(destination, flags);
            // The write order (int, int, long) must match the read order in the Parcel
            // constructor, or the fields come back swapped or corrupted.
            destination.writeInt(firstVisiblePosition);
            destination.writeInt(topOffset);
            destination.writeLong(expireTime);
        }

        /**
         * The Parcelable contract requires a static CREATOR to rebuild the state from a Parcel.
         */
        public static final Creator<StoreTopSavedState> CREATOR = new Creator<StoreTopSavedState>() {
            @Override
            public StoreTopSavedState createFromParcel(Parcel parcel) {
                return new StoreTopSavedState(parcel);
            }

            @Override
            public StoreTopSavedState[] newArray(int i) {
                return new StoreTopSavedState[i];
            }
        };

        public StoreTopSavedState(Parcel in) {
            super(in);
            this.firstVisiblePosition = in.readInt();
            this.topOffset = in.readInt();
            this.expireTime = in.readLong();
        }
    }

    public View rootView;

    public ListView listView;
    public LinearLayout headerLayout;
    public CustomProgressBarLayout progressBar;
    public StoreTopAdapter adapter;

    /**
     * Flattened rows that the adapter displays. setRows rebuilds it from rowList, expanding the
     * recently-checked section and dropping some sections.
     */
    public ArrayList<RowItem> itemList = new ArrayList<>();
    public TopBanner topBanner;

    /**
     * Non-null while a server load is in flight, so onResume starts no second load. The success
     * and error runnables set it back to null.
     */
    public StoreListConnect listConnect = null;
    /**
     * Deferred step that applies a load result. setRows and onError remove it from the handler
     * queue, onResume posts it again, and it clears itself after a complete run.
     */
    public Runnable pendingRunnable;
    /**
     * Main-looper handler used for deferred UI work and as the target of the title-bar messages
     * from onScrollDelta.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The last toast shown, kept so that showToast can cancel it before showing the next one.
     */
    public Toast toast = null;

    /**
     * Reload deadline set to 600000 ms (10 minutes) after creation or after a successful load.
     * onResume reloads only once the current time has passed it.
     */
    public long expireTime = System.currentTimeMillis() + 600000L;

    public ContentsDetailView detailView;

    public boolean restored = false;

    /**
     * The section-level rows last given to setRows, stored without copying. Recommendation refresh
     * and removal edit this list in place before rebuilding.
     */
    public List<RowItem> rowList = null;

    public StoreTopView(Context context, StoreViewBuilder.BuildViewInfo info) {
        super(context);
        // These banner web clients are created but never attached to a WebView.
        new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs under the app's own data directory fall through to default handling. Any
                // other URL is reported as a top-banner event and left for the WebView to load
                // (false).
                if (url != null && !url.startsWith("file:///data/data/")) {
                    String label = AnalyticsConfig.getGaParameter(url);
                    AnalyticsConfig.analyticsAction.sendEvent("top", "top_banner", null, label, url, null);
                    return false;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
        new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && !url.startsWith("file:///data/data/")) {
                    String label = AnalyticsConfig.getGaParameter(url);
                    AnalyticsConfig.analyticsAction.sendEvent("top", "middle_banner", null, label, url, null);
                    return false;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    /**
     * Rebuilds the screen from local storage: top banners from a serialized file, three kinds of
     * scroll banners and grid banners from files whose counts sit in the settings table, then the
     * rows from the database. Used for reload-flag builds and as the fallback when the server load
     * fails.
     */
    public final void restoreCachedContent() {
        if (adapter != null) {
            // for top banner
            List<BannerList.BannerElement> topBanners = null;
            // Any failure (missing file, unreadable or wrong object) is only logged. topBanners
            // then stays null and is still passed to setBanners.
            try {
                FileInputStream fileStream = getContext().openFileInput("file_top_banners");
                ObjectInputStream objectStream = new ObjectInputStream(fileStream);
                BannerList.ScrollBanner savedBanner = (BannerList.ScrollBanner) objectStream.readObject();
                if (savedBanner != null) {
                    topBanners = savedBanner.elements;
                }
                objectStream.close();
            } catch (Exception e) {
                Log.e("PUBLIS", "TopUtils:restoreTopBannersData() restore failed.");
            }
            topBanner.setBanners(topBanners);
            topBanner.notifySettled();

            // for scroll-like sample images banner
            int banners_count = 0;
            // Counts are stored as strings. Null means none was saved. A non-numeric value would
            // make Integer.parseInt throw a NumberFormatException out of this method.
            String banners_string = databaseManager.getSettingValue("content_images_count");
            if (banners_string != null) {
                banners_count = Integer.parseInt(banners_string);
            }

            if (banners_count != 0) {
                adapter.setScrollSampleImagesBanners(
                        TopUtils.restoreScrollBannerData(getContext(), banners_count,
                                SLIM_CONFIG.storeTopKey));
            }

            // for scroll-like XML data banner
            int xml_data_count = 0;
            String xml_count_string = databaseManager.getSettingValue("key_store_top_xml_data_count");
            if (xml_count_string != null) {
                xml_data_count = Integer.parseInt(xml_count_string);
            }

            if (xml_data_count != 0) {
                List<BannerList.ScrollBanner> xmlBanners = new ArrayList<>();
                // Files are numbered from 1 to the count. The first failing file ends the loop and
                // later files are skipped. With a count of 3 and file 2 missing, the list holds
                // only banner 1.
                for (int index = 1; index <= xml_data_count; index++) {
                    try {
                        FileInputStream fileStream = getContext().openFileInput("file_top_xml_data_" + index);
                        ObjectInputStream objectStream = new ObjectInputStream(fileStream);
                        BannerList.ScrollBanner savedBanner = (BannerList.ScrollBanner) objectStream.readObject();
                        if (savedBanner != null) {
                            xmlBanners.add(savedBanner);
                        }
                        objectStream.close();
                    } catch (Exception e) {
                        Log.e("PUBLIS", "TopUtils:restoreScrollBannerData() restore failed.");
                        break;
                    }
                }
                adapter.setScrollBanner(xmlBanners);
            }

            // for scroll-like banners
            int scroll_banner_count = 0;
            String scroll_count_string = databaseManager.getSettingValue("scroll_banners_count");
            if (scroll_count_string != null) {
                scroll_banner_count = Integer.parseInt(scroll_count_string);
            }

            if (scroll_banner_count != 0) {
                SparseArray<BannerList.ScrollBanner> scrollBanners = new SparseArray<>();
                for (int index = 1; index <= scroll_banner_count; index++) {
                    try {
                        FileInputStream fileStream = getContext().openFileInput("file_top_scroll_banners_" + index);
                        ObjectInputStream objectStream = new ObjectInputStream(fileStream);
                        BannerList.ScrollBanner savedBanner = (BannerList.ScrollBanner) objectStream.readObject();
                        if (savedBanner != null) {
                            // Keyed by itemCount, so two saved banners with the same itemCount
                            // keep only the later one.
                            scrollBanners.put(savedBanner.itemCount, savedBanner);
                        }
                        objectStream.close();
                    } catch (Exception e) {
                        Log.e("PUBLIS", "TopUtils:restoreScrollBannersData() restore failed.");
                        break;
                    }
                }
                adapter.setScrollBanners(scrollBanners);
            }

            // for small tile banners
            String grid_count_string = databaseManager.getSettingValue("grid_banners_count");
            // Unlike the other counts, an empty string is also skipped here, and only positive
            // counts restore grid banners.
            if (!TextUtils.isEmpty(grid_count_string)) {
                int grid_banners_count = Integer.parseInt(grid_count_string);
                if (grid_banners_count > 0) {
                    adapter.setGridBannerElements(TopUtils.restoreGridBannersData(getContext(), grid_banners_count, SLIM_CONFIG.storeTopKey));
                }
            }
        }

        // for items
        List<RowItem> rows = PortalScreenConnect.buildRowItems(getContext(), databaseManager, SLIM_CONFIG.storeTopKey);
        setRows(rows.isEmpty() ? createDefaultRows() : rows, false);
    }

    /**
     * Number of items per grid row, used to split recommendation and recently-checked items into
     * rows of three.
     */
    private static final int ITEM_ROW_NUM = 3;

    /**
     * Returns two placeholder rows whose sections have null for every argument except the 0 and
     * the loop index (0, then 1). They keep the list from being empty when no rows are available.
     */
    public final List<RowItem> createDefaultRows() {
        List<RowItem> rows = new ArrayList<>();

        for (int i = 0; i < 2; i++) {
            RowItem row = new RowItem();
            row.setSection(new SectionItem(null, null, null, null, 0, i, null, null, null));
            rows.add(row);
        }

        return rows;
    }

    public class ItemExpand {
    }

    @Override
    public void onDestroy() {
        if (detailView != null) {
            detailView.onDestroy();
        }

        handler.removeCallbacks(pendingRunnable);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Reports a tap on a recommended item to the recommendation server, then builds a detail view
     * for the item's content ID and attaches it as a child. Analytics are sent only when addChild
     * accepts it. The detailView field always points to the newest detail view.
     */
    @Override
    public void onStoreItemClick(StoreItem item) {
        AigentRecommendItem recommendation = item.getRecommendation();
        if (recommendation != null) {
            AigentServerConnection.reportClick(context,
                    recommendation.itemId,
                    recommendation.requestId,
                    recommendation.spec);
        }

        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(context, downloadManager,
                fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager,
                networkConnection, accountManager, syncManager, coinManager);
        buildViewInfo.setSecondaryText(item.getContentId());
        detailView = (ContentsDetailView)StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, buildViewInfo);
        if (addChild(detailView)) {
            detailView.setVisibility(VISIBLE);
            AnalyticsConfig.analyticsAction.sendEvent("top", "detail", item.getContentId(), item.getName(), null, null);
        }
    }

    @Override
    public void onSectionMoreClick(String wording, String tag_group, String tag, String url) {
        StringBuilder builder = new StringBuilder();
        if (url == null) {
            builder.append("com-access-store://");
            builder.append("?taggroup=");
            builder.append(tag_group);
            builder.append("&tag=");
            builder.append(tag);
            if (wording != null) {
                try {
                    // The "&wording=" prefix is appended before encodeUrl runs, so if encoding
                    // throws, the URI ends with an empty wording parameter.
                    builder.append("&wording=").append(StringUtils.encodeUrl(wording));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            builder.append(url);
        }

        ExtensionSchemeUtils.handleUri(context, builder.toString());

        AnalyticsConfig.analyticsAction.sendEvent("top", "more", null, wording, null, null);

        // adjustイベント
        AdjustEventParameter adjustParam = new AdjustEventParameter();
        StringBuilder adjustUrl = new StringBuilder();
        if (url == null) {
            adjustUrl.append("taggroup=");
            adjustUrl.append(tag_group);
            adjustUrl.append("&tag=");
            adjustUrl.append(tag);
            if (wording != null) {
                adjustUrl.append("&wording=");
                adjustUrl.append(wording);
            }
        } else {
            adjustUrl.append(url);
        }
        adjustParam.setCallbackParam3(wording);
        adjustParam.setCallbackParam4(adjustUrl.toString());

        AdjustAnalyticsAction adjustAnalyticsAction = (AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction;
        adjustAnalyticsAction.trackAdjustEvent("top_action_mottomiru", adjustParam);
    }

    @Override
    public void onRecommendClick(String wording, String specId, String cat, String xcat, String url) {
        StringBuilder builder = new StringBuilder();
        if (url == null) {
            builder.append("com-access-store://recommend");
            builder.append("?spec_id=");
            builder.append(specId);
            if (cat != null) {
                builder.append("&cat=");
                builder.append(cat);
            }
            if (xcat != null) {
                builder.append("&xcat=");
                builder.append(xcat);
            }
            if (wording != null) {
                try {
                    builder.append("&wording=").append(StringUtils.encodeUrl(wording));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            builder.append(url);
        }

        ExtensionSchemeUtils.handleUri(context, builder.toString());
        AnalyticsConfig.analyticsAction.sendEvent("top", "more", null, wording, null, null);
    }

    ///////////////////////////////////////////////////////////////

    public final void loadServerData() {
        if (restored) {
            return;
        }

        progressBar.fadeIn();

        listConnect = new StoreListConnect();
        listConnect.loadStoreList(context, databaseManager, new StoreListConnect.GetStoreLisListener() {
            @Override
            public void onSuccess(int statusCode, final PortalScreenInfo info) {
                final ArrayList<BannerList.BannerElement> banners = info.getBanners();
                final ArrayList<RowItem> rows = info.getRows();

                // aigent
                final List<SectionItem> aigentAp112Sections = new LinkedList<>();
                final List<SectionItem> aigentAp111Sections = new LinkedList<>();

                boolean aigentAp111Exist = false;
                boolean aigentAp112Exist = false;

                // Within recommend sections, only ap111 and ap112 are kept; a row whose recommend
                // section has any other spec ID is removed entirely. Rows whose section, type or
                // spec ID is null, and non-recommend rows, pass through untouched. Each distinct
                // (cat, xcat) pair is collected once per spec.
                Iterator<RowItem> iterator = rows.iterator();
                while (iterator.hasNext()) {
                    RowItem row = iterator.next();
                    SectionItem section = row.getSection();

                    if (section == null || section.getSectionType() == null || section.getSpecId() == null) {
                        continue;
                    }

                    if (!section.getSectionType().equals("recommend")) {
                        continue;
                    }

                    if (section.getSpecId().equals("ap111")) {
                        if (isNewSectionItem(aigentAp111Sections, section)) {
                            aigentAp111Sections.add(section);
                        }
                        aigentAp111Exist = true;
                    } else if (section.getSpecId().equals("ap112")) {
                        if (isNewSectionItem(aigentAp112Sections, section)) {
                            aigentAp112Sections.add(section);
                        }
                        aigentAp112Exist = true;
                    } else {
                        iterator.remove();
                        continue;
                    }

                    // 既存の行を消す
                    section.getContents().clear();
                    section.setItemCount(0);
                    section.setSelected(true);
                }

                // aigent
                final List<AigentRecommendItem> cachedAigentAp111Recommends = new LinkedList<>();
                final List<AigentRecommendItem> cachedAigentAp112Recommends = new LinkedList<>();

                // Stored recommendations for each spec that appears are loaded first, so matching
                // sections can show items before the network request answers.
                if ((databaseManager != null) && aigentAp111Exist) {
                    databaseManager.loadRecommendItems("ap111", cachedAigentAp111Recommends);
                }
                if ((databaseManager != null) && aigentAp112Exist) {
                    databaseManager.loadRecommendItems("ap112", cachedAigentAp112Recommends);
                }

                // Copies are taken because the runnable removes entries from them while iterating.
                // The original lists are the ones saved to the database below.
                final List<SectionItem> finalAigentAp112Sections = new LinkedList<>(aigentAp112Sections);
                final List<SectionItem> finalAigentAp111Sections = new LinkedList<>(aigentAp111Sections);

                final boolean aigentAP111 = aigentAp111Exist;
                final boolean aigentAP112 = aigentAp112Exist;

                // Returns early while a section is loading and leaves pendingRunnable set, so a
                // later onResume can post it again.
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (isSectionLoading) {
                            return;
                        }

                        // Banners
                        if (!banners.isEmpty()) {
                            topBanner.setBanners(banners);
                            topBanner.notifySettled();
                        }

                        adapter.setScrollSampleImagesBanners(info.getSampleBanners());
                        adapter.setGridBannerElements(info.getGridBanners());
                        adapter.setScrollBanners(info.getScrollBanners());

                        // aigent
                        if (aigentAP111) {
                            // One request is sent per distinct (cat, xcat) section. Results come
                            // back through aigentListenerAp111 and aigentListenerAp112.
                            for (SectionItem section : finalAigentAp111Sections) {
                                AigentServerConnection.requestRecommendations(context,
                                        "ap111", section.getCat(), section.getXcat(), aigentListenerAp111);
                            }
                        }
                        if (aigentAP112) {
                            for (SectionItem section : finalAigentAp112Sections) {
                                AigentServerConnection.requestRecommendations(context,
                                        "ap112", section.getCat(), section.getXcat(), aigentListenerAp112);
                            }
                        }

                        listConnect = null;
                        progressBar.fadeOut();

                        // アイテム
                        if (rows != null) {
                            // A successful load pushes the next automatic reload 10 minutes out.
                            expireTime = System.currentTimeMillis() + 600000L;
                        }

                        List<RowItem> fixedRows = rows;
                        // No rows from the server gives the two placeholder sections and a "no
                        // item found" toast.
                        if ((fixedRows == null) || fixedRows.isEmpty()) {
                            fixedRows = createDefaultRows();

                            showToast(getContext().getString(R.string.no_item_found));
                        }

                        // aigent
                        if (cachedAigentAp111Recommends.size() != 0) {
                            /**
                             * 現在のセクションに対しAigent推薦アイテムを追加していく
                             */
                            for (Iterator<SectionItem> iter = finalAigentAp111Sections.iterator(); iter.hasNext(); ) {
                                SectionItem section = iter.next();

                                // The same cached ap111 list fills every ap111 section, whatever
                                // its cat and xcat.
                                fixedRows = buildRecommendRows(cachedAigentAp111Recommends, fixedRows, "ap111", section.getCat(), section.getXcat(), false);

                                iter.remove();
                            }
                        }
                        if (cachedAigentAp112Recommends.size() != 0) {
                            for (Iterator<SectionItem> iter = finalAigentAp112Sections.iterator(); iter.hasNext(); ) {
                                SectionItem section = iter.next();

                                fixedRows = buildRecommendRows(cachedAigentAp112Recommends, fixedRows, "ap112", section.getCat(), section.getXcat(), false);

                                iter.remove();
                            }
                        }

                        // true marks the adapter updated. The list then jumps back to the top.
                        setRows(fixedRows, true);
                        listView.setSelectionFromTop(0, 0);

                        pendingRunnable = null;
                    }
                };

                // If setRows runs before these 100 ms pass, it removes this runnable from the
                // queue. The field stays set, so the next onResume posts it again.
                handler.postDelayed(pendingRunnable, 100L);

                // DBに保存
                databaseManager.saveSectionItems("ap112", aigentAp112Sections);
                databaseManager.saveSectionItems("ap111", aigentAp111Sections);
            }

            @Override
            public void onError(int statusCode) {
                // Drops a success runnable that has not run yet, so its stale data cannot replace
                // the fallback content.
                if (pendingRunnable != null) {
                    handler.removeCallbacks(pendingRunnable);
                }

                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (isSectionLoading) {
                            return;
                        }

                        listConnect = null;
                        progressBar.fadeOut();
                        restoreCachedContent();
                        showToast(getContext().getString(R.string.connect_error_msg));

                        pendingRunnable = null;
                    }
                };

                handler.post(pendingRunnable);
            }
        });

        // Starting the title-badge listener needs a MainActivity host. Any other context only logs
        // an error.
        Context ownerContext = context;
        if (ownerContext instanceof MainActivity) {
            ((MainActivity) ownerContext).createNewTitleBadgeListener().onStart();
        } else {
            Log.e("PUBLIS", "loadDataServer MainActivity not found.");
        }
    }

    @Override
    public void selectPage(int position) {
        // Marks the page selected before onResume, so the reload check in onResume can pass.
        pageSelected = true;

        onResume();

        AnalyticsConfig.analyticsAction.sendScreenView("top");
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Clears the reload flag so that loadServerData can run again. A saved expireTime that has
        // already passed makes the next onResume reload.
        restored = false;

        if (!(state instanceof StoreTopSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        StoreTopSavedState savedState = (StoreTopSavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        listView.setSelectionFromTop(savedState.firstVisiblePosition, savedState.topOffset);

        expireTime = savedState.expireTime;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        int firstVisiblePosition = listView.getFirstVisiblePosition();

        int topOffset = 0;
        // topOffset is the top of the first visible child, 0 or negative when that row is partly
        // scrolled off; it stays 0 when the list has no children.
        if (listView.getChildCount() >= 1) {
            topOffset = listView.getChildAt(0).getTop();
        }

        return new StoreTopSavedState(superState, firstVisiblePosition, topOffset, expireTime);
    }

    // aigent
    public final List<RowItem> buildRecommendRows(final List<AigentRecommendItem> items, List<RowItem> rows,
            final String adType, final String cat, final String xcat, boolean selectFirst) {
        List<RowItem> newList = new ArrayList<>(rows);

        // 表示するアイテム数は最大9件
        int itemNum = (items.size() < 9) ? items.size() : 9;
        for (int j = 0; newList.size() > j; ++j) {
            RowItem row = newList.get(j);
            SectionItem section = row.getSection();
            if (section == null || section.getSectionType() == null || section.getSpecId() == null) {
                continue;
            }

            if (!section.getSpecId().equals(adType)) {
                continue;
            }
            if (!isSameString(section.getCat(), cat)) {
                continue;
            }
            if (!isEqualOrBothNull(section.getXcat(), xcat)) {
                continue;
            }

            section.setItemCount(itemNum);
            section.setSelected(false);

            /**
             * グリッド列の数
             * 推薦アイテムが無い場合は0にする
             */
            int spanCount = (int)(itemNum / 3 + ((itemNum % 3 > 0) ? 1 : 0));

            // ここらで行先頭から推薦アイテムをぶち込んで行く
            row.getSection().getContents().clear();

            for (int i = 0; i < spanCount; i++) {
                RowItem itemRow = new RowItem();
                // With selectFirst, only the first inserted row is selected. Each call in this
                // class passes false.
                itemRow.setSelected((selectFirst) ? (i == 0) : false);

                for (int s = 0; s < ITEM_ROW_NUM; s++) {
                    int index = (i * ITEM_ROW_NUM) + s;
                    if (index >= itemNum) {
                        break;
                    }
                    if (s >= ITEM_ROW_NUM) {
                        break;
                    }
                    AigentRecommendItem item;
                    String alias;
                    try {
                        item = items.get(index);
                        alias = item.alias;
                    } catch (IndexOutOfBoundsException e) {
                        break;
                    }
                    String name;
                    String imageUrl;
                    // True for every item in the final inserted row. For 7 items, only item 6 gets
                    // 1.
                    boolean isLastImage = ((spanCount - i) == 1);
                    try {
                        name = item.title;
                        imageUrl = item.imageUrl;
                    } catch (IndexOutOfBoundsException e) {
                        break;
                    }

                    try {
                        // Arguments in order: alias as content ID, title, image URL, empty
                        // wording, last-row flag, section order, row count and first-row flag.
                        StoreItem storeItem = new StoreItem(   //
                                alias,                         // contentId
                                name,                          // name
                                imageUrl,                      // imageUrl
                                "",                            // wording
                                (isLastImage ? 1 : 0),
                                row.getSection().getOrder(),
                                spanCount,
                                i == 0
                        );
                        storeItem.setRecommendation(item);
                        itemRow.addItem(storeItem, context);
                    } catch (IndexOutOfBoundsException e) {
                        break;
                    }
                }

                itemRow.setLabel(section.getBgcolor());
                // Inserting at j + 1 + i places the grid rows directly after their section row, in
                // order.
                newList.add(j + 1 + i, itemRow);
            }
        }

        return newList;
    }

    /**
     * Called by the recommendation callbacks. For each recommend section matching spec, cat and
     * xcat, it removes the item rows that follow the section up to the next section row, then
     * posts a rebuild that inserts the new items. Null recommendations or a null rowList do
     * nothing.
     */
    public final void refreshRecommendations(final List<AigentRecommendItem> recommendations, final String spec, final String cat, final String xcat) {
        if (recommendations == null) {
            return;
        }

        if (rowList == null) {
            return;
        }

        boolean shouldUpdate = false;
        boolean findRecommendRow = false;
        Iterator<RowItem> iterator = rowList.iterator();
        RowItem row = null;
        while (iterator.hasNext()) {
            // When the inner loop stopped on a section row, that row is examined next instead of
            // advancing again, so back-to-back sections are not skipped. With [S1, g, g, S2] and
            // S1 matching, both g rows are removed and S2 is then checked.
            if (!findRecommendRow) {
                row = iterator.next();
            }
            findRecommendRow = false;

            SectionItem section = row.getSection();
            if (section == null || section.getSectionType() == null || section.getSpecId() == null) {
                continue;
            }

            if (!section.getSectionType().equals("recommend")) {
                continue;
            }
            if (!section.getSpecId().equals(spec)) {
                continue;
            }
            if (!isSameString(section.getCat(), cat)) {
                continue;
            }
            if (!isEqualOrBothNull(section.getXcat(), xcat)) {
                continue;
            }

            // おすすめコンテンツの行のアイテムをクリアする
            section.setSelected(false);

            while (iterator.hasNext()) {
                row = iterator.next();
                if (row.getSection() != null) {
                    findRecommendRow = true;
                    break;
                }

                iterator.remove();
            }

            shouldUpdate = true;
        }

        if (shouldUpdate) {
            Runnable refreshRturn = new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread against rowList as it is then. buildRecommendRows
                    // returns a new list, which setRows stores as rowList.
                    setRows(buildRecommendRows(recommendations, rowList, spec, cat, xcat, false), false);
                }
            };

            handler.post(refreshRturn);
        }
    }

    /**
     * Removes every recommend section row matching spec, cat and xcat from the view's rowList,
     * then posts setRows with a snapshot. Only the section rows themselves are removed here.
     */
    public static void removeRecommendations(final StoreTopView configParameter, String spec, String cat, String xcat) {
        if (configParameter.rowList == null) {
            return;
        }

        Iterator<RowItem> iterator = configParameter.rowList.iterator();
        while (iterator.hasNext()) {
            RowItem row = iterator.next();
            SectionItem section = row.getSection();
            if (section == null || section.getSectionType() == null || section.getSpecId() == null) {
                continue;
            }

            if (!section.getSectionType().equals("recommend")) {
                continue;
            }
            if (!section.getSpecId().equals(spec)) {
                continue;
            }
            if (!configParameter.isSameString(section.getCat(), cat)) {
                continue;
            }
            if (!configParameter.isEqualOrBothNull(section.getXcat(), xcat)) {
                continue;
            }

            iterator.remove();
        }

        // The copy fixes the row list at this moment for the posted setRows call.
        final ArrayList<RowItem> copyRowLIst = new ArrayList<RowItem>(configParameter.rowList);
        configParameter.handler.post(new Runnable() {
            @Override
            public void run() {
                configParameter.setRows(copyRowLIst, false);
            }
        });
    }

    /**
     * Equal when both are null or when equals holds. For example, (null, null) is true, ("a", "a")
     * is true, and (null, "a") and ("a", null) are both false.
     */
    public final boolean isEqualOrBothNull(String a, String b) {
        return (a == null && b == null) || (a != null && a.equals(b));
    }

    /**
     * Same rule as isEqualOrBothNull, used for the cat comparison.
     */
    public final boolean isSameString(String a, String b) {
        return (a == null && b == null) || (a != null && a.equals(b));
    }

    /**
     * True when no collected section has both the same cat and the same xcat, so each pair is
     * requested only once.
     */
    public final boolean isNewSectionItem(List<SectionItem> items, SectionItem section) {
        for (SectionItem item : items) {
            if (isSameString(section.getCat(), item.getCat()) && isEqualOrBothNull(section.getXcat(), item.getXcat())) {
                return false;
            }
        }
        return true;
    }

    private void showToast(String message) {
        // Cancels the previous toast so that a new message replaces it instead of waiting behind
        // it.
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Stores rows as rowList and rebuilds itemList from it. The recently-checked section expands
     * into the checked contents from the database, and is skipped when there are none. Recommend
     * sections without a spec ID and the personal top section are dropped. All other rows are
     * added as they are. Null rows change nothing.
     */
    public final void setRows(List<RowItem> rows, boolean notify_changed) {
        if (rows == null) {
            return;
        }

        rowList = rows;

        // バナーを非表示にする
        if (topBanner.getBannerCount() == 0) {
            topBanner.getRootView().getLayoutParams().height = 0;
        } else {
            topBanner.getRootView().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        topBanner.getRootView().requestLayout();

        itemList.clear();
        if (rows.size() != 0) {
            RowItem itemRow_r;
            List<MGLightContentsListItem> listContentViewInfoList_r = new ArrayList<>();
            listContentViewInfoList_r = databaseManager.getCheckedContents();
            for (int i = 0; i < rows.size(); i++) {
                RowItem row = rows.get(i);
                if (row.getSection() != null) {
                    String tag_group = row.getSection().getTagGroup();
                    String tag_name = row.getSection().getTagName();
                    String sectionType = row.getSection().getSectionType();

                    if (tag_group != null && tag_group.equals("storetop_special") && tag_name != null && tag_name.equals("recently_check")) {
                        // 最近チェックした本の行
                        int size = listContentViewInfoList_r.size();
                        if (size == 0) {
                            continue;
                        }
                        row.getSection().setItemCount(size);
                        itemList.add(row);

                        /**
                         * グリッド列の数
                         */
                        int spanCount = size / 3 + ((size % 3) != 0 ? 1 : 0);

                        itemRow_r = new RowItem();
                        for (int s = 0; s < size; s++) {
                            MGLightContentsListItem item = listContentViewInfoList_r.get(s);
                            boolean isFirstRow = (s < ITEM_ROW_NUM);
                            // 1 for items in the final grid row. With 7 items, item 6 gives 6 / 3
                            // = 2, which is at least 3 - 1, so 1; items 0-5 give 0.
                            int isLastRow = (((s / ITEM_ROW_NUM) >= (spanCount - 1))) ? 1 : 0;
                            StoreItem storeItem = new StoreItem(
                                    item.getContentsId(),
                                    item.getTitle(),
                                    item.getCoverUrl(),
                                    null,
                                    isLastRow,
                                    0,
                                    spanCount,
                                    isFirstRow
                            );
                            storeItem.setSequence(row.getSection().getOrder());

                            // When addItem returns false, the current row is added to itemList and
                            // the item starts a new row. After the loop, the last row is added.
                            if (!itemRow_r.addItem(storeItem, context)) {
                                itemList.add(itemRow_r);
                                itemRow_r = new RowItem();
                                itemRow_r.addItem(storeItem, context);
                            }
                        }
                        itemList.add(itemRow_r);
                        continue;
                    } else if (sectionType != null && sectionType.equals("recommend") && row.getSection().getSpecId() == null) {
                        continue;
                    } else if (tag_group != null && tag_group.equals("top_sections") && tag_name != null && tag_name.equals("personal")) {
                        continue;
                    }
                }

                itemList.add(row);
            }
        }

        // Fresh rows make a queued result runnable unnecessary, so it is taken off the queue. The
        // field stays set, and onResume can post it again.
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        // Only server-loaded rows mark the adapter updated. Both cases refresh the list.
        if (notify_changed) {
            adapter.markUpdated();
        }

        adapter.notifyDataSetChanged();
    }

    public interface UpdateUIListener {
        void onUpdateUI();
    }

    @Override
    public void onPageShown() {
    }

    @Override
    public void onPageHidden() {
        // Hides any child screen on top, such as a detail view, and releases the image views under
        // this view while the page is not shown.
        hideTopChild();
        ImageViewUtil.releaseImageViews(this);
    }

    @Override
    public void onResume() {
        if (detailView != null) {
            detailView.onResume();
        }

        // A reload needs all four conditions: the page is selected, the network is online, the
        // deadline has passed, and no load is running. A waiting result runnable is posted again
        // either way.
        if (isPageSelected() && !MGConnectionManager.isNetworkOffline() &&
                System.currentTimeMillis() > expireTime && listConnect == null) {
            loadServerData();
        }
        if (pendingRunnable != null) {
            handler.post(pendingRunnable);
        }
    }

    // aigent
    public AigentServerConnection.AigentServerListener aigentListenerAp111 = new AigentServerConnection.AigentServerListener() {
        @Override
        public void onRecommendationsLoaded(List<AigentRecommendItem> recommendations, String cat, String xcat) {
            databaseManager.saveRecommendItems(recommendations, cat, xcat);
            refreshRecommendations(recommendations, "ap111", cat, xcat);
        }

        @Override
        public void onRequestFailed(String cat, String xcat) {
            List<AigentRecommendItem> recommendations = new ArrayList<>();
            if (databaseManager.queryRecommendItems("ap111", recommendations, cat, xcat) && recommendations.size() > 0) {
                refreshRecommendations(recommendations, "ap111", cat, xcat);
                return;
            }
            removeRecommendations(StoreTopView.this, "ap111", cat, xcat);
        }
    };

    /**
     * Same flow as the ap111 listener, for sections with spec ap112.
     */
    public AigentServerConnection.AigentServerListener aigentListenerAp112 = new AigentServerConnection.AigentServerListener() {
        @Override
        public void onRecommendationsLoaded(List<AigentRecommendItem> recommendations, String cat, String xcat) {
            databaseManager.saveRecommendItems(recommendations, cat, xcat);
            refreshRecommendations(recommendations, "ap112", cat, xcat);
        }

        @Override
        public void onRequestFailed(String cat, String xcat) {
            List<AigentRecommendItem> recommendations = new ArrayList<>();
            if (databaseManager.queryRecommendItems("ap112", recommendations, cat, xcat) && recommendations.size() > 0) {
                refreshRecommendations(recommendations, "ap112", cat, xcat);
                return;
            }
            removeRecommendations(StoreTopView.this, "ap112", cat, xcat);
        }
    };

    /**
     * Bound on a single scroll delta. Integer.MIN_VALUE becomes -10 and Integer.MAX_VALUE becomes
     * 10.
     */
    private static final int SCROLL_DELTA_MAX = 10;

    public final void onScrollDelta(int scrollDelta) {
        if (scrollDelta > SCROLL_DELTA_MAX) {
            scrollDelta = SCROLL_DELTA_MAX;
        } else if (scrollDelta < -SCROLL_DELTA_MAX) {
            scrollDelta = -SCROLL_DELTA_MAX;
        }

        // Because this.scrollDelta is reset to 0 a few lines below, each call is decided by its
        // own clamped delta alone. A delta of -10 sets titlebarVisible, and anything greater clears
        // it.
        boolean signMatch =
                (Math.signum(scrollDelta) * Math.signum(this.scrollDelta)) >= 0;
        this.scrollDelta = (signMatch) ? (this.scrollDelta + scrollDelta) : scrollDelta;
        boolean nextValue = this.scrollDelta <= -SCROLL_DELTA_MAX;

        this.scrollDelta = 0;
        if (nextValue == titlebarVisible) {
            return;
        }
        titlebarVisible = nextValue;

        // A message is sent only when the flag flips. what is 0 on entering the edge state and
        // Integer.MIN_VALUE on leaving it. Nothing is sent while handler is null.
        Message msg = Message.obtain();
        if (titlebarVisible) {
            msg.what = 0;
        } else {
            msg.what = Integer.MIN_VALUE;
        }
        Handler handler = this.handler;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Accumulated delta. onScrollDelta resets it to 0 at the end of each call.
     */
    public int scrollDelta = 0;

    /**
     * Works out scroll direction by comparing the first visible index between callbacks. A stored
     * 0 means no index has been recorded yet, so the first change after that is only recorded.
     * Returning to index 0 therefore makes the next change record-only again.
     */
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public int lastFirstVisible = 0;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            if (lastFirstVisible != firstVisibleItem) {
                if (lastFirstVisible == 0) {
                    lastFirstVisible = firstVisibleItem;
                } else {
                    // A smaller first visible index (moving back toward the top) passes
                    // Integer.MIN_VALUE, which onScrollDelta clamps to -10 and turns into
                    // titlebarVisible = true. Moving down passes Integer.MAX_VALUE and clears it.
                    onScrollDelta((lastFirstVisible - firstVisibleItem > 0) ? Integer.MIN_VALUE : Integer.MAX_VALUE);
                    lastFirstVisible = firstVisibleItem;
                }
            }

            // The list end is reached while the edge flag is set
            if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (visibleItemCount != totalItemCount) && titlebarVisible) {
                // Storing one less than the current index makes the next onScroll see a forward
                // move and clear titlebarVisible. Example: at index 4 this stores 3, and the next
                // callback at 4 reports a downward move. If this stores 0, the next change is only
                // recorded.
                lastFirstVisible = firstVisibleItem - 1;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // Setting 1 while the flag is clear makes the next index change count as a move. For
            // example, after this, a scroll to index 0 gives 1 - 0 > 0, and the flag is set.
            if (!titlebarVisible) {
                lastFirstVisible = 1;
            }

            // Only when a pager listener exists: touch scrolling makes the adapter scrollable and
            // notifies the pager, and idle turns it off, notifies the pager and refreshes the
            // list. A fling changes nothing.
            PagerView.PagerScrollListener listener = getScrollListener();
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    if (listener != null) {
                        listener.onScrollEnd();
                        adapter.setScrollable(false);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    if (listener != null) {
                        adapter.setScrollable(true);
                        listener.onScrollStart();
                    }
                    break;
            }
        }
    };
}
