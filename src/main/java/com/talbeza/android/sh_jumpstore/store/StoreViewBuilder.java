/*
 * Maps a store screen type to the object that builds that screen. A single shared instance copies
 * the builders listed in StoreConfig when it is created. The buildView method returns the view
 * made by the first builder whose type matches. BuildViewInfo carries the inputs each builder
 * gets: the app-wide managers, fixed when it is constructed, plus per-screen settings that callers
 * fill through setters before calling buildView.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.news.NewsPvListView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class StoreViewBuilder {
    /**
     * Created eagerly when the class loads. It takes the contents of StoreConfig.viewBuilders as
     * they are at that moment.
     */
    public static final StoreViewBuilder instance = new StoreViewBuilder();
    /**
     * List order matters: if two builders report the same screen type, only the earlier one is
     * ever used.
     */
    public final ArrayList<ViewBuilder> viewBuilders;

    /**
     * The manager fields are final and come only from the constructor. Every other field stays
     * null or false until a setter, or a direct write to the public field, changes it, so builders
     * must handle the unset case.
     */
    public static class BuildViewInfo {
        public final MGAccountManager accountManager;
        public String auxText;
        public boolean autoLoad;
        public final NetworkConnection connection;
        public final Context context;
        public final MGDatabaseManager databaseManager;
        public final MGDownloadManager downloadManager;
        public final MGDownloadServiceManager downloadServiceManager;
        public final CoinManager coinManager;
        public boolean enabledFlag;
        public final MGFileManager fileManager;
        public MGOnlineContentsListItem contentsItem;
        public Object dataObject;
        public NewsPvListView.NewsPvListType newsPvListType;
        public boolean reloadFlag;
        public StoreContentsArrayListCreater.ListCreateType listCreateType;
        public SeriesAuthorListView.ListType listType;
        public Object extraData;
        /**
         * A boxed Integer, so null means that no page was chosen, which is not the same as page 0.
         */
        public Integer pageNumber;
        public StoreScreenBaseView.StoreScreenProgressWidgetInterface progressWidget;
        public SeriesAuthorListView.SearchWay searchWay;
        public String keyword;
        public final MGPurchaseContentsManager purchaseContentsManager;
        public WebViewClient webViewClient;
        public String tag;
        public String pageTitle;
        public StoreWebView.WebViewExtendReloadButtonListener reloadButtonListener;
        public ViewGroup container;
        public final SyncManager syncManager;
        public final MGTaskManager taskManager;
        public String pageSubtitle;
        public String wording;
        public Comparator<MGOnlineContentsListItem> sortComparator;
        public String tertiaryText;

        /**
         * The four explicit assignments match the Java defaults. Fields not named here, such as
         * autoLoad, tag and keyword, also start as false or null.
         */
        public BuildViewInfo(Context context, MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager, NetworkConnection connection, MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager) {
            this.webViewClient = null;
            this.reloadFlag = false;
            this.enabledFlag = false;
            this.pageNumber = null;
            this.context = context;
            this.downloadManager = downloadManager;
            this.fileManager = fileManager;
            this.databaseManager = databaseManager;
            this.purchaseContentsManager = purchaseContentsManager;
            this.downloadServiceManager = downloadServiceManager;
            this.taskManager = taskManager;
            this.connection = connection;
            this.accountManager = accountManager;
            this.syncManager = syncManager;
            this.coinManager = coinManager;
        }

        public SyncManager getSyncManager() {
            return this.syncManager;
        }

        public String getTag() {
            return this.tag;
        }

        public MGTaskManager getTaskManager() {
            return this.taskManager;
        }

        public String getWording() {
            return this.wording;
        }

        public WebViewClient getWebViewClient() {
            return this.webViewClient;
        }

        public StoreWebView.WebViewExtendReloadButtonListener getReloadButtonListener() {
            return this.reloadButtonListener;
        }

        public String getPageTitle() {
            return this.pageTitle;
        }

        public boolean isAutoLoad() {
            return this.autoLoad;
        }

        public void setPageNumber(Integer num) {
            this.pageNumber = num;
        }

        public void setKeyword(String str) {
            this.keyword = str;
        }

        public MGAccountManager getAccountManager() {
            return this.accountManager;
        }

        public Integer getPageNumber() {
            return this.pageNumber;
        }

        public CoinManager getCoinManager() {
            return this.coinManager;
        }

        public void setWording(String str) {
            this.wording = str;
        }

        public MGOnlineContentsListItem getContentsItem() {
            return this.contentsItem;
        }

        public MGPurchaseContentsManager getPurchaseContentsManager() {
            return this.purchaseContentsManager;
        }

        public Context getContext() {
            return this.context;
        }

        public MGDatabaseManager getDatabaseManager() {
            return this.databaseManager;
        }

        public String getKeyword() {
            return this.keyword;
        }

        public MGDownloadManager getDownloadManager() {
            return this.downloadManager;
        }

        public MGDownloadServiceManager getDownloadServiceManager() {
            return this.downloadServiceManager;
        }

        public ViewGroup getContainer() {
            return this.container;
        }

        public MGFileManager getFileManager() {
            return this.fileManager;
        }

        public Object getExtraData() {
            return this.extraData;
        }

        public Object getDataObject() {
            return this.dataObject;
        }

        public StoreContentsArrayListCreater.ListCreateType getListCreateType() {
            return this.listCreateType;
        }

        public SeriesAuthorListView.ListType getListType() {
            return this.listType;
        }

        public String getAuxText() {
            return this.auxText;
        }

        public NetworkConnection getNetworkConnection() {
            return this.connection;
        }

        public NewsPvListView.NewsPvListType getNewsPvListType() {
            return this.newsPvListType;
        }

        public SeriesAuthorListView.SearchWay getSearchWay() {
            return this.searchWay;
        }

        /**
         * Reads the same field as getTertiaryText, and setSecondaryText is the only setter for it,
         * so "secondary" and "tertiary" text are a single value.
         */
        public String getSecondaryText() {
            return this.tertiaryText;
        }

        public Comparator<MGOnlineContentsListItem> getSortComparator() {
            return this.sortComparator;
        }

        public StoreScreenBaseView.StoreScreenProgressWidgetInterface getProgressWidget() {
            return this.progressWidget;
        }

        public void setContainer(ViewGroup viewGroup) {
            this.container = viewGroup;
        }

        public void setDataObject(Object dataObject) {
            this.dataObject = dataObject;
        }

        public void setAuxText(String str) {
            this.auxText = str;
        }

        public void setPageSubtitle(String str) {
            this.pageSubtitle = str;
        }

        public void setTag(String str) {
            this.tag = str;
        }

        public String getTertiaryText() {
            return this.tertiaryText;
        }

        public void setPageTitle(String str) {
            this.pageTitle = str;
        }

        public void setContentsItem(MGOnlineContentsListItem mGOnlineContentsListItem) {
            this.contentsItem = mGOnlineContentsListItem;
        }

        public void setAutoLoad(boolean autoLoad) {
            this.autoLoad = autoLoad;
        }

        public void setListType(SeriesAuthorListView.ListType listType) {
            this.listType = listType;
        }

        public boolean isReloadFlag() {
            return this.reloadFlag;
        }

        public void setSearchWay(SeriesAuthorListView.SearchWay searchWay) {
            this.searchWay = searchWay;
        }

        public void setNewsPvListType(NewsPvListView.NewsPvListType newsPvListType) {
            this.newsPvListType = newsPvListType;
        }

        public void setListCreateType(StoreContentsArrayListCreater.ListCreateType listCreateType) {
            this.listCreateType = listCreateType;
        }

        public void setExtraData(Object extraData) {
            this.extraData = extraData;
        }

        public void setSortComparator(Comparator<MGOnlineContentsListItem> comparator) {
            this.sortComparator = comparator;
        }

        public void setSecondaryText(String str) {
            this.tertiaryText = str;
        }

        public void setReloadButtonListener(StoreWebView.WebViewExtendReloadButtonListener webViewExtendReloadButtonListener) {
            this.reloadButtonListener = webViewExtendReloadButtonListener;
        }

        public void setWebViewClient(WebViewClient webViewClient) {
            this.webViewClient = webViewClient;
        }

        public void setReloadFlag(boolean reloadFlag) {
            this.reloadFlag = reloadFlag;
        }

        /**
         * No setter in this class changes enabledFlag, so this returns false unless the public
         * field is written directly.
         */
        public boolean isEnabled() {
            return this.enabledFlag;
        }

        /** 詳細画面から開かれた画面の入れ子の深さ */
        /** URL shown while no cached web contents can be shown; no caller sets one yet. */
        public String fallbackUrl;
        /** True makes a web view load only its cached contents; no caller sets it yet. */
        public boolean localOnly;

        /**
         * Null unless the public field is assigned.
         */
        public String getFallbackUrl() {
            return this.fallbackUrl;
        }

        /**
         * False unless the public field is assigned.
         */
        public boolean isLocalOnly() {
            return this.localOnly;
        }

        /**
         * Null until setNestCount is called, which is distinct from a depth of 0.
         */
        public Integer nestCount;

        public Integer getNestCount() {
            return this.nestCount;
        }

        public void setNestCount(Integer count) {
            this.nestCount = count;
        }

        /** 画面を開いた元の画面 */
        public StoreScreenBaseView parentScreen;

        /**
         * There is no getter, so builders read the public parentScreen field. It is null unless
         * set here.
         */
        public void setParentScreen(StoreScreenBaseView screen) {
            this.parentScreen = screen;
        }
    }

    /**
     * An implementation reports the single screen type it handles. Its buildView is called only
     * when that type equals the requested one.
     */
    public interface ViewBuilder {
        StoreConfig.StoreScreenType getScreenType();

        StoreScreenBaseView buildView(BuildViewInfo buildViewInfo);
    }

    public StoreViewBuilder() {
        this.viewBuilders = new ArrayList<>();
        // Arrays.asList wraps the config array, and addAll copies its references into this list.
        this.viewBuilders.addAll(Arrays.asList(StoreConfig.viewBuilders));
    }

    /**
     * Scans the builders in list order and compares screen types with ==. It returns on the first
     * match. For example, PROGRESSIVE_PRODUCT_LIST_VIEW returns whatever the builder registered
     * for that type builds.
     */
    public StoreScreenBaseView buildView(StoreConfig.StoreScreenType screenType, BuildViewInfo buildViewInfo) {
        for (ViewBuilder viewBuilder : this.viewBuilders) {
            if (viewBuilder.getScreenType() == screenType) {
                return viewBuilder.buildView(buildViewInfo);
            }
        }
        // Null when no builder handles the type. Callers that cast or add the result must expect
        // this.
        return null;
    }
}
