/*
 * Static helpers shared by the store screens. They fill the price and look-inside buttons, choose
 * sort orders, keep subscription state, and start purchases, downloads and the viewer. The
 * purchase path runs from the fifteen-argument startDownload, which either shows a confirmation
 * dialog or calls handlePurchaseAndDownload. That method then either queues a download through the
 * eleven-argument startDownload, or fetches the content's list data and continues in StoreUtils$8.
 * State shared across screens sits in static fields, including currentItem, viewerStarting,
 * lastClickTime and the two subscription maps. The subscription content map is read and written
 * only while holding its own monitor.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CheckLatestSubContentsTask;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus;
import com.talbeza.android.sh_jumpstore.common.DownloadPlan;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.viewer.ViewerStarter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ストア画面共通の処理(購入・ダウンロード開始、ビューア起動、価格ボタン表示、定期購読情報など)
 */
public class StoreUtils {

    /** 価格ボタン等を表示している画面の種類 */
    public enum ScreenType {
        SCREEN_TYPE_PRODUCTLIST,
        SCREEN_TYPE_DETAIL
    }

    /** ダウンロード開始処理の結果を受け取るリスナ。0:開始 1:完了済み 2:キャンセル */
    public interface StartDownloadResultListener {
        /**
         * In this file sendDownloadResult passes only 0, when a download was started, or 1, when
         * nothing was started because the item was already downloaded.
         */
        void onStartDownloadResult(int result, MGOnlineContentsListItem item);
    }

    /** コンテンツ選択(購入前のコンテンツ情報取得)の結果を受け取るリスナ */
    public interface SelectContentsListener {
        void onSelectReady();

        void onSelectError(int result);
    }

    /** 次巻のコンテンツを受け取るリスナ。nextContent は null の場合あり */
    public interface GetNextContentListener {
        /**
         * As called by getNextContent2, the result is 0 when there is no next id or the info is
         * present, and -1 when fetching the info failed; nextContent is null on failure.
         */
        void onNextContent(int result, MGOnlineContentsListItem nextContent);
    }

    /** 定期購読の最新巻のコンテンツIDを受け取るリスナ。通信失敗時は null */
    public interface RequestCheckLatestSubContentsListener {
        /**
         * Called with null when the subscription item is unknown, the status is neither 0 nor 5,
         * or no content ids came back.
         */
        void onLatestContentId(String latestContentId);
    }

    /** 定期購読コンテンツマップを受け取るリスナ */
    public interface GetSubscriptionContentMapListener {
        void onSubscriptionContentMap(HashMap<String, Boolean> subscriptionContentMap);
    }

    /** 定期購読コンテンツマップの更新を受け取るリスナ */
    public interface UpdateSubscriptionContentMapListener {
        void onUpdate();
    }

    /** レンタル通知アイコンの更新を受け取るリスナ */
    public interface RentalNotityIconListener {
        void onRentalIconUpdate();
    }

    /** タブのレンタル通知アイコンの更新要求を受け取るリスナ */
    public interface TabRentalNotityIconListener {
        void registerRentalIconListener(RentalNotityIconListener iconListener);
    }

    /**
     * Runnables posted here run on the main thread, whatever thread posts them. It also carries
     * the delayed post made after opening the viewer.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 定期購読アイテム(コンテンツID → 購読アイテム) */
    public static final Map<String, StoreSubscriptionItem> subscriptionItems = new ConcurrentHashMap<String, StoreSubscriptionItem>();

    /** 定期購読コンテンツマップ(コンテンツID → 購読中か) */
    public static final HashMap<String, Boolean> subscriptionContentMap = new HashMap<String, Boolean>();

    /** 定期購読コンテンツマップが作成済みなら true */
    public static volatile boolean pendingFlag = false;

    /** 表示中のレンタル一覧のアイコン更新リスナ */
    public static RentalNotityIconListener rentalIconListener = null;

    /** タブのレンタル通知アイコン更新リスナ */
    public static TabRentalNotityIconListener tabRentalIconListener = null;

    /** 著者・副題インデクス付きのコンテンツIDをソートキー順に並べる */
    static final Comparator<StoreListViewAdapter.ContentIdWithIndex> contentIdComparator =
            new Comparator<StoreListViewAdapter.ContentIdWithIndex>() {
                // A null sort key is compared as "", so keyless entries sort first.
                // String.compareTo orders by UTF-16 code units, not by locale collation.
                @Override
                public int compare(StoreListViewAdapter.ContentIdWithIndex lhs, StoreListViewAdapter.ContentIdWithIndex rhs) {
                    String l = lhs.getSortKey() == null ? "" : lhs.getSortKey();
                    String r = rhs.getSortKey() == null ? "" : rhs.getSortKey();
                    return l.compareTo(r);
                }
            };

    /** 著者名(なければタイトル)順 */
    static final Comparator<MGOnlineContentsListItem> authorComparator =
            new Comparator<MGOnlineContentsListItem>() {
                // A null author is compared as "". Items with equal authors are ordered by title;
                // for example, two items by "A" are ordered by titleComparator.
                @Override
                public int compare(MGOnlineContentsListItem lhs, MGOnlineContentsListItem rhs) {
                    String l = lhs.getAuthorName() == null ? "" : lhs.getAuthorName();
                    String r = rhs.getAuthorName() == null ? "" : rhs.getAuthorName();
                    int order = l.compareTo(r);
                    return order != 0 ? order : MGOnlineContentsListItem.titleComparator.compare(lhs, rhs);
                }
            };

    /** ダウンロード完了時に対象とするコンテンツ */
    public static volatile MGOnlineContentsListItem currentItem = null;

    /** ビューア起動中なら true */
    public static volatile boolean viewerStarting = false;

    /** 連打防止の最終クリック時刻 */
    public static long lastClickTime = 0;

    /** 連打とみなすクリック間隔(ms) */
    public static final long REPEATED_CLICK_INTERVAL = 1000;

    public static MGOnlineContentsListItem getCurrentItem() {
        return currentItem;
    }

    public static void setCurrentItem(MGOnlineContentsListItem item) {
        currentItem = item;
    }

    public static boolean isViewerStarting() {
        return viewerStarting;
    }

    /**
     * Only a call that passes false lets openViewer run again, because openViewer returns at once
     * while this flag is true.
     */
    public static void setViewerStarting(boolean starting) {
        viewerStarting = starting;
    }

    /**
     * 前回のクリックから間もないクリックなら true。そうでなければクリック時刻を記録して false。
     */
    public static synchronized boolean isRepeatedClick() {
        // Uses elapsedRealtime, which is not affected by wall-clock changes. The method is
        // synchronized, so two threads cannot both pass in the same window.
        long now = SystemClock.elapsedRealtime();
        // A rejected click does not move lastClickTime. For example, with clicks at 5000, 5600 and
        // 6100 ms, the second is rejected because 600 is under 1000, and the third passes because
        // 1100 is not.
        if (now - lastClickTime < REPEATED_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /* ---------------- コンテンツ状態 ---------------- */

    /** ストアに掲載中(有効)のコンテンツなら true */
    public static boolean isMarked(MGOnlineContentsListItem item) {
        // A null item counts as not listed.
        return item != null && item.isEnabled();
    }

    /** ダウンロード中・ダウンロード待ちなら true */
    public static boolean isContentsBusy(MGOnlineContentsListItem item) {
        if (item == null) {
            return false;
        }
        // Any one of five states makes the item busy: downloading, waiting, progressive
        // downloading, or look-inside downloading or waiting.
        return item.isDownloading() || item.isDownloadWaiting() || item.isAnyProgressiveDownloadingSafe()
                || item.isLookInsideDownloading() || item.isLookInsideDownloadWaiting();
    }

    /** 指定のコンテンツのいずれかがダウンロード中・待ちなら true */
    public static boolean isAnyContentDownloading(List<StoreListViewAdapter.ContentIdWithIndex> contentIds) {
        if (contentIds == null) {
            return false;
        }
        for (StoreListViewAdapter.ContentIdWithIndex id : contentIds) {
            // Entries with isIndex set are skipped, and only content rows are looked up. When
            // findItem finds no item, that row counts as not busy.
            if (!id.isIndex && isContentsBusy(MGContentsManager.findItem(id.getContentId()))) {
                return true;
            }
        }
        return false;
    }

    /** 指定のコンテンツのいずれかがダウンロード待ちなら true */
    public static boolean isAnyContentDownloadWaiting(List<StoreListViewAdapter.ContentIdWithIndex> contentIds) {
        if (contentIds == null) {
            return false;
        }
        for (StoreListViewAdapter.ContentIdWithIndex id : contentIds) {
            // Only the two waiting states count here; an active download does not.
            MGOnlineContentsListItem item = id.isIndex ? null : MGContentsManager.findItem(id.getContentId());
            if (item != null && (item.isDownloadWaiting() || item.isLookInsideDownloadWaiting())) {
                return true;
            }
        }
        return false;
    }

    /**
     * ダウンロード待ちのコンテンツのダウンロードを開始する。item が null ならダウンロード待ちのすべてが対象。
     */
    public static void startWaitingDownloads(final MGOnlineContentsListItem item, final MGPurchaseContentsManager purchaseContentsManager) {
        // Without a purchase manager nothing is queued.
        if (purchaseContentsManager == null) {
            return;
        }
        final List<MGOnlineContentsListItem> targets = new ArrayList<MGOnlineContentsListItem>();
        if (item != null) {
            targets.add(item);
        } else {
            // With no item given, every item in the contents list is gathered into targets inside
            // the callback. The queueing loop below runs after runOnContentsList returns.
            purchaseContentsManager.runOnContentsList(new MGContentsManager.ContentsListOperationRunner() {
                @Override
                public int run(List<MGOnlineContentsListItem> contentsList) {
                    targets.addAll(contentsList);
                    return 0;
                }
            });
        }
        for (MGOnlineContentsListItem target : targets) {
            // Only items waiting for a full or look-inside download are queued; others are
            // skipped. The plan takes viewable from isViewableContent and the preview flag from
            // isAvailableAndPreviewed, with autoOpen off.
            if (target.isDownloadWaiting() || target.isLookInsideDownloadWaiting()) {
                purchaseContentsManager.getDownloadManager().enqueueDownload(target.contentsId, false, null,
                        new DownloadPlan(MGContentsManager.isViewableContent(target.contentsId), target.isAvailableAndPreviewed(), false, false), false);
            }
        }
    }

    /** コンテンツのボタン状態を最新の状態に更新する */
    public static void refreshContentStatus(MGOnlineContentsListItem item, MGPurchaseContentsManager purchaseContentsManager) {
        if (item == null) {
            return;
        }
        // The button status is recomputed before listeners are told, so they read the new status.
        // The purchase manager must not be null.
        item.refreshButtonStatus();
        purchaseContentsManager.notifyContentsUpdated(item.contentsId);
    }

    /** 購入処理中なら true。item が null なら、いずれかのコンテンツの購入処理中かを返す */
    public static boolean isPurchaseInProgress(MGOnlineContentsListItem item, MGPurchaseContentsManager purchaseContentsManager) {
        if (item != null) {
            // With an item, this checks that content's pending purchase info; with null, it checks
            // whether any purchase is pending.
            return purchaseContentsManager.hasBuyContentsInfo(item.contentsId);
        }
        return purchaseContentsManager.hasBuyContents();
    }

    /** 話売り(PPV)作品のコンテンツなら true */
    public static boolean isPpvWork(MGOnlineContentsListItem item) {
        return item != null && item.isPayable();
    }

    /** 自動更新(定期購読)の種類。設定がなければ NONE */
    public static MGOnlineContentsListItem.AutoRenewable getAutoRenewable(MGOnlineContentsListItem item) {
        // Only the first AutoRenewable in the list is used. A null item, a null list or an empty
        // list gives NONE.
        List<MGOnlineContentsListItem.AutoRenewable> list = item == null ? null : item.getAutoRenewables();
        if (list == null || list.isEmpty()) {
            return MGOnlineContentsListItem.AutoRenewable.NONE;
        }
        return list.get(0);
    }

    /* ---------------- 並び替え ---------------- */

    /** 検索の種類ごとの並び順 */
    public static Comparator<MGOnlineContentsListItem> getSearchComparator(SearchView.SearchType searchType) {
        // AUTHOR maps to authorComparator and SEARCH_LIST_ITEMS_BY_SORTCODE maps to
        // sortCodeComparator. Every other type, TITLE included, falls through to titleComparator.
        if (searchType == SearchView.SearchType.AUTHOR) {
            return authorComparator;
        }
        if (searchType == SearchView.SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE) {
            return MGOnlineContentsListItem.sortCodeComparator;
        }
        return MGOnlineContentsListItem.titleComparator;
    }

    /** 検索結果の行の並び順。行のソートキー(検索の種類ごとにタイトル・著者名などから作られる)順 */
    static Comparator<SearchView.IndexContentsItem> getIndexComparator(SearchView.SearchType searchType) {
        // Returns the same BY_SORT_KEY comparator for every search type; searchType is not read.
        return SearchView.IndexContentsItem.BY_SORT_KEY;
    }

    /** タグの並び順(ソートコード、日付、タイトル) */
    public static Comparator<MGOnlineContentsListItem> getSortComparatorForTag(SLIM_CONFIG.TagGroupType tagGroupType, String tag) {
        // A new comparator is created for each call, bound to the given tag group and tag.
        return new MGOnlineContentsListItem.SortCodeAndDateAndTitleComparator(tagGroupType, tag);
    }

    /* ---------------- 表示 ---------------- */

    /** 一覧にメッセージ1行だけを表示する */
    public static void setSingleItemAdapter(Context context, ListView listView, String message) {
        if (listView == null) {
            return;
        }
        List<String> items = new ArrayList<String>();
        items.add(message);
        // The message appears in store_single_message_text of the single-message row layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.store_single_message_item, R.id.store_single_message_text, items) {
            @Override
            public boolean isEnabled(int position) {
                // Reports the row as disabled, so the message row cannot be selected or clicked.
                return false;
            }
        };
        listView.setAdapter(adapter);
    }

    /** コンテンツの種類のアイコンを設定する。種類のないコンテンツでは非表示 */
    public static void setCategoryIcon(ImageView icon, MGOnlineContentsListItem item) {
        if (icon == null) {
            return;
        }
        int resId = 0;
        if (item != null) {
            // The auto-renewable check comes first, so such an item shows the subscription icon
            // whatever its contents type.
            if (item.isAutoRenewable()) {
                resId = R.drawable.store_category_subscription;
            } else {
                switch (item.getContentsType()) {
                    case comic:
                        resId = R.drawable.store_category_comic;
                        break;
                    case magazine:
                        resId = R.drawable.store_category_magazine;
                        break;
                    // Novel and bunko share one icon.
                    case novel:
                    case bunko:
                        resId = R.drawable.store_category_novel;
                        break;
                    case bulk_buying:
                        resId = R.drawable.store_category_bulk;
                        break;
                    case subscription:
                        resId = R.drawable.store_category_subscription;
                        break;
                    default:
                        break;
                }
            }
        }
        // A resId of 0 means no icon applies, either because the item is null or its type has no
        // case above. GONE removes the icon from the layout instead of leaving a blank gap.
        if (resId == 0) {
            icon.setImageDrawable(null);
            icon.setVisibility(View.GONE);
        } else {
            icon.setImageResource(resId);
            icon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 価格ボタンの表示をコンテンツの状態に合わせる。定期購読の価格が未取得なら取得中の表示にし、
     * 取得後の通知を observer で受ける。
     */
    public static void setupPriceButton(Context context, Button button, ProgressBar progress, MGOnlineContentsListItem item,
                                        ScreenType screenType, MGOnlineContentsListItem.AutoRenewable autoRenewable,
                                        MGPurchaseContentsManager purchaseContentsManager, Observer observer) {
        if (button == null || item == null) {
            return;
        }
        // The progress bar is hidden first, so only the branch still waiting for a subscription
        // price shows it.
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        ContentsListStatus.ButtonStatus status = item.getButtonStatus();
        String text;
        boolean enabled = true;
        // NONE, DOWNLAODING, ALREADY_PURCHASED and WAITING disable the button; DOWNLOAD, READ and
        // NORMAL leave it enabled.
        switch (status) {
            case NONE:
                text = "";
                enabled = false;
                break;
            case DOWNLOAD:
                text = context.getString(R.string.store_price_button_download);
                break;
            case DOWNLAODING:
                text = context.getString(R.string.store_price_button_downloading);
                enabled = false;
                break;
            case ALREADY_PURCHASED:
                text = context.getString(R.string.store_price_button_purchased);
                enabled = false;
                break;
            case READ:
                text = context.getString(R.string.store_price_button_read);
                break;
            case WAITING:
                text = context.getString(R.string.store_price_button_waiting);
                enabled = false;
                break;
            case NORMAL:
            default:
                // A subscription item shows the store price of its SKU instead of a coin price.
                if (autoRenewable != null && autoRenewable != MGOnlineContentsListItem.AutoRenewable.NONE) {
                    StoreSubscriptionItem subscription = getSubscriptionItem(item.contentsId);
                    if (subscription == null) {
                        // 定期購読の価格がまだ届いていない
                        text = "";
                        enabled = false;
                        if (progress != null) {
                            progress.setVisibility(View.VISIBLE);
                        }
                        // When the observer is given, it is added to the purchase manager each
                        // time the price is still missing, so the screen can redraw the button
                        // once the price arrives. purchaseContentsManager must not be null on this
                        // path.
                        if (observer != null) {
                            purchaseContentsManager.addObserver(observer);
                        }
                    } else {
                        text = subscription.getPrice();
                    }
                } else if (item.isFreeSafe() || item.isAvailable()) {
                    text = context.getString(R.string.store_price_button_free);
                } else {
                    // The coin label is formatted with the value from getIssueSafe.
                    text = context.getString(R.string.store_price_button_coin, item.getIssueSafe());
                }
                break;
        }
        button.setText(text);
        button.setEnabled(enabled);
    }

    /** 「試し読み」ボタンの表示をコンテンツの状態に合わせる */
    public static void setupLookInsideButton(Context context, Button button, MGOnlineContentsListItem item, ScreenType screenType) {
        if (button == null || item == null) {
            return;
        }
        ContentsListStatus.ButtonStatus status = item.getLookInsideButtonStatus();
        // The button is hidden when there is no preview or its status is NONE. On the detail
        // screen GONE collapses the space, while in the list INVISIBLE keeps the row's layout the
        // same size.
        if (!item.hasPreview() || status == ContentsListStatus.ButtonStatus.NONE) {
            button.setVisibility(screenType == ScreenType.SCREEN_TYPE_DETAIL ? View.GONE : View.INVISIBLE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        // Downloading and waiting disable the button with a status label; every other status shows
        // the look-inside label and enables it.
        switch (status) {
            case DOWNLAODING:
                button.setText(R.string.store_price_button_downloading);
                button.setEnabled(false);
                break;
            case WAITING:
                button.setText(R.string.store_price_button_waiting);
                button.setEnabled(false);
                break;
            default:
                button.setText(R.string.store_look_inside);
                button.setEnabled(true);
                break;
        }
    }

    /* ---------------- 文字列 ---------------- */

    /** 文字列の最初の「【…】」または「[…]」の中身。なければ元の文字列 */
    public static String extractBracketText(String text) {
        if (text == null) {
            return null;
        }
        // The pattern accepts either opening bracket and either closing bracket, so mixed pairs
        // also match. For example, "[新刊] タイトル" gives "新刊" and "[]" gives "". The pattern is
        // compiled again on every call.
        Matcher matcher = Pattern.compile("[【\\[]([^】\\]]*)[】\\]]").matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return text;
    }

    /** サーバーの日付文字列(yyyy-MM-dd…)を表示用(yyyy/MM/dd)に変換する。変換できなければそのまま */
    public static String formatDate(String date) {
        // Strings shorter than ten characters are returned unchanged. Otherwise only the first ten
        // characters, in yyyy-MM-dd form, are parsed, so any time part after them is dropped.
        if (date == null || date.length() < 10) {
            return date;
        }
        try {
            // New formatters are made on each call, so concurrent calls share no SimpleDateFormat
            // state. Locale.US keeps the digits ASCII. Parsing is lenient by default, so an
            // out-of-range month or day rolls over instead of throwing.
            Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date.substring(0, 10));
            return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    /* ---------------- 画面情報 ---------------- */

    /** 商品一覧画面のビルド情報 */
    public static StoreViewBuilder.BuildViewInfo createProductListViewInfo(Context context, MGDownloadManager downloadManager, MGFileManager fileManager,
                                                                         MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager,
                                                                         MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager,
                                                                         NetworkConnection connection, MGAccountManager accountManager, SyncManager syncManager,
                                                                         CoinManager coinManager, MGOnlineContentsListItem item) {
        // The product list is built as a series list in sort-code order. Its page title is the
        // item's series, or null when no item is given.
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager, databaseManager,
                purchaseContentsManager, downloadServiceManager, taskManager, connection, accountManager, syncManager, coinManager);
        info.contentsItem = item;
        info.listCreateType = StoreContentsArrayListCreater.ListCreateType.SERIES;
        info.pageTitle = item == null ? null : item.getSeries();
        info.sortComparator = MGOnlineContentsListItem.sortCodeComparator;
        return info;
    }

    /** 著者のシリーズ一覧画面のビルド情報 */
    public static StoreViewBuilder.BuildViewInfo createSeriesListViewInfo(Context context, MGDownloadManager downloadManager, MGFileManager fileManager,
                                                                        MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager,
                                                                        MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager,
                                                                        NetworkConnection connection, MGAccountManager accountManager, SyncManager syncManager,
                                                                        CoinManager coinManager, Object authorList) {
        // The author's series list is ordered by title, since TITLE falls through to
        // titleComparator in getSearchComparator.
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager, databaseManager,
                purchaseContentsManager, downloadServiceManager, taskManager, connection, accountManager, syncManager, coinManager);
        info.listCreateType = StoreContentsArrayListCreater.ListCreateType.AUTHOR;
        info.dataObject = authorList;
        info.sortComparator = getSearchComparator(SearchView.SearchType.TITLE);
        return info;
    }

    /* ---------------- 次巻・定期購読 ---------------- */

    /** 次巻のコンテンツを取得する。必要ならサーバーから情報を取得してから通知する */
    public static void getNextContent2(final MGPurchaseContentsManager purchaseContentsManager, MGOnlineContentsListItem item,
                                       final GetNextContentListener listener) {
        // Only the first next id is used. A null item, a missing array or an empty first id
        // reports 0 with no content. listener must not be null.
        String[] nextIds = item == null ? null : item.getNextContentIds();
        if (nextIds == null || nextIds.length == 0 || nextIds[0] == null || nextIds[0].equals("")) {
            listener.onNextContent(0, null);
            return;
        }
        final String nextId = nextIds[0];
        // Info that is already present is answered at once on the caller's thread, without a
        // request.
        if (purchaseContentsManager.hasContentInfo(nextId)) {
            listener.onNextContent(0, MGContentsManager.findItem(nextId));
            return;
        }
        purchaseContentsManager.requestContentInfo(nextId, new MGPurchaseContentsManager.ContentInfoListener() {
            @Override
            public void onFinished(boolean succeeded) {
                // On success the item is looked up again after the request; on failure the
                // listener gets -1 and null.
                listener.onNextContent(succeeded ? 0 : -1, succeeded ? MGContentsManager.findItem(nextId) : null);
            }
        }, false);
    }

    /** 定期購読の最新巻のコンテンツIDを取得する */
    public static void requestLatestSubContent(String subscriptionId, MGPurchaseContentsManager purchaseContentsManager,
                                               final RequestCheckLatestSubContentsListener listener) {
        MGOnlineContentsListItem item = MGContentsManager.findItem(subscriptionId);
        if (item == null) {
            listener.onLatestContentId(null);
            return;
        }
        CheckLatestSubContentsTask task = new CheckLatestSubContentsTask();
        task.item = item;
        task.manager = purchaseContentsManager;
        task.context = purchaseContentsManager.getContext();
        task.listener = new MGPurchaseContentsManager.OnCheckLatestSubContentsListener() {
            @Override
            public void onCheckLatestSubContents(int status, List<String> contentsIds) {
                // Status 0 or 5 with a non-empty list is accepted, and the last id is taken as the
                // latest. For example, ["a", "b", "c"] gives "c".
                if ((status == 0 || status == 5) && contentsIds != null && !contentsIds.isEmpty()) {
                    listener.onLatestContentId(contentsIds.get(contentsIds.size() - 1));
                } else {
                    listener.onLatestContentId(null);
                }
            }
        };
        // The task is registered with the manager before it starts.
        MGPurchaseContentsManager.setCheckLatestTask(purchaseContentsManager, task);
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks, instead of
        // waiting on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** 定期購読アイテム。コンテンツIDまたはSKUで引く */
    public static StoreSubscriptionItem getSubscriptionItem(String id) {
        if (id == null) {
            return null;
        }
        // The map is keyed by content id, so that lookup runs first. If it misses, the values are
        // scanned for a matching SKU, which costs one pass over all subscription items.
        StoreSubscriptionItem item = subscriptionItems.get(id);
        if (item != null) {
            return item;
        }
        for (StoreSubscriptionItem candidate : subscriptionItems.values()) {
            if (id.equals(candidate.getProductId())) {
                return candidate;
            }
        }
        return null;
    }

    /** 定期購読のSKU(コンテンツID) */
    public static String buildSubscriptionSku(MGOnlineContentsListItem item) {
        // The subscription SKU is the content id itself; a null item gives null.
        return item == null ? null : item.contentsId;
    }

    /** 定期購読コンテンツマップの写し */
    public static HashMap<String, Boolean> getSubscriptionContentMap() {
        // A copy is made while holding the lock, so callers can iterate over it without locking or
        // seeing later updates.
        synchronized (subscriptionContentMap) {
            return new HashMap<String, Boolean>(subscriptionContentMap);
        }
    }

    /**
     * 定期購読コンテンツマップをコンテンツ一覧から作り直し、更新をリスナとオブザーバに伝えるタスク
     */
    public static class UpdateSubscriptionContentMapTask extends AsyncTask<Void, Void, Void> {
        public final MGPurchaseContentsManager purchaseContentsManager;
        public final UpdateSubscriptionContentMapListener listener;
        public final Observer observer;

        public UpdateSubscriptionContentMapTask(MGPurchaseContentsManager purchaseContentsManager,
                                                UpdateSubscriptionContentMapListener listener, Observer observer) {
            this.purchaseContentsManager = purchaseContentsManager;
            this.listener = listener;
            this.observer = observer;
        }

        @Override
        public Void doInBackground(Void... params) {
            // The new map is built in a local variable on the background thread. It is then
            // swapped in inside a single synchronized block, so a reader holding the lock never
            // sees a half-filled map.
            final HashMap<String, Boolean> map = new HashMap<String, Boolean>();
            purchaseContentsManager.runOnContentsList(new MGContentsManager.ContentsListOperationRunner() {
                @Override
                public int run(List<MGOnlineContentsListItem> contentsList) {
                    for (MGOnlineContentsListItem item : contentsList) {
                        // Only auto-renewable items are recorded; the value is whether the user is
                        // subscribed.
                        if (item.isAutoRenewable()) {
                            map.put(item.contentsId, item.isSubscribedSafe());
                        }
                    }
                    return 0;
                }
            });
            synchronized (subscriptionContentMap) {
                subscriptionContentMap.clear();
                subscriptionContentMap.putAll(map);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Runs on the main thread after the map has been replaced. The listener is called
            // before the observer, and the observer receives the purchase manager as its
            // Observable argument.
            if (listener != null) {
                listener.onUpdate();
            }
            if (observer != null) {
                observer.update(purchaseContentsManager, null);
            }
        }
    }

    /* ---------------- 購入・ダウンロード ---------------- */

    /**
     * 購入・ダウンロードを開始する。購入が必要で確認が要る場合は確認ダイアログを出し、肯定されたら開始する。
     *
     * @return 処理を開始した(またはダウンロード済みで何もすることがない)なら true
     */
    public static boolean startDownload(Context context, MGOnlineContentsListItem item, MGPurchaseContentsManager purchaseContentsManager,
                                        MGDatabaseManager databaseManager, SyncManager syncManager,
                                        MGTaskManager.ConnectionNotifyListener connectionNotifyListener, DownloadPlan downloadPlan,
                                        boolean silent, boolean forceDownload, MGFileManager fileManager,
                                        StartDownloadResultListener startDownloadResultListener, boolean fromBulkPurchase, boolean showProgress,
                                        SelectContentsListener selectContentsListener, MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        if (item == null) {
            return false;
        }
        // An item that is already bought and downloaded reports 1 and returns true, unless
        // forceDownload asks for a fresh download.
        if (item.isPurchasedAndDownloaded() && !forceDownload) {
            sendDownloadResult(startDownloadResultListener, item, false);
            return true;
        }
        // Confirmation is asked only when the call is not silent, the item can be bought, it is
        // neither free nor already available, and the user holds no current PPV right for it.
        if (!silent && item.canPurchase() && !item.isFreeSafe() && !item.isAvailable()
                && !hasCurrentPpvRights(purchaseContentsManager, item)) {
            // 購入の確認
            String message = context.getString(R.string.store_purchase_confirm, item.getTitle(), item.getIssueSafe());
            MGDialogManager.showTwinButtonDialogWithCancel(context, message, context.getString(R.string.store_purchase_confirm_yes),
                    context.getString(R.string.store_purchase_confirm_no), true,
                    new StoreUtils$4(context, item, purchaseContentsManager, databaseManager, syncManager, connectionNotifyListener, downloadPlan,
                            silent, forceDownload, fileManager, startDownloadResultListener, fromBulkPurchase, showProgress, purchaseProcess));
            // Returns false because nothing has started yet; StoreUtils$4 receives the remaining
            // arguments to continue once the dialog closes.
            return false;
        }
        boolean started = handlePurchaseAndDownload(context, item, purchaseContentsManager, databaseManager, syncManager, connectionNotifyListener,
                downloadPlan, silent, forceDownload, fileManager, startDownloadResultListener, fromBulkPurchase, showProgress,
                selectContentsListener, purchaseProcess);
        // Result 0 is reported only when handlePurchaseAndDownload started something; otherwise no
        // result is sent.
        if (started) {
            sendDownloadResult(startDownloadResultListener, item, true);
        }
        return started;
    }

    /**
     * 確認済みの購入・ダウンロードを行う。未購入ならコンテンツ情報を取り直してから購入フローへ、
     * 購入済み・無料ならダウンロードを開始する。
     *
     * @return 開始したなら true
     */
    public static boolean handlePurchaseAndDownload(Context context, MGOnlineContentsListItem item, MGPurchaseContentsManager purchaseContentsManager,
                                                    MGDatabaseManager databaseManager, SyncManager syncManager,
                                                    MGTaskManager.ConnectionNotifyListener connectionNotifyListener, DownloadPlan downloadPlan,
                                                    boolean silent, boolean forceDownload, MGFileManager fileManager,
                                                    StartDownloadResultListener startDownloadResultListener, boolean fromBulkPurchase, boolean showProgress,
                                                    SelectContentsListener selectContentsListener, MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        if (item == null) {
            return false;
        }
        // The order listener is built up front but is only passed along on the purchase path
        // below.
        MGPurchaseContentsManager.OnCheckOrderNotifyListener orderListener = new StoreUtils$7(context, item, purchaseContentsManager,
                databaseManager, fileManager, syncManager, connectionNotifyListener, downloadPlan, purchaseProcess);
        // Downloadable, readable, free or available items, and items covered by a PPV right, skip
        // buying and are queued directly. downloadPlan must not be null here.
        if (item.isDownloadButton() || item.isReadButtonStatus() || item.isFreeSafe() || item.isAvailable()
                || hasCurrentPpvRights(purchaseContentsManager, item)) {
            startDownload(context, item, purchaseContentsManager, databaseManager, fileManager, syncManager, connectionNotifyListener,
                    downloadPlan.isProgressive, downloadPlan.autoOpen, purchaseProcess, startDownloadResultListener);
            return true;
        }
        // An item that cannot be bought, and did not pass the download check above, starts
        // nothing.
        if (!item.canPurchase()) {
            return false;
        }
        // The price-button press is recorded on the item before fresh list data is requested.
        // StoreUtils$8 then continues the purchase with selectContentsListener and the order
        // listener.
        item.handleActionEvent(ContentsListStatus.ActionEventType.PUSH_PRICE_BUTTON);
        purchaseContentsManager.requestContentsList(item.contentsId, new StoreUtils$8(selectContentsListener, item, connectionNotifyListener,
                context, purchaseContentsManager, downloadPlan, orderListener, purchaseProcess), true);
        if (syncManager != null) {
            // The sync step is posted to the main thread through StoreUtils$13, after the request
            // has been made.
            mainHandler.post(new StoreUtils$13(syncManager));
        }
        return true;
    }

    /**
     * The user's current PPV read right (bought with coins; PpvManager caches it when it is bought or
     * fetched, as SeriesCommon.startViewer does before opening) is for this item: it is read, not bought.
     */
    public static boolean hasCurrentPpvRights(MGPurchaseContentsManager purchaseContentsManager, MGOnlineContentsListItem item) {
        com.talbeza.android.sh_jumpstore.common.PpvRights rights = purchaseContentsManager.getPpvRights();
        // A missing right gives false. equals is called on item.contentsId, so that id must not be
        // null.
        return rights != null && item.contentsId.equals(rights.getContentId());
    }

    /**
     * 購入済みのコンテンツのダウンロードを開始する。
     */
    public static void startDownload(Context context, MGOnlineContentsListItem item, MGPurchaseContentsManager purchaseContentsManager,
                                     MGDatabaseManager databaseManager, MGFileManager fileManager, SyncManager syncManager,
                                     MGTaskManager.ConnectionNotifyListener connectionNotifyListener, boolean viewable, boolean autoOpen,
                                     MGPurchaseContentsManager.PurchaseProcess purchaseProcess, StartDownloadResultListener startDownloadResultListener) {
        // A caller with no listener of its own (the bookshelf) has the download manager show a refusal
        // (e.g. -43, no licence) in its error dialog, as the purchase flow's order check does.
        purchaseContentsManager.getDownloadManager().enqueueDownload(item.contentsId, connectionNotifyListener == null, connectionNotifyListener,
                new DownloadPlan(viewable, item.isAvailableAndPreviewed(), autoOpen, false), false);
        // A user-dependent contents list sync is reserved after each download request that is
        // queued here.
        if (syncManager != null) {
            syncManager.reserveSync(com.talbeza.android.sh_jumpstore.sync.SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND);
        }
    }

    /**
     * 抱き合わせ(セット)コンテンツの内訳について注文確認を続ける。
     */
    public static void handleSubContents(Context context, MGOnlineContentsListItem item, MGPurchaseContentsManager purchaseContentsManager,
                                         MGTaskManager.ConnectionNotifyListener connectionNotifyListener, boolean viewable, boolean autoOpen,
                                         MGPurchaseContentsManager.OnCheckOrderNotifyListener orderListener,
                                         List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents,
                                         MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        // With no sub contents, the purchase flow starts at once. Otherwise their ids are recorded
        // on the manager first, so the same startPurchaseFlow call sees them.
        if (subContents == null || subContents.isEmpty()) {
            purchaseContentsManager.startPurchaseFlow(context, item, connectionNotifyListener, viewable, autoOpen, false, orderListener, purchaseProcess);
            return;
        }
        List<String> ids = new ArrayList<String>();
        for (MGTaskManager.ConnectionNotifyListener.SubContent sub : subContents) {
            ids.add(sub.id);
        }
        MGPurchaseContentsManager.setRequestedContentIds(purchaseContentsManager, ids);
        purchaseContentsManager.startPurchaseFlow(context, item, connectionNotifyListener, viewable, autoOpen, false, orderListener, purchaseProcess);
    }

    /**
     * まとめ買い: 選んだコンテンツ(buyingItems)を一括で購入し、購入後にダウンロードする。
     */
    public static void checkAndDownloadSubContents(Context context, MGOnlineContentsListItem item, MGPurchaseContentsManager purchaseContentsManager,
                                                   MGDatabaseManager databaseManager, SyncManager syncManager,
                                                   MGTaskManager.ConnectionNotifyListener connectionNotifyListener, MGFileManager fileManager,
                                                   SelectContentsListener selectContentsListener,
                                                   MGPurchaseContentsManager.OnCheckOrderNotifyListener orderListener,
                                                   List<MGLightContentsListItem> buyingItems) {
        List<String> ids = new ArrayList<String>();
        if (buyingItems != null) {
            for (MGLightContentsListItem buying : buyingItems) {
                ids.add(buying.contentsId);
            }
        }
        // An empty selection is stored as null requested ids instead of an empty list.
        MGPurchaseContentsManager.setRequestedContentIds(purchaseContentsManager, ids.isEmpty() ? null : ids);
        // The plan never opens the content automatically; viewable and the preview flag come from
        // the parent item.
        DownloadPlan plan = new DownloadPlan(MGContentsManager.isViewableContent(item.contentsId), item.isAvailableAndPreviewed(), false, false);
        // The list data of every content bought at once is fetched: the checkout reads their prices from it.
        MGPurchaseContentsManager.requestContentsList(purchaseContentsManager, ids.isEmpty() ? java.util.Collections.singletonList(item.contentsId) : ids,
                new StoreUtils$8(selectContentsListener, item, connectionNotifyListener,
                context, purchaseContentsManager, plan, orderListener, MGPurchaseContentsManager.PurchaseProcess.NORMAL), false, true);
    }

    /** ダウンロード開始結果をリスナに伝える。開始したら 0、しなかったら 1 */
    public static void sendDownloadResult(StartDownloadResultListener listener, MGOnlineContentsListItem item, boolean started) {
        if (listener != null) {
            // Maps the boolean to 0 when a download started and 1 when it did not; a null listener
            // is ignored.
            listener.onStartDownloadResult(started ? 0 : 1, item);
        }
    }

    /**
     * 試し読みを開始する。試し読みデータがあればビューアを起動し、なければダウンロードする。
     *
     * @return ビューアを起動したなら true
     */
    public static boolean startLookInside(Context context, MGOnlineContentsListItem item, MGPurchaseContentsManager purchaseContentsManager,
                                          MGDatabaseManager databaseManager, SyncManager syncManager,
                                          MGTaskManager.ConnectionNotifyListener connectionNotifyListener, boolean viewable, boolean autoOpen,
                                          boolean openStore, MGFileManager fileManager, boolean option) {
        // Returns true only when an already downloaded preview is opened. Otherwise the
        // look-inside press is recorded, a preview download is queued with the preview flag on,
        // and false is returned.
        if (item == null || !item.hasPreview()) {
            return false;
        }
        if (item.isLookInsideDownloaded()) {
            startViewer(context, item, databaseManager, purchaseContentsManager, syncManager, true);
            return true;
        }
        item.handleActionEvent(ContentsListStatus.ActionEventType.PUSH_LOOK_INSIDE_BUTTON);
        purchaseContentsManager.getDownloadManager().enqueueDownload(item.contentsId, false, connectionNotifyListener,
                new DownloadPlan(viewable, true, autoOpen, false), false);
        return false;
    }

    /** ビューアを起動する */
    public static void startViewer(Context context, MGOnlineContentsListItem item, MGDatabaseManager databaseManager,
                                   MGPurchaseContentsManager purchaseContentsManager, SyncManager syncManager, boolean isLookInside) {
        openViewer(context, item, databaseManager, purchaseContentsManager, syncManager, isLookInside, false);
    }

    /** ダウンロード途中から読めるビューアを起動する */
    public static void startViewerStreaming(Context context, MGOnlineContentsListItem item, MGDatabaseManager databaseManager,
                                            boolean isLookInside, MGFileManager fileManager,
                                            MGPurchaseContentsManager purchaseContentsManager, SyncManager syncManager) {
        openViewer(context, item, databaseManager, purchaseContentsManager, syncManager, isLookInside, true);
    }

    public static void openViewer(Context context, MGOnlineContentsListItem item, MGDatabaseManager databaseManager,
                                  MGPurchaseContentsManager purchaseContentsManager, SyncManager syncManager,
                                  boolean isLookInside, boolean streaming) {
        // The viewerStarting guard drops a second open request while one is in progress. The flag
        // is set before the content is opened.
        if (item == null || viewerStarting) {
            return;
        }
        setViewerStarting(true);
        Bundle bundle = item.getExtrasOrCreate();
        // The two flags are written under the keys "isLookInside" and "IsStreaming", which differ
        // in case, and are stored back on the item before it is opened.
        bundle.putBoolean("isLookInside", isLookInside);
        bundle.putBoolean("IsStreaming", streaming);
        item.setExtrasSafe(bundle);
        try {
            ViewerStarter.openContent(context, item, databaseManager, purchaseContentsManager, syncManager);
        } finally {
            // The finally block posts StoreUtils$6 one REPEATED_CLICK_INTERVAL later, even if
            // openContent throws.
            mainHandler.postDelayed(new StoreUtils$6(), REPEATED_CLICK_INTERVAL);
        }
    }
}
