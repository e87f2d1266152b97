/*
 * Hosts one inner web page inside a store tab. The constructor inflates a scroll layout, builds
 * the inner StoreWebViewLite through StoreViewBuilder with a wrapping web client, and adds it to
 * the scroll container. The wrapper forwards page events to the client that was originally in the
 * build info, and sends each finish or error to onRefreshResult, which shows a failure toast and
 * posts the end of the pull-to-refresh spinner to handler. Pull refresh and onResume both call
 * reloadFull and share nextRefreshTime, so a started reload from either pushes the next automatic
 * reload ten minutes out. Scroll events from the inner page are debounced through handler into
 * onScrollStart and onScrollEnd reports.
 */
package com.talbeza.android.sh_jumpstore.store.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.pagerview.PagerView;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreScreenBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.store.StoreWebViewFragmentInfo;
import com.talbeza.android.sh_jumpstore.store.StoreWebViewLite;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.widget.ControllableScrollView;
import com.talbeza.android.widget.ScrollChangeCatchableWebView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshCustomView;

public class StoreWebTabView extends StoreScreenBaseView {
    /**
     * Stays null when the screen type fails the check in the constructor or the builder returns
     * nothing; every use in this class checks it for null first.
     */
    public StoreWebViewLite webView;
    /** Cleared on resume. */
    public boolean isPaused;
    public static final StoreViewBuilder.ViewBuilder BUILDER =
        new StoreViewBuilder.ViewBuilder() {
            @Override
            public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
                // The info must be a StoreWebTabViewBuildInfo, as made by
                // StoreWebTabViewFragmentInfo, because the constructor casts it to read the screen
                // type. The managers are set and the container attached only after the constructor
                // returns, so none of them are available while it runs.
                StoreWebTabView screenView =
                    new StoreWebTabView(buildViewInfo.getContext(), buildViewInfo);
                // Managerのセット
                screenView.setManager(buildViewInfo.getDownloadManager(),
                    buildViewInfo.getFileManager(),
                    buildViewInfo.getDatabaseManager(),
                    buildViewInfo.getPurchaseContentsManager(),
                    buildViewInfo.getDownloadServiceManager(),
                    buildViewInfo.getTaskManager(),
                    buildViewInfo.getNetworkConnection(),
                    buildViewInfo.getAccountManager(),
                    buildViewInfo.getSyncManager(),
                    buildViewInfo.getCoinManager());
                // 親のViewGroupにセット
                attachGroup(screenView, buildViewInfo.getContainer());
                return screenView;
            }

            // Type this builder stands for; the per-instance screenType field instead selects
            // which inner page is built.
            @Override
            public StoreConfig.StoreScreenType getScreenType() {
                return StoreConfig.StoreScreenType.STORE_WEB_TAB_VIEW;
            }
        };

    /**
     * Carries the inner page's screen type next to the shared managers; the constructor reads that
     * value only from this type.
     */
    private static class StoreWebTabViewBuildInfo extends StoreViewBuilder.BuildViewInfo {
        public final StoreConfig.StoreScreenType screenType;

        public StoreWebTabViewBuildInfo(Context context,
                                         MGDownloadManager mgDownloadManager, MGFileManager mgFileManager,
                                         MGDatabaseManager mgDatabaseManager,
                                         MGPurchaseContentsManager mgPurchaseContentsManager,
                                         MGDownloadServiceManager mgDownloadServiceManager,
                                         MGTaskManager mgTaskManager, NetworkConnection networkConnection,
                                         MGAccountManager mgAccountManager, SyncManager syncManager,
                                         CoinManager coinManager,
                                         StoreConfig.StoreScreenType screenType) {
            super(context, mgDownloadManager, mgFileManager, mgDatabaseManager,
                mgPurchaseContentsManager, mgDownloadServiceManager, mgTaskManager,
                networkConnection, mgAccountManager, syncManager, coinManager);
            this.screenType = screenType;
        }

        public StoreConfig.StoreScreenType getScreenType() {
            return screenType;
        }
    }

    protected static class StoreWebTabViewFragmentInfo extends StoreWebViewFragmentInfo {
        public StoreConfig.StoreScreenType screenType;

        /**
         * Produces the info that BUILDER and the constructor consume, copying this fragment's
         * screenType into it; applyTo is run on the finished info before it is returned.
         */
        @Override
        public StoreViewBuilder.BuildViewInfo createBuildViewInfo(Context context,
                                                           MGDownloadManager downloadManager, MGFileManager fileManager,
                                                           MGDatabaseManager databaseManager,
                                                           MGPurchaseContentsManager purchaseContentsManager,
                                                           MGDownloadServiceManager downloadServiceManager,
                                                           MGTaskManager taskManager, NetworkConnection networkConnection,
                                                           MGAccountManager accountManager, SyncManager syncManager,
                                                           CoinManager coinManager) {
            StoreWebTabViewBuildInfo buildInfo =
                new StoreWebTabViewBuildInfo(context, downloadManager, fileManager, databaseManager,
                    purchaseContentsManager, downloadServiceManager, taskManager, networkConnection,
                    accountManager, syncManager, coinManager, getScreenType());
            applyTo(buildInfo);
            return buildInfo;
        }

        public StoreConfig.StoreScreenType getScreenType() {
            return screenType;
        }
    }

    /**
     * Read from the build info; it decides whether an inner page is built at all and which view
     * StoreViewBuilder returns for it.
     */
    public final StoreConfig.StoreScreenType screenType;
    /**
     * Not assigned in this class; while it is null, the completion runnables posted by
     * onRefreshResult and postRefresh do nothing.
     */
    public PullToRefreshCustomView pullToRefresh;
    public LinearLayout scrollContainer;
    /**
     * Starts true after construction so the first scroll does not report onScrollStart before any
     * refreshTask has run.
     */
    public boolean pageLoaded = false;
    /**
     * The client that was in the build info before the wrapper replaced it; ExtendWebViewClient
     * forwards to it first. It stays null if the screen type check fails or the info held no
     * client.
     */
    public WebViewClient pageClient = null;
    /**
     * Created without a looper argument, so it is bound to the looper of the thread that
     * constructs the view; the scroll debounce and spinner completion run there.
     */
    public final Handler handler = new Handler();
    /**
     * Earliest time, in milliseconds, at which onResume may reload. It starts at construction time
     * plus 600000 ms (10 minutes) and moves forward by the same amount whenever onResume or a pull
     * refresh gets a started reload from reloadFull.
     */
    public long nextRefreshTime = System.currentTimeMillis() + 600000L;
    /**
     * Runs 300 ms after the last scroll change, marks scrolling as stopped and reports
     * onScrollEnd to the pager listener.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            pageLoaded = false;
            PagerView.PagerScrollListener listener = getScrollListener();
            if (listener != null) {
                listener.onScrollEnd();
            }
        }
    };

    /**
     * Each scroll event pushes refreshTask back another 300 ms, so it fires only once scrolling
     * has been still that long. onScrollStart is reported only on the first event after refreshTask
     * has cleared pageLoaded.
     */
    public final ScrollChangeCatchableWebView.OnScrollChangedListener scrollListener =
        new ScrollChangeCatchableWebView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // 現在のrunnableを削除
                handler.removeCallbacks(refreshTask);
                // 300ミリ秒後に新しいrunnableを追加
                handler.postDelayed(refreshTask, 300);

                if (pageLoaded) {
                    return;
                }

                // Set here and cleared only by refreshTask; because each event replaces the
                // pending refreshTask, one burst of scrolling yields one onScrollStart and one
                // onScrollEnd.
                pageLoaded = true;
                PagerView.PagerScrollListener listener = getScrollListener();
                if (listener != null) {
                    listener.onScrollStart();
                }
            }
        };

    public StoreWebTabView(Context context,
            StoreViewBuilder.BuildViewInfo buildViewInfo) {
        super(context);

        StoreWebViewLite createdWebView=null;
        // Throws ClassCastException if the info is not a StoreWebTabViewBuildInfo.
        screenType = ((StoreWebTabViewBuildInfo)buildViewInfo).getScreenType();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so the root's layout attributes from XML are not applied when
        // it is later added through addView.
        ViewGroup view = (ViewGroup) inflater.inflate(
                R.layout.store_titlebar_scroll, null, false);

        this.scrollContainer = (LinearLayout)view.findViewById(R.id.control_scroll_linearview);

        // Only screen types whose converted web-view value has the bit 2 set are built inside the
        // tab; any other type leaves createdWebView null and the tab shows an empty scroll
        // container.
        if( (StoreWebViewLite.convertStoreScreenTypeToWebViewType(screenType)&2) == 0 ){
            // 指定されたスクリーンタイプがタブ画面の中に載せるべきページではない
            Log.e("PUBLIS", "StoreWebTabView::getSubWebView() non supported sub screen type : "
                +screenType);
        }else{
            // The original client must be read before setWebViewClient swaps in the wrapper; in
            // the other order pageClient would be the wrapper itself and each forwarded callback
            // would call itself until the stack overflows.
            pageClient = buildViewInfo.getWebViewClient();
            // ViewClientを拡張し、ページ読み込み結果を通知する
            StoreWebTabView.ExtendWebViewClient extendWebViewClient =
                new StoreWebTabView.ExtendWebViewClient();
            // The same info object, now holding the wrapper, goes to StoreViewBuilder, so the
            // inner page's events pass through ExtendWebViewClient.
            buildViewInfo.setWebViewClient(extendWebViewClient);
            createdWebView =
                (StoreWebViewLite)StoreViewBuilder.instance.buildView(screenType, buildViewInfo);
        }

        if (createdWebView == null) {
            Log.e("PUBLIS", "StoreWebTabView::onCreateView() fail to get Sub webview");
        }else{
            // Two scroll sources are wired: the inner page drives this class's debounce listener,
            // while the outer ControllableScrollView gets the base class's listener, which this
            // class's field of the same name hides.
            createdWebView.setOnScrollChangedListener(scrollListener);
            ((ControllableScrollView)view.findViewById(R.id.control_scrollview)).setScrollListener(super.scrollListener);

            this.webView = createdWebView;

            scrollContainer.addView(webView);
        }

        addView(view);

        pageLoaded = true;
    }

    /**
     * Each callback reaches pageClient first and the WebViewClient default last; in between, a
     * page finish is reported to onRefreshResult as success and an error as failure.
     */
    private class ExtendWebViewClient extends WebViewClient {
        ExtendWebViewClient() {
            super();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (pageClient != null) {
                pageClient.onPageStarted(view, url, favicon);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (pageClient != null) {
                pageClient.onPageFinished(view, url);
            }
            onRefreshResult(url, true);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (pageClient != null) {
                pageClient.onReceivedError(view, errorCode, description, failingUrl);
            }
            onRefreshResult(failingUrl, false);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (pageClient != null) {
                // A true answer from pageClient consumes the URL; otherwise the WebViewClient
                // default decides.
                if (pageClient.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.onDestroy();
        }
    }

    /**
     * Back is offered to the inner page first and falls to the base view only when the inner page
     * declines or is missing.
     */
    @Override
    public boolean canHandleBack(){
        if(webView != null && webView.canHandleBack()){
            return true;
        }

        return super.canHandleBack();
    }

    /**
     * Same order as canHandleBack: inner page first, then the base view.
     */
    @Override
    public boolean canScrollBack(){
        if (webView != null && webView.canScrollBack()) {
            return true;
        }

        return super.canScrollBack();
    }

    @Override
    public void onDetach() {

    }

    /**
     * The inner page is resumed even when this tab is not the selected page; only the timed reload
     * is limited to it. Example: built at time T, so nextRefreshTime is T+600000; a resume at T+5
     * min returns early, at exactly T+10 min it still waits because the test is <=, and at T+11
     * min while online it reloads.
     */
    @Override
    public void onResume() {
        isPaused = false;
        if (webView != null) {
            webView.onResume();
        }

        if (!isPageSelected()) {
            return;
        }

        // オンラインかつ更新間隔を過ぎていればページを再読み込みする
        if (MGConnectionManager.isNetworkOffline() ||
            System.currentTimeMillis() <= nextRefreshTime ||
            webView == null) {
            return;
        }

        // The 10-minute interval restarts only when reloadFull reports that a reload started; on
        // false the next resume tries again.
        if (webView.reloadFull()) {
            nextRefreshTime =
                System.currentTimeMillis() + 600000L;
        }
    }

    /**
     * On failure the toast depends on connectivity at that moment: the offline message when
     * offline, the generic failure message otherwise. Success shows nothing. In both cases the
     * spinner end is posted to handler rather than run directly, so it runs later on the handler's
     * thread.
     */
    public final void onRefreshResult(String url, boolean completed) {
        if (!completed) {
            int textId;
            if (MGConnectionManager.isNetworkOffline()) {
                textId = R.string.refresh_offline_message;
            } else {
                textId = R.string.refresh_failed_message;
            }
            CharSequence text = context.getString(textId);
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pullToRefresh != null) {
                    pullToRefresh.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Ends the spinner the same way onRefreshResult does, but without a toast; WebRefreshListener
     * uses it whenever no reload was started.
     */
    public static void postRefresh(final StoreWebTabView tabView) {
        tabView.handler.post(new Runnable() {
            @Override
            public void run() {
                if (tabView.pullToRefresh != null) {
                    tabView.pullToRefresh.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Used by BUILDER to hand the new view its parent container.
     */
    public static void attachGroup(StoreWebTabView view, ViewGroup group) {
        view.setChildContainer(group);
    }

    public static Context getOwnerContext(StoreWebTabView view) {
        return view.context;
    }

    public static Context getActivityContext(StoreWebTabView view) {
        return view.context;
    }

    public static class WebRefreshListener implements PullToRefreshBase.OnRefreshListener<LinearLayout>
    {
        public StoreWebTabView tabView;

        /**
         * tabView must be assigned before the first pull, as it is dereferenced without a null
         * check. When online and reloadFull starts a load, the spinner stays until onRefreshResult
         * ends it and the automatic-reload timer restarts. When no load starts, or when offline
         * after a toast, the spinner is ended at once through postRefresh.
         */
        @Override
        public void onRefresh(final PullToRefreshBase<LinearLayout> refreshView) {
            if (!MGConnectionManager.isNetworkOffline()) {
                final StoreWebViewLite webView = this.tabView.webView;
                if (webView == null || !webView.reloadFull()) {
                    StoreWebTabView.postRefresh(this.tabView);
                    return;
                }
                this.tabView.nextRefreshTime = System.currentTimeMillis() + 600000L;
            }
            else {
                Toast.makeText(StoreWebTabView.getActivityContext(this.tabView), StoreWebTabView.getOwnerContext(this.tabView).getString(R.string.refresh_offline_message), Toast.LENGTH_SHORT).show();
                StoreWebTabView.postRefresh(this.tabView);
            }
        }
    }

    /**
     * Supplies the inner page's vertical scroll position and range to PullToRefreshCustomView;
     * both answers are 0 when there is no inner page.
     */
    public static class WebScrollInfoListener implements PullToRefreshCustomView.OnScrollInfoListener
    {
        public StoreWebTabView tabView;

        @Override
        public int getCurrentScrollPositionY() {
            if (this.tabView.webView == null) {
                Log.e("PUBLIS", "StoreWebTabView::getCurrentScrollPositionY() webview is null");
                return 0;
            }
            return this.tabView.webView.getWebViewScrollY();
        }

        @Override
        public int getScrollRange(final View view) {
            if (this.tabView.webView == null) {
                Log.e("PUBLIS", "StoreWebTabView::getScrollRange() webview is null");
                return 0;
            }
            // Range is the page height scaled by zoom, floored, minus the view's inner height,
            // never below 0. Example: height 2000 at zoom 1.5 gives 3000; a view 800 high with
            // padding top 20 and bottom 30 leaves 750, so the range is 2250. A page shorter than
            // the view gives 0.
            return (int)Math.max(0.0, Math.floor(this.tabView.webView.getWebViewHeight() * this.tabView.webView.getWebViewZoom()) - (view.getHeight() - view.getPaddingBottom() - view.getPaddingTop()));
        }
    }
}
