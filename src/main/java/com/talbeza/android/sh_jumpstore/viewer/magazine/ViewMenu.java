/*
 * Runs the viewer's top and bottom menu bars, seek bar, look-inside price button and streaming
 * download progress bar over a root view supplied by the viewer activity. The constructor looks up
 * the child views and calls buildViewMenu to fill in the title, page count, progress and price
 * state. Only then does it set the seek bar range and listener, because the range depends on
 * pageCount. Whether a menu is visible is read from the child each ViewAnimator currently shows,
 * and showNext flips it. Observers on the download service, streaming data set and contents list
 * report back through downloadHandler, and onResume and onDestroy add or remove the streaming and
 * download observers while holding a lock on this object.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewMenuUtils;
import com.talbeza.android.sh_jumpstore.viewer.common.ViewerUtil;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;

import java.util.Observable;
import java.util.Observer;

/**
 * ビューア上部のメニューを管理するクラス
 */
public class ViewMenu implements View.OnClickListener {

    public final Context context;          // コンテキスト (Activityと同じ)
    public final MGViewerActivity activity;    // ビューアActivity
    public final View rootView;            // メニューの親となるView
    /**
     * The top and bottom animators are always flipped together with showNext, so both bars show or
     * hide as a pair; isMainMenuShown checks only the top one.
     */
    public final ViewAnimator topAnimator;      // メインメニューのアニメータ
    public final ViewAnimator bottomAnimator;      // メインメニューのアニメータ
    public final ViewAnimator optionMenuAnimator;  // オプションメニューのアニメータ
    public final ProgressBar progressBar;    // 進捗バー
    public final Button priceButton;     // 値段ボタン（LookInsideのビューアのみ使用）
    public final CustomProgressBarLayout prepareProgressLayout;      // 画像準備の進捗バー
    public final SeekBar seekBar;          // シークバー
    public final Button optionMenuButton;   // オプションメニューボタン（LookInside以外のビューアで使用）
    public LinearLayout tapAreaIndicator = null;  // タップ領域の表示
    /**
     * Posted on hideHandler with a 5000 ms delay after user interaction and removed whenever the
     * menu must stay up; it calls hideMenu, which still refuses to close while the option menu is
     * open.
     */
    public final Runnable hideRunnable;          //フッターメニュー非表示用タイマー処理
    public final Handler hideHandler = new Handler(); //フッターメニュー非表示用ハンドラー
    /**
     * Returned by ViewMenuUtils.createSeekBarThumb and passed back in on the next call, so each
     * call receives the thumb view made by the previous one.
     */
    public View pageView = null;           // ページ数のHUD
    /**
     * Set by buildViewMenu from the page manager's total; it stays zero if buildViewMenu returns
     * early for a missing title.
     */
    public int pageCount;                     // ページ数
    // ダイアログ
    public ProgressDialog loadingDialog = null;
    /**
     * Non-null only between showPageSwitcher and the dialog's dismissal; onPause, onResume and
     * onDestroy forward to it only while it is set.
     */
    public PageSwitcherDialog pageSwitcherDialog = null;
    //DL関連
    public Observer downloadObserver = null;
    public DataSetObserver dataSetObserver = null;
    /**
     * Tracks whether dataSetObserver is currently registered with the streaming observer, so
     * onResume never registers it twice and onDestroy or onChanged never unregister it when it is
     * absent.
     */
    public boolean dataObserverRegistered = false;

    /**
     * Message codes: 0 hides the main menu, 1 shows the loading dialog, and 2 carries a
     * DownloadingInfo in obj for the progress bar; contents-list observers also post runnables
     * here so view changes run on the thread that created the handler.
     */
    public final Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            switch (msg.what) {
            case 0:  //メインメニュー表示中なら非表示にする。
                hideMainMenuIfShown(ViewMenu.this);
                break;
            case 1: //読み込みダイアログ表示
                showLoadingDialog(ViewMenu.this);
                break;
            case 2: //ダウンロード進捗表示
            {
                ObserverNotificationInfo.DownloadingInfo info = (ObserverNotificationInfo.DownloadingInfo) msg.obj;
                // A downloaded notice forces 100 whatever its progress field holds, which makes
                // setDownloadProgress hide the bar.
                if (info.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                    //完了したという通知なら100に。
                    setDownloadProgress(ViewMenu.this, 100);
                } else {
                    setDownloadProgress(ViewMenu.this, info.progress);
                }
                break;
            }
            }
        }
    };

    /**
     * The activity doubles as the context, and rootView must contain every id looked up below,
     * since the fields are final and used without null checks.
     */
    public ViewMenu(MGViewerActivity activity, View rootView) {
        this.context = activity;
        this.activity = activity;
        this.rootView = rootView;

        // リーダー領域を非表示
        View readerMenu = this.rootView.findViewById(R.id.reader_area);
        // The reader area is always hidden here, whatever its layout default.
        readerMenu.setVisibility(View.GONE);

        tapAreaIndicator = (LinearLayout) this.rootView.findViewById(R.id.tap_area_indicator);
        topAnimator = (ViewAnimator) this.rootView.findViewById(R.id.reader_top_animator);
        bottomAnimator = (ViewAnimator) this.rootView.findViewById(R.id.reader_bottom_animator);
        optionMenuAnimator = (ViewAnimator) this.rootView.findViewById(R.id.popup_option_menu_animator);
        progressBar = (ProgressBar) this.rootView.findViewById(R.id.reader_progress_bar);
        priceButton = (Button) this.rootView.findViewById(R.id.reader_price);
        prepareProgressLayout = (CustomProgressBarLayout) this.rootView.findViewById(R.id.reader_prepare_progress);
        seekBar = (SeekBar) this.rootView.findViewById(R.id.reader_seekbar);
        optionMenuButton = (Button) this.rootView.findViewById(R.id.option_menu_button);

        hideRunnable = new Runnable() {
            @Override
            public void run() {
                hideMenu();
            }
        };

        ViewerUtil.isEnabledByDefault();

        // buildViewMenu can call activity.finish and return early when no title is stored;
        // construction still continues past this call.
        buildViewMenu();

        // The maximum is pageCount - 1 because progress is a zero-based page index. pageCount is
        // filled in by buildViewMenu, so the order of these two calls matters.
        seekBar.setMax(pageCount - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (activity.isFinishing()) {
                    return;
                }
                // Programmatic setProgress calls from updatePage arrive with fromUser false, and
                // updatePage draws its own thumb, so only drags redraw it here.
                if (!fromUser) {
                    return;
                }

                // This is the 1-based page number shown on the thumb. With bindingType 1 it counts
                // from the far end: for max 9, progress 0 shows 10 and progress 9 shows 1;
                // otherwise progress 0 shows 1.
                int value = ((activity.purchaseContentsManager.getContentsInfo().bindingType == 1) ? (seekBar.getMax() - progress + 1) : (progress + 1));
                pageView = ViewMenuUtils.createSeekBarThumb(context, value, pageCount, ViewMenu.this.seekBar, pageView);
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
                if (activity.isFinishing()) {
                    return;
                }
                // Cancels the auto-hide timer for the whole drag so the menu cannot close under
                // the user's finger.
                hideHandler.removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                if (activity.isFinishing()) {
                    return;
                }
                // Dragging has ended, so the 5000 ms auto-hide countdown starts again.
                hideHandler.postDelayed(hideRunnable, 5000);

                final ContentsInfo ci = activity.purchaseContentsManager.getContentsInfo();
                int page = seekBar.getProgress();
                // The layout is shifted by one page when a look-inside view has page index 3, or
                // when a normal view has layoutType 3. This mirrors updatePage, which subtracts
                // one in the same two cases. For example, progress 4 requests page 5.
                boolean shifted = activity.pageManager.isPermissionLookInside()
                        ? (activity.pageManager.getPageIndex() == 3)
                        : (ci.layoutType == 3);
                if (shifted) {
                    page += 1; // インデックスを +1 する
                }
                // The page change is only requested here; the seek bar is later realigned through
                // updatePage rather than being moved in this method.
                activity.glView.handler.requestPageChange(page, false);
            }
        });
    }

    /**
     * メインメニューが非表示なら表示し、自動非表示タイマーを再設定する
     */
    public void toggleMenuWithAutoHide() {
        // A hidden menu is shown. When it is already shown, the pending timer is removed first, so
        // reposting restarts the 5000 ms countdown instead of letting an older one fire early.
        if (!this.isMainMenuShown()) {
            this.topAnimator.showNext();
            this.bottomAnimator.showNext();
        } else {
            hideHandler.removeCallbacks(hideRunnable);
        }
        hideHandler.postDelayed(hideRunnable, 5000);
    }

    /**
     * Unlike toggleMenuWithAutoHide, this never posts a new hide timer, and hideMenu refuses to
     * close while the option menu is open, so the menus stay up until closed explicitly.
     */
    public void toggleMenuAndOptionMenu() {
        if (!this.isMainMenuShown()) {
            this.topAnimator.showNext();
            this.bottomAnimator.showNext();
        } else {
            hideHandler.removeCallbacks(hideRunnable);
        }

        if (!this.isOptionMenuShown()) {
            this.optionMenuAnimator.showNext();
        }
    }

    public void showPageSwitcher() {
        // A new dialog is built on each call; the dismiss listener below clears the field so
        // lifecycle forwarding stops once it closes.
        this.pageSwitcherDialog = new PageSwitcherDialog(this.activity, R.style.dialog_back_transparent);
        this.pageSwitcherDialog.show();
        this.pageSwitcherDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                pageSwitcherDialog = null;
            }
        });
        // The "menu" thumbnail action event is sent each time the switcher opens.
        this.activity.sendThumbnailActionEvent("menu", "");
    }
    
    // LookInside関連

    public final void setupLookInsidePurchase() {
        // The price button is made visible even when no contents-list item exists for this id; it
        // then keeps its layout text and its click does nothing.
        String contentsId = activity.purchaseContentsManager.getContentsInfo().contentId;
        final MGOnlineContentsListItem item = MGContentsManager.findItem(contentsId);
        priceButton.setVisibility(View.VISIBLE);
        if (item != null) {
            // Payable items get a coin label from applyCoinPrice; all others get a currency or
            // status label from setPriceText.
            if (item.isPayable()) {
                applyCoinPrice(item);
            } else {
                setPriceText(item);
            }
        }
        priceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is captured when setup runs, so the button reflects the contents list
                // as it was at that moment.
                if (item == null) {
                    return;
                }
                // Free or available items request a purchase with true; all others with false.
                // Both come from the look-inside viewer.
                if (item.isFreeSafe() || item.isAvailable()) {
                    activity.glView.handler.requestPurchase(true, MGPurchaseContentsManager.PurchaseProcess.FROM_LOOKINSIDE_VIEWER);
                } else {
                    activity.glView.handler.requestPurchase(false, MGPurchaseContentsManager.PurchaseProcess.FROM_LOOKINSIDE_VIEWER);
                }
                // The analytics event is sent after the purchase request for every click with a
                // found item.
                AnalyticsConfig.analyticsAction.sendEvent(
                        "viewer",
                        "look_inside_purchase",
                        item.contentsId,
                        item.getTitle(),
                        null,
                        null);
            }
        });
    }

    /**
     * メインメニューが現在表示されているかを返す。
     *
     * @return メインメニューが表示中の場合はtrue、非表示の場合はfalse
     */
    public boolean isMainMenuShown() {
        View currentView = topAnimator.getCurrentView();
        // Before the animator has a current child, the menu counts as hidden.
        if (currentView == null) {
            return false;
        }
        return (currentView.getId() == R.id.reader_mainmenu);
    }

    public boolean isOptionMenuShown() {
        // The option menu is shown exactly when its animator's current child is the popup option
        // menu area.
        return (optionMenuAnimator.getCurrentView().getId() == R.id.popup_option_menu_area);
    }

    public void onDestroy() {
        // The dialog unregisters its own data observer before the menu drops its observers below.
        if (pageSwitcherDialog != null) {
            pageSwitcherDialog.unregisterDataObserver();
        }

        // Taken on the same lock that the observer callbacks hold when they remove themselves and
        // null the fields, so the two sides never both unregister.
        synchronized (this) {
            if ((dataSetObserver != null) && dataObserverRegistered) {
                activity.streamingObserver.unregisterObserver(dataSetObserver);
                dataObserverRegistered = false;
            }
            if (downloadObserver != null) {
                activity.downloadServiceManager.deleteObserver(downloadObserver);
            }
        }
    }

    public void onPause() {
        if (pageSwitcherDialog != null) {
            // While paused, the open switcher dialog is only asked to schedule a selection update.
            pageSwitcherDialog.scheduleSelectionUpdate();
        }
    }

    public void onResume() {
        if (pageSwitcherDialog != null) {
            // On resume, the open switcher dialog re-attaches its data observer.
            pageSwitcherDialog.refreshDataObserver();
        }

        // Without streaming there is no download to show, so the bar is hidden on every resume.
        if (!activity.streaming) {
            this.progressBar.setVisibility(View.GONE);
        }
        // The streaming and download observers built in buildViewMenu are registered here on each
        // resume; an observer that has already finished and nulled itself is not re-added.
        if (activity.streaming) {
            synchronized (this) {
                if ((dataSetObserver != null) && !dataObserverRegistered) {
                    activity.streamingObserver.registerObserver(dataSetObserver);
                    dataObserverRegistered = true;
                }
                if (downloadObserver != null) {
                    activity.downloadServiceManager.addObserver(downloadObserver);
                }
            }
        }
    }

    /**
     * メインメニューが表示されている場合のみ、非表示にする。
     * その際に自動非表示タイマーを停止する。
     * 未表示の場合や、オプションメニューが表示されている場合は何もしない。
     */
    public void hideMenu() {
        if (!isMainMenuShown()) {
            return;
        }

        // An open option menu keeps the main menu up, even when called from the auto-hide timer.
        if (isOptionMenuShown()) {
            return;
        }

        topAnimator.showNext();
        bottomAnimator.showNext();
        // The timer is cleared because the menu is now hidden, and a later toggle starts a fresh
        // one.
        hideHandler.removeCallbacks(hideRunnable);
    }

    public void hideOptionMenu() {
        if (isOptionMenuShown()) {
            // showNext is used as a toggle, so it is called only when the option menu is shown;
            // otherwise it would open it.
            optionMenuAnimator.showNext();
        }

    }

    /**
     * メインメニューが表示されている場合、非表示にする。
     */
    public static void hideMainMenuIfShown(ViewMenu menu) {
        // Handler message 0 uses this path. Unlike hideMenu, it ignores the option menu and leaves
        // any pending hide timer in place.
        View currentView = menu.topAnimator.getCurrentView();
        if (currentView != null && currentView.getId() == R.id.reader_mainmenu) {
            menu.topAnimator.showNext();
            menu.bottomAnimator.showNext();
        }
    }

    /**
     * ロード中のダイアログを表示する。
     */
    public static void showLoadingDialog(ViewMenu menu) {
        if (menu.context == null) {
            return;
        }

        // A new dialog is made only when none exists or the last one is no longer showing, so
        // repeated message 1 calls do not stack dialogs. The arguments make it indeterminate and
        // not cancelable.
        if (menu.loadingDialog == null || false == menu.loadingDialog.isShowing()) {
            String message = menu.context.getString(R.string.MSG_LOADING);
            menu.loadingDialog = ProgressDialog.show(menu.context, null, message, true, false);
        }
    }

    /**
     * 表示ページ数の通知を受け取る
     * @param page 表示するページ数
     */
    public void onDisplayPage(int page) {
        //nop
    }

    // 表示されている場合に true
    public void onVisibilityChanged(boolean visible) {
        //nop
    }

    public View getRootView() {
        return rootView;
    }

    public LinearLayout getTapAreaIndicator() {
        return tapAreaIndicator;
    }

    public void buildViewMenu() {
        ContentsInfo ci = activity.purchaseContentsManager.getContentsInfo();

        // The title comes from the shared Config under "CurrentContentTitle". When it is missing,
        // the activity is finished and every later setup step in this method is skipped.
        String title = (String) Config.getInstance().get("CurrentContentTitle");
        if (title == null) {
            Log.e("PUBLIS", "ViewMenu::buildViewMenu() title is null");
            activity.finish();
            return;
        }

        ((TextView) rootView.findViewById(R.id.reader_title)).setText(title);
        this.pageCount = activity.pageManager.getTotalPageNum();

        // In streaming mode, the progress bar and observers are set up only when the contents item
        // exists and the network is offline or the content is already downloaded; otherwise the
        // bar keeps its layout state.
        if (activity.streaming) {
            MGOnlineContentsListItem item = MGContentsManager.findItem(ci.contentId);
            if (item != null) {
                if (( MGConnectionManager.isNetworkOffline()) || activity.downloadManager.isContentsDownloaded(ci.contentId)) {
                    // The bar starts from the item's stored last position.
                    this.progressBar.setProgress(item.getLastPositionSafe());
                    this.progressBar.setVisibility(View.VISIBLE);

                    synchronized (this) {
                        // Created once; a later call finds it non-null and keeps it.
                        if (downloadObserver == null) {
                            downloadObserver = new Observer() {
                                @Override
                                public void update(Observable observable, Object data) {
                                    ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                                    if (info.observerType != ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                                        return;
                                    }
                                    // Notices for other content ids are ignored.
                                    if (!activity.contentId.equals(info.downloadingInfo.contentsId)) {
                                        return;
                                    }

                                    if (info.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADING) {
                                        // Progress is forwarded only when it is higher than the
                                        // bar's current value, so the bar never moves back: with
                                        // the bar at 40, a notice of 35 is dropped and 45 is sent.
                                        if (progressBar.getProgress() < info.downloadingInfo.progress) {
                                            Message m = Message.obtain(downloadHandler, 2, info.downloadingInfo);
                                            downloadHandler.sendMessage(m);
                                        }
                                    } else if (info.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                                        // A downloaded notice with result code -11 is dropped
                                        // without updating the bar, and the observer stays
                                        // registered.
                                        if (info.downloadingInfo.resultCode == -11) {
                                            return;
                                        }
                                        // The completion is forwarded first, then the observer
                                        // removes itself and clears the field under the lock, so
                                        // onResume and onDestroy no longer touch it.
                                        Message m = Message.obtain(downloadHandler, 2, info.downloadingInfo);
                                        downloadHandler.sendMessage(m);

                                        synchronized (ViewMenu.this) {
                                            activity.downloadServiceManager.deleteObserver(this);
                                            downloadObserver = null;
                                        }
                                    }
                                }

                            };
                        }
                        if (dataSetObserver == null) {
                            dataSetObserver = new DataSetObserver() {
                                @Override
                                public void onChanged() {
                                    // While activity.streaming is true, changes are ignored. After
                                    // that, the first change is reported as a completed download
                                    // at 100 percent, and the observer then unregisters itself and
                                    // clears the field.
                                    if (activity.streaming) {
                                        return;
                                    }
                                    ObserverNotificationInfo.DownloadingInfo di = new ObserverNotificationInfo.DownloadingInfo();
                                    di.progress = 100;
                                    di.notifyType = ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED;
                                    Message m = Message.obtain(downloadHandler, 2, di);
                                    downloadHandler.sendMessage(m);

                                    synchronized (ViewMenu.this) {
                                        if (dataObserverRegistered) {
                                            activity.streamingObserver.unregisterObserver(this);
                                            dataObserverRegistered = false;
                                        }
                                        dataSetObserver = null;
                                    }
                                }
                            };
                        }
                    }
                }
            }
        } else {
            // Not streaming, so there is no download bar.
            this.progressBar.setVisibility(View.GONE);
        }

        // While the contents list is still arriving, the preparation indicator fades in. A
        // one-shot observer fades it out once the last batch arrives.
        if (activity.purchaseContentsManager.isWaitingContentsList()) {
            prepareProgressLayout.fadeIn();
            activity.purchaseContentsManager.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                    if (info.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                        return;
                    }
                    // Only a notice with hasMore false ends the wait; earlier batches leave the
                    // observer registered.
                    if (!info.contentsListReceivedInfo.hasMore) {
                        activity.purchaseContentsManager.deleteObserver(this);
                        downloadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                prepareProgressLayout.fadeOut();
                            }
                        });
                    }
                }
            });
        }

        // Look-inside viewers show a price button. If the contents list is still loading, it stays
        // hidden until the last batch arrives, and setup then runs through downloadHandler.
        if (this.activity.lookInside) {
            if (activity.purchaseContentsManager.isWaitingContentsList()) {
                priceButton.setVisibility(View.GONE);
                activity.purchaseContentsManager.addObserver(new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                        if (info.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                            return;
                        }
                        if (!info.contentsListReceivedInfo.hasMore) {
                            activity.purchaseContentsManager.deleteObserver(this);
                            downloadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setupLookInsidePurchase();
                                }
                            });
                        }
                    }
                });
            } else {
                // Without a contents item, setup is skipped and the button keeps its layout
                // visibility.
                if (MGContentsManager.findItem(ci.contentId) != null) {
                    setupLookInsidePurchase();
                }
            }
        } else {
            this.priceButton.setVisibility(View.GONE);
        }
        // Every viewer except look-inside gets the option menu button. It sends a synthetic menu
        // key down and up to the window's decor view, so the activity handles it like a hardware
        // menu key press.
        if (this.activity.lookInside == false) {
            this.optionMenuButton.setVisibility(View.VISIBLE);
            this.optionMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View view = activity.getWindow().getDecorView();
                    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
                    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
                }
            });
        }

        // bindingType 0 gives TO_LEFT; every other value gives TO_RIGHT.
        BookInfoUtils.PageDirection direction = (activity.purchaseContentsManager.getContentsInfo().bindingType == 0)
                ? BookInfoUtils.PageDirection.TO_LEFT : BookInfoUtils.PageDirection.TO_RIGHT;
        ViewMenuUtils.applySeekBarBackground(context, seekBar, direction);
    }

    public static void setDownloadProgress(ViewMenu menu, int percent) {
        // Values above 100 are clamped; for example, 120 becomes 100. The bar is then hidden
        // because the download is complete, or because the viewer is not streaming.
        if (percent > 100) {
            percent = 100;
        }
        menu.progressBar.setProgress(percent);
        if (percent == 100 || !menu.activity.streaming) {
            menu.progressBar.setVisibility(View.GONE);
        }
    }

    /* @see android.view.View.OnClickListener#onClick(android.view.View) */
    @Override
    public void onClick(View v) {
    }

    public final void applyCoinPrice(MGOnlineContentsListItem item) {
        // The order of checks matters. A free item with issue "0" is labelled free, and any other
        // free item is labelled already bought. A non-free item with no issue is labelled as not
        // purchasable and the button is disabled. Everything else shows the coin price from
        // getIssueString.
        if (item.isFreeSafe() && (item.getIssueSafe() != null) && item.getIssueSafe().equals("0")) {
            priceButton.setText(activity.getString(R.string.MGV_BOOKSELECT_FREE_LABEL));
        } else if (item.isFreeSafe()) {
            priceButton.setText(activity.getString(R.string.MGV_ALREADY_BOUGHT));
        } else if (item.getIssueSafe() == null) {
            priceButton.setText(context.getString(R.string.coin_price_impossible_purchase));
            priceButton.setEnabled(false);
        } else {
            priceButton.setText(String.format(activity.getString(R.string.coin_price), item.getIssueString()));
        }
    }

    public final void setPriceText(MGOnlineContentsListItem item) {
        // Free items are labelled free when their volume is "0", and already bought otherwise.
        // Paid items are formatted by type code.
        if (item.isFreeSafe() && item.getVolume().equals("0")) {
            priceButton.setText(activity.getString(R.string.MGV_BOOKSELECT_FREE_LABEL));
        } else if (item.isFreeSafe()) {
            priceButton.setText(activity.getString(R.string.MGV_ALREADY_BOUGHT));
        } else if (item.getTypeCode() == 0) {
            priceButton.setText(String.format(activity.getString(R.string.price_format_JPY), item.getVolumeString()));
        } else if (1 == item.getTypeCode()) {
            // Type code 1 stores cents as an integer string, so "199" becomes 1.99 before
            // formatting. A volume that is not an integer string makes Integer.valueOf throw
            // NumberFormatException.
            Float priceUsd = Integer.valueOf(item.getVolume()).intValue() / 100f;
            priceButton.setText(String.format(activity.getString(R.string.MGV_BOOKLIST_LABEL_FORMAT_PRICE_USD),
                    StringUtils.formatFloat(priceUsd)));
        } else {
            // Any type code other than 0 or 1 shows a placeholder instead of a price.
            priceButton.setText("***");
        }
    }

    public void setPriceForContent(final String contentsId) {
        if (priceButton == null) {
            return;
        }

        // There are three cases: outside look-inside the button is hidden; when the contents list
        // is ready, the label is set at once; otherwise the button stays hidden until the list's
        // last batch arrives.
        if (!activity.lookInside) {
            priceButton.setVisibility(View.GONE);
        } else if (!activity.purchaseContentsManager.isWaitingContentsList()) {
            priceButton.setVisibility(View.VISIBLE);
            final MGOnlineContentsListItem item = MGContentsManager.findItem(contentsId);
            if (item == null) {
                return;
            }

            if (item.isPayable()) {
                applyCoinPrice(item);
            } else {
                setPriceText(item);
            }
        } else {
            priceButton.setVisibility(View.GONE);
            activity.purchaseContentsManager.addObserver(new Observer() {

                @Override
                public void update(Observable observable, Object data) {
                    ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                    if (info.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                        return;
                    }
                    if (!info.contentsListReceivedInfo.hasMore) {
                        // The observer removes itself before any other check, so it runs at most
                        // once for a final batch even when the activity is finishing.
                        activity.purchaseContentsManager.deleteObserver(this);
                        if (activity.isFinishing()) {
                            return;
                        }

                        priceButton.setVisibility(View.VISIBLE);
                        final MGOnlineContentsListItem item = MGContentsManager.findItem(contentsId);
                        if (item == null) {
                            return;
                        }

                        if (item.isPayable()) {
                            applyCoinPrice(item);
                        } else {
                            setPriceText(item);
                        }
                    }
                }
            });
        }
    }

    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_UP:
            // Only d-pad keys reach the root view; every other key returns false so the caller can
            // handle it.
            return rootView.onKeyUp(keyCode, event);
        }
        return false;
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_UP:
            // Mirrors handleKeyUp for key-down events, with the same d-pad filter.
            return rootView.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * Menu animation type for the tap-area guide: 1 when the menus slide in with an animation, 0
     * when they switch without one.
     */
    public int getAnimationType() {
        return topAnimator.getInAnimation() != null ? 1 : 0;
    }

    /** Right-to-left books lay the seek bar out from the right. */
    public void setReverse(boolean reverse) {
        seekBar.setLayoutDirection(reverse ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    public void updatePage(int mgmPageIndex) {
        if (activity.pageManager.isPermissionLookInside()) {
            // Landscape scroll always counts as display mode 0; otherwise the GL view's current
            // display mode is used to convert to the real page.
            final int nativeDisplayMode = activity.isLandscapeScroll() ? 0 : activity.glView.nativeGetDisplayMode();
            final int nativePageIndex = activity.pageManager.getLookInsideConvertRealPage(mgmPageIndex, nativeDisplayMode);
            final ContentsInfo si = activity.purchaseContentsManager.getContentsInfo();
            final int dualSpreadRange = activity.pageManager.getPageIndex();
            final int effectDM = activity.isLandscapeScroll() ? 0 : activity.glView.nativeGetDisplayMode();
            
            // The spread range shifts seek-bar progress back by one. Range 1 does this only for
            // bindingType 0, and range 2 only for bindingType 1, in both cases only when the
            // effective display mode is not 1. Range 3 always shifts, range 0 never does, and any
            // other value resets progress to 0. For example, range 3 with index 6 sets progress 5.
            switch (dualSpreadRange) {
            case 0:
                break;
            case 1:
                if (si.bindingType == 0 && effectDM != 1) {
                    mgmPageIndex--;
                }
                break;
            case 2:
                if (si.bindingType == 1 && effectDM != 1) {
                    mgmPageIndex--;
                }
                break;
            case 3:
                mgmPageIndex--;
                break;
            default:
                mgmPageIndex = 0;
                break;
            }

            // Progress is set only when it differs; the resulting onProgressChanged call has
            // fromUser false and redraws nothing.
            if (seekBar.getProgress() != mgmPageIndex) {
                seekBar.setProgress(mgmPageIndex);
            }

            // The thumb is redrawn only when the converted page lies between 1 and the contents'
            // page count; otherwise the previous thumb stays.
            if (nativePageIndex >= 1 && nativePageIndex <= activity.purchaseContentsManager.getContentsInfo().pageCount) {
                pageView = ViewMenuUtils.createSeekBarThumb(context, nativePageIndex, pageCount, seekBar, pageView);
            }
        } else {
            final int nativeDisplayMode = activity.isLandscapeScroll() ? 0 : activity.glView.nativeGetDisplayMode();
            final int nativePageIndex = activity.pageManager.getConvertRealPage(mgmPageIndex, nativeDisplayMode);
            final ContentsInfo si = activity.purchaseContentsManager.getContentsInfo();

            // Only layoutType 3 subtracts one; for example, index 6 gives progress 5, and
            // onStopTrackingTouch adds the one back. Layout type 0 and all other types keep the
            // index unchanged.
            int seekBarProgressIndex = (si.layoutType == 3) ? (mgmPageIndex - 1) : mgmPageIndex;
            seekBarProgressIndex = (si.layoutType != 0) ? seekBarProgressIndex : mgmPageIndex;
            if (seekBar.getProgress() != seekBarProgressIndex) {
                seekBar.setProgress(seekBarProgressIndex);
            }

            if (nativePageIndex >= 1 && nativePageIndex <= activity.purchaseContentsManager.getContentsInfo().pageCount) {
                pageView = ViewMenuUtils.createSeekBarThumb(context, nativePageIndex, pageCount, seekBar, pageView);
            }
        }
    }
}
