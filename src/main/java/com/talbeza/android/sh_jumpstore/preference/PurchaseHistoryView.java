/*
 * Shows a screen with a coin-history tab and a purchase-history tab, plus a subscription pane that
 * initView hides, and stacks contents-detail views over the base layout. The purchase list is
 * built by createAdapter from the contents manager's list, through listOperationRunner. Status and
 * download notifications from the two observers become handler messages carrying a row and a
 * ContentLvItemState ordinal; handleMessage finds the on-screen row and setListViewItemState
 * renders it and records the state in the static itemStates map. Coin history loads in pages of 50
 * through loadMore, and coinAddStatus controls paging and which coin views are visible.
 * setManagers must run after construction, and onDetachedFromWindow drops references under lock.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.coin.CoinInfoView;
import com.talbeza.android.sh_jumpstore.common.CoinHistory;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus.ContentsStatus;
import com.talbeza.android.sh_jumpstore.common.DownloadPlan;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadedContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.store.ContentsDetailView;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreScreenBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.ContentsDeleteTaskBase;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;
import com.talbeza.android.util.AnimationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the row-click listener of the purchase list, which opens a detail view, and as the
 * paging listener of the coin list, whose ProgressListView calls loadMore and canLoadMore.
 */
public class PurchaseHistoryView extends FrameLayout implements ListView.OnItemClickListener, ProgressListView.AddListItemListener {

    /** 購入履歴のアイテムの状態を定義するEnum */
    enum ContentLvItemState {
        /**
         * The ordinals of these constants double as Message.what codes: sendItemMessage sends
         * state.ordinal() and handleMessage maps it back, so reordering the constants changes the
         * codes of messages already queued.
         */
        CONTENT_LVITEM_STATE_INIT,
        CONTENT_LVITEM_STATE_READY_TO_DOWNLOAD,
        CONTENT_LVITEM_STATE_WAITING,
        CONTENT_LVITEM_STATE_INCREMENT_PROGRESS,
        CONTENT_LVITEM_STATE_FINISH_DOWNLOAD,
        /**
         * ADD_ITEM and REMOVE_ITEM are not display states but list edits; setListViewItemState
         * appends or removes the row for them, and still stores them in itemStates afterwards.
         */
        CONTENT_LVITEM_ADD_ITEM,
        CONTENT_LVITEM_REMOVE_ITEM,
        /**
         * Chosen by resolveItemState when a downloaded item's stored version is older than the
         * current contents version; the row then shows an update button instead of the completed
         * label.
         */
        CONTENT_LVITEM_FIND_UPDATE,
    }

    /** ダウンロード済み、またはダウンロード中のアイテムに各状態を保持するテーブル
     * keyWord:contentsId
     * value:state
     */
    private static final HashMap<String, ContentLvItemState>itemStates = new HashMap<>();

    /** 購入履歴画面モード */
    enum PurchaseHistoryViewMode {
        /** 通常モード */
        VIEW_MODE_NORMAL,
        /** 削除モード */
        VIEW_MODE_DELETE
    }

    /** 購入履歴画面タブ */
    enum PurchaseHistoryViewTab {
        /** 金貨履歴タブ */
        PURCHASE_COIN_HISTORY_TAB,
        /** 購入履歴タブ */
        PURCHASE_HISTORY_TAB,
        /** 定期購読タブ */
        SUBSCRIPTION_TAB
    }

    /** MGPurchaseContentsManagerオブジェクト */
    private MGPurchaseContentsManager contentsManager;
    /** MGDatabaseManagerオブジェクト */
    private MGDatabaseManager databaseManager;
    /** MGFileManagerオブジェクト */
    private MGFileManager fileManager;
    /** MGDownloadServiceManagerオブジェクト */
    private MGDownloadServiceManager downloadServiceManager;
    /** SyncManagerオブジェクト */
    private SyncManager syncManager;
    /** CoinManagerオブジェクト */
    private CoinManager coinManager;
    /** PurchaseHistoryAdapterオブジェクト */
    private PurchaseHistoryAdapter adapter;
    /** Context */
    private Context context;

    /** 当ビューで表示しているタブ */
    private PurchaseHistoryViewTab tab;
    /** 購入履歴のtab部分の画面 */
    private View historyContent;
    /** 金貨履歴のtab部分の画面 */
    private View coinHistoryContent;
    /** 購入履歴のtabのindicator */
    private View historyTabIndicator;
    /** 金貨履歴のtabのindicator */
    private View coinTabIndicator;
    /**
     * Subscription pane and its indicator; initView hides the pane and its tab and sets no click
     * listener on the tab, so only setTab with SUBSCRIPTION_TAB can show it.
     */
    private View subscriptionContent;
    private View subscriptionTabIndicator;
    /** 金貨履歴のtab */
    private View coinTab;
    /** 購入履歴のtab */
    private View historyTab;
    /** 定期購読のtab */
    private View subscriptionTab;
    /** プログレスバー 金貨履歴とは別。 */
    private CustomProgressBarLayout titleProgress = null;
    /** 購入履歴のtabのコンテンツの領域 */
    private View contentView = null;
    /** 排他制御に使用する */
    private final Object lock = new Object();
    /** ListViewのカスタム定義用 */
    private ListView historyList = null;
    /**
     * Shown in place of historyList when the adapter has no rows; setErrorVisible switches between
     * the two.
     */
    private TextView errorText = null;
    /** テキスト表示 */
    private TextView coinErrorText;
    /**
     * Visible only in the FAILD_OFFLINE_FROM_THE_BEGINNING state, where updateCoinViews hides the
     * coin list and the empty text.
     */
    private TextView coinOfflineErrorText;

    /**
     * Pages coin history by calling back into this view, which registers itself in initView as the
     * list's AddListItemListener.
     */
    private ProgressListView coinHistoryList = null;
    /**
     * Accumulates every page loaded by loadMore; its last item supplies lastCoinHistoryId for the
     * next request.
     */
    private PurchaseCoinHistoryAdapter coinAdapter = null;
    /** プログレスバー。金貨履歴に使用する。 */
    private CustomProgressBarLayout coinTitleProgress = null;
    private CustomProgressBarLayout footerProgress = null;
    /** ビルド時情報管理クラスオブジェクト */
    private StoreViewBuilder.BuildViewInfo buildViewInfo = null;
    /** 購入履歴の画面モード */
    private PurchaseHistoryViewMode mode = PurchaseHistoryViewMode.VIEW_MODE_NORMAL;
    /** ヘッダー部のテキスト */
    private TextView titleText = null;
    /** 変更ボタン */
    private Button editButton = null;
    /** 削除ボタン */
    private Button deleteButton = null;
    /** ダウンロード終了時のテキストサイズ */
    private int finishDownloadTextSize = 0;
    /** ダウンロードボタンのテキストサイズ */
    private int downloadTextSize = 0;
    /** ダウンロード中のテキストサイズ */
    private int downloadingTextSize = 0;
    /** 次回読み込み時の始めのIdを保持する */
    private Integer lastCoinHistoryId = null;
    /** 'KEYCODE_BACK'が複数回通知されるのに対処するため、ログを一回しか取らせないようにする */
    private boolean loggedKeyDown = false;
    /**
     * Starts as CAN_BE_ADDED so canLoadMore allows the first page; initView changes it to
     * FAILD_OFFLINE_FROM_THE_BEGINNING when the network is offline, a state canLoadMore still
     * accepts, so a retry remains possible.
     */
    private CoinHistoryAddStatus coinAddStatus = CoinHistoryAddStatus.CAN_BE_ADDED;

    /** refresh()を呼び出すRunnable */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            PurchaseHistoryView.this.refresh();
        }
    };

    /**
     * 金貨履歴の追加取得状態
     */
    enum CoinHistoryAddStatus {
        /**
         * Set by loadMore when a successful response leaves the adapter empty; canLoadMore returns
         * false for it, so no further pages are requested.
         */
        NO_DATA,
        /**
         * Set when the last page held 50 or more entries, so another request may return more.
         */
        CAN_BE_ADDED,
        /**
         * Set when a page returned fewer than 50 entries; like NO_DATA it makes canLoadMore false.
         * Example: pages of 50 then 12 give CAN_BE_ADDED then All_ACQUIRED.
         */
        All_ACQUIRED,
        /**
         * Set on an HTTP failure while the adapter is still empty, or by initView when offline at
         * construction; the coin list is replaced by the offline text.
         */
        FAILD_OFFLINE_FROM_THE_BEGINNING,
        /**
         * Set on an HTTP failure after at least one entry has loaded; rows already shown stay
         * visible and a toast reports the error.
         */
        FAILD_OFFLINE_FROM_THE_SECOND_TIME,
    }

    /**
     * 各バーの表示状態変更
     */
    private void updateCoinViews() {
        // Each state leaves exactly one of the coin list, the empty text and the offline text
        // visible, so the three views never overlap.
        switch (coinAddStatus) {
            // coinTitleProgressの表示はItem追加メソッド内で実行しておくこと
            case NO_DATA:
                coinOfflineErrorText.setVisibility(GONE);
                coinHistoryList.setVisibility(GONE);
                coinErrorText.setVisibility(VISIBLE);
                break;
            case CAN_BE_ADDED:
            case All_ACQUIRED:
            default:
                coinHistoryList.setVisibility(VISIBLE);
                coinErrorText.setVisibility(GONE);
                coinOfflineErrorText.setVisibility(GONE);
                break;
            // A case label placed after default is still matched by value; default only catches
            // constants not listed here.
            case FAILD_OFFLINE_FROM_THE_BEGINNING:
                coinOfflineErrorText.setVisibility(VISIBLE);
                coinHistoryList.setVisibility(GONE);
                coinErrorText.setVisibility(GONE);
                break;
            case FAILD_OFFLINE_FROM_THE_SECOND_TIME:
                coinHistoryList.setVisibility(VISIBLE);
                coinErrorText.setVisibility(GONE);
                coinOfflineErrorText.setVisibility(GONE);
                // The toast is shown on every call made in this state, and loadMore calls this
                // method after each response, so each failed page after the first gives one toast.
                Toast.makeText(getContext(), getResources().getString(R.string.connect_error_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 監視の解除と参照の破棄を行う
     */
    @Override
    public void onDetachedFromWindow() {
        // Observers and the connection listener read contentView and adapter under this same lock
        // and return when contentView is null, so clearing it here stops callbacks arriving after
        // detach from touching released views.
        synchronized (this.lock) {
            this.handler.removeCallbacks(this.refreshRunnable);
            // contentsManager and downloadServiceManager are dereferenced without a null check, so
            // setManagers must have run before the view leaves the window.
            this.contentsManager.deleteObserver(this.contentsObserver);
            contentsManager = null;
            this.downloadServiceManager.deleteObserver(this.downloadObserver);
            this.downloadServiceManager = null;
            if (this.adapter != null) {
                this.adapter.setOnGetViewListener(null);
                adapter = null;
            }
            this.databaseManager = null;
            this.fileManager = null;
            this.titleProgress = null;
            this.historyList = null;
            this.contentView = null;
            this.errorText = null;
            // 未処理のアイテム状態メッセージを破棄する
            for (ContentLvItemState state : ContentLvItemState.values()) {
                // Row-update messages use a ContentLvItemState ordinal as what, so removing every
                // ordinal clears all queued updates; otherwise handleMessage could run after
                // adapter has been set to null.
                handler.removeMessages(state.ordinal());
            }
        }
        // super runs after the references are released and the queue is cleared.
        super.onDetachedFromWindow();
    }

    /* (非 Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is an adapter position; a null item means no row is bound there and the
        // click is ignored.
        PurchaseHistoryAdapter.HistoryItem item = (PurchaseHistoryAdapter.HistoryItem)adapter.getItem(position);
        if (item == null) {
            return;
        }
        // Child 0 is the inflated layout, and each opened detail view is added above it, so the
        // last child is the one on top.
        View topMostView = this.getChildAt(this.getChildCount() - 1);
        if (topMostView instanceof ContentsDetailView) {
            // コンテンツ詳細画面が既に表示されている場合はなにもしない
            return;
        }
        // The contents id reaches the detail view through buildViewInfo's secondary text, so
        // setBuildViewInfo must have been called before the first click.
        buildViewInfo.setSecondaryText(item.contentsId);
        StoreScreenBaseView detailView = StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, buildViewInfo);
        // The detail view is pushed as a full-size child; onBackKey later removes it and makes the
        // view below visible again.
        this.addView(detailView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // contentView is handed to slideAndHide together with the new view; onBackKey resets its
        // animation and sets it VISIBLE when it returns to the top.
        AnimationUtils.slideAndHide(this.contentView, detailView, 300);
    }

    /* (非 Javadoc)
     * @see android.view.View#onWindowVisibilityChanged(int)
     */
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // When the window becomes visible while some tracked item is not yet downloaded, download
        // progress is listened to again; setListViewItemState removes the observer once
        // isAllDownloaded is true.
        if (visibility == VISIBLE && !isAllDownloaded()) {
            if (downloadServiceManager != null) {
                downloadServiceManager.addObserver(this.downloadObserver);
            }
        }
    }

    /**
     * 戻るキーを当ビューで処理する必要があるかを返す
     * @return 処理が必要ならtrue
     */
    public boolean needsBackKey() {
        // In normal mode back is handled here only while a detail view sits above the base layout,
        // that is with more than one child; in delete mode back always leaves delete mode.
        boolean ret = false;
        switch (this.mode) {
            case VIEW_MODE_NORMAL:
                if (this.getChildCount() > 1) {
                    ret = true;
                }
                break;
            case VIEW_MODE_DELETE:
                ret = true;
                break;
            default:
                ret = false;
                Log.e("PUBLIS", "PurchaseHistoryView :checkBackKeyNeededByMode mode unknown");
        }
        return ret;
    }

    /**
     * 購入履歴の表示モードを取得する
     *
     * @return 購入履歴表示モード
     */
    public PurchaseHistoryViewMode getMode() {
        return this.mode;
    }

    /**
     * @return 一覧の全アイテムがダウンロード済みならtrue
     */
    private boolean isAllDownloaded() {
        // True only when the adapter has as many rows as itemStates has entries and every key in
        // itemStates resolves to PURCHASED_AND_DOWNLOADED or LOOKINSIDE_DOWNLOADED.
        PurchaseHistoryAdapter listAdapter = (PurchaseHistoryAdapter)this.adapter;
        boolean isDownloaded = false;
        // A null adapter or a size mismatch gives false. Example: 3 rows but 2 recorded states
        // returns false without looking up any item. itemStates is static, so entries written by
        // other instances count too.
        if (listAdapter != null && listAdapter.getCount() == itemStates.size()) {
            int count = 0;
            MGOnlineContentsListItem manger;
            // Each recorded contents id is looked up fresh; an id that is no longer found is
            // simply not counted, which makes the final comparison fail.
            for (Map.Entry<String, PurchaseHistoryView.ContentLvItemState> entry : itemStates.entrySet()) {
                manger = MGContentsManager.findItem(entry.getKey());
                if (manger != null
                        && (manger.getContentsStatusSafe() == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED
                            || manger.getContentsStatusSafe() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED)) {
                    count++;
                }
            }
            // Example: 3 entries of which 2 are downloaded gives count 2, not equal to 3, so
            // false; an empty adapter with an empty map gives 0 equal to 0, so true.
            if (itemStates.size() == count) {
                isDownloaded = true;
            }
        }
        return isDownloaded;
    }

    /**
     * 購入履歴画面独自のKeyCode動作を行う(通知)。
     * @param event KeyEvent
     * @return 通知イベント
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 'KEYCODE_BACK'が複数回通知されるのに対処するための対処
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Each ACTION_DOWN clears the flag and is then tracked; the ACTION_UP that follows
            // finds the flag set, is not tracked, and clears it for the next press.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                this.loggedKeyDown = false;
            }
            if (!this.loggedKeyDown) {
                // The action passed is the one of the event being tracked, which by the flag logic
                // above is the ACTION_DOWN of a press.
                KarteConfig.action.trackKeyEvent(this.context, "purchase", "購入履歴", true, event.getAction());
                this.loggedKeyDown = true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                this.loggedKeyDown = false;
            }
        }
        // The event always continues to super, so child views such as a detail view still receive
        // the key.
        return super.dispatchKeyEvent(event);
    }

    /**
     * 購入履歴画面独自のKeyCode動作を行う。
     * @return 処理有無
     */
    public boolean onBackKey() {
        // The RETURN action event is sent to a top detail view before anything else, so it is sent
        // even when that view then consumes back itself.
        if (this.getChildCount() > 0) {
            // コンテンツ詳細画面表示中に戻るキーが押された場合の処理
            View childView = this.getChildAt(this.getChildCount() - 1);
            if (childView != null && childView instanceof ContentsDetailView) {
                ((ContentsDetailView)childView).sendActionEvent(AdjustAnalyticsAction.ActionType.RETURN);
            }
        }

        // The mode is read before needsBackKey so the switch below uses the same value that was
        // checked.
        PurchaseHistoryViewMode mode = this.mode;
        if (!this.needsBackKey()) {
            // Returning false leaves the back key to the caller.
            return false;
        }
        switch (mode) {
            case VIEW_MODE_NORMAL:
                View removeContentsDetailView = this.getChildAt(this.getChildCount() - 1);
                // A top detail view gets the first chance to consume back; if it does, nothing is
                // removed from the stack.
                if (removeContentsDetailView instanceof ContentsDetailView
                        && ((ContentsDetailView) removeContentsDetailView).handleBackPress()) {
                    return true;
                }
                AnimationUtils.resetAnimation(removeContentsDetailView);
                // Removes the top child; needsBackKey already ensured more than one child, so the
                // base layout at index 0 is never removed here.
                this.removeViewAt(this.getChildCount() - 1);

                // The new top is either the base layout or an earlier detail view, hidden when the
                // removed view was pushed; it is reset, shown and brought to front.
                View topView = this.getChildAt(this.getChildCount() - 1);
                AnimationUtils.resetAnimation(topView);
                topView.setVisibility(VISIBLE);
                topView.bringToFront();
                break;

            case VIEW_MODE_DELETE:
                // Leaving delete mode by back passes false for isChangeMode, while
                // cancelModeListener passes true for the same change.
                this.changeMode(PurchaseHistoryViewMode.VIEW_MODE_NORMAL, false);
                break;
            default:
                Log.e("PUBLIS", "PurchaseHistoryView :onBackKeyByMode mode unknown");
                return false;
        }
        // Reached only after a detail view was popped or delete mode was left.
        return true;
    }

    /**
     * 購入履歴画面OnPause時処理
     */
    public void onPause() {
        // Lifecycle calls are forwarded only to a detail view that is on top; views below it
        // receive nothing.
        View topMostView = this.getChildAt(this.getChildCount() - 1);
        if (topMostView instanceof ContentsDetailView) {
            ((ContentsDetailView)topMostView).onPause();
        }
        // The screen pause is tracked whether or not a detail view is open.
        KarteConfig.action.trackScreenPause(this.context, "purchase", "購入履歴");
    }

    /**
     * 購入履歴画面OnResume時処理
     */
    public void onResume() {
        // Same forwarding rule as onPause, without any tracking.
        View topMostView = this.getChildAt(this.getChildCount() - 1);
        if (topMostView instanceof ContentsDetailView) {
            ((ContentsDetailView)topMostView).onResume();
        }
    }

    /**
     * コンストラクタ
     *
     * @param context View生成に使用するContext
     */
    public PurchaseHistoryView(Context context) {
        super(context);

        // The tab chosen here is overwritten by initView, which selects the coin-history tab at
        // the end; the same holds for the other two constructors.
        this.tab = PurchaseHistoryViewTab.PURCHASE_HISTORY_TAB;
        this.initView(context);
    }

    /**
     * コンストラクタ
     *
     * @param context View生成に使用するContext
     * @param attrs XMLから読み込んだ属性
     */
    public PurchaseHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.tab = PurchaseHistoryViewTab.PURCHASE_HISTORY_TAB;
        this.initView(context);
    }

    /**
     * コンストラクタ
     *
     * @param context View生成に使用するContext
     * @param attrs XMLから読み込んだ属性
     * @param defStyle スタイル定数
     */
    public PurchaseHistoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.tab = PurchaseHistoryViewTab.PURCHASE_HISTORY_TAB;
        this.initView(context);
    }

    /**
     * タブをタッチした時の動作
     *
     * @param tab タブの種類
     */
    private void setTab(PurchaseHistoryViewTab tab) {
        // Exactly one content pane becomes visible and only its indicator gets the selected color;
        // the other two get the base color.
        if (tab == PurchaseHistoryViewTab.PURCHASE_COIN_HISTORY_TAB) {
            this.coinHistoryContent.setVisibility(VISIBLE);
            this.subscriptionContent.setVisibility(GONE);
            this.historyContent.setVisibility(GONE);
            this.coinTabIndicator.setBackgroundResource(R.color.purchase_history_selected_tab_bar_color);
            this.subscriptionTabIndicator.setBackgroundResource(R.color.purchase_history_tab_bar_base_color);
            this.historyTabIndicator.setBackgroundResource(R.color.purchase_history_tab_bar_base_color);
            this.coinHistoryContent.requestFocus();
        } else if (tab == PurchaseHistoryViewTab.PURCHASE_HISTORY_TAB) {
            this.coinHistoryContent.setVisibility(GONE);
            this.subscriptionContent.setVisibility(GONE);
            this.historyContent.setVisibility(VISIBLE);
            this.coinTabIndicator.setBackgroundResource(R.color.purchase_history_tab_bar_base_color);
            this.subscriptionTabIndicator.setBackgroundResource(R.color.purchase_history_tab_bar_base_color);
            this.historyTabIndicator.setBackgroundResource(R.color.purchase_history_selected_tab_bar_color);
            this.historyContent.requestFocus();
        } else {
            this.coinHistoryContent.setVisibility(GONE);
            this.subscriptionContent.setVisibility(VISIBLE);
            this.historyContent.setVisibility(GONE);
            this.coinTabIndicator.setBackgroundResource(R.color.purchase_history_tab_bar_base_color);
            this.subscriptionTabIndicator.setBackgroundResource(R.color.purchase_history_selected_tab_bar_color);
            this.historyTabIndicator.setBackgroundResource(R.color.purchase_history_tab_bar_base_color);
            this.subscriptionContent.requestFocus();
        }
        // The stored tab decides in changeMode and updateTitleBar whether header buttons are
        // shown.
        this.tab = tab;
    }

    /**
     * 初期化処理
     *
     * @param context Viewの基になるもの
     */
    private void initView(Context context) {
        // Contextを保持する
        this.context = context;

        // レイアウトファイル読み込み
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added with MATCH_PARENT, so it becomes child 0, the
        // base that the back-key stack never pops.
        View contentView = mInflater.inflate(R.layout.purchase_history_view, null);
        this.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Making the view focusable and requesting focus lets dispatchKeyEvent receive the back
        // key.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();

        // The dimensions are read in pixels and divided by scaledDensity, giving sp values for
        // Button.setTextSize. Example: 42 px at scaledDensity 3.0 gives 14; 40 px gives 13.33,
        // truncated to 13 by intValue.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        Resources resources = context.getResources();
        float dimension = resources.getDimension(R.dimen.purchase_history_text_size_btn_finish_download);
        this.finishDownloadTextSize = Float.valueOf(dimension / metrics.scaledDensity).intValue();
        dimension = resources.getDimension(R.dimen.purchase_history_text_size_btn_download);
        this.downloadTextSize = Float.valueOf(dimension / metrics.scaledDensity).intValue();
        dimension = resources.getDimension(R.dimen.purchase_history_text_size_btn_downloading);
        this.downloadingTextSize = Float.valueOf(dimension / metrics.scaledDensity).intValue();

        // The field is set only after the inflated layout has been added, and observers treat a
        // null contentView as detached.
        this.contentView = contentView;

        // Progress shown in setManagers while the contents list is still updating, and faded out
        // when the full list arrives.
        this.titleProgress = (CustomProgressBarLayout)contentView.findViewById(R.id.purchase_history_title_progress);

        this.historyList = (ListView)this.contentView.findViewById(R.id.purchase_history_list);
        // The purchase list starts visible; createAdapter later calls setErrorVisible to swap it
        // with errorText when empty.
        this.historyList.setVisibility(View.VISIBLE);
        if (this.historyList != null) {
            this.historyList.setFastScrollEnabled(false);
        } else {
            Log.e("PUBLIS", "PurchaseHistoryView :disableFastScrollOf listView is not expected one.");
        }

        this.errorText = (TextView)this.contentView.findViewById(R.id.purchase_history_error_text);
        // Hidden until an empty adapter is built.
        this.errorText.setVisibility(View.GONE);

        this.titleText = (TextView)this.contentView.findViewById(R.id.purchase_history_title);
        this.editButton = (Button)this.contentView.findViewById(R.id.purchase_history_top_btn_edit);
        // The edit and delete buttons start hidden; updateTitleBar chooses which one appears in
        // the purchase-history tab.
        this.editButton.setVisibility(View.GONE);
        this.deleteButton = (Button)this.contentView.findViewById(R.id.purchase_history_top_btn_delete);
        this.deleteButton.setVisibility(View.GONE);

        // Views for the three tab headers, their indicators and their content panes, all read by
        // setTab.
        this.coinHistoryContent = contentView.findViewById(R.id.purchase_coin_history_tabcontent);
        this.coinTabIndicator = contentView.findViewById(R.id.purchase_coin_history_linetab_seleted);
        coinTab = contentView.findViewById(R.id.purchase_coin_history_tab);
        historyTabIndicator = contentView.findViewById(R.id.purchase_history_linetab_seleted);
        subscriptionContent = contentView.findViewById(R.id.purchase_history_subscription_tabcontent);
        subscriptionTabIndicator = contentView.findViewById(R.id.subscription_linetab_seleted);
        historyTab = contentView.findViewById(R.id.purchase_history_tab);
        subscriptionTab = contentView.findViewById(R.id.subscription_tab);
        historyContent = contentView.findViewById(R.id.purchase_history_tabcontent);

        // contentView was assigned from the inflated layout above, and the coin tab is wired only
        // while it is present; otherwise the coin pane and tab are hidden.
        if (this.contentView != null) {
            this.coinTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PurchaseHistoryView.this.setTab(PurchaseHistoryViewTab.PURCHASE_COIN_HISTORY_TAB);
                }
            });
            coinHistoryList = (ProgressListView)this.contentView.findViewById(R.id.purchase_coin_history_list);
            CoinInfoView coinInfoView = (CoinInfoView)this.contentView.findViewById(R.id.coin_balance_view);
            // Message the list shows when loadMore reports a failed add through
            // onAddResult(false).
            coinHistoryList.setErrorMessageForFailToAddItem(getResources().getString(R.string.connect_error_msg));
            coinHistoryList.setAddListItemListener(this);
            // The list's own footer progress is turned off; coinTitleProgress is shown instead at
            // the start of loadMore and hidden when its response is handled.
            coinHistoryList.setUseFooterProgressBar(false);

            coinTitleProgress = (CustomProgressBarLayout) this.contentView.findViewById(R.id.purchase_coim_history_title_progress);
            // INVISIBLE rather than GONE keeps the progress bar's space in the layout.
            coinTitleProgress.setVisibility(View.INVISIBLE);
            coinErrorText = (TextView) this.contentView.findViewById(R.id.purchase_coin_history_error_text);
            coinOfflineErrorText = (TextView) this.contentView.findViewById(R.id.coin_purchase_history_offline_error_text);
            // When offline at construction the state is set before updateCoinViews, so the offline
            // text appears instead of an empty coin list.
            if (MGConnectionManager.isNetworkOffline()) {
                this.coinAddStatus = CoinHistoryAddStatus.FAILD_OFFLINE_FROM_THE_BEGINNING;
            }
            this.updateCoinViews();

            //coinHistoryListにAdapterをセットする。
            coinAdapter = new PurchaseCoinHistoryAdapter(context);
            // The coin adapter starts empty; entries arrive only through loadMore's addDataList.
            coinHistoryList.setAdapter(coinAdapter);
        } else {
            coinHistoryContent.setVisibility(View.GONE);
            coinTab.setVisibility(View.GONE);
        }

        // The subscription tab and pane are hidden here and no listener is attached to the tab.
        subscriptionContent.setVisibility(View.GONE);
        subscriptionTab.setVisibility(View.GONE);

        this.historyTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseHistoryView.this.setTab(PurchaseHistoryViewTab.PURCHASE_HISTORY_TAB);
            }
        });
        // The coin-history tab is selected initially, whatever tab the constructor stored.
        this.setTab(PurchaseHistoryViewTab.PURCHASE_COIN_HISTORY_TAB);

        this.titleText = null;
        this.editButton = null;
        this.deleteButton = null;
    }

    /**
     * Enters delete mode without a reload, passing false for isChangeMode.
     */
    private final View.OnClickListener editModeListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            PurchaseHistoryView.this.changeMode(PurchaseHistoryViewMode.VIEW_MODE_DELETE, false);
        }
    };

    /**
     * Returns to normal mode with isChangeMode true, so the adapter is told the change comes with
     * a reload.
     */
    private final View.OnClickListener cancelModeListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            PurchaseHistoryView.this.changeMode(PurchaseHistoryViewMode.VIEW_MODE_NORMAL, true);
        }
    };

    /**
     * 表示モードを変更する
     *
     * @param mode 変更後の表示モード
     * @param isChangeMode モード変更によるリロード
     */
    public void changeMode(PurchaseHistoryViewMode mode, boolean isChangeMode) {
        // The adapter decides whether the mode change is accepted; only then is the mode stored
        // and the header and rows refreshed, otherwise nothing changes.
        if (this.adapter.applyViewMode(mode, isChangeMode)) {
            this.mode = mode;

            // 購入履歴タブ以外の時の画面
            if (this.tab != PurchaseHistoryViewTab.PURCHASE_HISTORY_TAB) {
                // ヘッダのボタンを非表示に。
                this.editButton.setVisibility(View.GONE);
                this.deleteButton.setVisibility(View.GONE);
                this.titleText.setText(R.string.purchase_history_title);
            } else {
                this.updateTitleBar();
            }
            // Forces rows to be rebound so they take the new mode's layout through
            // arrangeViewByMode.
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Created with no arguments, so it runs on the Looper of the thread that constructs the view;
     * every row update is funnelled here, whichever thread the observers fire on.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // obj is the HistoryItem given to sendItemMessage or obtainMessage.
            PurchaseHistoryAdapter.HistoryItem item = (PurchaseHistoryAdapter.HistoryItem)msg.obj;
            //PurchaseHistoryアダプターから何番目にitemがあるか検索する。
            int positionInListView = PurchaseHistoryView.this.adapter.indexOfItem(item);
            View viewOfListView = null;
            if (positionInListView >= 0) {
                //見つかった場合は、該当するViewをlistViewの子Viewから取得する
                viewOfListView = PurchaseHistoryView.this.historyList.getChildAt(positionInListView - PurchaseHistoryView.this.historyList.getFirstVisiblePosition());
            }

            // Maps what back to the constant with that ordinal, falling back to INIT when no
            // constant matches.
            ContentLvItemState condition = ContentLvItemState.CONTENT_LVITEM_STATE_INIT;
            for (ContentLvItemState value : ContentLvItemState.values()) {
                if (value.ordinal() == msg.what) {
                    condition = value;
                    break;
                }
            }
            //アイテムの状態を反映させる
            PurchaseHistoryView.this.setListViewItemState(viewOfListView, item, condition);
        }
    };

    public void setManagers(MGPurchaseContentsManager _cmgr, MGDatabaseManager _dbmgr, MGFileManager _fmgr, MGDownloadServiceManager _dmgr,
                            SyncManager syncManager, CoinManager coinManager) {
        if (_cmgr == null || _dbmgr == null || _fmgr == null || _dmgr == null || coinManager == null) {
            new NullPointerException("PurchaseHistoryView :setManager()");
        }
        // The managers are stored before the observer is registered, since its callbacks and the
        // list build read them.
        this.contentsManager = _cmgr;
        this.databaseManager = _dbmgr;
        this.fileManager = _fmgr;
        this.downloadServiceManager = _dmgr;
        this.syncManager = syncManager;
        this.coinManager = coinManager;

        // The observer is registered before the list is read, so status changes arriving during
        // the build are not lost.
        this.contentsManager.addObserver(this.contentsObserver);

        // When no update is running the adapter is built now; otherwise only the progress is shown
        // and the CONTENTS_LIST_RECEIVED notification with hasMore false builds it later.
        if (!this.contentsManager.isUpdatingContents()) {
            this.contentsManager.runOnContentsList(this.listOperationRunner);
        } else {
            this.titleProgress.fadeIn();
        }
    }

    private final Observer contentsObserver = new Observer(){
        /* (非 Javadoc)
         * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
         */
        @Override
        public void update(Observable observable, Object event) {
            MGContentsManager _cmgr;
            PurchaseHistoryAdapter _alstadapter;
            CustomProgressBarLayout _tprogress;
            CustomProgressBarLayout _fprogress;
            ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)event;
            // The fields are copied under the lock and used after it is released, so work below
            // runs on a snapshot taken while the view was attached.
            synchronized(PurchaseHistoryView.this.lock) {
                if (PurchaseHistoryView.this.contentView == null) {
                    return;
                }
                _cmgr = PurchaseHistoryView.this.contentsManager;
                _alstadapter = PurchaseHistoryView.this.adapter;
                _tprogress = PurchaseHistoryView.this.titleProgress;
                _fprogress = PurchaseHistoryView.this.footerProgress;
            }
            // Status changes update single rows; list-received notifications rebuild the adapter
            // or drive the progress bar.
            if (notificationInfo.observerType == ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER) {
                if (_alstadapter == null) {
                    Log.w("PUBLIS", "PurchaseHistoryView :mListAdapter is null");
                    return;
                }
                String _contentsId = notificationInfo.contentsStatusInfo.contentsKey;
                // The row is located by the contents key of the notification; null means the item
                // is not currently listed.
                PurchaseHistoryAdapter.HistoryItem item = _alstadapter.findItem(_contentsId);
                MGOnlineContentsListItem _contentsItem = null;
                if (item != null) {
                    _contentsItem = MGContentsManager.findItem(item.contentsId);
                }
                // First branch: every status other than CONTENTS_DOWNLOADING and
                // PURCHASED_AND_NODOWNLOADED.
                if (notificationInfo.contentsStatusInfo.contentsStatus != ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING
                        && notificationInfo.contentsStatusInfo.contentsStatus != ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED) {
                    // For an item not yet listed, a row is added only if it is purchased, has an
                    // available date and no parent id.
                    if (_contentsItem == null) {
                        _contentsItem = MGContentsManager.findItem(_contentsId);
                        if (_contentsItem != null) {
                            if (_contentsItem.isPurchased()
                                    && _contentsItem.getAvailableDate() != null
                                    && !_contentsItem.hasParentId()
                            ) {
                                // The new row goes out as ADD_ITEM; handleMessage finds no
                                // position for it, so setListViewItemState receives a null view
                                // and appends the item to the adapter.
                                PurchaseHistoryAdapter.HistoryItem newItem = new PurchaseHistoryAdapter.HistoryItem(_contentsId, "PARENT_ID_NONE");
                                PurchaseHistoryView.this.sendItemMessage(newItem, ContentLvItemState.CONTENT_LVITEM_ADD_ITEM);
                            }
                        }
                    } else {
                        // A listed item gets its state recomputed from the contents status and
                        // button status.
                        PurchaseHistoryView.ContentLvItemState state = PurchaseHistoryView.this.resolveItemState(_contentsItem);
                        if (notificationInfo.contentsStatusInfo.contentsStatus == ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED){
                            // itemが購読終了済みなら一覧から消す
                            if(!_contentsItem.isPurchased()
                                || _contentsItem.getAvailableDate() == null) {
                                // When the status is NOPURCHASED_NODOWNLOADED and the item is no
                                // longer purchased or has no available date, the row is removed
                                // instead of re-rendered.
                                state = ContentLvItemState.CONTENT_LVITEM_REMOVE_ITEM;
                            }
                        }
                        PurchaseHistoryView.this.sendItemMessage(item, state);
                    }
                    return;
                } else if (_contentsItem == null) {
                    _contentsItem = MGContentsManager.findItem(_contentsId);
                    if (_contentsItem != null) {
                        if (_contentsItem.isPurchased()
                                && _contentsItem.getAvailableDate() != null
                                && !_contentsItem.hasParentId()
                        ) {
                            PurchaseHistoryAdapter.HistoryItem newItem = new PurchaseHistoryAdapter.HistoryItem(_contentsId, "PARENT_ID_NONE");
                            PurchaseHistoryView.this.sendItemMessage(newItem, ContentLvItemState.CONTENT_LVITEM_ADD_ITEM);
                        }
                    }
                    return;
                } else if(notificationInfo.contentsStatusInfo.contentsStatus != ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED){
                    return;
                }
                // Reached only for a listed item whose status is PURCHASED_AND_NODOWNLOADED.
                PurchaseHistoryView.this.sendItemMessage(item, PurchaseHistoryView.this.resolveItemState(_contentsItem));
            } else if (notificationInfo.observerType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                // When the list is complete the adapter is rebuilt from the whole list and the
                // progress fades out; a partial list from cache only fades the progress in.
                if (!notificationInfo.contentsListReceivedInfo.hasMore) {
                    _cmgr.runOnContentsList(PurchaseHistoryView.this.listOperationRunner);
                    _tprogress.fadeOut();
                } else if (notificationInfo.contentsListReceivedInfo.fromCache) {
                    _tprogress.fadeIn();
                }
            }
        }
    };

    /**
     * Receives the manager's full contents list and hands it to createAdapter, returning its code,
     * which is 0 in the shown code.
     */
    private final MGContentsManager.ContentsListOperationRunner listOperationRunner = new MGContentsManager.ContentsListOperationRunner(){
        @Override
        public int run(List<MGOnlineContentsListItem> contentsList) {
            // 購入履歴画面のコンテンツ一覧に対して表示コンテンツを更新する
            return PurchaseHistoryView.this.createAdapter(contentsList);
        }
    };

    private final MGTaskManager.ConnectionNotifyListener connectionListener = new MGTaskManager.ConnectionNotifyListener(){

        // Handles connection results of a download started from a row; returns false when the view
        // has been detached, when the row or contents item can no longer be found, or when
        // look-inside is active.
        @Override
        public boolean onNotify(int funcId, int result, String contentsId, MGLightContentsListItem item, List<SubContent> addontItems) {
            PurchaseHistoryAdapter _alstadapter;
            synchronized(PurchaseHistoryView.this.lock) {
                if (PurchaseHistoryView.this.contentView == null) {
                    return false;
                }
                _alstadapter = PurchaseHistoryView.this.adapter;
            }
            PurchaseHistoryAdapter.HistoryItem _item = _alstadapter.findItem(contentsId);
            if (_item == null) {
                return false;
            }
            MGOnlineContentsListItem _citem = MGContentsManager.findItem(_item.contentsId);
            if (_citem == null) {
                return false;
            }
            if (_citem.isLookInsideActive()) {
                return false;
            }
            boolean ret = true;
            // Result 0 returns false; result -11 shows the suspended-download alert and returns
            // true; every other result returns true.
            switch (result) {
                case 0:
                    ret = false;
                    break;
                case -11:
                    showAlert(R.string.suspend_download_will_retry_when_upconnoction);
                    break;
            }
            return ret;
        }
    };

    /**
     * Forwards download progress for listed items whose status is CONTENTS_DOWNLOADING,
     * CONTENTS_PROGRESSIVE_DOWNLOADING or LOOKINSIDE_PROGRESSIVE_DOWNLOADING; other statuses are
     * ignored.
     */
    private final Observer downloadObserver = new Observer(){
        @Override
        public void update(Observable o, Object arg) {
            PurchaseHistoryAdapter _alstadapter;
            synchronized(PurchaseHistoryView.this.lock) {
                if (PurchaseHistoryView.this.contentView == null) {
                    return;
                }
                _alstadapter = PurchaseHistoryView.this.adapter;
            }
            ObserverNotificationInfo.DownloadingInfo _dinfo = ((ObserverNotificationInfo)arg).downloadingInfo;
            if (_dinfo == null) {
                return;
            }
            PurchaseHistoryAdapter.HistoryItem item = _alstadapter.findItem(_dinfo.contentsId);
            if (item == null) {
                return;
            }
            MGOnlineContentsListItem _citem = MGContentsManager.findItem(item.contentsId);
            if (_citem == null) {
                return;
            }
            if (_citem.getContentsStatusSafe() == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING
                    || _citem.getContentsStatusSafe() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING
                    || _citem.getContentsStatusSafe() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
                // Goes through the handler so the progress bar is updated on the handler's thread.
                PurchaseHistoryView.this.sendItemMessage(item, ContentLvItemState.CONTENT_LVITEM_STATE_INCREMENT_PROGRESS);
            }
        }
    };

    /** チェック表示を切り替えるリスナー */
    private final View.OnClickListener toggleListener = new View.OnClickListener(){
        // Expects the clicked view to be the row's check image; the adapter flips its checked
        // state.
        @Override
        public void onClick(View v) {
            PurchaseHistoryAdapter _adapter;
            _adapter = PurchaseHistoryView.this.adapter;
            _adapter.toggleCheck((ImageView)v);
        }
    };

    /** 購入履歴画面タイトルバーを更新する */
    private void updateTitleBar() {
        // 購入履歴タブ以外の時の画面
        if (this.tab != PurchaseHistoryViewTab.PURCHASE_HISTORY_TAB) {
            // ヘッダのボタンを非表示に。
            this.editButton.setVisibility(GONE);
            this.deleteButton.setVisibility(GONE);
            this.titleText.setText(R.string.purchase_history_title);
        } else {
            // In the purchase-history tab, normal mode shows the edit button and delete mode shows
            // the delete button with the selection title.
            switch(this.mode) {
                case VIEW_MODE_NORMAL:
                    this.editButton.setVisibility(VISIBLE);
                    this.deleteButton.setVisibility(GONE);
                    this.titleText.setText(R.string.purchase_history_title);
                    break;
                case VIEW_MODE_DELETE:
                    this.editButton.setVisibility(GONE);
                    this.deleteButton.setVisibility(VISIBLE);
                    this.titleText.setText(R.string.purchase_history_select_item);
                    break;
                default:
                    Log.e("PUBLIS", "PurchaseHistoryView :updateTitleBar mMode unknown");
            }
        }
    }
    /**
     * 購入履歴リスト一件それぞれに割り当てられるリスナー
     */
    private final View.OnClickListener downloadClickListener = new View.OnClickListener(){
        /* (非 Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(final View v) {
            // The button is disabled at once so repeated taps return early; it is re-enabled by
            // the dialog result or when a later render sets the row to INIT or FIND_UPDATE.
            final Button button = (Button)v;
            // 連打抑止
            if (!button.isEnabled()) {
                return;
            }
            button.setEnabled(false);
            // tagとしてセットしていた HistoryItem を取得する
            final PurchaseHistoryAdapter.HistoryItem item = (PurchaseHistoryAdapter.HistoryItem)v.getTag();
            // The HistoryItem comes from the tag set in the OnGetViewListener of createAdapter.
            final MGOnlineContentsListItem contentsItem = MGContentsManager.findItem(item.contentsId);
            if (contentsItem == null){
                Log.w("PUBLIS", "PurchaseHistoryView :item is null");
                return;
            }

            // コンテンツのダウンロードに使う Runnable オブジェクト
            Runnable downloadRunner = new Runnable() {
                @Override
                public void run() {
                    if (StoreUtils.startDownload(
                            getContext(),
                            contentsItem,
                            PurchaseHistoryView.this.contentsManager,
                            PurchaseHistoryView.this.databaseManager,
                            PurchaseHistoryView.this.syncManager,
                            connectionListener,
                            new DownloadPlan(contentsItem.isLookInsideActive(), MGContentsManager.isViewableContent(contentsItem.contentsId), false),
                            false,
                            false,
                            PurchaseHistoryView.this.fileManager,
                            null,
                            true,
                            true,
                            null,
                            MGPurchaseContentsManager.PurchaseProcess.NORMAL)) {
                        PurchaseHistoryView.this.handler.sendMessage(
                                PurchaseHistoryView.this.handler.obtainMessage(ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD.ordinal(), item));
                    }
                }
            };
            // The update warning appears only for a row resolving to FIND_UPDATE while the
            // confirmation setting has never been stored.
            ContentLvItemState state = PurchaseHistoryView.this.resolveItemState(contentsItem);
            String warningAlreadyConfirmed = PurchaseHistoryView.this.databaseManager.getSettingValue("CONTENT_UPDATE_WARNING_ALREADY_CONFIRMED");
            if (warningAlreadyConfirmed == null && state == ContentLvItemState.CONTENT_LVITEM_FIND_UPDATE) {
                // 更新ダウンロードの場合、警告のメッセージダイアログをメインスレッドで表示する。
                PurchaseHistoryView.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both buttons re-enable the download button; only the left button stores
                        // the confirmation and queues the download, and cancel is treated like the
                        // right button.
                        MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {

                            @Override
                            public void onResult(boolean isLeftBtn) {
                                // ボタン連打抑止の解除
                                button.setEnabled(true);
                                if (!isLeftBtn) {
                                    // (右)キャンセルボタン
                                    // なにもしない
                                    return;
                                }
                                // (左)OKボタン
                                // 確認済の情報をDBに記録し、コンテンツのダウンロードを開始する
                                PurchaseHistoryView.this.databaseManager.setSettingValue("CONTENT_UPDATE_WARNING_ALREADY_CONFIRMED", "true");
                                // Once the value is stored, later update downloads skip the dialog
                                // and go straight to the runner.
                                PurchaseHistoryView.this.handler.post(downloadRunner);
                            }

                            @Override
                            public void onCancel() {
                                onResult(false);
                            }
                        };
                        MGDialogManager.showTwinButtonDialogWithOptions(
                                getContext(),
                                getResources().getString(R.string.contents_update_waring),
                                getResources().getString(R.string.reader_ok),
                                getResources().getString(R.string.reader_cancel),
                                true,
                                true,
                                listener
                        );
                    }
                });
            } else {
                // いつもはここのRunnableを呼ぶだけ。
                PurchaseHistoryView.this.handler.post(downloadRunner);
            }
        }
    };

    /** Adapterを生成してListViewにセットし、各アイテムのボタンの状態を反映するリスナーを登録する
     * @param items 表示データリスト
     * @return エラーコード
     */
    private int createAdapter(Collection<MGOnlineContentsListItem> items) {
        List<PurchaseHistoryAdapter.HistoryItem> cachedList = new ArrayList<>();
        //adapter生成
        PurchaseHistoryAdapter _adapter = new PurchaseHistoryAdapter(this.getContext(), items, this);
        this.adapter = _adapter;
        // An empty adapter swaps the list for the error text before the list receives it.
        PurchaseHistoryView.this.setErrorVisible((_adapter.getCount() == 0));
        this.historyList.setAdapter(_adapter);

        // Row clicks open a detail view through onItemClick.
        this.historyList.setOnItemClickListener(this);

        _adapter.notifyDataSetChanged();
        // Each time a row view is bound, its download button gets the shared listener and the
        // HistoryItem as tag, and the row is rendered from the current contents state.
        this.adapter.setOnGetViewListener(new PurchaseHistoryAdapter.OnGetViewListener(){
            @Override
            public void onGetView(int position, View view) {
                PurchaseHistoryAdapter.HistoryItem item = (PurchaseHistoryAdapter.HistoryItem)PurchaseHistoryView.this.adapter.getItem(position);
                if (item == null) {
                    return;
                }
                Button button = (Button)view.findViewById(R.id.purchase_history_item_btn_download);
                button.setOnClickListener(PurchaseHistoryView.this.downloadClickListener);
                button.setTag(item);

                MGOnlineContentsListItem _citem = MGContentsManager.findItem(item.contentsId);
                if (_citem == null) {
                    // Without a contents item the button keeps its listener and tag but the row
                    // state is not rendered.
                    return;
                }
                PurchaseHistoryView.this.setListViewItemState(view, item, PurchaseHistoryView.this.resolveItemState(_citem));
            }
        });
        // No error path exists here, so the code passed back through listOperationRunner is 0.
        return 0;
    }

    /**
     * 一覧とエラー表示を切り替える。
     * @param isError エラー表示にするならtrue
     */
    private void setErrorVisible(boolean isError){
        // The list and the error text are always set opposite to each other.
        if (isError) {
            PurchaseHistoryView.this.historyList.setVisibility(View.GONE);
            PurchaseHistoryView.this.errorText.setVisibility(View.VISIBLE);
        } else {
            PurchaseHistoryView.this.historyList.setVisibility(View.VISIBLE);
            PurchaseHistoryView.this.errorText.setVisibility(View.GONE);
        }
    }

    /**
     * メッセージダイアログを表示する。(非同期)
     * @param message 表示する文字列のリソースID
     */
    private void showAlert(int message) {
        // The strings are resolved on the calling thread, and the dialog itself is posted to the
        // handler's thread.
        final String _message = this.getResources().getString(message);
        final String _ok = this.getContext().getResources().getString(R.string.purchase_history_btn_ok);
        this.handler.post(new Runnable(){
            @Override
            public void run() {
                MGDialogManager.showMessageDialog(PurchaseHistoryView.this.getContext(), _message, _ok, null);
            }
        });
    }

    /**
     * Handlerに対しタスクの追加を行う
     * @param item 変化したコンテンツアイテム
     * @param state 当該コンテンツの変化後状態のEnum
     */
    private void sendItemMessage(PurchaseHistoryAdapter.HistoryItem item, ContentLvItemState state) {
        // The ordinal travels as what and the row as obj; handleMessage undoes this pairing.
        this.handler.sendMessage(this.handler.obtainMessage(state.ordinal(), item));
    }

    /**
     * 一覧のアイテムに状態を反映する
     * @param viewOfListView 該当アイテムのView(表示されていなければnull)
     * @param item 対象のアイテム
     * @param state 反映する状態
     */
    private void setListViewItemState(View viewOfListView, PurchaseHistoryAdapter.HistoryItem item, ContentLvItemState state) {
        // The contents item is looked up fresh at render time; if it is gone, nothing is rendered
        // and no state is recorded.
        MGOnlineContentsListItem contentsItem = MGContentsManager.findItem(item.contentsId);
        if (contentsItem == null) {
            Log.w("PUBLIS", "PurchaseHistoryView :(setListViewItemState)MGOnlineContentsListItem is null");
            return;
        }
        // With no visible row view only ADD_ITEM acts; any other state for an off-screen row is
        // just recorded in itemStates below.
        if (viewOfListView == null) {
            // コンテンツ一覧項目の追加
            if (state == ContentLvItemState.CONTENT_LVITEM_ADD_ITEM) {
                // 一覧にコンテンツを追加
                this.adapter.addContent(contentsItem);
                this.adapter.notifyDataSetChanged();
                // 最初の1件ならエラー表示を消す
                if (this.adapter.getCount() <= 1) {
                    this.setErrorVisible(false);
                }
            }
        } else {
            // ProgressBar を該当Viewから取得する
            ProgressBar pgb = (ProgressBar)viewOfListView.getTag(R.id.purchase_history_tag_contents_progressbar);
            Button btn = (Button)viewOfListView.getTag(R.id.purchase_history_tag_contents_button);
            // テキストの価格領域
            TextView textPriceDateView = (TextView)viewOfListView.getTag(R.id.purchase_history_tag_contents_textview_price_date);
            // コインアイコン領域
            ImageView imgCoinView = (ImageView)viewOfListView.getTag(R.id.purchase_history_tag_contents_textview_coin_icon);

            // 前回の状態がダウンロード進行中なら、現在のコンテンツ状態から状態を決め直す
            if (PurchaseHistoryView.itemStates.containsKey(contentsItem.contentsId)){
                ContentLvItemState _tempState = PurchaseHistoryView.itemStates.get(contentsItem.contentsId);
                if (_tempState == ContentLvItemState.CONTENT_LVITEM_STATE_INCREMENT_PROGRESS){
                    ContentsStatus contentsStatus = contentsItem.getContentsStatusSafe();
                    // Downloading, queued or notify-waiting statuses keep the row in progress;
                    // example: a recorded INCREMENT_PROGRESS with status CONTENTS_DOWNLOAD_QUEUING
                    // stays INCREMENT_PROGRESS.
                    if (contentsStatus == ContentsStatus.CONTENTS_DOWNLOADING
                            || contentsStatus == ContentsStatus.LOOKINSIDE_DOWNLOADING
                            || contentsStatus == ContentsStatus.CONTENTS_DOWNLOAD_QUEUING
                            || contentsStatus == ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING
                            || contentsStatus == ContentsStatus.DOWNLOAD_NOTIFY_WAITING
                            || contentsStatus == ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING
                            || contentsStatus == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING
                            || contentsStatus == ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
                        state = ContentLvItemState.CONTENT_LVITEM_STATE_INCREMENT_PROGRESS;
                    } else if (contentsStatus != ContentsStatus.NOPURCHASED_NODOWNLOADED
                            && contentsStatus != ContentsStatus.PURCHASED_AND_NODOWNLOADED) {
                        // 状態としてダウンロード終了にする
                        state = ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD;
                    } else {
                        state = ContentLvItemState.CONTENT_LVITEM_STATE_INIT;
                    }
                }
            }
            switch (state) {
                case CONTENT_LVITEM_STATE_INIT:
                case CONTENT_LVITEM_FIND_UPDATE:
                    // pgb を隠す
                    // 価格/更新日 を表示
                    // btn の色、表記を変える(ダウンロードボタンまたは更新ボタン)
                    // btn をクリック可能に
                    pgb.setVisibility(View.INVISIBLE);
                    textPriceDateView.setVisibility(View.VISIBLE);
                    contentsItem.isPayable();
                    btn.setEnabled(true);
                    if (state == ContentLvItemState.CONTENT_LVITEM_FIND_UPDATE) {
                        btn.setBackgroundResource(R.drawable.ibbutton_read);
                        btn.setText(R.string.button_update);
                    } else {
                        btn.setBackgroundResource(R.drawable.ibbutton_purchase);
                        btn.setText(R.string.purchase_history_item_btn_download);
                    }
                    btn.getBackground().mutate().setAlpha(255);
                    btn.setTextSize(this.downloadTextSize);
                    break;
                case CONTENT_LVITEM_STATE_READY_TO_DOWNLOAD:
                case CONTENT_LVITEM_STATE_WAITING:
                    // pgb を表示する + 進捗度を設定
                    // 価格/更新日 を隠す
                    // btn の色、表記をダウンロード中の表示に変える
                    // btn をクリック不可に
                    pgb.setVisibility(View.VISIBLE);
                    // The progress value comes from the contents item rather than from the
                    // message.
                    pgb.setProgress(contentsItem.getDownloadProgress());

                    textPriceDateView.setVisibility(View.INVISIBLE);
                    if (contentsItem.isPayable()){
                        imgCoinView.setVisibility(View.INVISIBLE);
                    }
                    btn.setEnabled(false);
                    btn.setBackgroundResource(R.drawable.ibbutton_purchase);
                    // Alpha 100 dims the disabled button.
                    btn.getBackground().mutate().setAlpha(100);
                    if (state == ContentLvItemState.CONTENT_LVITEM_STATE_WAITING) {
                        btn.setText(R.string.purchase_history_item_btn_wating_download);
                    } else {
                        btn.setText(R.string.purchase_history_item_btn_downloading);
                    }
                    btn.setTextSize(this.downloadingTextSize);
                    // Rendering a row as downloading or waiting registers the download observer so
                    // progress messages follow.
                    this.downloadServiceManager.addObserver(this.downloadObserver);
                    break;
                case CONTENT_LVITEM_STATE_INCREMENT_PROGRESS:
                    // 進捗度のみ更新する
                    if (PurchaseHistoryView.itemStates.containsKey(contentsItem.contentsId)) {
                        if (PurchaseHistoryView.itemStates.get(contentsItem.contentsId) == ContentLvItemState.CONTENT_LVITEM_STATE_INCREMENT_PROGRESS) {
                            btn.setText(R.string.purchase_history_item_btn_downloading);
                            btn.setTextSize(this.downloadingTextSize);
                        }
                        pgb.setVisibility(View.VISIBLE);
                        textPriceDateView.setVisibility(View.INVISIBLE);
                        pgb.setProgress(contentsItem.getDownloadProgress());
                    }
                    break;
                case CONTENT_LVITEM_STATE_FINISH_DOWNLOAD:
                    // pgb を隠す
                    // 価格、更新日 を表示
                    // btn の色、表記をDL完了の表示に変える
                    // btn をクリック不可に
                    pgb.setVisibility(View.INVISIBLE);
                    // Progress is cleared to 0 so a later download starts from an empty bar.
                    pgb.setProgress(0);
                    textPriceDateView.setVisibility(View.VISIBLE);
                    contentsItem.isPayable();
                    btn.setEnabled(false);
                    btn.setBackgroundResource(R.drawable.ibbutton_already_bought);
                    btn.getBackground().mutate().setAlpha(100);
                    btn.setText(R.string.purchase_history_item_btn_complete_download);
                    btn.setTextSize(this.finishDownloadTextSize);
                    if (itemStates.containsKey(contentsItem.contentsId)) {
                        // The entry is removed here, but the put after the switch records
                        // FINISH_DOWNLOAD again.
                        itemStates.remove(contentsItem.contentsId);
                    }
                    break;
                case CONTENT_LVITEM_REMOVE_ITEM:
                    // データの削除
                    if (this.adapter.removeContents(contentsItem)) {
                        this.adapter.notifyDataSetChanged();
                        if (this.adapter.getCount() <= 0) {
                            this.setErrorVisible(true);
                        }
                    }
                    break;
                default:
                    break;
            }
            // 表示モードに合わせてボタンとチェックの表示をAdapterに整えさせる
            ImageView checkView =
                    (ImageView)viewOfListView.getTag(R.id.purchase_history_tag_contents_imageview_check);
            View buttonAreaView =
                    (View)viewOfListView.getTag(R.id.purchase_history_tag_contents_button_and_check);
            // The adapter sets the button and check visibility for the current mode on every
            // render, after the state branch.
            this.adapter.arrangeViewByMode(contentsItem, buttonAreaView, btn, checkView);
        }

        // Every call records the final state, including list edits such as ADD_ITEM and
        // REMOVE_ITEM, and isAllDownloaded depends on these entries.
        PurchaseHistoryView.itemStates.put(contentsItem.contentsId, state);
        // After a row settles on FINISH_DOWNLOAD or INIT, the download observer is removed once
        // every recorded item counts as downloaded.
        if (state == ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD
                || state == ContentLvItemState.CONTENT_LVITEM_STATE_INIT){
            if (this.isAllDownloaded()){
                this.downloadServiceManager.deleteObserver(this.downloadObserver);
            }
        }
    }

    /**
     * 表示の更新処理。当クラスでは何もしない。
     */
    public void refresh(){
    }

    /**
     * コンテンツ削除
     * @param checkedIds 選択されたアイテム
     */
    public void deleteContents(List<String> checkedIds) {
        // Without a contents manager, that is before setManagers or after detach, deletion is only
        // logged.
        if(this.contentsManager == null){
            Log.e("PUBLIS", "PurchaseHistoryView :deleteContents can't delete mCmgr == null");
            return;
        }
        // The task receives a one-element array holding null as its only parameter.
        new ContentsDeleteTaskOnPurchaseHistory(checkedIds).execute(new Void[]{null});
    }

    /**
     * コンテンツの状態から一覧アイテムの表示状態を決める。
     * @param item 対象のコンテンツ
     * @return 一覧アイテムの表示状態
     */
    private ContentLvItemState resolveItemState(MGOnlineContentsListItem item) {
        // INIT is the result for any button status not matched below.
        ContentLvItemState state = ContentLvItemState.CONTENT_LVITEM_STATE_INIT;
        // ボタン状態の序数で分岐する
        ContentsListStatus.ButtonStatus status = item.getButtonStatusRaw();
        // Branches on the ordinal of ButtonStatus, so reordering that enum changes this mapping: 0
        // to 2 give INIT, 3 gives READY_TO_DOWNLOAD, 5 gives FINISH_DOWNLOAD and 6 gives WAITING.
        switch (status.ordinal()) {
            case 0:
            case 1:
            case 2:
                state = ContentLvItemState.CONTENT_LVITEM_STATE_INIT;
                break;
            case 3:
                state = ContentLvItemState.CONTENT_LVITEM_STATE_READY_TO_DOWNLOAD;
                break;
            case 4:
                // Ordinal 4 counts as finished only for viewable contents still progressively
                // downloading, or contents with status PURCHASED_AND_DOWNLOADED; otherwise it
                // stays INIT.
                if (MGContentsManager.isViewableContent(item.contentsId)
                        && item.getContentsStatusSafe() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
                    state = ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD;
                } else if (item.getContentsStatusSafe() == ContentsStatus.PURCHASED_AND_DOWNLOADED) {
                    state = ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD;
                } else {
                    state = ContentLvItemState.CONTENT_LVITEM_STATE_INIT;
                }
                break;
            case 5:
                state = ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD;
                break;
            case 6:
                state = ContentLvItemState.CONTENT_LVITEM_STATE_WAITING;
                break;
            default:
                break;
        }
        // ダウンロード済みのコンテンツに更新があるかを判定する
        if (state == ContentLvItemState.CONTENT_LVITEM_STATE_FINISH_DOWNLOAD
                && item.getContentsStatusSafe() == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED){
            String version = "";
            // The stored version of a finished, fully downloaded item comes from its downloaded
            // record's display name and is compared with the current contents version; older means
            // an update exists. Without a downloaded record the state stays FINISH_DOWNLOAD.
            MGDownloadedContentsListItem downloadedItem = this.contentsManager.getDownloadedItem(item.contentsId);
            if (downloadedItem != null) {
                version = downloadedItem.getDisplayName();
                if (MGContentsManager.isVersionOlder(version, item.getContentVersion())){
                    state = ContentLvItemState.CONTENT_LVITEM_FIND_UPDATE;
                }
            }
        }
        return state;
    }

    /**
     * 購入履歴画面用のコンテンツ削除タスク
     */
    private class ContentsDeleteTaskOnPurchaseHistory extends ContentsDeleteTaskBase {
        /**
         * Passes this view's context, contents manager, the selected ids and the deleting message
         * to the base task.
         */
        public ContentsDeleteTaskOnPurchaseHistory(List<String> checkedIds) {
            super(PurchaseHistoryView.this.getContext(),
                    PurchaseHistoryView.this.contentsManager,
                    checkedIds,
                    getContext().getString(R.string.purchase_history_msg_deleting));
        }

        @Override
        public void onPostExecute(Boolean isSuccess) {
            // The base class's post-processing runs first; a failure dialog is added only when the
            // result is false.
            super.onPostExecute(isSuccess);

            if (!isSuccess) {
                Context context = PurchaseHistoryView.this.getContext();
                MGDialogManager.showCancelableMessageDialog(
                        context,
                        context.getString(R.string.purchase_history_msg_delete_fail),
                        context.getString(R.string.reader_ok),
                        true,
                        null);
            }
        }
    }

    /**
     * Read from the Runnable posted in loadMore to hide the coin progress once a response is
     * handled.
     */
    private CustomProgressBarLayout getCoinTitleProgress() {
        return coinTitleProgress;
    }

    /**
     * ProgressListView.AddListItemListenerからのインターフェースメソッド。金貨履歴を50件ずつ取得して追加する。
     * @param listener 追加結果の通知先
     */
    @Override
    public void loadMore(final ProgressListView.NotifyAddListItemResultListener listener) {
        // The coin progress is shown before the request and hidden in the posted Runnable whatever
        // the result is.
        coinTitleProgress.setVisibility(VISIBLE);
        // Requests up to 50 entries after lastCoinHistoryId, which is null on the first call.
        this.coinManager.getCoinHistories(null, 50, this.lastCoinHistoryId, new CoinManager.GetCoinHistoriesListener() {
            @Override
            public void onCoinHistories(final CoinManager.CoinManagerResponse response, CoinInfo coin, final List<CoinHistory> histories) {
                // The callback's result is posted to the handler so adapter and view changes run
                // on its thread.
                PurchaseHistoryView.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getCoinTitleProgress().setVisibility(INVISIBLE);
                        // Only RESULT_OK and RESULT_FAILED_HTTP_ERROR change the status; for any
                        // other result updateCoinViews still runs with the previous state.
                        switch (response.getResult()) {
                            case RESULT_OK:
                                coinAdapter.addDataList(histories);
                                //追加成功を知らせる。
                                if (listener != null) {
                                    // The list is told of the success before the paging state
                                    // below is updated.
                                    listener.onAddResult(true);
                                }
                                //ちゃんと追加出来た場合はエラーなし
                                if (coinAdapter.isEmpty()) {
                                    coinAddStatus = CoinHistoryAddStatus.NO_DATA;
                                } else {
                                    // A page shorter than the requested 50 means no more entries.
                                    // Example: 50 entries give CAN_BE_ADDED, then 12 give
                                    // All_ACQUIRED.
                                    if (histories.size() < 50) {
                                        coinAddStatus = CoinHistoryAddStatus.All_ACQUIRED;
                                    } else {
                                        coinAddStatus = CoinHistoryAddStatus.CAN_BE_ADDED;
                                    }
                                }

                                CoinHistory coinHistory = null;
                                // The id of the last loaded entry becomes the starting id of the
                                // next request; an empty adapter leaves the previous id unchanged.
                                if (coinAdapter.getCount() > 0) {
                                    coinHistory = (CoinHistory) coinAdapter.getItem(coinAdapter.getCount() - 1);
                                    if (coinHistory != null) {
                                        PurchaseHistoryView.this.lastCoinHistoryId = coinHistory.getId();
                                    }
                                }
                                break;
                            case RESULT_FAILED_HTTP_ERROR:
                                if (listener != null) {
                                    listener.onAddResult(false);
                                }
                                //初回段階で失敗した場合は失敗を設定する
                                if (coinAdapter.isEmpty()){
                                    coinAddStatus = CoinHistoryAddStatus.FAILD_OFFLINE_FROM_THE_BEGINNING;
                                }else {
                                    coinAddStatus = CoinHistoryAddStatus.FAILD_OFFLINE_FROM_THE_SECOND_TIME;
                                }
                                break;
                        }
                        // Runs after every handled response so visibility matches the new state.
                        updateCoinViews();
                    }
                });
            }
        });
    }

    /**
     * 金貨履歴をさらに追加取得できるかを返す。
     * @return 追加取得できるならtrue
     */
    @Override
    public boolean canLoadMore() {
        // Both failure states keep paging allowed so the list may retry; only NO_DATA and
        // All_ACQUIRED stop further requests.
        return this.coinAddStatus == CoinHistoryAddStatus.CAN_BE_ADDED
                || this.coinAddStatus == CoinHistoryAddStatus.FAILD_OFFLINE_FROM_THE_BEGINNING
                || this.coinAddStatus == CoinHistoryAddStatus.FAILD_OFFLINE_FROM_THE_SECOND_TIME;
    }

    /**
     * コンテンツ詳細画面の生成に使うビルド情報を設定する
     * @param buildInfo ビルド情報
     */
    public void setBuildViewInfo(StoreViewBuilder.BuildViewInfo buildInfo) {
        // onItemClick writes the clicked contents id into this object, so it must be set before
        // the first row click.
        buildViewInfo = buildInfo;
    }
}
