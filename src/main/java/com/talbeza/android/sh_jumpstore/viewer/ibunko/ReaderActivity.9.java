package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import app.common.util.log.LogHelper;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.facebook_analytics.FacebookAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.store.model.RentalWorkStatus;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.sync.SyncNotifyData;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.util.ContentPermissionUtil;
import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentBuyDlg;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunction;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunctionDialogDebugActivity;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunctionUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.container.PublisFixedLayoutEpubContainer;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.container.PublisPreRenderedContainer;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.epub.FileSystemContainerUtils;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.bookreader.AdvertisementViewProvider;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.CustomViewListener;
import com.talbeza.bookreader.container.Container;
import com.talbeza.bookreader.container.EpubPublication;
import com.talbeza.bookreader.container.EpubPublicationContainer;
import com.talbeza.bookreader.container.ReflowableEpubZipContainer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

/**
 * 電書用ReaderActivity
 */
public class ReaderActivity extends CustomActivity {

    private class AdvertisementItem {
        public AdvertisementView advertisementView = null;

        public final String url;

        public AdvertisementItem(String url) {
            this.url = url;
        }

        public AdvertisementView getAdvertisementView() {
            if (advertisementView == null) {
                // Built on first request and then cached, so the web view is created and the ad
                // URL loaded at most once per item, however often the ad is asked for.
                AdvertisementView view = new AdvertisementView(ReaderActivity.getActivityContext(ReaderActivity.this), null);
                view.setWebViewClient(ReaderActivity.getWebViewClient(ReaderActivity.this));
                view.setRawWebViewLayout();
                view.initWebView();
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                advertisementView = view;
                advertisementView.loadAdvertisement(this.url);
            }
            return advertisementView;
        }
    }

    /** アクション：プログレスダイアログ表示 */
    public static final String SHOW_LOADING_DIALOG_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_SHOW_LOADING_DIALOG");
    /** アクション：空き容量検出 */
    public static final String DETECT_EMPTY_SPACE_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_EMPTY_SPACE");
    /** アクション：コンテンツ破損検出 */
    public static final String DETECT_BAD_CONTENT_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_BAD_CONTENT");
    /** アクション：コンテンツ不在検出 */
    public static final String DETECT_NO_SUCH_FILE_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_NO_SUCH_FILE");
    /** アクション：原因不明エラー検出 */
    public static final String DETECT_UNCERTAIN_ERROR_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_UNCERTAIN_ERROR");

    // 共通マネージャオブジェクト
    public PBApplication app;
    public MGFileManager fileManager;
    public MGDatabaseManager databaseManager;
    public SyncManager syncManager;
    public MGContentsManager contentsManager;
    public MGPurchaseContentsManager purchaseContentsManager15;
    public MGDownloadServiceManager downloadServiceManager;
    /** 本文のリスト情報 */
    public MGOnlineContentsListItem contentsItem;

    /**
     * Starts as null; any code that uses it must check for null until a dialog is assigned.
     */
    public PageSwitcherDialogInterface pageSwitcherDialog = null;
    public Context context;
    /** App識別情報 */
    public String appUserKey;
    public String appSessionKey;
    public boolean isPpvContent;
    public boolean isPpvRentalContent;

    public boolean freePreviewMode;

    /** サンプル画像モードフラグ */
    public volatile boolean isLookInside;
    /** ebook reader の最上位ビュー */
    public RelativeLayout rootLayout = null;
    public LinearLayout linearLayout = null;

    // UI部品
    public ContentBuyDlg buyDialog2 = null;
    public BookPageView bookPageView;
    public TextView titleView;
    /**
     * Duration of the fade-in, in milliseconds.
     */
    public int fadeInDuration = 500;
    /**
     * Delay in milliseconds before the menus hide automatically.
     */
    public int autoHideDelayMs = 2000;
    public Button optionMenuButton;
    public Button closeButton;
    public Button priceButton;
    public ImageButton nextButton;
    public ImageButton beforeButton;
    public SeekBar pageSeekBar;

    public ViewAnimator topAnimator;
    public ViewAnimator bottomAnimator;
    public ViewAnimator centerAnimator;

    public ProgressBar downloadProgressBar;
    /** ストリーム再生ダウンロード進捗表示 */
    public ProgressBar progressBar;

    public boolean menuVisible = false;

    public boolean pendingResume;

    //各コンテンツのステータス管理observer
    public Observer downloadObserver;
    public Observer coinObserver;
    public Observer contentsListReceivedObserver;
    public BroadcastReceiver bookChangeReceiver;
    public Container container;
    public AdvertisementViewProvider advertisementViewProvider;
    public HashMap<String, AdvertisementItem> adItems;
    public AdvertisementItem topAdvertisement;
    public AdvertisementItem bottomAdvertisement;
    public String contentKoukoku;
    public boolean adShown;
    /** 再生方式 ダウンロードorストリーム判定 */
    public volatile boolean isStreaming;
    public CustomProgressBarLayout progressBarLayout;
    public View adContainer;
    public View overlayView;
    public volatile boolean interrupted;
    /** コンテンツのチェック結果を持つ */
    public ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil;
    public volatile EndFunctionUtils endFunctionUtils;
    public boolean contentChecked;
    /** コンテンツ終了時のアンケート */
    public volatile EndFunction.Enquete enquete;
    public boolean enqueteShown;
    public final Handler delayHandler;
    public volatile int pageIndex;
    public Runnable delayedRunnable;
    public volatile String licenseUrlPrefix;
    public final FileSystemContainerUtils.NotifyDownloadTargetInterface downloadTargetListener;

    /** UIスレッド用ハンドラ */
    public final Handler uiHandler;

    public final EpubBookMarkDialog.EpubBookMarkDialogInterface bookMarkDialogInterface;
    public EndFunctionUtils.OnPrepareFinishedListener prepareFinishedListener;
    public CustomViewListener customViewListener;

    public ExtendUriAction extendUriAction;

    public Observer accountObserver;
    public Observer downloadObserver2;

    public Observer syncObserver;

    /**
     * インテントの内容をもとにビューアを初期化する
     */
    public final void initFromIntent(String contentId, Intent intent) {
        // Viewer settings are applied before any intent extras are read, so the flags set below
        // take precedence over anything applied here.
        applyViewerSettings();

        Intent contentInfo = intent;
        String contentTitle = contentInfo.getStringExtra("CONTENT_TITLE");

        // A missing extra defaults to false, which means the book is treated as downloaded rather
        // than streamed.
        isStreaming = contentInfo.getBooleanExtra("IsStreaming", false);

        //サンプル画像モード判定
        isLookInside = contentInfo.getBooleanExtra("isLookInside", false);

        adShown = true;

        String startIndex = contentInfo.getStringExtra("START_INDEX");
        // -1 is the value used when the intent carries no start position.
        int startPos = contentInfo.getIntExtra("START_POS", -1);

        isPpvContent = contentInfo.getBooleanExtra("IS_PPV_CONTENT", false);
        isPpvRentalContent = contentInfo.getBooleanExtra("IS_PPV_RENTAL_CONTENT", false);

        contentKoukoku = contentInfo.getStringExtra("CONTENT_KOUKOKU");

        freePreviewMode = contentInfo.getBooleanExtra("IS_RENTAL_WORK_CONTENT", false);
        // The current file path is reset before the new content is selected, so it cannot point at
        // the previously opened book.
        downloadServiceManager.resetCurrentFilePath();
        contentsManager.selectContents(contentId);

        // Reads contentsItem right after selectContents, so contentsItem must be non-null by now.
        // The null checks further down come after this dereference.
        BookInfoUtils.FileMode fileMode = BookInfoUtils.getFileMode(contentsItem, contentsItem.sortOrder);

        // Only PPV and PPV rental content starts unchecked. All other content counts as checked
        // from the start.
        contentChecked = !isPpvContent && !isPpvRentalContent;

        //補足情報バー非表示
        if (ViewerUtil.getReaderMenuType(contentsItem) == (ViewerUtil.ReaderMenuType.READING_BONUS)) {
            bottomAnimator.setVisibility(View.GONE);
        }

        // PPV content always uses the plain next/before buttons. Otherwise comics and magazines
        // get their own buttons, and any other type keeps the default backgrounds.
        if (isPpvOrComic()) {
            MGOnlineContentsListItem.ContentsType contentsType = contentsItem.getContentsType();
            if (isPpvContent) {
                nextButton.setBackgroundResource(com.talbeza.android.sh_jumpstore.R.drawable.btn_next);
                beforeButton.setBackgroundResource(com.talbeza.android.sh_jumpstore.R.drawable.btn_before);
            } else {
                if (contentsType == MGOnlineContentsListItem.ContentsType.comic) {
                    nextButton.setBackgroundResource(com.talbeza.android.sh_jumpstore.R.drawable.btn_next_comic);
                    beforeButton.setBackgroundResource(com.talbeza.android.sh_jumpstore.R.drawable.btn_before_comic);
                } else if (contentsType == MGOnlineContentsListItem.ContentsType.magazine) {
                    nextButton.setBackgroundResource(com.talbeza.android.sh_jumpstore.R.drawable.btn_next_magazine);
                    beforeButton.setBackgroundResource(com.talbeza.android.sh_jumpstore.R.drawable.btn_before_magazine);
                }
            }
        }

        // The download and coin observers are registered only for streaming playback. A downloaded
        // book has no progress to follow.
        if (isStreaming) {
            downloadObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    ObserverNotificationInfo notice = (ObserverNotificationInfo)data;

                    // Every observer here receives all notifications from its manager, so each one
                    // filters by type and then by content id before acting.
                    if (notice.observerType != ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                        return;
                    }
                    ObserverNotificationInfo.DownloadingInfo downloadInfo = notice.downloadingInfo;
                    ObserverNotificationInfo.DownloadingInfo.NotifyType notifyType = downloadInfo.notifyType;

                    if (!downloadInfo.contentId.equals(contentId)) {
                        return;
                    }
                    // The switch goes by ordinal, so reordering the NotifyType constants silently
                    // changes which message is posted.
                    switch (notifyType.ordinal()) {
                    case 0:
                        postDownloadingMessage(7, notice.downloadingInfo);
                        break;
                    case 1:
                        postDownloadingMessage(7, notice.downloadingInfo);

                        // The observer removes itself only once no parts remain, so later progress
                        // updates still arrive until the download is complete.
                        if (notice.downloadingInfo.remainingCount == 0) {
                            getDownloadServiceManager(ReaderActivity.this).deleteObserver(this);
                        }
                        break;
                    case 2:
                        postDownloadingMessage(12, notice.downloadingInfo);
                        break;
                    case 3:
                        postDownloadingMessage(11, notice.downloadingInfo);
                        break;
                    default:
                        LogHelper.logError("ReaderActivity:error unknown notifyType", notifyType, "PUBLIS");
                        break;
                    }
                }
            };

            downloadServiceManager.addObserver(downloadObserver);

            // The saved last position seeds the progress bar before any download notification
            // arrives.
            progressBar.setProgress(contentsItem.getLastPositionSafe());

            if (isLookInside) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }

            // If nothing is downloading or waiting, no notification will ever come. The observer
            // is removed and a synthetic "downloaded, 100%, nothing remaining" message is posted
            // so the UI still reaches its finished state.
            if (!contentsItem.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
                @Override
                public boolean check(MGOnlineContentsListItem contents) {
                    return contents.isDownloading() || contents.isDownloadNotifyWaitingSafe() || contents.isDownloadWaiting() || contents.isLookInsideDownloading() || contents.isLookInsideDownloadWaiting();
                }
            })) {
                downloadServiceManager.deleteObserver(downloadObserver);

                ObserverNotificationInfo.DownloadingInfo downloadingInfo = new ObserverNotificationInfo.DownloadingInfo();
                downloadingInfo.contentId = contentId;
                downloadingInfo.notifyType = ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED;
                downloadingInfo.progress = 100;
                downloadingInfo.remainingCount = 0;
                postDownloadingMessage(7, downloadingInfo);
            }

            // ダウンロード完了を監視する
            coinObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data) {

                    ObserverNotificationInfo notice = (ObserverNotificationInfo)data;

                    if (notice.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER) {
                        return;
                    }

                    ObserverNotificationInfo.ContentsStatusInfo cInfo = notice.contentsStatusInfo;

                    if (!cInfo.contentId.equals(contentId)) {
                        return;
                    }

                    // Reaching the downloaded status alone is not enough. While the download
                    // manager still manages this id, a download or prepare is still running, so
                    // the observer stays registered.
                    if (cInfo.status == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED) {
                        // ダウンロードもしくはPrepareの最中だったら、監視を続ける
                        if (getDownloadManager(ReaderActivity.this).isManagingDownload(contentId)) {
                            return;
                        }
                        // Removed before hiding the bar, so a repeated status notification cannot
                        // post the hide twice.
                        observable.deleteObserver(this);

                        // Observer callbacks may arrive off the UI thread, so view changes are
                        // posted to uiHandler.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getProgressBar(ReaderActivity.this).setVisibility(View.GONE);
                            }
                        });

                    }
                }
            };

            // オブザーバオブジェクトをpurchaseContentsManagerに登録
            purchaseContentsManager15.addObserver(coinObserver);
        }

        // The update spinner is shown only when the list can actually be refreshed. Its observer
        // hides it once on the first completed list notification and then unregisters itself.
        if (purchaseContentsManager15.isOnlineAndUpdatable()) {

            //コンテンツ情報更新中プログレスバーの表示
            progressBarLayout.fadeIn();
            //コンテンツ情報更新完了を監視
            contentsListReceivedObserver = new Observer() {

                @Override
                public void update(Observable observable, Object data) {
                    ObserverNotificationInfo notice = (ObserverNotificationInfo)data;

                    if (notice.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                        return;
                    }
                    if (notice.contentsListInfo.completed) {
                        getPurchaseContentsManager(ReaderActivity.this).deleteObserver(this);
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                //コンテンツ情報更新完了のプログレスバーを隠す
                                getProgressLayout(ReaderActivity.this).fadeOut();
                            }
                        });
                    }
                }
            };

            // contentsListReceivedObserverをpurchaseContentsManagerに登録
            purchaseContentsManager15.addObserver(contentsListReceivedObserver);
        }

        // Built here but not registered in this method. It reacts to a completed contents list
        // only if a progress display is showing, and then sends message 5 to uiHandler.
        accountObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                ObserverNotificationInfo notice = (ObserverNotificationInfo)data;

                if (notice.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    return;
                }

                if (notice.contentsListInfo.completed) {
                    getPurchaseContentsManager(ReaderActivity.this).deleteObserver(this);
                    if (!isProgressShown(ReaderActivity.this)) return;
                    uiHandler.sendEmptyMessage(5);
                }
            }
        };

        // Also not registered here. On the first completed contents list it removes itself and
        // prepares the end-of-book function.
        downloadObserver2 = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                ObserverNotificationInfo notice = (ObserverNotificationInfo)data;

                if (notice.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    return;
                }

                if (notice.contentsListInfo.completed) {
                    getPurchaseContentsManager(ReaderActivity.this).deleteObserver(this);
                    prepareEndFunction(ReaderActivity.this);
                }
            }
        };

        titleView.setText(contentTitle);
        // -1 means no page has been shown yet.
        pageIndex = -1;
        contentsItem.updateStatus();

        // This null check runs after contentsItem has already been used above, so it cannot
        // protect against a null item.
        if (contentsItem != null && freePreviewMode) {
            databaseManager.executeTask(new RentalWorkResumeTask(this, contentsItem));
        }

        if (purchaseContentsManager15.isOnlineAndUpdatable()) {
            menuVisible = true;
        }

        // コンテンツの欠如を調べる
        contentCheckUtil = new ContentCheckUtil.ContentCheckUtilForViewer(ReaderActivity.this, fileManager, purchaseContentsManager15, contentId);
        contentCheckUtil.setListener(new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {

            @Override
            public void onContentDeleted() {
                Intent intent = new Intent(ReaderActivity.DETECT_NO_SUCH_FILE_ACTION);
                intent.setPackage(ReaderActivity.this.getPackageName());
                ReaderActivity.this.sendBroadcast(intent);

                ReaderActivity.this.finish();
            }
        });

        // コンテンツ終了時の処理
        endFunctionUtils = new EndFunctionUtils(
                ReaderActivity.this,
                contentId,
                purchaseContentsManager15,
                fileManager,
                appUserKey,
                appSessionKey,
                contentCheckUtil);

        //BookMarkDialog
        EpubBookMarkDialog.showBookMarkDialog(contentId, fileMode, BookInfoUtils.getCategory(contentsItem), new ArrayList<BookMarkListItem>(), bookMarkDialogInterface, purchaseContentsManager15, databaseManager, syncManager);

        // サーバー同期されないユーザーは取得待たない
        if(syncManager.isSyncEnabled(SyncConfig.SyncType.CONTENT)) {
            syncObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data) {

                    SyncNotifyData syncData = (SyncNotifyData) data;
                    // This compares an ordinal, so it depends on the order of the result enum's
                    // constants.
                    if(syncData.result.ordinal() == 1) {
                        getSyncManager(ReaderActivity.this).removeSyncObserver(this);
                        showBookmarkDialog(ReaderActivity.this);
                    }
                }
            };

            syncManager.addSyncObserver(syncObserver, SyncConfig.SyncType.CONTENT);
        }
        else {
            EpubBookMarkDialog.searchBookMarks(getContentId());
        }

        // In free preview mode the share button stands in for the option menu. Look-inside mode
        // shows neither, only the price button below.
        if (freePreviewMode) {
            closeButton = (Button)findViewById(com.talbeza.android.sh_jumpstore.R.id.option_menu_share);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new ShareButtonClickListener(this));
        } else {
            if (!isLookInside) {
                optionMenuButton = (Button)findViewById(com.talbeza.android.sh_jumpstore.R.id.option_menu_button);
                optionMenuButton.setVisibility(View.VISIBLE);
                optionMenuButton.setOnClickListener(new OptionMenuButtonClickListener(this));
            }
        }
        //サンプル画像モードコンテンツ
        if (isLookInside) {
            priceButton = (Button)findViewById(com.talbeza.android.sh_jumpstore.R.id.reader_price);
            priceButton.setVisibility(View.VISIBLE);
            if (contentsItem != null) {
                // Stub items get a purchase button, and all others get a price label.
                if (contentsItem.isRalStub()) {
                    updatePurchaseButton(contentsItem);
                } else {
                    updatePriceLabel(contentsItem);
                }
            }

            priceButton.setOnClickListener(new PriceButtonClickListener(this));
        }

        delayedRunnable = new Runnable() {
            @Override
            public void run() {

                gotoNextPage();

                getTopAnimator(ReaderActivity.this).showNext();
                getBottomAnimator(ReaderActivity.this).showNext();

                if (isMenuShown(ReaderActivity.this)) {
                    getToolbarAnimator(ReaderActivity.this).showNext();
                }
            }
        };

        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            /*
             * Clamps the specified page number within [1, total page count]
             */
            private int clampPage(int p) {
                return Math.max(1, Math.min(
                    getPageView(ReaderActivity.this).getTotalPageCount(), p));
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
                // Seek events can still arrive while the activity is finishing, and these are
                // ignored.
                if (ReaderActivity.this.isFinishing()) {
                    return;
                }
                // Only the user's own dragging updates the page preview. Changes made from code
                // would loop back into the preview.
                if (fromUser == false) {
                    return;
                }
                int p;
                // In right-to-left books the seek bar runs backwards. With 200 pages, progress 0
                // maps to page 200 and progress 199 to page 1. In left-to-right books, progress 0
                // maps to page 1.
                if (isRightToLeft()) {
                    p = clampPage(getPageView(ReaderActivity.this).getTotalPageCount() - progress);
                } else {
                    p = clampPage(progress + 1);
                }
                showViewMenuForIndex(ReaderActivity.this, p);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (ReaderActivity.this.isFinishing()) {
                    return;
                }
                // Auto-hide is paused while the thumb is held, then re-armed for 5 seconds when it
                // is released.
                getTimerHandler(ReaderActivity.this).removeCallbacks(getTimeoutRunnable(ReaderActivity.this));
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (ReaderActivity.this.isFinishing()) {
                    return;
                }
                getTimerHandler(ReaderActivity.this).postDelayed(getTimeoutRunnable(ReaderActivity.this), 5000L);
                int p;
                if (isRightToLeft()) {
                    p = clampPage(getPageView(ReaderActivity.this).getTotalPageCount() - seekBar.getProgress());
                } else {
                    p = clampPage(seekBar.getProgress() + 1);
                }
                //指定されたページへ移動
                getPageView(ReaderActivity.this).goPageAtNumber(p, null);
            }

        });

        if (ReaderUtils.isVerticalScroll(contentsItem)) {
            pageSeekBar.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.GONE);
        }

        // A delay of 0 hides the menus right away when the viewer opens.
        scheduleHide(0L);

        bookPageView.setAnalysisListener(new BookAnalysisListener(this));
        bookPageView.setPageChangeListener(new BookPageChangeListener(this));
        bookPageView.setEndOfBookListener(new ReaderEndOfBookListener(this));
        bookPageView.setTapEventListener(new ReaderTapEventListener(this));

        bookPageView.setMaxClampedScale(12.0F);

        bookPageView.setLinkAreaHighlightViewProvider(new ReaderLinkAreaHighlightViewProvider(this));

        bookPageView.setCustomViewListener(customViewListener);

        // containerの生成に失敗した場合やライセンスが不正な場合は本を開かずに抜ける
        initBookPageView:
        {
            //contentオブジェクトを使ってbookを開く処理
            try {
                String path = null;
                BookInfoUtils.FileMode containerFileMode = BookInfoUtils.getFileMode(contentsItem, contentsItem.sortOrder);

                // The container type follows the format. EPUB3-family content uses pre-rendered
                // content. EPS content is decrypted to a file and opened as a reflowable zip.
                // Everything else uses the fixed-layout container.
                if (ReaderUtils.isEpub3Family(contentsItem)) {
                    container = new PublisPreRenderedContainer(purchaseContentsManager15, fileManager, appUserKey, appSessionKey, containerFileMode,
                            contentId, downloadTargetListener, contentCheckUtil);
                } else if (ReaderUtils.isEPS(contentsItem)) {
                    path = ReaderUtils.getFullPath2(contentId, fileManager, purchaseContentsManager15, appUserKey, appSessionKey, containerFileMode);
                    // Decryption has to finish before the zip container reads the file at that
                    // path.
                    ReaderUtils.decryptEpubFile(path, contentId, fileManager, purchaseContentsManager15, appUserKey, appSessionKey, containerFileMode);
                    container = new ReflowableEpubZipContainer(path);
                } else {
                    container = new PublisFixedLayoutEpubContainer(purchaseContentsManager15, fileManager, appUserKey, appSessionKey, containerFileMode,
                            contentId, downloadTargetListener, contentCheckUtil);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("PUBLIS", "ReaderActivity:initBookPageView() fail generate container");
                // エラー表示
                MGDialogManager.showCancelableMessageDialog(context,
                                                            MGDialogManager.formatMessageWithDetail(getString(com.talbeza.android.sh_jumpstore.R.string.contents_downloading_error), "L10"),
                                                            getString(com.talbeza.android.sh_jumpstore.R.string.reader_ok),
                                                            true,
                                                            new ContainerErrorDialogListener(this));
                // If the container cannot be created, the viewer is not closed here. The error
                // dialog's listener decides what happens next.
                break initBookPageView;
            }

            if (isLookInside) {
                // Look-inside reading depends on the license. If it is missing, the viewer closes
                // instead of opening the full book.
                MGContentsManager.MGLicense license = purchaseContentsManager15.loadLicenseFor(contentId, MGContentsManager.LoadLicenseSortMode.NONE);
                if (license == null) {
                    Log.e("PUBLIS", "ReaderActivity:onCreate license is null");
                    finish();
                    break initBookPageView;
                }
                licenseUrlPrefix = license.urlPrefix;

                // 立ち読みコンテンツの場合は、ライセンスの許可範囲を設定する
                switch (ContentPermissionUtil.getPermissionType(license).ordinal()) {
                case 0: {
                    String epubIndex = ContentPermissionUtil.getEpubIndex(license);
                    if (epubIndex == null || epubIndex.length() == 0) {
                        Log.e("PUBLIS", "ReaderActivity:onCreate nothing epub_index in license");
                        finish();
                        break initBookPageView;
                    }
                    ((EpubPublicationContainer)container).setPreviewId(epubIndex);
                    break;
                }
                case 1: {
                    String index = ContentPermissionUtil.getIndex(license);
                    if (index == null || index.length() == 0) {
                        Log.e("PUBLIS", "ReaderActivity:onCreate nothing index in license");
                        finish();
                        break initBookPageView;
                    }
                    ((EpubPublicationContainer)container).setPreviewId(index);
                    break;
                }
                case 2: {
                    int[] pageRange = ContentPermissionUtil.getEpubLastPage(license);
                    if (pageRange == null) {
                        Log.e("PUBLIS", "ReaderActivity:onCreate nothing epub_last_page in license");
                        finish();
                        break initBookPageView;
                    }

                    // The range is inclusive at both ends. For example, pages 1 to 10 give 10 - 1
                    // + 1 = 10 preview pages.
                    int pageCount = pageRange[1] - pageRange[0] + 1;
                    bookPageView.getConfiguration().setContentsPreviewPageCount(pageCount);
                    break;
                }
                case 5:
                    // 特に何もしない
                    break;
                default:
                    Log.e("PUBLIS", "ReaderActivity:onCreate nothing permission in license");
                    finish();
                    break initBookPageView;
                }

            }

            boolean adsDeployed;
            if (ReaderUtils.isEpub3Family(contentsItem)) {
                Config startConfig = Config.getInstance();
                // A missing tag is stored as "" in Config and then treated as null, meaning no ad,
                // for the decisions below.
                String startUrl = contentsItem.getTagValue(SLIM_CONFIG.TagGroupType.AD_URL_FIRST_PAGE_IN_VIEWER);
                if (startUrl == null) {
                    startUrl = "";
                }
                startConfig.putString("startpage_url", startUrl);
                startUrl = startUrl.equals("") ? null : startUrl;
                Config endConfig = Config.getInstance();
                String endUrl = contentsItem.getTagValue(SLIM_CONFIG.TagGroupType.AD_URL_IN_VIEWER);
                if (endUrl == null) {
                    endUrl = "";
                }
                endConfig.putString("endpage_url", endUrl);
                endUrl = endUrl.equals("") ? null : endUrl;

                // Ads are set up only if there is at least one source: a start ad, an end ad or
                // content ads.
                if (startUrl != null || endUrl != null || contentKoukoku != null) {
                    // 広告を表示する場合
                    ArrayList<String> advertisements = new ArrayList<String>();
                    if (startUrl != null) {
                        String id = "startpage_ad";
                        int afterPage = 0;
                        // In the entries, afterPage 0 places an ad before the first page, -1 after
                        // the last page, and -2 is used for the end ad in free preview mode.
                        String item = "{ID:\"" + id + "\", afterPage:" + afterPage + "}";
                        advertisements.add(item);
                        topAdvertisement = new AdvertisementItem(startUrl);
                    }

                    // "挿入位置,URL" を "|" で区切って並べたコンテンツ広告
                    if (!TextUtils.isEmpty(contentKoukoku)) {
                        // Example: "top,U1|3,U2|end,U3" gives ads after page 0, after page 3 and
                        // at the end. Entries that lack exactly one comma, or whose position is
                        // not an integer, are skipped.
                        String[] adlist = contentKoukoku.split(Pattern.quote("|"), 0);
                        for (int ii = 0; ii < adlist.length; ii++) {
                            String adItem = adlist[ii];
                            String[] idAndUrl = adItem.split(Pattern.quote(","), 0);
                            if (idAndUrl.length != 2) {
                                continue;
                            }
                            int afterPage = 0;
                            if (idAndUrl[0].equals("top")) {
                                afterPage = 0;
                            } else if (idAndUrl[0].equals("end")) {
                                afterPage = -1;
                            } else {
                                try {
                                    afterPage = Integer.parseInt(idAndUrl[0]);
                                } catch (NumberFormatException p_e) {
                                    p_e.printStackTrace();
                                    continue;
                                }
                            }

                            // Values below -1 are dropped. The -2 position is reserved for the end
                            // ad.
                            if (afterPage >= -1) {
                                int maxPage;
                                if (BookInfoUtils.getCategory(contentsItem) == BookInfoUtils.Category.NOVEL) {
                                    Log.e("PUBLIS", "ReaderActivity:getOriginalMaxPageNumberOfComic(). content is novel");
                                    // For novels, and when there is no container, the maximum is
                                    // 0, so only the "top" and "end" content ads remain.
                                    maxPage = 0;
                                } else if (container != null) {
                                    maxPage = ((EpubPublication) container.getPublication()).getSpineList().length;
                                } else {
                                    Log.e("PUBLIS", "ReaderActivity:getOriginalMaxPageNumberOfComic(). container is null");
                                    maxPage = 0;
                                }
                                // Positions past the number of spine items are skipped. With 20
                                // spine items, "25,url" is dropped and "20,url" is kept.
                                if (maxPage < afterPage) {
                                    // 最大ページを超える位置には表示しない
                                    continue;
                                }
                                // The id includes the list index, so it stays unique even when two
                                // entries have the same position. adItems uses it to find the URL
                                // again.
                                String id = "content_koukoku_" + ii;
                                String item = "{ID:\"" + id + "\", afterPage:" + afterPage + "}";
                                advertisements.add(item);
                                adItems.put(id, new AdvertisementItem(idAndUrl[1]));
                            }
                        }
                    }
                    if (endUrl != null) {
                        String id = "endpage_ad";
                        int afterPage = -1;
                        if (freePreviewMode) {
                            afterPage = -2;
                        }
                        String item = "{ID:\"" + id + "\", afterPage:" + afterPage + "}";
                        advertisements.add(item);
                        bottomAdvertisement = new AdvertisementItem(endUrl);
                    }
                    // The entries are joined into the deployment text by ArrayList.toString, which
                    // gives "[a, b]".
                    String adJson = "{version:1,advertisements:DISPLAY_AD_LIST}";
                    bookPageView.setAdvertisementDeployments(adJson.replaceFirst("DISPLAY_AD_LIST", advertisements.toString()));
                    bookPageView.setAdvertisementViewProvider(advertisementViewProvider);
                    adsDeployed = true;
                } else {
                    adsDeployed = false;
                }
            } else {
                adsDeployed = false;
            }

            if (adsDeployed) {
                // This sets a static field, so it affects every ad web view and not just this
                // book.
                AdvertisementView.AdvertisementWebView.scrollDirection = !ReaderUtils.isVerticalScroll(contentsItem);
            } else {
                // When no ads are deployed, both settings are cleared so nothing from an earlier
                // setup stays active.
                bookPageView.setAdvertisementDeployments(null);
                bookPageView.setAdvertisementViewProvider(null);
            }

            MGDatabaseManager.ResumePageData resumePageData = ViewerUtil.getResumePageData(databaseManager, isLookInside, contentId);
            String uriString = resumePageData != null ? resumePageData.getResumeUri() : "";
            // With no saved data or an empty URI, the value stays null and the book opens at its
            // default start.
            Uri savedPositionUri = (uriString == null || uriString.equals("")) ? null : Uri.parse(uriString);

            try {
                // Running out of memory while opening is caught, and an error dialog is shown
                // instead of crashing.
                bookPageView.openBook(container, savedPositionUri);
            } catch (OutOfMemoryError e) {
                MGDialogManager.showCancelableMessageDialog(context,
                                                            getString(com.talbeza.android.sh_jumpstore.R.string.error_oom),
                                                            getString(com.talbeza.android.sh_jumpstore.R.string.reader_ok),
                                                            true,
                                                            new OutOfMemoryDialogListener(this));
                break initBookPageView;
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.talbeza.android.sh_jumpstore.ViewerUtil.ACTION_ONCHANGE_OTHER_APP");
            filter.addAction("com.talbeza.android.sh_jumpstore.ViewerUtil.ACTION_RESTART_RENDERING");
            bookChangeReceiver = new ViewerStateReceiver(this);
            // The receiver is registered only after the book opens successfully. Any unregistering
            // code has to handle the case where it was never registered.
            registerReceiver(bookChangeReceiver, filter);
        }

        String bookName = isLookInside ? "look_inside" : null;
        AnalyticsConfig.analyticsAction.trackEvent("viewer", contentsItem.getTitle(), bookName);

        // Adjust：ビューア起動
        if (!isPpvContent) {
            // Each non-PPV opening is reported as a content purchase.
            AdjustAnalyticsConfig.adjustAction.trackContentPurchase(contentId);
        }
        ((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).setLastContentId(AdjustAnalyticsConfig.getViewerType(context));
        if (contentsItem != null) {
            // Karte：ビューア起動
            StringBuilder labelBuf = new StringBuilder();
            if (isLookInside) {
                labelBuf.append("\u8a66\u3057\u8aad\u307f");
            } else {
                labelBuf.append("\u30d3\u30e5\u30fc\u30ef");
            }
            labelBuf.append("_");
            labelBuf.append(contentsItem.getTitle());
            labelBuf.append("_");
            labelBuf.append(contentsItem.getContentsId());

            // "0" is sent for available content. "1" is sent when the item has no rental record,
            // or when its rental record names a different content id.
            String isCompleted = "0";
            if (contentsItem.isAvailable()) {
                isCompleted = "0";
            } else {
                String itemId = contentsItem.getBannerUrl();
                if (itemId != null) {
                    RentalWorkStatus rentalStat = databaseManager.getRentalWorkStatus(itemId);
                    if (rentalStat != null) {
                        String rentalContentId = rentalStat.getContentsId();
                        if (rentalContentId == null || !rentalContentId.equals(contentsItem.getContentsId())) {
                            isCompleted = "1";
                        }
                    } else {
                        isCompleted = "1";
                    }

                } else {
                    isCompleted = "1";
                }
            }

            KarteConfig.action.track(this, "viewer", labelBuf.toString(), isCompleted);

            // Facebook：Add to Cart
            Bundle params = new Bundle();
            params.putString("fb_content_type", "product");
            params.putString("fb_content_id", contentsItem.getContentsId());
            FacebookAnalyticsConfig.action.logEvent("fb_mobile_add_to_cart", params);
        }

        // PR広告取得
        if (!EndFunctionDialogDebugActivity.forceUpdatePrContent && contentsItem != null) {
            MGOnlineContentsListItem.TagGroupInfo tagInfo = contentsItem.findTagInfo(SLIM_CONFIG.TagGroupType.PR_CONTENT_ID, "TagNameAtFirst");
            if (tagInfo != null) {
                String tagId = tagInfo.text;
                if (tagId != null) {
                    loadPrContent(tagId);
                }
            }
        } else {
            loadPrContent(EndFunctionDialogDebugActivity.prContentId);
        }

        // The resume steps that were deferred run only if a resume was pending and the viewer has
        // not been interrupted. The flag is cleared first so they run only once.
        if (!pendingResume) {
            return;
        }
        pendingResume = false;
        if (interrupted) {
            return;
        }
        registerContentsListItemIfNecessary2();
        executeResumeProcess2();
    }
}
