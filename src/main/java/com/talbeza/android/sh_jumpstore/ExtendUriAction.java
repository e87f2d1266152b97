/*
 * Turns custom-scheme URIs into screen launches: UriAction calls one of these
 * UriActionExtendInterface callbacks, and each one either builds an Intent and launches it through
 * start or view, or hands the request to the registered ExtendActionInterface. Delegating
 * callbacks return false when no delegate is set. Otherwise they return the delegate's own answer,
 * or true when the delegate method returns nothing. The managers given to setManagers matter only
 * to openViewer, and the two interfaces should be set before URIs arrive. Parameters come from the
 * URI through query, which yields null for a null URI or an absent name.
 */
package com.talbeza.android.sh_jumpstore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.game.GameActivity;
import com.talbeza.android.sh_jumpstore.game.GameStarter;
import com.talbeza.android.sh_jumpstore.news.NewsListActivity;
import com.talbeza.android.sh_jumpstore.preference.AccountAuthActivity;
import com.talbeza.android.sh_jumpstore.preference.InquiryForm;
import com.talbeza.android.sh_jumpstore.preference.OpinionBox;
import com.talbeza.android.sh_jumpstore.refundpage.RefundPageActivity;
import com.talbeza.android.sh_jumpstore.store.EpisodeViewerStarter;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.wallpaper.WallpaperActivity;

/**
 * アプリ独自スキームの URI を、画面遷移に変換する {@link UriAction} の拡張。
 * 画面を持つ側 (MainActivity やストア画面) は {@link ExtendActionInterface} を実装して登録し、
 * ビューアの起動結果は {@link ShowViewerInterface} で受け取る。
 * {@link UriAction#addExtension} で登録したものが、URI の処理時に呼び出される。
 */
public class ExtendUriAction implements UriAction.UriActionExtendInterface {

    /**
     * 画面を開く処理を提供するインターフェース。
     * 実装側が扱わない画面のメソッドは既定の実装 (何もしない / false) のままとなる。
     */
    public interface ExtendActionInterface {
        /** 作家一覧画面を開く */
        default boolean openAuthorScreen(String uri) { return false; }
        /** 作品詳細画面を開く */
        default void openContentsDetail(String workIdToken) { }
        /** 2つのパラメータを指定して画面を開く */
        default void openScreenWithParams(String first, String second) { }
        /** 無料コンテンツ一覧を開く */
        default boolean openFreeContentsScreen(String uri) { return false; }
        /** 新着無料一覧を開く */
        default boolean openFreeNewArrivalsScreen(String uri) { return false; }
        /** 待てば無料の画面を開く */
        default boolean openFreeWaitScreen(String uri) { return false; }
        /** リワードウォールを開く */
        default boolean openAnyWallScreen(String uri) { return false; }
        /** 連載一覧を開く */
        default boolean openSerialScreen(String uri) { return false; }
        /** ニュース一覧を開く */
        default boolean openNewsPvList() { return false; }
        /** アンケート画面を開く */
        default boolean openEnqueteScreen(String uri) { return false; }
        /** 広告報酬画面を開く */
        default boolean openRewardDetailScreen(String uri) { return false; }
        /** ウォール画面を開く */
        default boolean openWallScreen(String uri) { return false; }
        /** 拡張検索画面を開く */
        default void openExtendedSearch(String title, String categoryId) { }
        /** おすすめ一覧を開く (作品ID一覧指定) */
        default void openRecommendList(String title, String workIdList, String initialWorkIdToken, String screenTargetName) { }
        /** おすすめ一覧を開く (スペック指定)。openRecommendList だけを実装する画面ではそれを開く */
        default void openRecommendListScreen(String wording, String specId, String category, String excludeCategories) {
            // The four values are passed by position, so wording arrives as title, specId as
            // workIdList, category as initialWorkIdToken and excludeCategories as
            // screenTargetName.
            openRecommendList(wording, specId, category, excludeCategories);
        }
        /** 外部アプリを開く */
        default boolean openExternalApp(String uri) { return false; }
        /** ストアトップを開く */
        default boolean openStoreTop() { return false; }
        /** レンタルのシリーズ画面を開く */
        default boolean openSeriesRental(String initialTitle, String seriesId, String seriesSort) { return false; }
        /** シリーズ画面を開く */
        default boolean openSeries(String initialTitle, String seriesId, String seriesSort) { return false; }
        /** 本棚画面を開く */
        default boolean openBookshelf() { return false; }
        /** サブスクリプションIDから詳細画面を開く */
        default void openDetailScreenBySubscriptionId(String subscriptionId) { }
        /** タググループ一覧を開く (標題指定) */
        default void openTagGroupList(String title, String searchTagId, String searchTag) { }
        /** タグの作品一覧を開く。openTagGroupList だけを実装する画面ではそれを開く */
        default void openTagGroupScreen(String tagGroup, String tag, String wording) {
            // Arguments are reordered here: wording becomes the title, tagGroup becomes the
            // searchTagId and tag becomes the searchTag.
            openTagGroupList(wording, tagGroup, tag);
        }
        /** 続刊の一覧を開く */
        default void openNotifiedSequelContentsScreen(String seriesId, String title) { }
        /** 検索トップを開く */
        default boolean openSearchTop() { return false; }
        /** キーワードでの検索結果を開く */
        default void openStoreSearchSeriesScreen(String uriTag) { }
        /** 検索語での検索結果を開く */
        default void openSearchResultScreen(String search, String wording) { }
        /** 続刊一覧を標題つきで開く */
        default void openSequelContentsListScreen(String subTitle, String pageSubtitle) { }
        /** サーバ側の拡張検索結果を開く */
        default void openServerExtendedSearchScreen(String query, String headerTitle) { }
        /** 拡張検索結果を日付つきで開く */
        default void openExtendedSearchResultScreen(String uriLink, String dateText) { }
        /** タグの作品一覧を標題つきで開く */
        default void openTagProductListScreen(String tagKind, String keyword, String headerTitle) { }
        /** 無料コンテンツを開く */
        default boolean openFreeContents() { return false; }
        /** アプリ更新の画面を開く */
        default boolean openBinaryUpdateScreen() { return false; }
        /** 権利情報の画面を開く */
        default boolean openRightsInfoScreen() { return false; }
        /** 画面に渡す追加の値を設定する */
        default void setExtraValue(String name, String value) { }
    }

    /** ビューア起動の結果を受け取るインターフェース */
    public interface ShowViewerInterface {
        /** ビューアを起動した */
        void onViewerStarted();

        /** ビューアを起動できなかった */
        void onViewerStartFailed();
    }

    /**
     * Every launch goes through this context. When it is an Activity, start adds no task flag and
     * openViewer can run; otherwise openViewer always returns false.
     */
    public final Context context;
    /**
     * Null until setExtendActionInterface is called; each delegating callback checks it first and
     * returns false while it is null.
     */
    public ExtendActionInterface actionInterface = null;
    /**
     * Optional; openViewer reports a missing item to it only when it is set, and passes it to the
     * viewer starter even when it is null.
     */
    public ShowViewerInterface showViewerInterface = null;
    /** 作家一覧・連載一覧を開く URI (開いた画面が標題をここから読む) */
    public String uriText = null;

    /**
     * These manager fields stay null until setManagers runs; openViewer is their only reader and
     * checks only purchaseContentsManager for null.
     */
    public MGPurchaseContentsManager purchaseContentsManager;
    public MGDatabaseManager databaseManager;
    public MGDownloadManager downloadManager;
    public MGDownloadServiceManager downloadServiceManager;
    public MGFileManager fileManager;
    public MGAccountManager accountManager;
    public SyncManager syncManager;
    public CoinManager coinManager;

    /**
     * Only the context is fixed at construction; the delegate, the callback, uriText and the
     * managers start out null.
     */
    public ExtendUriAction(Context context) {
        this.context = context;
    }

    /** 画面遷移に使う各マネージャを設定する */
    public void setManagers(MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager,
                            MGDownloadManager downloadManager, MGDownloadServiceManager downloadServiceManager,
                            MGFileManager fileManager, MGAccountManager accountManager, SyncManager syncManager,
                            CoinManager coinManager) {
        // References are stored as given, with no null checks, and replace any set earlier.
        this.purchaseContentsManager = purchaseContentsManager;
        this.databaseManager = databaseManager;
        this.downloadManager = downloadManager;
        this.downloadServiceManager = downloadServiceManager;
        this.fileManager = fileManager;
        this.accountManager = accountManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
    }

    /**
     * Takes effect for the next URI handled; passing null makes every delegating callback return
     * false.
     */
    public void setExtendActionInterface(ExtendActionInterface actionInterface) {
        this.actionInterface = actionInterface;
    }

    public void setShowViewerInterface(ShowViewerInterface showViewerInterface) {
        this.showViewerInterface = showViewerInterface;
    }

    /** Intent で画面を起動する。起動できた場合は true */
    public final boolean start(Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting from a non-Activity context such
        // as the Application; the flag is added to the caller's Intent itself.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e("PUBLIS", "ExtendUriAction:start no activity for " + intent);
            return false;
        }
    }

    public final boolean view(String uriText) {
        // A null URI gives false without launching anything; otherwise the system picks the
        // handler for the URI's scheme, e.g. an https link opens a browser.
        return uriText != null && start(new Intent(Intent.ACTION_VIEW, Uri.parse(uriText)));
    }

    public static String query(String uriText, String name) {
        return uriText == null ? null : Uri.parse(uriText).getQueryParameter(name);
    }

    @Override
    public boolean openStoreContent(String uriText, String contentId) {
        // A null contentId is refused before the delegate is called; past that the result is true,
        // because openContentsDetail returns nothing to check.
        if (actionInterface == null || contentId == null) {
            return false;
        }
        actionInterface.openContentsDetail(contentId);
        return true;
    }

    @Override
    public boolean openYoutube(String uriText) {
        // The whole URI is handed to view unchanged, so whichever app claims it opens it.
        return view(uriText);
    }

    /**
     * コンテンツのビューアを開く。
     * @param file コンテンツID
     * @param page 開始ページ (null の場合は続きから)
     */
    @Override
    public boolean openViewer(String uriText, String file, String page) {
        // An Activity context is required because EpisodeViewerStarter is built from one. These
        // early returns do not notify showViewerInterface, unlike the missing-item case below.
        if (file == null || file.isEmpty() || purchaseContentsManager == null || !(context instanceof Activity)) {
            return false;
        }
        MGOnlineContentsListItem item = purchaseContentsManager.findItem(file);
        // An id the purchase manager cannot resolve is reported as a start failure and then
        // refused.
        if (item == null) {
            if (showViewerInterface != null) {
                showViewerInterface.onViewerStartFailed();
            }
            return false;
        }
        // -1 marks no explicit page and is the value used for a null page (resume, per the method
        // doc); e.g. "12" gives 12, while "abc" falls back to -1.
        int startPos = -1;
        if (page != null) {
            try {
                startPos = Integer.parseInt(page);
            } catch (NumberFormatException e) {
                startPos = -1;
            }
        }
        // The callback is attached before startViewer is called; true here only means startViewer
        // was called with the item and the start position.
        EpisodeViewerStarter starter = new EpisodeViewerStarter((Activity) context);
        starter.setViewerCallback(showViewerInterface);
        starter.startViewer(databaseManager, purchaseContentsManager, syncManager, fileManager,
                downloadServiceManager, downloadManager, item, startPos);
        return true;
    }

    @Override
    public boolean openVideo(String uriText) {
        String url = query(uriText, "url");
        if (url == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        return start(intent);
    }

    /** 広告は扱わない */
    @Override
    public boolean openNetAd(String uriText, String spot) {
        return false;
    }

    @Override
    public boolean openBrowser(String uriText) {
        String url = query(uriText, "url");
        return view(url != null ? url : uriText);
    }

    /** ゲーム画面を開く。URI と authority を GameStarter.startArgs で渡す */
    @Override
    public boolean openGame(String uriText, String authority) {
        // The arguments travel in a static field rather than Intent extras. They are set before
        // start, stay set if start fails, and are overwritten by the next openGame.
        GameStarter.startArgs = new String[]{uriText, authority};
        return start(new Intent(context, GameActivity.class));
    }

    @Override
    public boolean openMarket(String uriText) {
        return view(uriText);
    }

    /** コンテンツ一覧 (製品一覧) を開く */
    @Override
    public boolean openContentsList(String uriText) {
        // The URI is not passed on; the product list is started with no extras.
        return start(new Intent(context, com.talbeza.android.sh_jumpstore.productlist.ProductListActivity.class));
    }

    @Override
    public boolean openAccountAuthScreen(String uriText) {
        Intent intent = new Intent(context, AccountAuthActivity.class);
        // The scene parameter is forwarded only when present, so a URI without it starts the auth
        // screen without the extra; openRegisterScreen reuses this path.
        String scene = query(uriText, "scene");
        if (scene != null) {
            intent.putExtra("intentextra_start_scene", scene);
        }
        return start(intent);
    }

    @Override
    public boolean openAuthorScreen(String uriText) {
        // uriText is stored before the delegate check, so it holds the last author or serial URI
        // even when the delegate is missing or declines.
        this.uriText = uriText;
        return actionInterface != null && actionInterface.openAuthorScreen(uriText);
    }

    @Override
    public boolean openBookShelf(String uriText) {
        // The delegate gets the first chance; when it is missing or returns false, ShelfActivity
        // is launched directly.
        if (actionInterface != null && actionInterface.openBookshelf()) {
            return true;
        }
        return start(new Intent(context, com.talbeza.android.sh_jumpstore.bookshelf.ShelfActivity.class));
    }

    @Override
    public boolean openItunes(String uriText) {
        // Always false, so this kind of URI is left unhandled here.
        return false;
    }

    /** 作品 (シリーズ) 画面を開く。work_id と sort を使う */
    @Override
    public boolean openWorksScreen(String uriText) {
        // Missing query values reach openSeries as null, e.g. "?work_id=123&sort=asc" gives (null,
        // "123", "asc").
        return actionInterface != null
                && actionInterface.openSeries(query(uriText, "wording"), query(uriText, "work_id"), query(uriText, "sort"));
    }

    /** PPV の作品検索結果を開く */
    @Override
    public boolean openWorksSearchScreen(String uriText) {
        if (actionInterface == null) {
            return false;
        }
        // The whole URI goes to the delegate unparsed; true follows because the delegate method
        // returns nothing.
        actionInterface.openStoreSearchSeriesScreen(uriText);
        return true;
    }

    @Override
    public boolean openWallpaper(String uriText) {
        Intent intent = new Intent(context, WallpaperActivity.class);
        // The full URI is set as the Intent data for WallpaperActivity.
        intent.setData(Uri.parse(uriText));
        return start(intent);
    }

    @Override
    public boolean openStoreSearch(String uriText, String search, String wording) {
        // search is required; wording may be null and is passed through as is.
        if (actionInterface == null || search == null) {
            return false;
        }
        actionInterface.openSearchResultScreen(search, wording);
        return true;
    }

    @Override
    public boolean openSerialScreen(String uriText) {
        this.uriText = uriText;
        return actionInterface != null && actionInterface.openSerialScreen(uriText);
    }

    @Override
    public boolean openStoreTag(String uriText, String taggroup, String tag, String wording) {
        if (actionInterface == null) {
            return false;
        }
        // taggroup, tag and wording are forwarded even when null; the default openTagGroupScreen
        // reorders them for openTagGroupList.
        actionInterface.openTagGroupScreen(taggroup, tag, wording);
        return true;
    }

    @Override
    public boolean openStoreSearchSeriesScreen(String uriText) {
        if (actionInterface == null) {
            return false;
        }
        actionInterface.openStoreSearchSeriesScreen(uriText);
        return true;
    }

    @Override
    public boolean openStoreSequelContent(String uriText, String contentId, String wording) {
        if (actionInterface == null) {
            return false;
        }
        // contentId goes into the seriesId slot and wording into the title slot.
        actionInterface.openNotifiedSequelContentsScreen(contentId, wording);
        return true;
    }

    @Override
    public boolean openFreeNewArrivalsScreen(String uriText) {
        return actionInterface != null && actionInterface.openFreeNewArrivalsScreen(uriText);
    }

    @Override
    public boolean openRecommendListScreen(String uriText, String key, String specid, String categoryname, String excludeCategories) {
        if (actionInterface == null) {
            return false;
        }
        // key is passed as the wording argument; the other three keep their order.
        actionInterface.openRecommendListScreen(key, specid, categoryname, excludeCategories);
        return true;
    }

    @Override
    public boolean openRewardDetailScreen(String uriText) {
        return actionInterface != null && actionInterface.openRewardDetailScreen(uriText);
    }

    @Override
    public boolean openMailer(String uriText) {
        // ACTION_SENDTO hands a mailto-style URI to a mail app; a null URI gives false.
        return uriText != null && start(new Intent(Intent.ACTION_SENDTO, Uri.parse(uriText)));
    }

    @Override
    public boolean openDial(String uriText) {
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        return uriText != null && start(new Intent(Intent.ACTION_DIAL, Uri.parse(uriText)));
    }

    @Override
    public boolean openAnyWallScreen(String uriText) {
        return actionInterface != null && actionInterface.openAnyWallScreen(uriText);
    }

    /** 会員登録は認証画面から行う */
    @Override
    public boolean openRegisterScreen(String uriText) {
        return openAccountAuthScreen(uriText);
    }

    @Override
    public boolean openCoinPurchaseScreen(String uriText) {
        return start(new Intent(context, CoinPurchaseActivity.class));
    }

    @Override
    public boolean openOpinionBox(String uriText) {
        return start(new Intent(context, OpinionBox.class));
    }

    @Override
    public boolean openEnqueteScreen(String uriText) {
        return actionInterface != null && actionInterface.openEnqueteScreen(uriText);
    }

    @Override
    public boolean openNews(String uriText) {
        // Same fallback as openBookShelf: the delegate's news list first, then NewsListActivity.
        if (actionInterface != null && actionInterface.openNewsPvList()) {
            return true;
        }
        return start(new Intent(context, NewsListActivity.class));
    }

    /** カスタムイベント完了のボーナスコインは、コインの通知で受け取る (ここでは扱わない) */
    @Override
    public boolean notifyCustomEventCompleteForBonusCoin(String uriText, String eventIdToken, String resultCode) {
        return false;
    }

    @Override
    public boolean openDetailScreenBySubscriptionId(String subscriptionId) {
        // A null id is refused; otherwise the result is true, since the delegate method returns
        // nothing.
        if (actionInterface == null || subscriptionId == null) {
            return false;
        }
        actionInterface.openDetailScreenBySubscriptionId(subscriptionId);
        return true;
    }

    @Override
    public boolean openWallScreen(String uriText) {
        return actionInterface != null && actionInterface.openWallScreen(uriText);
    }

    @Override
    public boolean openInquiryForm(String uriText) {
        return start(new Intent(context, InquiryForm.class));
    }

    @Override
    public boolean openFreeContentsScreen(String uriText) {
        return actionInterface != null && actionInterface.openFreeContentsScreen(uriText);
    }

    @Override
    public boolean openFreeWaitScreen(String uriText) {
        return actionInterface != null && actionInterface.openFreeWaitScreen(uriText);
    }

    /** 作品指定の待てば無料は、その作品のレンタルシリーズ画面を開く */
    @Override
    public boolean openFreeWaitWorksScreen(String uriText) {
        // No title is passed; work_id and sort come from the query, and either may be null.
        return actionInterface != null
                && actionInterface.openSeriesRental(null, query(uriText, "work_id"), query(uriText, "sort"));
    }

    @Override
    public boolean openPvList(String uriText) {
        // PV list URIs follow the news path, including its NewsListActivity fallback.
        return openNews(uriText);
    }

    /** 最後に読んだ本は本棚から開く */
    @Override
    public boolean openLastBook(String uriText) {
        return openBookShelf(uriText);
    }

    @Override
    public boolean openWebView(String url) {
        if (url == null) {
            return false;
        }
        // The default browser type is used, with null for the last argument; true only means the
        // call was made.
        BrowserStarter.openBrowser(context, url, BrowserStarter.BrowserType.DEFAULT, null);
        return true;
    }

    @Override
    public boolean openExternalApp(String decodedUrl) {
        // The already decoded URL is forwarded unchanged.
        return actionInterface != null && actionInterface.openExternalApp(decodedUrl);
    }

    @Override
    public boolean openSearchTop(String uriText) {
        // The URI is dropped; the delegate opens its search top without it.
        return actionInterface != null && actionInterface.openSearchTop();
    }

    @Override
    public boolean openRefundScreen(String uriText) {
        return start(new Intent(context, RefundPageActivity.class));
    }

    /** 他アプリからの移行は扱わない */
    @Override
    public boolean openMigrationScreen(String uriText) {
        return false;
    }
}
