package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ViewAnimator;
import androidx.annotation.Nullable;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.ibunko.CustomConfig;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.preference.PublisPreferenceManager;
import com.talbeza.android.sh_jumpstore.store.model.RentalWorkStatus;
import com.talbeza.android.sh_jumpstore.store.screen.BaseContentListLoader;
import com.talbeza.android.sh_jumpstore.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.util.ImageUtil;
import com.talbeza.android.sh_jumpstore.viewer.common.ContentBuyDlg;
import com.talbeza.android.sh_jumpstore.viewer.common.EndFunction;
import com.talbeza.android.sh_jumpstore.viewer.common.SettingViewerActivity;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewMenuUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.sh_jumpstore.viewer.recommend.FreeRecommendLoader;
import com.talbeza.android.sh_jumpstore.widget.TapAreaIndicator;
import com.talbeza.android.util.DateUtils;
import com.talbeza.android.util.WindowUtil;
import com.talbeza.bookreader.Axis;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.Configuration;
import com.talbeza.bookreader.MarginSet;
import com.talbeza.bookreader.ResultCallback;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ReaderActivity extends CustomActivity {
    /**
     * The intent action names are built with new String, so each constant is its own object;
     * receivers must compare actions with equals(), because an identity check against another copy
     * of the same text fails.
     */
    public static final String SHOW_LOADING_DIALOG_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_SHOW_LOADING_DIALOG");
    public static final String DISMISS_LOADING_DIALOG_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DISMISS_LOADING_DIALOG");
    public static final String CLOSE_ACTIVITY_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_CLOSE_ACTIVITY");
    public static final String DETECT_EMPTY_SPACE_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_EMPTY_SPACE");
    public static final String DETECT_BAD_CONTENT_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_BAD_CONTENT");
    public static final String DETECT_NO_SUCH_FILE_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_NO_SUCH_FILE");
    public static final String DETECT_UNCERTAIN_ERROR_ACTION = new String("com.talbeza.android.sh_jumpstoreReaderActivity.ACTION_DETECT_UNCERTAIN_ERROR");
    public MGDatabaseManager databaseManager;
    public MGPurchaseContentsManager purchaseContentsManager;
    public AlertDialog alertDialog;
    public MGDialogManager dialogManager;
    public MGOnlineContentsListItem contentsItem;
    public NetworkConnection networkConnection;
    public boolean finished;
    public BookPageView bookPageView;
    public ViewAnimator topAnimator;
    public ViewAnimator centerAnimator;
    public Runnable delayedRunnable;
    public Context context;
    public SeekBar pageSeekBar;
    public BookInfoUtils.PageDirection pageDirection;
    public boolean closing;
    public AdvertisementItem advertisementItem;
    public boolean booting;
    public int animationDuration = 500;
    public int hideDelay = 2000;
    public int fadeDuration = 500;
    public RelativeLayout rootLayout = null;
    public LinearLayout menuLayout = null;
    public TapAreaIndicator tapAreaIndicator = null;
    public boolean tapAreaShown = false;
    public ContentBuyDlg buyDialog = null;
    public ContentBuyDlg buyDialog2 = null;
    public boolean endShown = false;
    public boolean isPpvContent;
    public boolean isPpvRentalContent;
    public boolean freePreviewMode;
    public final Handler handler;
    public final Handler delayHandler;
    public View loadingView;
    public volatile boolean interrupted;
    public boolean adShown;
    public volatile boolean isLookInside;
    public PublisPreferenceManager preferenceManager;
    public volatile EndFunction endFunction;
    public volatile EndFunction.Enquete enquete;
    public boolean contentBuyPending;
    public final Observer contentObserver;
    public ExecutorService executorService;

    /**
     * Pushes the viewer settings into the BookPageView configuration and the shared Config. It
     * dereferences contentsItem, bookPageView and preferenceManager, so all three must be set
     * before it is called.
     */
    public final void applyViewerSettings() {
        // The file mode and category decide fonts, margins, title display and the loading setup
        // below.
        BookInfoUtils.FileMode fileMode = BookInfoUtils.getFileMode(contentsItem, contentsItem.sortOrder);
        BookInfoUtils.Category category = BookInfoUtils.getCategory(contentsItem);
        // ページアライメント
        if (ReaderUtils.isVerticalScroll(contentsItem)) {
            // 縦スクロール
            bookPageView.getConfiguration().setPageAlignmentDirection(Axis.VERTICAL);
        } else {
            bookPageView.getConfiguration().setPageAlignmentDirection(Axis.HORIZONTAL); // 横方向ページめくり
        }

        Config cfg = Config.getInstance();
        CustomConfig custcfg = (CustomConfig)cfg.getValueOr("syscfg", (Object) null);
        // The first time the shared Config has no "syscfg" entry, defaults are built and stored,
        // so later calls reuse the same CustomConfig.
        if (custcfg == null) {
            custcfg = new CustomConfig();
            custcfg.loadDefaults(this);
            // 初起動時は保存
            cfg.put("syscfg", custcfg);
        }

        if (ReaderUtils.isSupportedForCategory(fileMode, category)) {
            //見出しフォントファミリー
            bookPageView.getConfiguration().setHeaderFontFamily("ORyuminPr6N-Regular");
            //標準フォントファミリー
            bookPageView.getConfiguration().setStandardFontFamily("ORyuminPr6N-Regular");
            //明朝体フォントファミリー
            bookPageView.getConfiguration().setSerifFontFamily("ORyuminPr6N-Regular");
            //ゴシック体フォントファミリー
            bookPageView.getConfiguration().setSansSerifFontFamily("OShinGoPr6N-Regular");

            //フォント
            Integer font = (Integer) preferenceManager.getPreferenceValue(R.string.setting_key_font);
            // A missing font preference falls back to the default and is written back, so the next
            // read finds a stored value.
            if (font == null) {
                font = (Integer) preferenceManager.getDefaultValue(R.string.setting_key_font);
                preferenceManager.setPreferenceValue(R.string.setting_key_font, font);
            }
            // 0 selects the author's font and 2 sans-serif. 1 and any other value, including an
            // unknown one, give serif.
            switch (font) {
                case 0:
                    bookPageView.getConfiguration().setFontFace(Configuration.FontFace.AUTHOR);
                    break;
                case 2:
                    bookPageView.getConfiguration().setFontFace(Configuration.FontFace.SANS_SERIF);
                    break;
                case 1:
                default:
                    bookPageView.getConfiguration().setFontFace(Configuration.FontFace.SERIF);
                    break;
            }
            //文字サイズ
            Integer fontSize = (Integer) preferenceManager.getPreferenceValue(R.string.setting_key_fontsize_percent);
            // Same fallback as the font: a missing size is filled from the default and saved.
            if (fontSize == null) {
                fontSize = (Integer) preferenceManager.getDefaultValue(R.string.setting_key_fontsize_percent);
                preferenceManager.setPreferenceValue(R.string.setting_key_fontsize_percent, fontSize);
            }
            bookPageView.getConfiguration().setFontSize(fontSize);

            // Only text-style content gets page margins and colours from CustomConfig; other
            // content gets zero gap and zero margins below.
            bookPageView.getConfiguration().setMargin(new MarginSet(5, 16, 5, 16));
            bookPageView.getConfiguration().setForegroundColor(custcfg.getForegroundColor());
            bookPageView.getConfiguration().setBackgroundColor(custcfg.getBackgroundColor());
        } else {
            // マージンを0にする
            bookPageView.getConfiguration().setInterpageSpace(0);
            bookPageView.getConfiguration().setMargin(new MarginSet(0, 0, 0, 0));
        }

        // The CustomConfig values are copied into the shared Config under these keys on every
        // call, overwriting what was there.
        cfg.put("background", Integer.valueOf(custcfg.getTextSize()));
        cfg.put("background_index", Integer.valueOf(custcfg.getOffset()));
        cfg.put("bgfile", custcfg.getFontName());

        // タイトル表示設定
        Config cfg2 = Config.getInstance();
        // This switch uses the enum ordinal, so it depends on the declaration order of FileMode.
        // Inserting or reordering constants there silently moves modes between branches.
        switch (fileMode.ordinal()) {
            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
                cfg2.put("disp_title", false);
                cfg2.put("disp_adjoined", true);
                // Hide gutter shadow
                bookPageView.getConfiguration().setGutterDisplayMode(Configuration.GutterDisplayMode.INVISIBLE);
                break;
            // Novels in this mode show the title as single pages; every other category is shown
            // adjoined with the gutter shadow hidden.
            case 8:
                if (category == BookInfoUtils.Category.NOVEL) {
                    cfg2.put("disp_title", true);
                    cfg2.put("disp_adjoined", false);
                } else {
                    cfg2.put("disp_title", false);
                    cfg2.put("disp_adjoined", true);
                    // Hide gutter shadow
                    bookPageView.getConfiguration().setGutterDisplayMode(Configuration.GutterDisplayMode.INVISIBLE);
                }
                break;
            default:
                cfg2.put("disp_title", true);
                cfg2.put("disp_adjoined", false);
                break;
        }
        cfg.put("hasReadingBonus", Boolean.valueOf(contentsItem.getThumbnail() != null));
        SettingViewerActivity.currentReader = this;
        // 背景色・空白部分の色を適用
        if (contentsItem == null) {
            Log.e("PUBLIS", "ReaderActivity:updatePageViewDefaultColor() item is null");
        } else {
            // -1 as an ARGB int is 0xFFFFFFFF, opaque white. This is the default before the EPUB
            // branch may replace it.
            bookPageView.getConfiguration().setBackgroundColor(-1);
            if (!BookInfoUtils.isEpubFileMode(contentsItem) && !Config.getInstance().getBoolean("usedefaultcolor", true)) {
                // The OR forces the alpha byte to opaque, so a stored RGB such as 0x123456 becomes
                // 0xFF123456. A missing "colorback" falls back to -1, opaque white.
                bookPageView.getConfiguration().setBlankSpaceColor(
                        0xff000000 | ((Integer) Config.getInstance().getValueOr("colorback", (Object) Integer.valueOf(-1))).intValue());
            } else {
                bookPageView.getConfiguration().setBlankSpaceColor(-1);
            }
            if (BookInfoUtils.isEpubFileMode(contentsItem)) {
                fileMode = BookInfoUtils.getFileMode(contentsItem, contentsItem.sortOrder);
                // Only these EPUB items get a loading image, network observation and an
                // image-loader thread. Without this, the executor stays null.
                if (ReaderUtils.isSupportedItem(contentsItem)
                        || fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB_EACH_ENC) {
                    // The two OMF modes use a white background; the other modes use the
                    // loading-image background colour.
                    if (fileMode != BookInfoUtils.FileMode.FILEMODE_EPUB_OMF &&
                            fileMode != BookInfoUtils.FileMode.FILEMODE_EPUB_JPEG_OMF) {
                        bookPageView.getConfiguration().setBackgroundColor(
                                context.getResources().getColor(R.color.viewer_epub_loading_image_background));
                    } else {
                        // 背景を白色とする
                        bookPageView.getConfiguration().setBackgroundColor(
                                context.getResources().getColor(R.color.white));
                    }
                    bookPageView.getConfiguration().setLoadingImage(ImageUtil.decodeAsset(this, "image/loading_middle.png"));

                    // ネットワーク状態を監視する
                    networkConnection.addObserver(contentObserver);

                    // A single worker runs image loads one at a time, in submission order. If the
                    // worker is replaced, the next one is named ImageLoader1, ImageLoader2 and so
                    // on. Its priority is one step below normal, so loading yields to the UI
                    // thread.
                    executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
                        private volatile int nextId = 0;

                        @Override
                        public Thread newThread(Runnable runnable) {
                            Thread thread = new Thread(runnable);
                            thread.setName("ImageLoader" + nextId++);
                            thread.setPriority(Thread.NORM_PRIORITY - 1);
                            return thread;
                        }
                    });
                }
                // EPUB3の時の設定
                if (fileMode == BookInfoUtils.FileMode.FILEMODE_EPUB3) {
                    // videoのpanel表示をなくす
                    bookPageView.getConfiguration().setUserStyleSheet("video::-webkit-media-controls-panel {display: none}");
                }
            }
        }

        // 見開き
        boolean disp_synthetic_spread = ((Integer) preferenceManager.getPreferenceValue(R.string.setting_key_doublespread)) == 0 ? false : true;
        Config.getInstance().put("disp_synthetic_spread", Boolean.valueOf(disp_synthetic_spread));
        BookPageView pageView = bookPageView;
        if (pageView != null) {
            if (disp_synthetic_spread) {
                pageView.getConfiguration().setLandscapeSyntheticSpread(Configuration.LandscapeSyntheticSpread.DOUBLE);
            } else {
                pageView.getConfiguration().setLandscapeSyntheticSpread(Configuration.LandscapeSyntheticSpread.SINGLE_SCROLLABLE);
            }
        }
        // フルスクリーン
        WindowUtil.setFullScreen(getWindow(), !cfg.getBoolean("disp_statusbar", false));

        ReaderSettingsDlg dlg = new ReaderSettingsDlg();
        // 画面の明るさの反映
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float brightness;
        int pageanim, slideanimspeed = 0;
        if (ReaderUtils.isSupportedItem(contentsItem) == false) {
            String key = getString(R.string.setting_key_novel_brightness);// 小説・書籍の明るさ
            ViewerUtil.getDefaultPageMoveArea();
            // Brightness is stored as a percentage with a default of 50, and is divided by 100
            // before it goes into the window attributes.
            brightness = cfg.getInteger(key, 50); // 初期値; 50(%)
            // ページアニメーション
            pageanim = dlg.pageAnimFromViewId(dlg.getPageAnimViewId());
            cfg.put("pageanim", Integer.valueOf(pageanim));
            if (pageanim != -1) {
                // アニメーション速度
                slideanimspeed = cfg.getInteger("slideanimspeed",
                        context.getResources().getInteger(R.integer.viewer_pageanim_speed_normal));
            }
        } else {
            String key = getString(R.string.setting_key_comic_brightness);// マンガの明るさ
            ViewerUtil.getDefaultPageMoveArea();
            brightness = cfg.getInteger(key, 50);
            // Comics use the scroll animation for vertical scrolling and the dialog's fallback
            // otherwise, always at a fixed speed of 250.
            if (ReaderUtils.isVerticalScroll(contentsItem)) {
                // 縦スクロール
                pageanim = BookPageView.PageAnimationType.SCROLL.ordinal();
            } else {
                pageanim = ReaderSettingsDlg.fallbackPageAnim;
            }
            slideanimspeed = 250;
        }
        // A value of 1 (the default) means follow the system brightness. Only other values
        // override the window brightness.
        int nFollowBrightnessType = cfg.getInteger(getString(R.string.setting_key_follow_system_brightness), 1);
        if(nFollowBrightnessType != 1) {
            // システムの明るさに従わない場合
            lp.screenBrightness = brightness / 100;
            // Values at or below 0 are raised to 0.01. A negative window brightness means "use the
            // system preference" rather than dark, so a stored 0 is still kept at the minimum
            // level.
            if(lp.screenBrightness <= 0) {
                //0以下は0.01で計算
                lp.screenBrightness = 0.01f;
            }
            getWindow().setAttributes(lp);
        }
        // 画面の明るさの反映ここまで

        // ページアニメーション設定
        setPageAnimation(pageanim);
        // アニメーション速度設定
        bookPageView.setSlideAnimationDuration(slideanimspeed);
    }

    /**
     * Returns false when the top animator shows no view at all.
     */
    public final boolean isMainMenuShown() {
        View cur = topAnimator.getCurrentView();
        if (cur == null)
            return false;
        return (cur.getId() == R.id.reader_mainmenu);
    }

    /**
     * プレビュー状態かどうかを返す
     *
     * @return true: プレビュー状態, false: 通常状態
     */
    public boolean isPreview() {
        return isLookInside;
    }

    /**
     * 現在、右綴じ状態であるかどうかを返す
     *
     * @return 右綴じ状態であれば true
     */
    public boolean isRightToLeft() {
        return (pageDirection != BookInfoUtils.PageDirection.TO_LEFT);
    }

    public boolean isPpvMode() {
        return isPpvContent;
    }

    /**
     * BookPageViewが有効かどうかを返す
     *
     * @return BookPageViewが生成済みであればtrue、まだであればfalse
     */
    public boolean isPageViewReady() {
        return (bookPageView != null);
    }

    /**
     * ポップアップメニューが表示中かどうか
     */
    public boolean isPopupMenuShown() {
        // Unlike isMainMenuShown, there is no null check here, so the centre animator must be
        // showing a view.
        return centerAnimator.getCurrentView().getId() == R.id.popup_option_menu_area;
    }

    /**
     * 無料推奨一覧を取得する API をリクエストする。
     * 前回の取得日と異なる日の場合のみリクエストする。
     */
    public void requestFreeRecommendContents() {
        // The day is taken in Tokyo time, so the once-a-day limit rolls over at Tokyo midnight,
        // not at the device's local midnight.
        final String today = com.talbeza.android.util.DateUtils.formatTokyoDate();
        final String today2 = databaseManager.getAppData("APP_DATA_KEY_DATE_OF_RECOMMEND_FREE_CONTENTS");
        // finished doubles as an in-flight flag, so a second call made while a request is running
        // does nothing.
        if (!today.equals(today2) && !finished) {
            // 前回の実行日と異なっていた場合のみ、API リクエストを行う
            finished = true;
            FreeRecommendLoader recommendLoader = new FreeRecommendLoader(this, purchaseContentsManager, new BaseContentListLoader.OnLoadContentListListener() {
                @Override
                public void onContentListLoaded(BaseContentListLoader.ContentList result) {
                    // The flag is cleared before the null check, so a failed load allows a retry
                    // on the same day.
                    ReaderActivity.this.finished = false;
                    if (result == null) {
                        return;
                    }
                    List<MGLightContentsListItem> items = ((ServerContentListLoader.ItemBaseContentList) result).getItems();
                    // The items are saved with today's date, which makes later calls on the same
                    // day skip the request.
                    ReaderActivity.getDatabaseManager(ReaderActivity.this).saveFreeRecommendContents(items, today);
                }
            });
            recommendLoader.loadFreeContents();
        }
    }

    /**
     * isComicOrMagazine returns false for PPV content, so PPV is checked on its own here.
     */
    public final boolean isPpvOrComic() { return isPpvContent || isComicOrMagazine(); }

    public final boolean isComicOrMagazine() {
        if (isPpvContent || contentsItem == null) {
            return false;
        }
        MGOnlineContentsListItem.ContentsType type = contentsItem.getContentsType();
        return type == MGOnlineContentsListItem.ContentsType.comic
                || type == MGOnlineContentsListItem.ContentsType.magazine;
    }

    public final void hideMenuIfShown() {
        if(isMainMenuShown() == false)
            return;

        // 遅延タスクを保留中のものも含めて全て削除して新しく追加する
        delayHandler.removeCallbacks(delayedRunnable);
        delayHandler.post(delayedRunnable);
    }

    public final void showMenuWithAutoHide() {
        if (topAnimator.getCurrentView() == null)
            return;

        // While the menu is visible, only the old timer is dropped. Otherwise the runnable is
        // posted at once before the new timer is set.
        if (isMainMenuShown()) {
            // 既に表示されている場合だけ古い遅延タスクを削除する
            delayHandler.removeCallbacks(delayedRunnable);
        } else {
            delayHandler.post(delayedRunnable);
        }
        // 新しい遅延タスクを追加する
        delayHandler.postDelayed(delayedRunnable, 5000L);
        handler.sendEmptyMessage(4);
    }

    public final boolean processBackPress() {
        // The back press is treated as handled and nothing is saved while the view is still
        // analysing.
        if (bookPageView.isAnalyzing())
            return true;     // 先読み中なら無処理で終了

        // Non-EPUB content saves its resume page synchronously with no location string.
        if(!BookInfoUtils.isEpubFileMode(contentsItem)) {
            saveResumePage((String) null);
            return true;
        } else {
            // EPUB content saves asynchronously through the ACS bookmark URI; a null result means
            // nothing is saved. Either way the back press is reported as handled.
            bookPageView.requestAcsBookmark(new ResultCallback<Uri>() {
                @Override
                public void accept(@Nullable Uri result) {
                    if (result != null) {
                        // ACSブックマークのUriを渡して保存する
                        ReaderActivity.callSaveResumePage(ReaderActivity.this, result.toString());
                    }
                }
            });

            return true;
        }
    }

    public static boolean isClosing(ReaderActivity activity) {
        return activity.closing;
    }

    public static void callHandleAction(ReaderActivity activity, String s, Intent intent) {
        activity.handleAction(s, intent);
    }

    public static void callHandleContentRequest(ReaderActivity activity, String s, String s1, int i) {
        activity.handleContentRequest(s, s1, i);
    }

    /**
     * These static setters return the value they store, so callers can use the assignment as an
     * expression.
     */
    public static boolean setBooting(ReaderActivity activity, boolean booting) {
        activity.booting = booting;
        return booting;
    }

    public static boolean setEndShown(ReaderActivity activity, boolean endShown) {
        activity.endShown = endShown;
        return endShown;
    }

    /**
     * The end function must exist before moving on; if it could not be created, the failure is
     * logged and no content is opened.
     */
    public static void requestNextContents(ReaderActivity activity, String s) {
        activity.createEndFunction(s);
        if (activity.endFunction == null) {
            Log.e("PUBLIS", "ReaderActivity:requestNextContents fail to create EndFunctionDialog");
        } else {
            activity.endFunction.onRequestNext();
            MGOnlineContentsListItem item = MGContentsManager.getContentsItem(s);
            // The content is prepared before it is opened. false here and true in
            // requestPreviousContents mark the direction.
            activity.prepareContents(item, false);
            activity.openContents(item, false);
        }
    }

    /**
     * ローディングダイアログを表示する。
     * @param message ローディング中に表示するメッセージ
     */
    public final void postLoadingMessage(String message) {
        // Handler.hasMessages compares obj by identity. Only a pending message 17 with the same
        // String instance suppresses the send; an equal but separate string is queued again.
        if (!handler.hasMessages(17, message)) {
            Message msg = new Message();
            msg.what = 17;
            msg.obj = message;
            handler.sendMessage(msg);
        }
    }

    /**
     * ローディングダイアログを非表示にする。
     */
    public final void dismissLoadingDialog() {
        // dialogManager is cleared after dismissal, so repeated calls skip the dismissal. The
        // broadcast below is still sent on every call.
        if (dialogManager != null) {
            dialogManager.dismissProgressDialog();
            dialogManager = null;
            // Any zoom is reset to 1.0 when loading finishes.
            if(bookPageView.getScale() != 1.f) {
                bookPageView.setScale(1.f);
            }
            if (isPageViewReady()) {
                adShown = false;
            }
        }
        // ローディングダイアログが非表示になったことを通知
        Intent i = new Intent(DISMISS_LOADING_DIALOG_ACTION);
        // Setting the package limits delivery of the broadcast to receivers in this app.
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    //以下はKarteによる行動ログの送信
    /**
     * ビューア起動時の情報をKarteに送信する
     *
     * @param refererScreen 起動元の画面
     */
    public void logViewerStart(final String refererScreen) {
        String contentsName = contentsItem.getTitle() + "_" + contentsItem.getContentsId();
        // "1" marks a title that is not owned. It goes back to "0" when the stored rental status
        // for its banner URL names this same content ID.
        String rentalEx = "0";
        if(!contentsItem.isAvailable()) {
            // 未購入タイトル
            rentalEx = "1";
            String bannerUrl = contentsItem.getBannerUrl();
            if(bannerUrl != null) {
                RentalWorkStatus rentalWorkStatus = databaseManager.getRentalWorkStatus(bannerUrl);
                if(rentalWorkStatus != null) {
                    String rentalContentsId = rentalWorkStatus.getRentalContentsId();
                    if(rentalContentsId != null && rentalContentsId.equals(contentsItem.getContentsId())) {
                        rentalEx = "0";
                    }
                }
            }
        }
        int pageNumber = getCurrentPageNumber();
        String artistName = contentsItem.getArtist();
        // A null artist is sent as an empty string, but the free-preview event sends null for both
        // the type and the artist.
        if (artistName == null) {
            artistName = "";
        }
        if (isLookInside) {
            KarteConfig.action.trackEvent(this, "viewer_starting_preview",
                    contentsName, contentsItem.getContentsType().name(), getAdjustItemType(contentsItem), contentsItem.getSubtitle(),
                    rentalEx, getViewerMode(), refererScreen, Integer.valueOf(pageNumber), artistName);
        } else if (freePreviewMode) {
            KarteConfig.action.trackEvent(this, "viewer_starting_stepwise_free",
                    contentsName, contentsItem.getContentsType().name(), null, contentsItem.getSubtitle(),
                    rentalEx, getViewerMode(), refererScreen, Integer.valueOf(pageNumber), null);
        } else {
            String source = getAdjustItemType(contentsItem);
            // For bulk purchases, the issue value replaces the item type as the reported source.
            if (source.equals("bulk_buying")) {
                source = contentsItem.getIssueSafe();
            }
            KarteConfig.action.trackEvent(this, "viewer_starting_view",
                    contentsName, contentsItem.getContentsType().name(), source, contentsItem.getSubtitle(),
                    rentalEx, getViewerMode(), refererScreen, Integer.valueOf(pageNumber), artistName);
        }
    }

    public static AlertDialog setAlertDialog(ReaderActivity activity, AlertDialog dialog) {
        activity.alertDialog = dialog;
        return dialog;
    }

    public static void callShowViewMenu(ReaderActivity activity, int page) {
        activity.showViewMenu(page);
    }

    public static boolean setContentBuyPending(ReaderActivity activity, boolean pending) {
        activity.contentBuyPending = pending;
        return pending;
    }

    public static void requestPreviousContents(ReaderActivity activity, String s) {
        activity.createEndFunction(s);
        if (activity.endFunction == null) {
            Log.e("PUBLIS", "ReaderActivity:requestPreviousContents fail to create EndFunctionDialog");
        } else {
            activity.endFunction.onRequestPrevious();
            MGOnlineContentsListItem item = MGContentsManager.getContentsItem(s);
            activity.prepareContents(item, true);
            activity.openContents(item, true);
        }
    }

    /**
     * ViewMenuの表示処理を実行する。
     * 失敗した場合はビューアを閉じる。
     *
     * @param page 表示ページ
     */
    public final void showViewMenu(int page) {
        try {
            // The total page count is clamped at 0, so a negative count never reaches the thumb
            // builder. Any of the four caught errors closes the reader.
            loadingView = ViewMenuUtils.createSeekBarThumb(context, page, Math.max(0, bookPageView.getTotalPageCount()), pageSeekBar, loadingView);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            closeReader();
        } catch (NullPointerException e) {
            e.printStackTrace();
            closeReader();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            closeReader();
        } catch (InflateException e) {
            e.printStackTrace();
            closeReader();
        }
    }

    public final void executeResumeProcess() {
        if (this.isFinishing()) {
            Log.e("PUBLIS", "ReaderActivity:executeResumeProcess() activity is finishing");
            return;
        }
        // interrupted is cleared before the closing check, so it is reset even when the method
        // returns early.
        interrupted = false;
        if (closing) return;
        // 購入ダイアログ
        if (null != buyDialog) {
            buyDialog.release();
            // While either buy dialog is downloading, resume stops here, and no analytics are
            // sent.
            if (buyDialog.isDownloading()) return;
        }
        if (null != buyDialog2) {
            buyDialog2.release();
            if (buyDialog2.isDownloading()) return;
        }
        // アンケートダイアログ表示
        if (null != enquete) {
            enquete.showIfHidden();
        }

        final AdjustAnalyticsAction action = (AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction;

        // プレビュー計測開始
        action.startPreviewTimer();

        // Adjustのコンテンツバリエーションに応じた送信
        if (null != contentsItem) {
            String adjustType = getAdjustItemType(contentsItem);
            String mode = getViewerMode();
            // "1" marks content that is not owned, the same meaning as rentalEx in logViewerStart.
            final String ruledOut = (contentsItem.isAvailable())? "0" : "1"; // 未購入フラグ

            AdjustEventParameter adjustEventParameter = new AdjustEventParameter();
            adjustEventParameter.setCallbackParam3(contentsItem.getContentsId());
            adjustEventParameter.setCallbackParam4(contentsItem.getContentsType().name());
            adjustEventParameter.setCallbackParam5(adjustType);
            adjustEventParameter.setCallbackParam6(contentsItem.getSubtitle());
            adjustEventParameter.setCallbackParam7(ruledOut);
            adjustEventParameter.setCallbackParam8(mode);
            adjustEventParameter.setCallbackParam9(action.getSecondsSincePreviewStart());
            adjustEventParameter.setCallbackParam11(contentsItem.getBannerUrl());

            // Rental PPV is checked before the mode string, so it is always reported as
            // stepwise-free, whatever getViewerMode returns.
            if (isPpvRentalContent) {
                // 段読みビューア(無料)画面起動
                if (action.getFirstDandanFreeViewer()) {
                    // 初回閲覧
                    action.markFirstDandanFreeViewer();
                    AdjustAnalyticsConfig.adjustAction.trackEvent("first_viewer_starting_stepwise_free",adjustEventParameter);
                } else {
                    AdjustAnalyticsConfig.adjustAction.trackEvent("viewer_starting_stepwise_free",adjustEventParameter);
                }
            } else if ("PPV".equals(mode)) {
                // PPVビューア画面起動
                if (action.getFirstPpvViewer()) {
                    // 初回閲覧
                    action.markFirstPpvViewer();
                    AdjustAnalyticsConfig.adjustAction.trackEvent("first_viewer_starting_ppv", adjustEventParameter);
                } else {
                    AdjustAnalyticsConfig.adjustAction.trackEvent("viewer_starting_ppv",adjustEventParameter);
                }
            } else if ("normal".equals(mode)) {
                // 通常ビューア画面起動
                if (action.getFirstNormalView()) {
                    // 初回閲覧
                    action.markFirstNormalView();
                    AdjustAnalyticsConfig.adjustAction.trackEvent("first_viewer_starting_view",adjustEventParameter);
                } else {
                    AdjustAnalyticsConfig.adjustAction.trackEvent("viewer_starting_view",adjustEventParameter);
                }
            } else {
                // プレビュー画面起動
                if (action.getFirstPreviewViewer()) {
                    // 初回閲覧
                    action.markFirstPreviewViewer();
                    AdjustAnalyticsConfig.adjustAction.trackEvent("first_viewer_starting_preview", adjustEventParameter);
                } else {
                    AdjustAnalyticsConfig.adjustAction.trackEvent("viewer_starting_preview",adjustEventParameter);
                }
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    action.startPreviewTimer();
                }
            }, 1000L);
        }
    }

    public static void notifyHandlerUpdate(ReaderActivity activity) {
        activity.handler.sendEmptyMessage(13);
    }

    public static boolean setFinished(ReaderActivity activity, boolean finished) {
        activity.finished = finished;
        return finished;
    }
}
