package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;
import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.PpvManager;
import com.talbeza.android.sh_jumpstore.preference.PublisPreferenceManager;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.util.DownloadErrDialogUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.ActivityOrientationController;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentBuyDlg;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunction;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunctionUtils;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.epub.FileSystemContainerUtils;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_jumpstore.widget.TapAreaIndicator;
import com.talbeza.bookreader.AdvertisementViewProvider;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.CustomViewHiddenCallback;
import com.talbeza.bookreader.CustomViewListener;
import com.talbeza.bookreader.container.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;
import java.util.concurrent.ExecutorService;

// EPUBコンテンツを閲覧するためのActivityです。
public class ReaderActivity extends CustomActivity {
    // ローディングダイアログを表示するブロードキャストIntent
    public static final String SHOW_LOADING_DIALOG_ACTION = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_SHOW_LOADING_DIALOG");

    // ローディングダイアログを閉じるブロードキャストIntent
    public static final String DISMISS_LOADING_DIALOG_ACTION = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DISMISS_LOADING_DIALOG");

    // ReaderActivityを閉じるためのブロードキャストIntent
    public static final String CLOSE_ACTIVITY_ACTION = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_CLOSE_ACTIVITY");

    // ストレージの空き不足を検知したことを通知するブロードキャスト
    public static final String DETECT_EMPTY_SPACE_ACTION = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_EMPTY_SPACE");

    // コンテンツが読めないことを検知したことを通知するブロードキャスト
    public static final String DETECT_BAD_CONTENT_ACTION = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_BAD_CONTENT");

    // コンテンツファイルが存在しないことを検知したことを通知するブロードキャスト
    public static final String DETECT_NO_SUCH_FILE_ACTION = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_NO_SUCH_FILE");

    // 原因不明のエラーでコンテンツが読めないことを検知したことを通知するブロードキャスト
    public static final String DETECT_UNCERTAIN_ERROR_ACTION = new String(
            "com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_UNCERTAIN_ERROR");

    public MGDatabaseManager databaseManager;
    public Button actionButton;
    public MGPurchaseContentsManager purchaseContentsManager;
    public MGFileManager fileManager;
    public MGAccountManager accountManager;
    public AlertDialog alertDialog;
    public MGContentsManager contentsManager;
    public ImageButton beforeImageButton;
    public MGDownloadServiceManager downloadServiceManager;
    public ImageButton nextImageButton;
    public MGDownloadManager downloadManager;
    public ViewAnimator topAnimator;
    public MGDialogManager dialogManager;
    public MGOnlineContentsListItem contentsItem;
    public BroadcastReceiver broadcastReceiver;
    public Container container;
    public NetworkConnection networkConnection;
    public PpvManager ppvManager;
    public SyncManager syncManager;
    public CoinManager coinManager;
    public String appSessionKey;
    public String appUserKey;
    public boolean menuVisible;
    public BookPageView bookPageView;
    public ViewAnimator bottomAnimator;
    /**
     * Volatile only makes writes visible across threads. A read-then-write such as an increment is
     * still not atomic.
     */
    public volatile int pageIndex;
    public ViewAnimator centerAnimator;
    /**
     * The reference is volatile so a replacement set on one thread is seen by others. Calls made
     * on the object it points to are not synchronized by this.
     */
    public volatile EndFunctionUtils endFunctionUtils;
    public ViewAnimator extraAnimator;
    public Runnable delayedRunnable;
    public ActivityOrientationController orientationController;
    public Context context;
    public View contentView;
    public CustomViewHiddenCallback customViewHiddenCallback;
    public View adContainer;
    public ProgressBar progressBar;
    public ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil;
    public Button beforeButton;
    public Button nextButton;
    public Observer downloadObserver;
    public Button closeButton;
    public Observer contentObserver;
    public CustomProgressBarLayout progressBarLayout;
    public Observer accountObserver;
    public TextView titleView;
    public Observer coinObserver;
    public SeekBar pageSeekBar;
    public Observer syncObserver;
    public ProgressBar downloadProgressBar;
    public Observer contentsListReceivedObserver;
    public Observer contentsUpdateObserver;
    public BookInfoUtils.PageDirection pageDirection;
    public boolean contentChecked;
    public boolean isLookInside;
    public AdvertisementItem topAdvertisement;
    public MGDatabaseManager.ResumePageData resumePageData;
    public AdvertisementItem bottomAdvertisement;
    public boolean closing;
    public PBApplication app;
    /**
     * Default timings for showing and hiding the menu. autoHideDelayMs of 2000 means the menu
     * waits two seconds before it hides.
     */
    public int fadeInDuration = 500;
    public int autoHideDelayMs = 2000;
    public int fadeOutDuration = 500;
    public RelativeLayout rootLayout = null;
    public LinearLayout menuLayout = null;
    public TapAreaIndicator tapAreaIndicator = null;
    public boolean isButtonsLoading = false;
    public ContentBuyDlg buyDialog = null;
    public ContentBuyDlg buyDialog2 = null;
    public PageSwitcherDialogInterface pageSwitcherDialog = null;
    public boolean fromStorePageLink = false;
    public boolean isViewportGenerated = false;
    public boolean isPpvContent;
    public boolean isPpvRentalContent;
    public boolean downloading;
    public boolean isDownloadPaused;
    public boolean autoPageEnabled;
    public boolean freePreviewMode;
    /**
     * Final fields must be assigned exactly once in the constructor, and the reference can never
     * be swapped afterwards.
     */
    public final Handler mainHandler;
    public final FileSystemContainerUtils.NotifyDownloadTargetInterface downloadTargetListener;
    public final Handler delayHandler;
    public View loadingView;
    /**
     * The map reference is fixed, but its entries can still be added and removed.
     */
    public final HashMap<String, ImageView> adImages;
    // Activityを終了する時にtrue
    public volatile boolean finished;
    public ExtendUriAction extendUriAction;
    public boolean adShown;
    /**
     * Advertisement items are looked up by string key. Storing a second item under the same key
     * replaces the first.
     */
    public HashMap<String, AdvertisementItem> adItems;
    public String contentKoukoku;
    public final WebViewClient webViewClient;
    public boolean booting;
    /**
     * Volatile so that a flag set on one thread is seen by work running on another without
     * locking.
     */
    public volatile boolean interrupted;
    /**
     * Like interrupted, this flag is shared across threads, so reads always see the latest write.
     */
    public volatile boolean pageScrollPending;
    public volatile boolean isDownloading;
    public PublisPreferenceManager preferenceManager;
    public volatile EndFunction endFunction;
    public volatile EndFunction.Enquete enquete;
    /**
     * 擬似終了ページの表示か否かを示すフラグ
     */
    public boolean endShown;
    /**
     * アンケートの表示か否かを示すフラグ
     */
    public boolean enqueteShown;
    public EndFunctionUtils.OnPrepareFinishedListener prepareFinishedListener;
    public EndFunctionUtils.OnPreparePrContentFinishedListener onPreparePrContentFinishedListener;
    public CustomViewListener customViewListener;
    public ReaderMenuGenerator menuGenerator;
    /**
     * Fixed for the activity's lifetime, so the same observer instance can be both registered and
     * later removed.
     */
    public final Observer syncCompObserver;
    public volatile String openedBookId;
    /**
     * Only the list reference is final. Bookmarks can still be added to or cleared from it at any
     * time.
     */
    public final ArrayList<String> bookMarkList;
    public final DownloadErrDialogUtils downloadErrDialogUtils;
    public ExecutorService executorService;
    public final ContentBuyDlg.RequestInterface buyRequestInterface;
    public final EndFunction.RequestInterface endFunctionRequestInterface;
    public final EpubBookMarkDialog.EpubBookMarkDialogInterface bookMarkDialogInterface;
    public final View.OnClickListener clickListener;
    public AdvertisementViewProvider advertisementViewProvider;

    /**
     * Inner class, so each item holds a reference to its ReaderActivity and must not outlive it.
     */
    private class AdvertisementItem {
        /**
         * This stays null until getAdvertisementView2 is first called, so other code reading it
         * directly must allow for null.
         */
        public AdvertisementView advertisementView = null;
        /**
         * Each item is tied to one URL for its whole life. Showing a different advertisement means
         * creating a new AdvertisementItem.
         */
        public final String url;

        public AdvertisementItem(String url) {
            this.url = url;
        }

        // 広告ビューを初回呼び出し時に生成してURLを読み込む
        public AdvertisementView getAdvertisementView2() {
            // The view is built only on the first call and cached in this item, so every later
            // call returns the same instance. Android requires views to be created and touched on
            // the main thread, so this method belongs there too.
            if (this.advertisementView == null) {
                // The outer activity's context and client are read through static accessors on
                // ReaderActivity, and the view is bound to that context.
                AdvertisementView advertisement = new AdvertisementView(ReaderActivity.getViewContext(ReaderActivity.this), null);
                // The client is attached before anything is loaded so that it applies to the very
                // first page load of the advertisement.
                advertisement.setWebViewClient(ReaderActivity.getWebViewClient(ReaderActivity.this));
                // Layout setup and initialize run before the view is stored or loaded, so callers
                // never receive a half-configured view.
                advertisement.setRawWebViewLayout();
                advertisement.initialize();
                // The view fills its parent in both directions, so the space the advertisement
                // takes is decided entirely by the container it is added to.
                advertisement.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                // The field is set before the load starts. If loadAdvertisement throws, the item
                // still holds the view, and later calls return it without trying the load again.
                this.advertisementView = advertisement;
                // The URL is loaded only when the view is first created. Later calls never reload
                // it, so a refresh needs a new load call on the returned view.
                this.advertisementView.loadAdvertisement(this.url);
            }

            return advertisementView;
        }

    }
}
