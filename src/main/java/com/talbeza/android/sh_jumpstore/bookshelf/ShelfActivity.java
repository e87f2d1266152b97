/*
 * Drives the bookshelf screen: the current shelf's books appear in a grid or list view, the user
 * slides between neighbouring shelves, searches, selects books for adding, deleting or hiding
 * series, and opens shelf-list, sort, function, edit and store screens by swapping the activity's
 * content view. Shelf contents are rebuilt off the UI thread by GenerateShelfTask, which works on
 * a copy of currentShelf and hands its book info back on completion, while
 * GenerateShelfWhenShelfChangedTask compares the pendingShelf snapshot with the stored shelf to
 * decide whether a full reload is needed. Observers attached in onResume and detached in onPause
 * turn database, sync and content-list events into work posted to the handler, which also
 * debounces search input and shelf refreshes. ShelfState carries the current shelf type, saved
 * scroll positions per shelf and the flag that setSyncSuspended sets and canStartSync checks.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import app.common.util.log.LogHelper;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus;
import com.talbeza.android.sh_jumpstore.common.DownloadPlan;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.preference.AccountAuthActivity;
import com.talbeza.android.sh_jumpstore.preference.PublisPreferenceManager;
import com.talbeza.android.sh_jumpstore.preference.SettingWebViewActivity;
import com.talbeza.android.sh_jumpstore.store.NewlyTitlesActivity;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreScreenBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.sync.SyncNotifyData;
import com.talbeza.android.sh_jumpstore.sync.SyncTargetBase;
import com.talbeza.android.sh_jumpstore.util.ContentsDeleteTaskBase;
import com.talbeza.android.sh_jumpstore.util.CoverUtils;
import com.talbeza.android.sh_jumpstore.util.EulaTools;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_jumpstore.widget.PopupOptionMenu;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.ScreenUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 本棚画面です。
 */
public class ShelfActivity extends CustomShelfActivity
				    implements BookListAdapter.OnButtonClickListener,
				    AdapterView.OnItemClickListener,
				    View.OnClickListener,
				    TextWatcher, BookGridAdapter.OnItemClickListener, PseudoSlideLayout.SlideAnimationListener {

	public BookshelfBatchDownload batchDownload;                    // 一括ダウンロード処理
	public View shelfRootView;                                      // 通常の本棚のView
	public BookshelfDB bookshelfDb;
    /**
     * Built in onCreate with no id and the ShelfConfig sort settings; reloadShelf and
     * onTextChanged display it before a generation finishes, and updateShelfView compares against
     * it so search mode stays off while it is shown.
     */
    public Bookshelf defaultShelf; // リストと同じ表示条件(空文字列)が設定されているBookshelfオブジェクト
	public BookListView listView;
    public BookListAdapter listAdapter = null;

    public BookGridView gridView;
    public BookGridAdapter gridAdapter;

    public BookshelfListView shelfListView;                         // 本棚一覧 リスト部
    public BookshelfEditView editView = null;                       // 本棚編集画面
    public Bookshelf currentShelf;
	public MGFileManager fileManager = null;
	public MGPurchaseContentsManager purchaseManager = null;
	public MGDatabaseManager databaseManager = null;
	public MGDownloadServiceManager downloadServiceManager = null;
	public MGAccountManager accountManager = null;
	public SyncManager syncManager = null;
	public NetworkConnection networkConnection = null;

	/**
	 * GenerateShelfTask reads this field when it puts book info, so a new value only takes effect
	 * after another generation, which onTextChanged schedules through MSG_CHANGE_TO_SEARCH_MODE.
	 */
	public String searchText = "";            // 検索文字列。空の場合は、このフィールドに""が入る
	public EditText gridSearchEdit;
	public EditText listSearchEdit;

	/**
	 * Set after super.onResume and cleared in onPause; dataSetObserver ignores database changes
	 * while it is false.
	 */
	public boolean resumed = false;                                 // 表示状態管理フラグ

	/**
	 * Handler message codes: onTextChanged sends the search code 100 ms late and dataSetObserver
	 * the refresh code 250 ms late, each removing any queued copy first so a burst of events leads
	 * to one run.
	 */
	private static final int MSG_REFRESH_GENERATE_SHELF = 1;
	private static final int MSG_CHANGE_TO_SEARCH_MODE = 2;

	/**
	 * Set by reloadShelf to a copy of currentShelf with refreshed books;
	 * GenerateShelfWhenShelfChangedTask copies it as the old state to compare with the stored
	 * shelf, and syncObserver clears it when a sync ends with nothing to regenerate.
	 */
	public Bookshelf pendingShelf = null; //本棚生成中のBookshelf情報
	public Handler handler;
	/**
	 * Kept so a newer request can cancel it; cancelShelfTask cancels and nulls it, and
	 * startShelfGeneration reads its stage to decide whether a search may replace it. A finished
	 * task stays referenced until one of those happens.
	 */
	public GenerateShelfTask generateShelfTask = null;         // バックグラウンドで本棚を更新するTask
	/**
	 * Holds the search-only generation started by startShelfGeneration; a new search cancels the
	 * previous one first.
	 */
	public GenerateShelfTask secondaryGenerateTask = null;     // バックグラウンドで本棚をもう一度生成しなおすTask
	public GenerateShelfWhenShelfChangedTask shelfChangedTask = null;     // バックグラウンドで本棚を再表示するTask
	public CustomProgressBarLayout progressBarLayout;

	/**
	 * onPrepareOptionsMenu picks one group to show and one to hide by shelf type; each pair it
	 * picks has no id in common, and shelf_help is in no group, so its visibility comes from the
	 * menu resource alone.
	 */
	public static final int[] shelfMenuIds = {R.id.shelf_change, R.id.shelf_edit, R.id.shelf_function};
	public static final int[] functionMenuIds = {R.id.shelf_sort, R.id.shelf_function, R.id.shelf_product_list, R.id.shelf_series_list};
	public static final int[] sortMenuIds = {R.id.shelf_sort, R.id.shelf_change, R.id.shelf_edit, R.id.shelf_function,
			R.id.shelf_hidden_series_change};
	public static final int[] seriesHiddenMenuIds = {R.id.shelf_change, R.id.shelf_edit, R.id.shelf_hidden_series_change};
	public static final int[] productSeriesMenuIds = {R.id.shelf_product_list, R.id.shelf_series_list};
	public static final int[] hiddenSeriesMenuIds = {R.id.shelf_sort, R.id.shelf_product_list, R.id.shelf_series_list, R.id.shelf_hidden_series_change};

	// 手動同期の受付可否の判定に使う基準時刻
	public static long lastSyncRequestTime = SystemClock.elapsedRealtime();

	/**
	 * Filled in onCreate from the package's FLAG_DEBUGGABLE bit; only when true does
	 * onOptionsItemSelected add the genre and free sort entries and the test entries of the
	 * function menu.
	 */
	public boolean debuggable = false; // デバッグ機能を有効にするかを示すフラグ true:有効 false:無効
	/**
	 * Each of these three flags belongs to one ProgressType and is changed only through
	 * showProgress and hideProgress; hideProgress fades the bar out only once all three are false.
	 */
	public boolean contentUpdating = false;                                 // コンテンツ取得中？
	public boolean syncing = false;                                         // sync処理中？
	public boolean generatingList = false;                                  // 本棚生成中？
	/**
	 * updateCloudShelfButtons clears it at the end of its first call, so the logged-out slide-in
	 * animation plays only on that call.
	 */
	public boolean cloudShelfFirstRun = true;                               // クラウド本棚ボタンの初回時にアニメーションを行うか

	/**
	 * Set by dataSetObserver when the database changes while a sync runs, instead of scheduling a
	 * refresh; syncObserver then regenerates the shelf at sync end even when no update was
	 * reported, and clears it.
	 */
	public boolean shelfBusy = false;
	/**
	 * Changed only through setGenerationPending here; when true at sync end, syncObserver notifies
	 * the visible adapter before restoring the scroll position and starting the shelf-changed
	 * check, then clears it.
	 */
	public boolean generationPending = false;
	/**
	 * Task returned by CoverUtils.deleteCovers; cancelled in onPause and by cancelCoverDelete, and
	 * set back to null by its own listener when deletion finishes.
	 */
	public AsyncTask<Void, Void, Void> coverDeleteTask = null;


	/**
	 * Unregistered and set to null in onPause when present.
	 */
	public BroadcastReceiver shelfReceiver = null;
	public Button menuButton = null;
	public ViewAnimator popupAnimator = null; // オプションメニューに表示するViewのアニメータ
	public PopupOptionMenu popupOptionMenu = null; // オプションメニュー
	public View touchGuardView = null; // オプションメニュー以外のユーザーイベント制御用ビュー


	public TextView shelfNameText;                                  // 本棚名称
	public Button addButton;                                        // 本追加ボタン
	public Button deleteButton;                                     // 本削除ボタン
	public Button hiddenSeriesChangeButton;                         // 非表示シリーズ変更ボタン
	public Button helpButton;                                       // ヘルプボタン
	public Button syncButton;
	public Button listViewButton; //リスト表示へ変更するボタン
	public Button gridViewButton; //グリッド表示へ変更するボタン

	public Button listDisplaySettingsButton;                        // リスト表示時の表示設定ボタン
	public Button gridDisplaySettingsButton;                        // グリッド表示時の表示設定ボタン
	/**
	 * Created on the first display-settings click and reused afterwards; its view mode, sort type
	 * and sort order are set again before each show.
	 */
	public ShelfDisplaySettingsDialog displaySettingsDialog;        // 表示設定ダイアログ

	/**
	 * Set when the product or series list is opened from the menu; onKeyDown offers it the back
	 * key first and drops the reference once it stops consuming back presses.
	 */
	public StoreScreenBaseView storeScreenView = null; //ストア画面（作品一覧、シリーズ一覧）表示

	// 新着タイトルのお知らせバッジ
	public View listNewTitleBadge = null;
	public View gridNewTitleBadge = null;

	public View gridCloudShelfLayout;                               //グリッド表示のクラウド本棚へのリンク表示ボタンのレイアウト
	public ImageView gridCloudShelfButton;                          //グリッド表示のクラウド本棚へのリンク表示ボタン
	public View listCloudShelfLayout;                               //リスト表示のクラウド本棚へのリンク表示ボタンのレイアウト
	public ImageView listCloudShelfButton;                          //リスト表示のクラウド本棚へのリンク表示ボタン
	public PseudoSlideLayout slideLayout;
	public View gridViewModeButton;
	public View listViewModeButton;
	/**
	 * Loaded from pref_offline_content_view_mode in onResume and onWindowFocusChanged and flipped
	 * by updateViewModeButtons(true); GenerateShelfTask passes it to addBooks, and
	 * offlineBookshelfObserver uses it as the checked state of an updated book.
	 */
	public boolean offlineContentViewMode = false;
	/**
	 * Guide stage from pref_book_shelf_guide_view as toggleContentViewModeGuide uses it: 2 shows
	 * the guide and moves to 1, 1 shows it again only in offline view mode and moves to 0, and 0
	 * shows nothing.
	 */
	public int guideViewState = 0;

	/**
	 * Marks series as hidden on a worker thread: the series names passed in are turned into book
	 * keys, saved in one call, and the listener is told on the UI thread once saving returns.
	 */
	private static class UpdateHiddenSeriesTask extends AsyncTask<Void, Void, Void> {
	    public final List<String> bookKeys = new ArrayList<String>();
		public final BookshelfDB bookshelfDb;
		public final List<String> seriesNames;
		public final UpdateHiddenSeriesListener listener;

		public UpdateHiddenSeriesTask(final BookshelfDB db,
				final List<String> changedBooks, final UpdateHiddenSeriesListener listener) {
			this.bookshelfDb = db;
			this.seriesNames = changedBooks;
			this.listener = listener;
		}

		@Override
		public Void doInBackground(Void... params) {
			// getBookKey turns each name into the key form saveHiddenSeries stores; an empty name
			// list saves an empty key list.
			for (String seriesName : seriesNames) {
			    bookKeys.add(BookshelfDB.getBookKey(seriesName));
			}
			// The true argument marks every collected key as hidden in a single database call.
			bookshelfDb.saveHiddenSeries(bookKeys, true);
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A null listener just skips the callback; the keys have already been written.
			if (listener != null) {
				listener.onHiddenSeriesUpdated();
			}
		}
	}

	/**
	 * Callback for UpdateHiddenSeriesTask, delivered on the UI thread after the hidden keys are
	 * saved; onClick passes a HiddenSeriesUpdatedListener built on this activity.
	 */
	public interface UpdateHiddenSeriesListener {
		/**
		 * 非表示シリーズの更新終了時に通知を受け取る。
		 */
		void onHiddenSeriesUpdated();
	}

    public ShelfActivity() {
        new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateShelfView(currentShelf);
                    }
                });
            }
        };
    }

    /**
     * Static helpers taking the activity as their argument read or change its fields and call its
     * methods for code outside the instance; they add no checks, so a null activity or an unset
     * field fails exactly as a direct access would.
     */
    public static boolean accessIsSyncActive(ShelfActivity activity) {
        return activity.isSyncActive();
    }

    public static boolean accessShelfBusy(ShelfActivity activity) {
        return activity.shelfBusy;
    }

    public static BookshelfBatchDownload accessBatchDownload(ShelfActivity activity) {
        return activity.batchDownload;
    }

    /**
     * Asks syncManager to start a DOWNLOAD_CONTENT_ALL sync with a BatchDownloadSyncListener
     * observing it, then shows the start toast unconditionally, before any sync result is known.
     */
    public static void startBatchDownloadAll(ShelfActivity activity) {
        activity.syncManager.requestStartSyncAndAddObserver(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL, new BatchDownloadSyncListener(activity));
        Toast.makeText(activity, R.string.shelf_msg_batch_download_start, Toast.LENGTH_SHORT).show();
    }

    public static View accessGridCloudShelfLayout(ShelfActivity activity) {
        return activity.gridCloudShelfLayout;
    }

    public static View accessListCloudShelfLayout(ShelfActivity activity) {
        return activity.listCloudShelfLayout;
    }

    public static boolean accessGenerationPending(ShelfActivity activity) {
        return activity.generationPending;
    }

    /**
     * Needs currentShelf to be set; it reads the loaded shelf's own type, unlike
     * ShelfState.currentShelfType, which many methods here use.
     */
    public static boolean isEachSeriesShelf(ShelfActivity activity) {
        return activity.currentShelf.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF;
    }

    /**
     * Saves through whichever view is visible, so it must run before the views are toggled or the
     * position is taken from the wrong one.
     */
    public static void saveVisibleListPosition(ShelfActivity activity) {
        if (activity.gridView.getVisibility() == View.VISIBLE) {
            activity.gridView.savePosition();
        } else {
            activity.listView.savePosition();
        }
    }

    public static BookGridAdapter accessGridAdapter(ShelfActivity activity) {
        return activity.gridAdapter;
    }

    public static BookListView accessListView(ShelfActivity activity) {
        return activity.listView;
    }

    public static BookListAdapter accessListAdapter(ShelfActivity activity) {
        return activity.listAdapter;
    }

    public static void accessRestoreScrollPosition(ShelfActivity activity) {
        activity.restoreScrollPosition();
    }

    public static Bookshelf accessPendingShelf(ShelfActivity activity) {
        return activity.pendingShelf;
    }

    /**
     * Cancels the running cover deletion with interruption and drops the reference so
     * deleteOrphanCovers can start a fresh one.
     */
    public static void cancelCoverDelete(ShelfActivity context) {
        AsyncTask<Void, Void, Void> task = context.coverDeleteTask;
        if (task != null) {
            task.cancel(true);
            context.coverDeleteTask = null;
        }
    }

    public static void accessDeleteOrphanCovers(ShelfActivity activity) {
        activity.deleteOrphanCovers();
    }

    public static boolean accessOfflineContentViewMode(ShelfActivity activity) {
        return activity.offlineContentViewMode;
    }

    public static String accessSearchText(ShelfActivity activity) {
        return activity.searchText;
    }

    /**
     * Reloads the shelf for the stored index and compares UUIDs with currentShelf;
     * loadCurrentShelf may reset the stored index to 0 when that shelf no longer exists.
     */
    public static boolean hasShelfChanged(ShelfActivity context) {
        Bookshelf temp = context.loadCurrentShelf();
        return !context.currentShelf.getUuidString().equals(temp.getUuidString());
    }

    /**
     * Besides the title, it rewrites ShelfState.currentShelfType from currentShelf, which
     * onKeyDown, wrapShelfIndex and onPrepareOptionsMenu read.
     */
    public static void refreshShelfName(ShelfActivity context) {
        String name = context.currentShelf.getName();
        ShelfState.currentShelfType = context.currentShelf.getShelfType();
        context.shelfNameText.setText(name);
    }

    public static Runnable accessNotifyRunnable(ShelfActivity activity) {
        return activity.notifyRunnable;
    }

    /**
     * Same steps as resetToMainShelf: scroll to top, normal toolbar mode, then load and show the
     * shelf at getSeriesShelfIndex.
     */
    public static void resetShelfViewState(ShelfActivity context) {
        context.setScrollPosition(0, 0);
        context.setToolbarMode(0);
        int shelfIdx = context.bookshelfDb.getSeriesShelfIndex();
        context.loadShelf(shelfIdx);
        context.showShelf(shelfIdx);
    }

    /**
     * Cancels any running comparison before starting one for the stored shelf index, so at most
     * one GenerateShelfWhenShelfChangedTask is referenced.
     */
    public static void startShelfChangedTask(ShelfActivity context) {
        context.cancelShelfChangedTask();
        context.shelfChangedTask = context.new GenerateShelfWhenShelfChangedTask(ShelfUtils.getCurrentShelfId());
        context.shelfChangedTask.execute((Void) null);
    }

    /**
     * 検索による本棚表示を行う
     */
    public static void startShelfGeneration(ShelfActivity context) {
        // A locked shelf skips the search entirely; the search text stays in searchText and is
        // used by the next generation.
        if (!context.purchaseManager.isShelfLocked()) {
            GenerateShelfTask task = context.generateShelfTask;
            if (task != null) {
                // A main generation that has not reached stage 2 has not put book info yet, so the
                // search is left to it; one at stage 2 may have used older text and is cancelled.
                // Example: a reload still sorting (stage 1) keeps running and the request returns
                // here.
                if (task.getStage() != 2) {
                    return;
                }
                context.cancelShelfTask();
            }
            // Only one search generation runs: the previous one and any shelf-changed comparison
            // are cancelled before the new task starts.
            if (context.secondaryGenerateTask != null) {
                context.secondaryGenerateTask.cancel(true);
                context.secondaryGenerateTask = null;
            }
            context.cancelShelfChangedTask();
            context.secondaryGenerateTask = new SearchShelfTask(context);
            // In GenerateShelfTask's parameter order only generateBookInfo is true, so the shelf
            // copy skips reload, book adding and sorting and only rebuilds book info for the new
            // search text.
            context.secondaryGenerateTask.execute(false, false, false, true, false, false, false);
        }
    }

    public static void accessRequestManualSync(ShelfActivity activity) {
        activity.requestManualSync();
    }

    public static void accessHideOptionMenu(ShelfActivity activity) {
        activity.hideOptionMenu();
    }

    public static Handler accessHandler(ShelfActivity activity) {
        return activity.handler;
    }

    public static MenuView accessSortMenuView(ShelfActivity activity) {
        return activity.sortMenuView;
    }

    public static Bookshelf accessCurrentShelf(ShelfActivity activity) {
        return activity.currentShelf;
    }

    public static BookshelfDB accessBookshelfDb(ShelfActivity activity) {
        return activity.bookshelfDb;
    }

    public static BookGridView accessGridView(ShelfActivity activity) {
        return activity.gridView;
    }

    public static View accessShelfRootView(ShelfActivity activity) {
        return activity.shelfRootView;
    }

    public static EditText accessGridSearchEdit(ShelfActivity activity) {
        return activity.gridSearchEdit;
    }

    public static EditText accessListSearchEdit(ShelfActivity activity) {
        return activity.listSearchEdit;
    }

    public static BookshelfListView accessShelfListView(ShelfActivity activity) {
        return activity.shelfListView;
    }

    public static BookshelfEditView accessEditView(ShelfActivity activity) {
        return activity.editView;
    }

    public static boolean accessIsMainShelf(ShelfActivity activity) {
        return activity.isMainShelf();
    }

    public static void accessShowShelfList(ShelfActivity activity) {
        activity.showShelfList();
    }

    public static MenuView accessFunctionMenuView(ShelfActivity activity) {
        return activity.functionMenuView;
    }

    public static PseudoSlideLayout accessSlideLayout(ShelfActivity activity) {
        return activity.slideLayout;
    }

    public static void accessToggleGridList(ShelfActivity activity) {
        activity.toggleGridList();
    }

    public static MGFileManager accessFileManager(ShelfActivity activity) {
        return activity.fileManager;
    }

    public static MGPurchaseContentsManager accessPurchaseManager(ShelfActivity activity) {
        return activity.purchaseManager;
    }

    public static MGDatabaseManager accessDatabaseManager(ShelfActivity activity) {
        return activity.databaseManager;
    }

    public static NetworkConnection accessNetworkConnection(ShelfActivity activity) {
        return activity.networkConnection;
    }

    public static SyncManager accessSyncManager(ShelfActivity activity) {
        return activity.syncManager;
    }

    public static boolean isSeriesShelf(ShelfActivity activity) {
        return activity.currentShelf.getShelfType() == Bookshelf.ShelfType.SERIES_SHELF;
    }

    public static boolean accessResumed(ShelfActivity activity) {
        return activity.resumed;
    }

    /**
     * These setters return the value they store so callers can assign and use it in one
     * expression.
     */
    public static GenerateShelfTask setGenerateShelfTask(ShelfActivity activity, GenerateShelfTask task) {
        activity.generateShelfTask = task;
        return task;
    }

    public static GenerateShelfTask setSecondaryGenerateTask(ShelfActivity activity, GenerateShelfTask task) {
        activity.secondaryGenerateTask = task;
        return task;
    }

    public static void accessSetToolbarMode(ShelfActivity activity, int mode) {
        activity.setToolbarMode(mode);
    }

    public static void accessLoadShelf(ShelfActivity activity, int id) {
        activity.loadShelf(id);
    }

    public static void accessSetSyncSuspended(ShelfActivity activity, boolean suspended) {
        activity.setSyncSuspended(suspended);
    }

    public static boolean setShelfBusy(ShelfActivity activity, boolean shelfBusy) {
        activity.shelfBusy = shelfBusy;
        return shelfBusy;
    }

    public static void accessHideKeyboard(ShelfActivity activity, View view) {
        activity.hideKeyboard(view);
    }

    public static void accessHideProgress(ShelfActivity activity, ProgressType type) {
        activity.hideProgress(type);
    }

    public static void accessSetScrollPosition(ShelfActivity activity, int x, int y) {
        activity.setScrollPosition(x, y);
    }

    public static Bookshelf setPendingShelf(ShelfActivity activity, Bookshelf bookshelf) {
        activity.pendingShelf = bookshelf;
        return bookshelf;
    }

    public static void accessShowProgress(ShelfActivity activity, ProgressType type) {
        activity.showProgress(type);
    }

    public static AsyncTask setCoverDeleteTask(ShelfActivity activity, AsyncTask task) {
        activity.coverDeleteTask = task;
        return task;
    }

    public static Runnable accessRestoreAndNotifyRunnable(ShelfActivity activity) {
        return activity.restoreAndNotifyRunnable;
    }

    public static void accessShowShelf(ShelfActivity activity, int id) {
        activity.showShelf(id);
    }

    public static boolean setGenerationPending(ShelfActivity activity, boolean generationPending) {
        activity.generationPending = generationPending;
        return generationPending;
    }

    public static void accessUpdateShelfView(ShelfActivity activity, Bookshelf bookshelf) {
        activity.updateShelfView(bookshelf);
    }

    public static void accessResumeSync(ShelfActivity activity) {
        activity.setSyncSuspended(false);
    }

    /**
     * Always passes keepHidden as false.
     */
    public static void accessReloadShelf(ShelfActivity activity, boolean reload, boolean deleteNotExists,
            boolean generateBooks) {
        activity.reloadShelf(reload, deleteNotExists, generateBooks, false);
    }

    /**
     * Slide gestures go to slideLayout only on the root shelf view, outside selection mode and
     * while neither view is scrolling; the event is then passed on to super in every case, so list
     * and grid still receive it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (shelfRootView.isShown() && !isListSelectionMode() && !gridView.isScrolling() && !listView.isScrolling()) {
            slideLayout.handleTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Switches the stored shelf index and reloads currentShelf, updating the title, shared shelf
     * type and arrow types; it does not rebuild the book lists, which showShelf or reloadShelf do
     * afterwards.
     */
    public final void loadShelf(final int id) {
        gridSearchEdit.clearFocus();
        listSearchEdit.clearFocus();
        // Seeds both views with row 0 and an offset of getDummyCount; since it runs before
        // setCurrentShelfId, setScrollPosition checks for a saved position under the index being
        // left.
        setScrollPosition(0, slideLayout.getDummyCount());
        ShelfUtils.setCurrentShelfId(id);
        currentShelf = loadCurrentShelf();
        if (currentShelf != null) {
            String name = currentShelf.getName();
            ShelfState.currentShelfType = currentShelf.getShelfType();
            shelfNameText.setText(name);
            // Menu, help and sync buttons are made visible for other shelf types only; on a
            // per-series shelf they keep whatever visibility they had.
            boolean isSeries = currentShelf.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF;
            if (!isSeries) { // シリーズごとの本棚では表示しない
                menuButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                syncButton.setVisibility(View.VISIBLE);
            }
        }
        // Runs even when no shelf was found, using the stored index to find the neighbours.
        updateShelfArrows();
    }

    /**
     * Goes to the shelf at getSeriesShelfIndex: scroll reset, normal toolbar mode (which itself
     * loads the stored shelf), then load and show of that index.
     */
    public final void resetToMainShelf() {
        setScrollPosition(0, 0);
        setToolbarMode(0);
        int shelfIdx = bookshelfDb.getSeriesShelfIndex();
        loadShelf(shelfIdx);
        showShelf(shelfIdx);
    }

    /**
     * Gives the index of the shelf shift steps away inside the current group, wrapping at the
     * ends: per-series shelves form the group from getFirstEachSeriesShelfIndex on, other shelves
     * the indexes below it. Example with 4 normal shelves: current 3 and shift 1 gives 4, wrapped
     * to 0; current 0 and shift -1 gives -1, turned into 4 - 1 = 3. With per-series shelves at
     * 4..6, current 6 and shift 1 gives 3 in group terms, wrapped to 0 and returned as 4.
     */
    public final int wrapShelfIndex(int shift) {
        int count;
        int offset;

        if (ShelfState.currentShelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
            count = bookshelfDb.getEachSeriesShelfCount();
            offset = bookshelfDb.getFirstEachSeriesShelfIndex();
        } else {
            count = bookshelfDb.getFirstEachSeriesShelfIndex();
            offset = 0;
        }
        // The remainder keeps larger shifts within one lap; a group count of 0 makes it throw
        // ArithmeticException.
        shift = shift % count;
        int id = (ShelfUtils.getCurrentShelfId() - offset) + shift;
        // For the ±1 shifts used here, a negative index only arises at the group's first shelf,
        // and count + shift lands on its last one.
        if (id < 0) {
            id = count + shift;
        } else if (id >= count) {
            id -= count;
        }
        return id + offset;
    }

    public final void switchToShelf(int shift) {
        int id = wrapShelfIndex(shift);
        loadShelf(id);
    }

    /**
     * The index must be within getSortedShelves; a null entry gives ShelfType.NONE.
     */
    public final Bookshelf.ShelfType getShelfTypeAt(int index) {
        Bookshelf.ShelfType type = Bookshelf.ShelfType.NONE;
        Bookshelf current = bookshelfDb.getSortedShelves().get(index);
        if (current != null) {
            type = current.getShelfType();
        }
        return type;
    }

    /**
     * Tells slideLayout the shelf types to the left and right, reading the neighbour one step back
     * and one step forward with wrapping.
     */
    public final void updateShelfArrows() {
        Bookshelf.ShelfType type = getShelfTypeAt(wrapShelfIndex(-1));
        slideLayout.setLeftShelfType(type);
        type = getShelfTypeAt(wrapShelfIndex(1));
        slideLayout.setRightShelfType(type);
    }

    /**
     * Mode numbers follow the comments in the switch: 0 normal, 1 add books, 2 delete books, 5
     * hidden series selection; 3 shows the free-sort title and 4 only hides the toolbar buttons.
     * Both adapters get the same mode.
     */
    public final void setToolbarMode(final int mode) {
        // 通常モード以外では検索欄を無効にする
        boolean editViewMode = mode != 0;
        // Every non-zero mode sets the ShelfState flag, so canStartSync refuses sync until a later
        // mode 0 call resumes it.
        setSyncSuspended(editViewMode);
        listAdapter.setSelectionMode(mode);
        gridAdapter.setSelectionMode(mode);
        switch (mode) {
        // With mode 0 the search fields are enabled again; loadShelf then restores the shelf title
        // and the buttons that the other modes replaced or hid.
        case 0: //通常
            gridSearchEdit.setFocusable(!editViewMode);
            gridSearchEdit.setFocusableInTouchMode(!editViewMode);
            gridSearchEdit.setEnabled(!editViewMode);
            listSearchEdit.setFocusable(!editViewMode);
            listSearchEdit.setFocusableInTouchMode(!editViewMode);
            listSearchEdit.setEnabled(!editViewMode);
            addButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            hiddenSeriesChangeButton.setVisibility(View.GONE);
            // loadShelf only shows the menu, help and sync buttons on shelves that are not
            // per-series, so after leaving a mode on a per-series shelf they stay hidden.
            loadShelf(ShelfUtils.getCurrentShelfId());
            break;
        case 1: //本追加
            menuButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            hiddenSeriesChangeButton.setVisibility(View.GONE);
            helpButton.setVisibility(View.GONE);
            shelfNameText.setText(R.string.shelf_select_item);
            slideLayout.setScrollIndicatorInvisible();
            break;
        case 2: //本削除
            menuButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            hiddenSeriesChangeButton.setVisibility(View.GONE);
            helpButton.setVisibility(View.GONE);
            shelfNameText.setText(R.string.shelf_select_item);
            slideLayout.setScrollIndicatorInvisible();
            break;
        // Mode 3 is the only non-zero mode that also disables the search fields, since
        // editViewMode is true here.
        case 3:
            gridSearchEdit.setFocusable(!editViewMode);
            gridSearchEdit.setFocusableInTouchMode(!editViewMode);
            gridSearchEdit.setEnabled(!editViewMode);
            listSearchEdit.setFocusable(!editViewMode);
            listSearchEdit.setFocusableInTouchMode(!editViewMode);
            listSearchEdit.setEnabled(!editViewMode);
            menuButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            hiddenSeriesChangeButton.setVisibility(View.GONE);
            helpButton.setVisibility(View.GONE);
            //リストをリフレッシュするため
            listAdapter.notifyDataSetChanged();
            shelfNameText.setText(R.string.shelf_sort_title_free);
            slideLayout.setScrollIndicatorInvisible();
            break;
        // Mode 4 hides the buttons and leaves title and scroll indicator as they are; onKeyDown
        // uses it when returning from add or delete mode to the function menu.
        case 4:
            menuButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            hiddenSeriesChangeButton.setVisibility(View.GONE);
            helpButton.setVisibility(View.GONE);
            break;
        case 5: //非表示シリーズ選択
            menuButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            hiddenSeriesChangeButton.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.GONE);
            shelfNameText.setText(R.string.shelf_select_item);
            slideLayout.setScrollIndicatorInvisible();
            break;
        default:
            break;
        }
    }

    /**
     * Both adapters get the same mode from setToolbarMode, so the list adapter answers for both.
     */
    public final boolean isListSelectionMode() {
        return listAdapter.isSelectionMode();
    }

    public final boolean isMainShelf() {
        return ShelfUtils.getCurrentShelfId() == bookshelfDb.getMainShelfIndex();
    }

    /**
     * showNext in onKeyUp and hideOptionMenu flips the animator; the menu counts as shown while
     * the current child has id popup_option_menu_area.
     */
    public final boolean isOptionMenuShown() {
        return popupAnimator.getCurrentView().getId() == R.id.popup_option_menu_area;
    }

    /**
     * 更新処理中を示すインジケータを表示します。
     */
    public final void showProgress(final ProgressType type) {
        switch (type) {
        case GENERATE_LIST:
            generatingList = true;
            break;
        case CONTENT_UPDATA:
            contentUpdating = true;
            break;
        case SYNC:
            syncing = true;
        }
        // Queries the main shelf, not currentShelf, so a populated main shelf keeps the bar hidden
        // even when the current shelf is empty.
        List books = bookshelfDb.getMainShelf().queryBookNames();
        if (books  != null && !books.isEmpty()) {
            if (progressBarLayout.getVisibility() == View.VISIBLE) {
                progressBarLayout.fadeOut();
            }
            return;
        }
        if (progressBarLayout.getVisibility() != View.VISIBLE) {
            progressBarLayout.fadeIn();
        }
    }

    /**
     * 更新処理中を示すインジケータを非表示にします。
     */
    public final void hideProgress(final ProgressType type) {
        switch (type) {
        case GENERATE_LIST:
            generatingList = false;
            break;
        case CONTENT_UPDATA:
            contentUpdating = false;
            break;
        case SYNC:
            syncing = false;
        }
        List books = bookshelfDb.getMainShelf().queryBookNames();
        if (books  != null && !books.isEmpty()) {
            if (progressBarLayout.getVisibility() == View.VISIBLE) {
                progressBarLayout.fadeOut();
            }
            return;
        }
        if ((contentUpdating || generatingList || syncing)) {
            return;
        }
        progressBarLayout.fadeOut();
    }

    // 本棚の読み込み(Bookshelfオブジェクトのインスタンスの獲得)
    public final Bookshelf loadCurrentShelf() {
        Bookshelf shelf = bookshelfDb.getShelfAt(ShelfUtils.getCurrentShelfId());
        if (shelf == null) { // 見つからない場合は先頭の本棚を使う
            ShelfUtils.setCurrentShelfId(0);
            shelf = bookshelfDb.getShelfAt(ShelfUtils.getCurrentShelfId());
        }
        return shelf;
    }

    /**
     * Handles the toolbar buttons wired in onCreate; the offline-mode, view toggle and
     * hidden-series paths start background work, and the add and delete paths act on the books
     * selected in the current shelf.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Boxed flags for execute, which takes Boolean varargs.
        Boolean off = false;
        Boolean on = true;
        switch (id) {
        case R.id.offline_content_view_mode_grid:
        case R.id.offline_content_view_mode_list: {
            // Flips and stores the offline view mode before generation, so the task's addBooks
            // call reads the new value; the guide may be shown right after.
            updateViewModeButtons(true);
            toggleContentViewModeGuide();
            if (purchaseManager.isShelfLocked()) {
                break;
            }
            generateShelfTask = new OfflineModeShelfTask(this);
            // In GenerateShelfTask's parameter order this sorts, puts book info, adds books and
            // rebuilds the list, without reloading or keeping hidden series. A locked shelf skips
            // it, though the mode has already been flipped.
            generateShelfTask.execute(off, off, on, on, on, on, off);
            break;
        }
        case R.id.shelf_toolbar_btn_display_settings_grid:
        case R.id.shelf_toolbar_btn_display_settings_list: {
            // Grid or list mode is read from which view is visible.
            if (displaySettingsDialog == null) {
                displaySettingsDialog = new ShelfDisplaySettingsDialog(new DisplaySettingsListener(this));
            }
            PseudoSlideLayout.ViewMode mode = gridView.getVisibility() == View.VISIBLE
                    ? PseudoSlideLayout.ViewMode.GRID : PseudoSlideLayout.ViewMode.LIST;
            displaySettingsDialog.setViewMode(mode);
            displaySettingsDialog.setSortType(currentShelf.getSortType());
            displaySettingsDialog.setSortOrder(currentShelf.getSortOrder());
            displaySettingsDialog.show(getSupportFragmentManager(), "ShelfDisplaySettingsDialog");
            break;
        }
        case R.id.shelf_toolbar_btn_gridview:
        case R.id.shelf_toolbar_btn_listview:
            // Resets to the top before toggling, unless a saved position for this shelf takes
            // priority in setScrollPosition.
            setScrollPosition(0, 0);
            toggleGridList();
            // In hidden series selection mode (5) the reload skips re-reading and keeps hidden
            // series; otherwise it re-reads, removing missing books only in selection mode.
            if (listAdapter.getSelectionMode() == 5) {
                reloadShelf(false, true, true, true);
                break;
            }
            reloadShelf(true, isListSelectionMode(), true, false);
            break;
        case R.id.shelf_toolbar_btn_gridview_new_title:
        case R.id.shelf_toolbar_btn_listview_new_title: {
            gridNewTitleBadge.setVisibility(View.GONE);
            listNewTitleBadge.setVisibility(View.GONE);
            // Stores false as a string under KEY_NEED_TO_SHOW_NEW_TITLE_BADGE before opening the
            // newly titles screen; both badges are hidden since either header may be the one shown
            // next.
            databaseManager.setSettingValue("KEY_NEED_TO_SHOW_NEW_TITLE_BADGE", String.valueOf(false));
            startActivity(new Intent(this, NewlyTitlesActivity.class));
            break;
        }
        case R.id.top_btn_shelf_add:
            // With nothing selected an error dialog is shown and the mode stays as it is.
            if (currentShelf.getSelectedCount() == 0) {
                showErrorDialog(R.string.shelf_msg_no_selected);
                break;
            }
            setSyncSuspended(true);
            showShelfList();
            // Edit mode 1 makes the shelf list a target picker; onKeyDown's case 1 closes it and
            // reloads the shelf.
            shelfListView.setEditMode(1);
            break;
        case R.id.top_btn_shelf_delete:
            if (currentShelf.getSelectedCount() == 0) {
                showErrorDialog(R.string.shelf_msg_no_selected);
                break;
            }
            // On the main shelf, deleting asks for confirmation through DeleteBooksDialogListener;
            // on other shelves the selection is saved directly and, when that changed anything,
            // normal mode and the shelf are restored. An unchanged shelf stays in delete mode.
            if (isMainShelf()) {
                MGDialogManager.showTwinButtonDialogWithCancel(this,
                        getString(R.string.shelf_msg_main_shelf_book_delete_alert),
                        getString(R.string.reader_ok),
                        getString(R.string.reader_cancel), true,
                        new DeleteBooksDialogListener(this));
                break;
            }
            if (currentShelf.saveIfChanged()) {
                setToolbarMode(0);
                showShelf(ShelfUtils.getCurrentShelfId());
            }
            break;
        case R.id.top_btn_shelf_help:
            openHelp();
            break;
        case R.id.top_btn_shelf_hidden_series_change: {
            // With no changed books the screen just returns to the series shelf; otherwise the
            // current shelf's book list is saved as hidden series before the listener acts.
            if (!currentShelf.hasChangedBooks()) {
                resetToMainShelf();
                break;
            }
            new UpdateHiddenSeriesTask(bookshelfDb, currentShelf.getBookList(),
                    new HiddenSeriesUpdatedListener(this)).execute(new Void[0]);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Fetches the application's managers, inflates the shelf layout once and keeps it in
     * shelfRootView so other screens can be swapped in and the same root restored, then wires grid
     * and list views, their header search fields and the toolbar buttons. The handler is created
     * after setToolbarMode(0) and loadShelf, so nothing before it may post messages.
     */
    @Override
    public void onCreate(Bundle bundle) {
        clearStorageCheck();
        PBApplication application = (PBApplication) getApplication();
        fileManager = application.getFileManager();
        purchaseManager = application.getPurchaseContentsManager();
        downloadServiceManager = application.getDownloadServiceManager();
        databaseManager = application.getDatabaseManager();
        accountManager = application.getAccountManager();
        syncManager = application.getSyncManager();
        networkConnection = application.getNetworkConnection();
        accountManager = application.getAccountManager();
        super.onCreate(bundle);
        View root = getLayoutInflater().inflate(R.layout.shelf_activity, null);
        setContentView(root);
        shelfRootView = root;
        bookshelfDb = BookshelfDB.getInstance();
        // Created before any adapter so updateShelfView can compare against it from the first
        // reload on.
        defaultShelf =
                new Bookshelf(null, "", "", ShelfConfig.sortType, Bookshelf.ShelfType.NONE, bookshelfDb, ShelfConfig.sortOrder);
        addButton = (Button) findViewById(R.id.top_btn_shelf_add);
        addButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.top_btn_shelf_delete);
        deleteButton.setOnClickListener(this);
        hiddenSeriesChangeButton = (Button) findViewById(R.id.top_btn_shelf_hidden_series_change);
        hiddenSeriesChangeButton.setOnClickListener(this);
        helpButton = (Button) findViewById(R.id.top_btn_shelf_help);
        helpButton.setOnClickListener(this);
        shelfNameText = (TextView) findViewById(R.id.shelfname_text);
        // グリッド表示設定
        gridView = (BookGridView) findViewById(R.id.shelf_grid_view);
        View gridHeaderView = getLayoutInflater().inflate(R.layout.shelf_book_gridline_header, null);
        gridView.addHeaderView(gridHeaderView, null, false);
        // Both adapters start on the same shelf object, loaded from the stored index.
        Bookshelf shelf = loadCurrentShelf();
        gridAdapter = new BookGridAdapter(this, shelf, fileManager, purchaseManager, downloadServiceManager);
        gridAdapter.setItemClickListener(this);
        gridView.setAdapter(gridAdapter);
        // Both search fields share this activity as TextWatcher; onTextChanged ignores a value
        // equal to searchText, so copying text between them in toggleGridList starts no new
        // search.
        gridSearchEdit = (EditText) gridHeaderView.findViewById(R.id.shelflist_btn_search);
        gridSearchEdit.addTextChangedListener(this);

        gridCloudShelfLayout = gridHeaderView.findViewById(R.id.shelflist_cloud_shelf_btn_layout);
        gridCloudShelfButton = (ImageView) gridCloudShelfLayout.findViewById(R.id.shelflist_cloud_shelf_btn);
        gridCloudShelfButton.setOnClickListener(cloudShelfClickListener);

        // リスト表示設定
        listView = (BookListView) findViewById(R.id.shelf_list_view);
        View listHeaderView = getLayoutInflater().inflate(R.layout.shelf_book_listitem_header, null);
        listView.addHeaderView(listHeaderView, null, false);
        listAdapter = new BookListAdapter(this, shelf, fileManager, purchaseManager, downloadServiceManager);
        listAdapter.setClickListener(this);
        listView.setAdapter(listAdapter);
        listSearchEdit = (EditText) listHeaderView.findViewById(R.id.shelflist_btn_search);
        listSearchEdit.addTextChangedListener(this);
        listView.setOnItemClickListener(this);

        listCloudShelfLayout = listHeaderView.findViewById(R.id.shelflist_cloud_shelf_btn_layout);
        listCloudShelfButton = (ImageView) listCloudShelfLayout.findViewById(R.id.shelflist_cloud_shelf_btn);
        listCloudShelfButton.setOnClickListener(cloudShelfClickListener);

        menuButton = (Button) findViewById(R.id.top_btn_shelf_menu);
        popupAnimator = (ViewAnimator) findViewById(R.id.popup_option_menu_animator);
        popupOptionMenu = (PopupOptionMenu) findViewById(R.id.option_menu_list);
        touchGuardView = findViewById(R.id.option_menu_area_touch_guard);
        // Sends a full key down and up pair for KEYCODE_MENU to the decor view, so onKeyUp opens
        // the popup menu as the hardware key would.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // メニューキーの押下を擬似的に発生させる
                View rootView = getWindow().getDecorView();
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
                rootView.dispatchKeyEvent(event);
                event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
                rootView.dispatchKeyEvent(event);
            }
        });

        syncButton = (Button) findViewById(R.id.top_btn_shelf_sync);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestManualSync();
            }
        });
        // While the popup is open the guard view consumes every touch and closes the menu on the
        // first ACTION_DOWN.
        touchGuardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideOptionMenu();
                }
                return true;
            }
        });

        // Routes popup selections through onOptionsItemSelected, so popup and standard menu share
        // one handler.
        popupOptionMenu.setMenuActionListener(new PopupOptionMenu.MenuActionListener() {
            @Override
            public boolean onMenuItemSelected(final MenuItem item) {
                onOptionsItemSelected(item);
                return true;
            }
        });

        //コンテンツオフラインモードのボタン初期化
        listViewModeButton = findViewById(R.id.offline_content_view_mode_list);
        listViewModeButton.setOnClickListener(this);
        gridViewModeButton = findViewById(R.id.offline_content_view_mode_grid);
        gridViewModeButton.setOnClickListener(this);

        listViewButton = (Button)findViewById(R.id.shelf_toolbar_btn_listview);
        listViewButton.setOnClickListener(this);
        gridViewButton = (Button) listHeaderView.findViewById(R.id.shelf_toolbar_btn_gridview);
        gridViewButton.setOnClickListener(this);
        listDisplaySettingsButton = (Button) findViewById(R.id.shelf_toolbar_btn_display_settings_list);
        listDisplaySettingsButton.setOnClickListener(this);
        gridDisplaySettingsButton = (Button) findViewById(R.id.shelf_toolbar_btn_display_settings_grid);
        gridDisplaySettingsButton.setOnClickListener(this);
        listHeaderView.findViewById(R.id.shelf_toolbar_btn_listview_new_title).setOnClickListener(this);
        gridHeaderView.findViewById(R.id.shelf_toolbar_btn_gridview_new_title).setOnClickListener(this);

        listNewTitleBadge = listHeaderView.findViewById(R.id.shelf_toolbar_btn_listview_new_title_badge);
        gridNewTitleBadge = gridHeaderView.findViewById(R.id.shelf_toolbar_btn_gridview_new_title_badge);

        slideLayout = (PseudoSlideLayout) findViewById(R.id.bookshelf_holder);
        slideLayout.setSlideAnimationListener(this);

        // Starts in normal mode, which loads the stored shelf; loadShelf runs once more right
        // after.
        setToolbarMode(0);
        loadShelf(ShelfUtils.getCurrentShelfId());

        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                case MSG_CHANGE_TO_SEARCH_MODE:
                    startShelfGeneration(ShelfActivity.this);
                    break;
                case MSG_REFRESH_GENERATE_SHELF:
                    // Refreshes when the root view is shown on the main, series or per-series
                    // shelf, or in any state when the stored shelf's UUID differs from
                    // currentShelf; the && binds before the final ||.
                    if (shelfRootView.isShown()
                            && (isMainShelf()
                                    || currentShelf.getShelfType() == Bookshelf.ShelfType.SERIES_SHELF
                                    || currentShelf.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF)
                            || hasShelfChanged(ShelfActivity.this)) {
                        startShelfChangedTask(ShelfActivity.this);
                    }
                    break;
                default:
                    break;
                }
            }
        };

        progressBarLayout = (CustomProgressBarLayout) findViewById(R.id.shelf_progress_bar);

        // A missing package leaves debug features off.
        try {
            int flags = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).applicationInfo.flags;
            debuggable = ((flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "ShelfActivity:onCreate() fail to get ApplicationInfo");
            debuggable = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated items are never shown as a standard menu; onPrepareOptionsMenu copies them
        // into popupOptionMenu and returns false.
        getMenuInflater().inflate(R.menu.shelf_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gridAdapter.detach();
        listAdapter.detach();
    }

    /**
     * The position is recorded first so it can be restored on return; in selection mode the click
     * toggles the row's check icon, on the series shelf it opens that series' shelf, and with
     * search text it acts like pressing the read button.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        saveScrollPosition();
        if (listAdapter.isSelectionMode()) {
            view.findViewById(R.id.shelf_check_icon).performClick();
        } else if (ShelfState.currentShelfType == Bookshelf.ShelfType.SERIES_SHELF) {
            // ListView positions count header views, so the header count is subtracted before
            // indexing book info; the second argument of getBookInfo is true while search text is
            // present.
            position -= listView.getHeaderViewsCount();
            switchToSeriesShelf(currentShelf.getBookInfo(position, searchText.length() > 0).getAuthor());
            trackSeriesShelfDisplay(currentShelf);
        } else if (searchText.length() > 0) {
            view.findViewById(R.id.shelf_read_button).performClick();
        }
    }

    /**
     * Back key handling in priority order: close the popup, let a store screen go back, leave a
     * secondary screen (shelf list, edit view, menus), leave a per-series shelf for the series
     * shelf, then leave selection modes; anything unhandled goes to super.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isOptionMenuShown()) {
                hideOptionMenu();
                return true;
            }
            // A store screen that no longer consumes back is dropped and handling continues below,
            // which brings the shelf view back.
            if (storeScreenView != null) {
                if (storeScreenView.handleBackPress()) {
                    return true;
                } else {
                    storeScreenView = null;
                }
            }
            // The root is not shown, so a shelf list, edit view, sort or function menu, or store
            // view is in front.
            if (shelfRootView.isShown() == false) {
                if (shelfListView != null && shelfListView.isShown()) {
                    int state = shelfListView.getEditMode();
                    switch (state) {
                    // Mode 1 is the add-books target picker; leaving it reloads the shelf removing
                    // missing books and returns to the shelf view with sync still suspended.
                    case 1:
                        // 編集用サブビューを閉じる
                        shelfListView.setEditMode(0);
                        reloadShelf(true, true, true, false);
                        setContentView(shelfRootView);
                        return true;

                    // Modes 0 and 4 come from shelf change and shelf edit; the title is refreshed
                    // from the stored shelf, that shelf is shown and sync resumes.
                    case 0:
                    case 4:
                        String name = loadCurrentShelf().getName();
                        shelfNameText.setText(name);
                        showShelf(ShelfUtils.getCurrentShelfId());
                        setContentView(shelfRootView);
                        setSyncSuspended(false);
                        return true;

                    default:
                        return super.onKeyDown(keyCode, event);
                    }
                } else if (editView != null && editView.isShown()) {
                    setContentView(shelfListView);
                    return true;
                }
                // Remaining screens, such as the sort and function menus or a store view, go back
                // to normal mode, which resumes sync, and the stored shelf.
                setToolbarMode(0);
                showShelf(ShelfUtils.getCurrentShelfId());
                setContentView(shelfRootView);
                trackSeriesShelfDisplay(currentShelf);
                return true;

            }
            // シリーズごとの本棚は戻るでシリーズ本棚に戻る
            if (ShelfState.currentShelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
                setScrollPosition(0, 0);
                int shelfIndex = bookshelfDb.getSeriesShelfIndex();
                loadShelf(shelfIndex);
                showShelf(shelfIndex);
                setSyncSuspended(false);
                return true;
            }
            // Selection modes: add and delete go back to the function menu in mode 4, modes 3 and
            // 4 return to normal, and mode 5 returns to the series shelf. Mode 0 ends up in super.
            switch (listAdapter.getSelectionMode()) {
            case 1: // 本追加
            case 2: // 本削除
                setToolbarMode(4);
                setContentView(functionMenuView);
                return true;
            case 3:
                setToolbarMode(0);
                showShelf(ShelfUtils.getCurrentShelfId());
                return true;
            case 4:
                setToolbarMode(0);
                showShelf(ShelfUtils.getCurrentShelfId());
                return true;
            case 5:
                setScrollPosition(0, 0);
                setToolbarMode(0);
                int shelfIdx = bookshelfDb.getSeriesShelfIndex();
                loadShelf(shelfIdx);
                showShelf(shelfIdx);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The menu key toggles the popup: an open popup closes; otherwise it opens only on the root
     * view outside selection mode, with the touch guard placed under it and both raised to the
     * front.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isOptionMenuShown()) {
                hideOptionMenu();
            } else if (shelfRootView.isShown() && !isListSelectionMode()) {
                if (!isOptionMenuShown()) {
                    popupAnimator.showNext();
                }
                touchGuardView.setVisibility(View.VISIBLE);
                touchGuardView.bringToFront();
                popupAnimator.bringToFront();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Every item closes the popup first; items that open edit, sort, function or hidden-series
     * screens refuse while checkSyncBusy reports busy, and most suspend sync when they proceed.
     * Always returns true.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        hideOptionMenu();
        switch (item.getItemId()) {
        case R.id.shelf_change:
            showShelfList();
            break;
        case R.id.shelf_edit:
            if (checkSyncBusy()) {
                // 何もしない
                break;
            }
            setSyncSuspended(true);
            showShelfList();
            shelfListView.setEditMode(4);
            break;
        case R.id.shelf_sort:
            if (checkSyncBusy()) {
                // 何もしない
                break;
            }
            setSyncSuspended(true);
            // The sort menu is built once; keyed items let indexOfSortType find the entry for a
            // sort type.
            if (sortMenuView == null) {
                sortMenuView = (MenuView)getLayoutInflater().inflate(R.layout.shelf_menu_view, null);
                ((TextView)sortMenuView.findViewById(R.id.shelf_function_list_title))
                    .setText(R.string.shelf_top_btn_sort);
                ArrayList<MenuData> menuList = new ArrayList<MenuData>();
                sortMenuView.setMenuItems(menuList, new SortMenuTopAction(this));
                Resources res = getResources();
                MenuData menuData = new MenuData(
                        res.getString(R.string.shelf_sort_title_read),
                        res.getString(R.string.shelf_sort_desc_read),
                        new SortByReadAction(this));
                sortMenuView.addKeyedItem(Bookshelf.SortType.LAST_OPEN_DATE, menuData);
                menuData = new MenuData(
                        res.getString(R.string.shelf_sort_title_purchase),
                        res.getString(R.string.shelf_sort_desc_purchase),
                        new SortByPurchaseAction(this));
                sortMenuView.addKeyedItem(Bookshelf.SortType.PURCHASED_DATE, menuData);
                menuData = new MenuData(
                        res.getString(R.string.shelf_sort_title_series),
                        res.getString(R.string.shelf_sort_desc_series),
                        new SortBySeriesAction(this));
                sortMenuView.addKeyedItem(Bookshelf.SortType.SERIES, menuData);
                if (debuggable) {
                    menuData = new MenuData(
                            res.getString(R.string.shelf_sort_title_label_genre),
                            res.getString(R.string.shelf_sort_desc_label_genre),
                            new SortByGenreAction(this));
                    sortMenuView.addKeyedItem(Bookshelf.SortType.GENRE, menuData);
                    menuData = new MenuData(
                            res.getString(R.string.shelf_sort_title_free),
                            res.getString(R.string.shelf_sort_desc_free),
                            new SortFreeAction(this));
                    sortMenuView.addKeyedItem(Bookshelf.SortType.NONE, menuData);
                }
            }
            // Marks the entry matching the current shelf's sort type each time the menu opens.
            sortMenuView.setSelection(sortMenuView.indexOfSortType(currentShelf.getSortType()));
            setContentView(sortMenuView);
            break;
        case R.id.shelf_function:
            if (checkSyncBusy()) {
                // 何もしない
                break;
            }
            setSyncSuspended(true);
            // Built once and reused; the debug entries are added only if debuggable was true at
            // that first build.
            if (functionMenuView == null) {
                functionMenuView = (MenuView)getLayoutInflater().inflate(R.layout.shelf_menu_view, null);
                ArrayList<MenuData> menuList = new ArrayList<MenuData>();
                functionMenuView.setMenuItems(menuList, new FunctionMenuTopAction(this));

                Resources res = getResources();
                MenuData menuData = new MenuData(
                        res.getString(R.string.shelf_func_title_add_books),
                        res.getString(R.string.shelf_func_desc_add_books),
                        new AddBooksAction(this));
                functionMenuView.addItem(menuData);
                menuData = new MenuData(
                        res.getString(R.string.shelf_func_title_delete_books),
                        res.getString(R.string.shelf_func_desc_delete_books),
                        new DeleteBooksAction(this));
                functionMenuView.addItem(menuData);
                menuData = new MenuData(
                        res.getString(R.string.shelf_func_title_switch_view),
                        res.getString(R.string.shelf_func_desc_switch_view),
                        new SwitchViewAction(this));
                functionMenuView.addItem(menuData);
                if (debuggable) {
                    menuData = new MenuData(
                            res.getString(R.string.shelf_func_title_debug_set_store_list),
                            res.getString(R.string.shelf_func_desc_debug_set_store_list),
                            new DebugSetStoreAction(this));
                    functionMenuView.addItem(menuData);

                    menuData = new MenuData(
                        "【テスト】Syncファンクションテスト",
                        "Syncのメソッド周りのテストを実行します",
                        new DebugSyncFunctionTestAction(this));
                    functionMenuView.addItem(menuData);

                    menuData = new MenuData(
                            "【テスト】コンテンツ情報同期ファンクションテスト",
                            "コンテンツ情報のファンクションテストを実行します。Logcatwおご覧ください",
                            new DebuggableTestContentsListSyncViewAction(this));
                    functionMenuView.addItem(menuData);

                    menuData = new MenuData(
                            "【テスト】本棚を同期する",
                            "テスト向け機能です。2秒後に実行します。ログインしていない場合はエラーになります",
                            new DebuggableMainShelfSync(this));
                    functionMenuView.addItem(menuData);

                    menuData = new MenuData(
                            "【テスト】すべての本棚を同期する",
                            "テスト向け機能です。2秒後に実行します。ログインしている場合はエラーになります",
                            new DebugNewRegisterSyncAction(this));
                    functionMenuView.addItem(menuData);

                    menuData = new MenuData(
                            "【テスト】本棚同期間隔を変更する",
                            "実行ごとに10秒と5分を交互に切り替えます",
                            new DebuggableSetSyncIntervalAction(this));
                    functionMenuView.addItem(menuData);
                }
            }
            setContentView(functionMenuView);
            break;
        case R.id.shelf_help: {
            openHelp();
            break;
        }
        // Both store entries take the first book of the current shelf as their starting item and
        // stop with a log when there is none or no view can be built.
        case R.id.shelf_product_list:{
            MGOnlineContentsListItem selectedItem = findFirstListItem();
            if(selectedItem == null){
                Log.e("PUBLIS","ShelfActivity:showProductList. item is null");
                break;
            }
            StoreViewBuilder.BuildViewInfo buildViewInfo;
            PBApplication appication = (PBApplication)getApplication();
            buildViewInfo = StoreUtils.createProductListViewInfo(
                this,
                appication.getDownloadManager(),
                fileManager,
                databaseManager,
                purchaseManager,
                downloadServiceManager,
                appication.getTaskManager(),
                networkConnection,
                accountManager,
                syncManager,
                appication.getCoinManager(),
                selectedItem
            );

            storeScreenView =
                StoreViewBuilder.instance.buildView(
                    StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW,
                    buildViewInfo);

            if(storeScreenView == null){
                Log.e("PUBLIS","ShelfActivity:showProductList. cannot get view.");
                break;
            }
            setContentView(storeScreenView);
            break;
        }
        case R.id.shelf_series_list:{
            MGOnlineContentsListItem selectedItem = findFirstListItem();
            if(selectedItem == null){
                Log.e("PUBLIS","ShelfActivity:showSeriesList. item is null");
                break;
            }
            // The subtitle is split on "/" and each part is passed as an author to the series list
            // search.
            List authorList = Arrays.asList(selectedItem.getSubtitle().split("/"));
            if(0 == authorList.size()){
                Log.e("PUBLIS","ShelfActivity:showSeriesList. The author of content is not set.");
                break;
            }

            PBApplication appication = (PBApplication)getApplication();
            StoreViewBuilder.BuildViewInfo buildViewInfo;

            buildViewInfo = StoreUtils.createSeriesListViewInfo(
                this,
                appication.getDownloadManager(),
                fileManager,
                databaseManager,
                purchaseManager,
                downloadServiceManager,
                appication.getTaskManager(),
                networkConnection,
                accountManager,
                syncManager,
                appication.getCoinManager(),
                authorList);

            storeScreenView =
                StoreViewBuilder.instance.buildView(
                        StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW,
                        buildViewInfo);

            if(storeScreenView == null){
                Log.e("PUBLIS","ShelfActivity:showSeriesList. cannot get view.");
                break;
            }
            setContentView(storeScreenView);
            break;
        }
        // Makes the series shelf current, enters mode 5 and reloads with hidden series kept, so
        // series to hide can be picked; the stored shelf index is left unchanged.
        case R.id.shelf_hidden_series_change: {
            if (!checkSyncBusy()) {
                int sindex = bookshelfDb.getSeriesShelfIndex();
                Bookshelf shelf = bookshelfDb.getShelfAt(sindex);
                if (shelf == null) {
                    LogHelper.logError("ShelfActivity:generateShelf() there is no bookshelf with id = ", sindex, "PUBLIS");
                    break;
                }
                currentShelf = shelf;
                setToolbarMode(5);
                reloadShelf(true, true, true, true);
                setContentView(shelfRootView);
                setScrollPosition(0, 0);
            }
            break;
        }
        default:
            break;
        }
        return true;
    }

    /**
     * 現在の本棚で最初に表示されるコンテンツを返します。
     */
    public final MGOnlineContentsListItem findFirstListItem() {
        String cid = null;
        ShelfBookInfo info = currentShelf.getBookInfo(0, false);
        if (info != null) {
            cid = info.getContentId();
        }
        if (cid == null) {
            Log.e("PUBLIS", "ShelfActivity:findFirstListItemOnCurrentShelf. cid is null");
            return null;
        }
        return MGContentsManager.findItem(cid);
    }

    /**
     * Undoes onResume: managers are paused, all observers removed, the visible view's position
     * saved, views recycled, keyboards hidden and background tasks cancelled so none delivers
     * results to a paused screen. The EULA observer and first alert dialog held in ShelfConfig are
     * released and the receiver unregistered.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // マネージャを停止する。登録したObserverも外す
        purchaseManager.pause();
        networkConnection.suspendConnection();
        syncManager.pauseSync();
        this.bookshelfDb.unregisterObserver(this.dataSetObserver);
        syncManager.removeSyncObserver(this.syncObserver, SyncConfig.SyncType.CONTENT);
        syncManager.removeSyncObserver(this.syncObserver, SyncConfig.SyncType.MAIN_SHELF);
        purchaseManager.deleteObserver(this.contentsListObserver);
        purchaseManager.deleteObserver(this.shelfUpdateObserver);
        purchaseManager.deleteObserver(this.offlineBookshelfObserver);

        // The position is saved before recycle so it reflects the rows still on screen.
        if (gridView.getVisibility() == View.VISIBLE) {
            gridView.savePosition();
        } else {
            listView.savePosition();
        }
        listView.recycle();
        gridView.recycle();
        hideKeyboard(gridSearchEdit);
        hideKeyboard(listSearchEdit);
        cancelShelfTask();
        cancelShelfChangedTask();
        if (coverDeleteTask != null) {
            coverDeleteTask.cancel(true);
            coverDeleteTask = null;
        }
        // The static reference is cleared before removal so a later pause does not repeat it; an
        // observer already collected is simply dropped.
        WeakReference<Observer> eulaObserver = ShelfConfig.eulaObserver;
        if (eulaObserver != null) {
            Observer observer = eulaObserver.get();
            ShelfConfig.eulaObserver = null;
            if (observer != null) {
                EulaTools.getInstance().deleteObserver(observer);
            }
        }
        // A dialog still showing is dismissed so it does not outlive the paused activity window.
        WeakReference<AlertDialog> firstAlertDialog = ShelfConfig.firstAlertDialog;
        if (firstAlertDialog != null) {
            AlertDialog dialog = firstAlertDialog.get();
            ShelfConfig.firstAlertDialog = null;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        if (shelfReceiver != null) {
            unregisterReceiver(shelfReceiver);
            shelfReceiver = null;
        }
    }

    /**
     * Only on the root view outside selection mode: chooses which ids to show by the shelf type's
     * ordinal, fills popupOptionMenu with the prepared items and arranges them for the first book.
     * Returning false keeps the platform menu from appearing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (shelfRootView.isShown() && !isListSelectionMode()) {
            int[] shownMenuItems;
            int[] hiddenMenuItems;
            // Ordinals 3 and 4 of ShelfType get their own groups; every other type uses the
            // general shelf groups.
            switch (ShelfState.currentShelfType.ordinal()) {
            case 3:
                shownMenuItems = seriesHiddenMenuIds;
                hiddenMenuItems = functionMenuIds;
                break;
            case 4:
                shownMenuItems = productSeriesMenuIds;
                hiddenMenuItems = sortMenuIds;
                break;
            default:
                shownMenuItems = shelfMenuIds;
                hiddenMenuItems = hiddenSeriesMenuIds;
            }
            for (int menuId : shownMenuItems) {
                MenuItem item = menu.findItem(menuId);
                if (item != null) {
                    item.setVisible(true);
                }
            }

            for (int menuId : hiddenMenuItems) {
                MenuItem item = menu.findItem(menuId);
                if (item != null) {
                    item.setVisible(false);
                }
            }

            // The popup is filled after visibility changes so it copies the final state; the
            // fixed-orientation flag is passed along.
            popupOptionMenu.fillMenu(menu, ScreenUtils.isOrientationFixed(ShelfActivity.this));
            MGOnlineContentsListItem listItem = findFirstListItem();
            popupOptionMenu.arrangeMenuByContent(listItem);
        }
        // 標準のメニューは表示しない
        return false;
    }

    /**
     * Mirrors onPause: managers resume, observers are attached, the progress flags are synced with
     * the live sync and content-update state, the cloud and offline mode buttons are updated, the
     * shelf is reloaded, cover deletion runs and an automatic content sync starts when
     * canStartSync(false) allows it.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // マネージャの開始。Observerの設定
        purchaseManager.setCurrentContentsInfo(null);
        purchaseManager.resume();
        networkConnection.resumeConnection();
        syncManager.resumeSync();

        this.bookshelfDb.registerObserver(this.dataSetObserver);
        syncManager.addSyncObserver(this.syncObserver, SyncConfig.SyncType.CONTENT);
        syncManager.addSyncObserver(this.syncObserver, SyncConfig.SyncType.MAIN_SHELF);
        purchaseManager.addObserver(this.contentsListObserver);
        purchaseManager.addObserver(this.shelfUpdateObserver);
        purchaseManager.addObserver(this.offlineBookshelfObserver);
        // 現在の状態の読み込み
        if (isSyncActive()) {
            showProgress(ProgressType.SYNC);
        } else {
            hideProgress(ProgressType.SYNC);
        }

        if (purchaseManager.isUpdatingContents()) {
            showProgress(ProgressType.CONTENT_UPDATA);
        } else {
            hideProgress(ProgressType.CONTENT_UPDATA);
        }

        updateCloudShelfButtons();

        boolean listMode = isListSelectionMode();
        offlineContentViewMode = (Boolean)(PublisPreferenceManager.getInstance().getPreferenceValue(R.string.pref_offline_content_view_mode));
        updateViewModeButtons(false);
        // In hidden series selection mode (5) the reload skips re-reading and keeps hidden series;
        // an empty current shelf also adds books. Example: mode 0 with an empty shelf calls
        // reloadShelf(true, false, true, false).
        boolean searchMode = listAdapter.getSelectionMode() == 5; // 非表示シリーズ変更モード中？

        if (currentShelf != null && currentShelf.isEmpty()) {
            reloadShelf(!searchMode, listMode, true, searchMode);
        } else {
            reloadShelf(!searchMode, listMode, false, searchMode);
        }
        if (!listMode) {
            slideLayout.showScrollIndicator();
        }
        deleteOrphanCovers();
        // Automatic sync refuses on metered networks, unlike a manual request.
        if (canStartSync(false)) {
            syncManager.startSync(SyncConfig.SyncType.CONTENT); // 同期開始
        }
        KarteConfig.action.trackView(this, "shelf", "本棚画面");
    }

    /**
     * Registers the connectivity receiver; purchaseManager is resumed here and again in onResume.
     */
    @Override
    public void onStart() {
        super.onStart();

        // ネットワーク接続状態の監視を開始
        networkConnection.registerConnectivityReceiver();
        // マネージャの開始
        purchaseManager.resume();
    }


    /**
     * Refuses with a toast when offline, when no more than 300000 ms have passed since
     * lastSyncRequestTime, or when canStartSync(true) refuses; otherwise retries are turned off,
     * the main shelf sync target reset and all syncs started. Example: a request 4 minutes after
     * lastSyncRequestTime gets the refusal toast.
     */
    public final void requestManualSync(){
        if (MGConnectionManager.isNetworkOffline()) {
            Toast.makeText(this,
                    R.string.shelf_msg_batch_download_network_not_work,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        long from = SystemClock.elapsedRealtime() - lastSyncRequestTime;
        if (!(from > 300000L && canStartSync(true))) {
            Toast.makeText(this, R.string.shelf_sync_from_user_request_msg_ng, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disables network retry for this request.
        networkConnection.setRetryEnabled(false);
        SyncTargetBase mainShelfSyncBase = SyncConfig.getSyncTarget(SyncConfig.SyncType.MAIN_SHELF);
        if (mainShelfSyncBase != null) {
            mainShelfSyncBase.reset();
        }
        syncManager.startAllSync(); // 同期開始
    }

    /**
     * Hides the cloud shelf links in both headers; when logged out on the first call, the visible
     * view's button slides in over 600 ms scaled by AnimationUtils.defaultDuration. When logged
     * in, a later call with both links visible slides the button out and hides them when the
     * animation ends.
     */
    public final void updateCloudShelfButtons() {
        if (accountManager.getAccount() == null) { // 未ログイン時
            slideLayout.setCloudBtnVisibility(View.GONE);

            gridCloudShelfLayout.setVisibility(View.GONE);
            listCloudShelfLayout.setVisibility(View.GONE);
            gridCloudShelfButton.setImageResource(R.drawable.cloud_shelf_btn);
            listCloudShelfButton.setImageResource(R.drawable.cloud_shelf_btn);
            if (cloudShelfFirstRun) {
                final View cloudShelfButton = gridView.getVisibility() == View.VISIBLE ? gridCloudShelfButton : listCloudShelfButton;
                int defaultDuration = AnimationUtils.defaultDuration(600);
                Animation slideIn = android.view.animation.AnimationUtils.loadAnimation(cloudShelfButton.getContext(), R.anim.slide_in);
                slideIn.setDuration(defaultDuration);
                AnimationUtils.wrapListener(slideIn, null);
                cloudShelfButton.startAnimation(slideIn);
            }
        } else {
            slideLayout.setCloudBtnVisibility(View.GONE);
            // ログイン時
            if (cloudShelfFirstRun
                    || gridCloudShelfLayout.getVisibility() != View.VISIBLE || listCloudShelfLayout.getVisibility() != View.VISIBLE) {
                gridCloudShelfLayout.setVisibility(View.GONE);
                listCloudShelfLayout.setVisibility(View.GONE);
            } else {
                View cloudShelfButton = gridView.getVisibility() == View.VISIBLE ? gridCloudShelfButton : listCloudShelfButton;
                Animation.AnimationListener listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (gridCloudShelfLayout != null) {
                            gridCloudShelfLayout.setVisibility(View.GONE);
                        }
                        if (listCloudShelfLayout != null) {
                            listCloudShelfLayout.setVisibility(View.GONE);
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                };
                int defaultDuration = AnimationUtils.defaultDuration(600);
                final Animation slideOut =
                        android.view.animation.AnimationUtils.loadAnimation(cloudShelfButton.getContext(), R.anim.slide_out);
                slideOut.setDuration(defaultDuration);
                AnimationUtils.wrapListener(slideOut, listener);
                cloudShelfButton.startAnimation(slideOut);
            }
        }
        // Cleared after every call, so the first-run path runs only once per activity instance.
        cloudShelfFirstRun = false;
    }

    /**
     * In selection mode, off the root view or on a per-series shelf, the screen is reset to normal
     * mode on shelf 0 and the root view shown; otherwise only shelf 0 is loaded.
     */
    @Override
    public void onFirstShelfRequested() {
        boolean isGridOrNormal = isListSelectionMode() || !shelfRootView.isShown()
                || ShelfState.currentShelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF;
        if (isGridOrNormal) {
            if (shelfListView != null) {
                shelfListView.setEditMode(0);
            }
            setToolbarMode(0);
            loadShelf(0);
            setContentView(shelfRootView);
        } else {
            loadShelf(0);
        }
    }

    /**
     * A positive slide amount loads the previous shelf, otherwise the next; lists are rebuilt only
     * in onSlideEnd.
     */
    @Override
    public void onSlideStart(float amount) {
        if (amount > 0f) {
            switchToShelf(-1);
        } else {
            switchToShelf(1);
        }
    }

    /**
     * Regenerates the shelf loaded by onSlideStart and logs a display event for per-series
     * shelves.
     */
    @Override
    public void onSlideEnd(float amount) {
        showShelf(ShelfUtils.getCurrentShelfId());
        trackSeriesShelfDisplay(currentShelf);
    }

    /**
     * Re-reads both preferences on every focus change and may show the guide, which advances its
     * stage.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        offlineContentViewMode = (Boolean)(PublisPreferenceManager.getInstance().getPreferenceValue(R.string.pref_offline_content_view_mode));
        guideViewState = (Integer)PublisPreferenceManager.getInstance().getPreferenceValue(R.string.pref_book_shelf_guide_view);
        toggleContentViewModeGuide();
    }

    /**
     * Sets the view through getDelegate(); returning to shelfRootView also refreshes the cloud
     * links and, outside selection mode, the scroll indicator.
     */
    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
        if (this.shelfRootView == view) {
            updateCloudShelfButtons();
        }
        View root = this.shelfRootView;
        if (root != null && root.equals(view) && slideLayout != null && !isListSelectionMode()) {
            slideLayout.showScrollIndicator();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Records the new text, shows defaultShelf at once and schedules a search 100 ms later; a
     * keystroke within those 100 ms removes the pending message, so typing three characters
     * quickly starts one search.
     */
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        String searchText = s.toString();
        // Equal text returns at once, which keeps toggleGridList's copy between fields from
        // triggering a second search.
        if(this.searchText.equals(searchText)){
            return;
        }
        this.searchText = searchText;
        slideLayout.setSearchString(searchText);
        // 連続入力に対応するためわずかな待ちを入れる
        handler.removeMessages(MSG_CHANGE_TO_SEARCH_MODE);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_CHANGE_TO_SEARCH_MODE), 100L);
        updateShelfView(defaultShelf);
    }

    /**
     * Decides in the background whether the stored shelf differs from the pendingShelf snapshot
     * enough to need a full reload: a different shelf, type or sort type, a different book count,
     * or a change in order or state flags. Without a difference only the name and description are
     * copied into currentShelf.
     */
    private class GenerateShelfWhenShelfChangedTask extends AsyncTask<Void, Void, Boolean> {
        public volatile Bookshelf newShelf;
        public volatile Bookshelf oldShelf;
        public final int shelfId;

        public GenerateShelfWhenShelfChangedTask(final int shelfId) {
            this.shelfId =  shelfId;
        }
        @Override
        public Boolean doInBackground(Void... params) {
            // スレッドの優先度を下げる
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            // ShelfTypeとSortTypeをチェック
            newShelf = bookshelfDb.getShelfAt(shelfId);
            // A missing snapshot, as when pendingShelf was null at onPreExecute, counts as
            // changed.
            if (newShelf == null || oldShelf == null
                    || !newShelf.getUuidString().equals(oldShelf.getUuidString())
                    || newShelf.getShelfType() != oldShelf.getShelfType()
                    || newShelf.getSortType() != oldShelf.getSortType()) {
                return true;    // 本棚、shelfType、sortTypeのどれかに変更がある
            }
            // 差分チェック用のShelfもソート
            oldShelf.sortBooks();
            // Sorting the snapshot first makes the index-by-index comparison below follow display
            // order for both shelves.
            ArrayList<String> oldBooks = oldShelf.getBookNames();
            ArrayList oldStates = ShelfUtils.getBookStateFlagsList(oldBooks, oldShelf);

            // A cancelled run returns null and onPostExecute is not called.
            if (isCancelled()) {
                return null;
            }
            // The stored shelf's books and the shared cache are refreshed before sorting, so the
            // comparison sees current database state.
            newShelf.refreshBooks(true);
            bookshelfDb.refreshCache();
            newShelf.sortBooks();
            ArrayList<String> newBooks = newShelf.getBookNames();
            // States are looked up for the old book names within the new shelf, then compared
            // index by index with the old states.
            ArrayList newStates = ShelfUtils.getBookStateFlagsList(oldBooks, newShelf);

            if (isCancelled()) {
                return null;
            }
            if (newBooks == null) {
                return true;
            }
            // 表示本数が違うなら更新
            if (oldBooks.size() != newBooks.size()) {
                return true;
            }
            // 順番が同じか、状態が同じかをチェック
            for (int i = 0; i < newBooks.size(); i++) {
                // Example: old [A, B] against new [B, A] differs at index 0 and counts as changed;
                // equal names with a differing state flag also count.
                if (!oldBooks.get(i).equals(newBooks.get(i))
                        || oldStates.get(i) != newStates.get(i)) {
                    return true;
                }
            }
            return false;
        }
        /**
         * Snapshots pendingShelf on the UI thread before the background work starts; the progress
         * indicator stays until onPostExecute.
         */
        @Override
        public void onPreExecute() {
            showProgress(ProgressType.GENERATE_LIST);
            if (ShelfActivity.this.pendingShelf != null) {
                oldShelf = new Bookshelf(ShelfActivity.this.pendingShelf);
            }
        }
        /**
         * A change loads the stored shelf and runs a full reload; otherwise the name is copied
         * only when it differs, the title updated, and the description always copied.
         */
        @Override
        public void onPostExecute(Boolean changed) {
            hideProgress(ProgressType.GENERATE_LIST);
            if (changed) {
                loadShelf(shelfId);
                reloadShelf(true, true, true, false);
            } else {
                if (!newShelf.getName().equals(oldShelf.getName())) {
                    currentShelf.setName(newShelf.getName());
                    refreshShelfName(ShelfActivity.this);
                }
                currentShelf.setDescription(newShelf.getDescription());
            }
        }
        @Override
        public void onCancelled() {
            // なにもしない
        }
    }

    /**
     * 本棚の内容をバックグラウンドで生成するTask
     */
    class GenerateShelfTask extends AsyncTask<Boolean, Boolean, Void> {
        /**
         * Copy of currentShelf made on the UI thread, so the background stages never touch the
         * shelf the adapters show.
         */
        public volatile Bookshelf shelfCopy;
        /**
         * Last stage entered: -1 before any, 0 reload, 3 adding books, 1 sorting, 2 putting book
         * info; the stages run in that order, so 2 is reached last.
         */
        public volatile int stage = -1;
        @Override
        public void onPreExecute() {
            showProgress(ProgressType.GENERATE_LIST);
            shelfCopy = new Bookshelf(currentShelf);
        }
        /**
         * Reads seven Boolean flags in order: reload, deleteNotExistsFromView, sort,
         * generateBookInfo, generateBooks, rebuildList, keepHidden; fewer than seven does nothing.
         * Cancellation is checked between stages, so a cancel takes effect at the next boundary.
         */
        @Override
        public Void doInBackground(Boolean... params) {
            // スレッドの優先度を下げる
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            if (params.length < 7) {
                return null;
            }
            final boolean reload = params[0];
            final boolean deleteNotExistsFromView = params[1];
            final boolean sort = params[2];
            final boolean generateBookInfo = params[3];
            final boolean generateBooks = params[4];
            final boolean rebuildList = params[5];
            final boolean keepHidden = params[6];
            if (isCancelled()) {
                return null;
            }
            // One lock for the class means at most one task across all instances runs the stages
            // at a time; a search task waits while a reload still holds it.
            synchronized (GenerateShelfTask.class) {
                if (reload) { // 読み込み
                    stage = 0;
                    shelfCopy.updateBooks(deleteNotExistsFromView, keepHidden);
                    bookshelfDb.refreshCache();
                }
                if (isCancelled()) {
                    return null;
                }

                // 本の追加
                if (generateBooks) {
                    stage = 3;
                    // On the series shelf, addBooks gets every ContentsInfo from the database;
                    // other shelf types pass null.
                    if ( ShelfState.currentShelfType == Bookshelf.ShelfType.SERIES_SHELF ) {
                        ArrayList<ContentsInfo> infos = new ArrayList<ContentsInfo>();
                        databaseManager.getContentsInfoList(infos, null);
                        shelfCopy.addBooks(offlineContentViewMode, rebuildList, infos);
                    }else{
                        shelfCopy.addBooks(offlineContentViewMode, rebuildList, null );
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                // 並べ替え
                if (sort) {
                    stage = 1;
                    shelfCopy.sortBooks();
                }
                if (isCancelled()) {
                    return null;
                }
                // BookInfo生成
                if (generateBookInfo) {
                    // putBookInfo reads searchText at this moment, which is why
                    // startShelfGeneration replaces a task that has reached this stage.
                    stage = 2;
                    shelfCopy.putBookInfo(searchText, this);
                }
                return null;
            }
        }

        /**
         * Copies the generated book info into currentShelf and redraws; a cancelled task skips
         * this and leaves the previous display.
         */
        @Override
        public void onPostExecute(Void result) {
            hideProgress(ProgressType.GENERATE_LIST);
            currentShelf.shareBookInfo(shelfCopy);
            updateShelfView(currentShelf);
        }

        @Override
        public void onCancelled() {
            // なにもしない
        }

        /**
         * Read on the UI thread by startShelfGeneration while the worker writes it, which is why
         * stage is volatile.
         */
        public int getStage() {
            return stage;
        }
    }

    /**
     * エラーメッセージをダイアログで表示する。
     * @param messageId 表示するメッセージのリソースID
     */
    public final void showErrorDialog(final int messageId) {
        // Falls back to "Error" when the resource id is missing; the dialog is registered with
        // MGDialogManager.
        String message = "Error";
        try {
          message = getResources().getString(messageId);
        } catch (Resources.NotFoundException e) {
          // none
        }
        MGDialogManager.registerDialogContext(
                new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.shelf_dialog_close, null)
                .show(), this);
    }

    /**
     * 指定した本棚を表示中のビューに反映する
     * @param bookshelf 表示する本棚
     */
    public final void updateShelfView(Bookshelf bookshelf) {
        // Selection modes show the grid/list toggle buttons and hide display settings; normal mode
        // does the reverse.
        if (isListSelectionMode()) {
            listViewButton.setVisibility(View.VISIBLE);
            gridViewButton.setVisibility(View.VISIBLE);
            listDisplaySettingsButton.setVisibility(View.GONE);
            gridDisplaySettingsButton.setVisibility(View.GONE);
        } else {
            listViewButton.setVisibility(View.GONE);
            gridViewButton.setVisibility(View.GONE);
            listDisplaySettingsButton.setVisibility(View.VISIBLE);
            gridDisplaySettingsButton.setVisibility(View.VISIBLE);
        }
        // Only the visible view is updated; the hidden view's adapter keeps its old shelf until it
        // becomes visible and a reload fills it.
        if (gridView.getVisibility() == View.VISIBLE) {
            gridView.recycle();
            // Search stays off while defaultShelf is shown or the text is empty.
            gridAdapter.setSearchActive(!bookshelf.equals(defaultShelf) && searchText.length() > 0);
            gridAdapter.setBookshelf(bookshelf);
            gridView.pauseAdapter();
            gridAdapter.notifyDataSetChanged();
        } else if (listView.getVisibility() == View.VISIBLE) {
            listView.recycle();
            listAdapter.setSearchMode(!bookshelf.equals(defaultShelf) && searchText.length() > 0);
            listAdapter.setBookshelf(bookshelf);
            listView.pauseAdapter();
            listAdapter.notifyDataSetChanged();
        }
        updateShelfArrows();
    }

    /**
     * Makes the shelf at id current and reloads it fully; an unknown id logs and leaves
     * currentShelf unchanged. The stored index is not touched.
     */
    public final void showShelf(final int id) {
        Bookshelf shelf = bookshelfDb.getShelfAt(id);
        if (shelf == null) {
            LogHelper.logError("ShelfActivity:generateShelf() there is no bookshelf with id = ", id, "PUBLIS");
            return;
        }
        currentShelf = shelf;
        reloadShelf(true, false, true, false);
    }

    /**
     * showNext flips the animator back from the menu child.
     */
    public final void hideOptionMenu() {
        if (isOptionMenuShown()) {
            popupAnimator.showNext();
            touchGuardView.setVisibility(View.GONE);
        }
    }

    /**
     * Counts as syncing when any of the four listed sync types runs; other types, such as
     * DOWNLOAD_CONTENT_ALL, do not count here.
     */
    public final boolean isSyncActive() {
        return syncManager.isSyncing(SyncConfig.SyncType.CONTENT) ||
                    syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF) ||
                    syncManager.isSyncing(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND) ||
                    syncManager.isSyncing(SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM);
    }

    /**
     * Cancels with interruption and clears the reference; the generation stops at its next
     * cancellation check.
     */
    public final void cancelShelfTask() {
        AsyncTask task = generateShelfTask;
        if (task != null) {
            task.cancel(true);
            generateShelfTask = null;
        }
    }

    public final void cancelShelfChangedTask() {
        AsyncTask task = shelfChangedTask;
        if (task != null) {
            task.cancel(true);
            shelfChangedTask = null;
        }
    }

    /**
     * With isClick the mode flips and the new value is put in the preference; otherwise the
     * buttons only reflect the current value. slideLayout is told the mode either way.
     */
    public final void updateViewModeButtons(boolean isClick){
        if(isClick){
            if(offlineContentViewMode == true){
                gridViewModeButton.setBackgroundResource(R.drawable.offline_content_view_off);
                listViewModeButton.setBackgroundResource(R.drawable.offline_content_view_off);
                offlineContentViewMode = false;
            }else{
                gridViewModeButton.setBackgroundResource(R.drawable.offline_content_view_on);
                listViewModeButton.setBackgroundResource(R.drawable.offline_content_view_on);
                offlineContentViewMode = true;
            }
            PublisPreferenceManager.getInstance().setPreferenceValue(
                    R.string.pref_offline_content_view_mode,
                    Boolean.valueOf(offlineContentViewMode));
        }else{
            if(offlineContentViewMode == true){
                gridViewModeButton.setBackgroundResource(R.drawable.offline_content_view_on);
                listViewModeButton.setBackgroundResource(R.drawable.offline_content_view_on);
            }else{
                gridViewModeButton.setBackgroundResource(R.drawable.offline_content_view_off);
                listViewModeButton.setBackgroundResource(R.drawable.offline_content_view_off);
            }
        }
        slideLayout.setContentViewMode(offlineContentViewMode);
    }

    /**
     * Advances the guide stage and persists it with save(): stage 2 always shows the guide, stage
     * 1 only in offline mode, and each showing moves the stage one step toward 0.
     */
    public final void toggleContentViewModeGuide() {
        int state = this.guideViewState;
        if (state == 2) {
            showContentModeGuide();
            guideViewState = 1;
            PublisPreferenceManager.getInstance().setPreferenceValue(
                    R.string.pref_book_shelf_guide_view,
                    Integer.valueOf(1));
            PublisPreferenceManager.getInstance().save();
        } else if (offlineContentViewMode && state == 1) {
            showContentModeGuide();
            guideViewState = 0;
            PublisPreferenceManager.getInstance().setPreferenceValue(
                    R.string.pref_book_shelf_guide_view,
                    Integer.valueOf(0));
            PublisPreferenceManager.getInstance().save();
        }
    }

    /**
     * Refuses while sync is busy; otherwise suspends sync and shows the shelf list, building it
     * once with listeners for choosing, editing, merging and removing shelves. Each call resets it
     * to mode 0 and refreshes its content.
     */
    public final void showShelfList() {
        if (checkSyncBusy()) {
            // 何もしない
            return;
        }
        setSyncSuspended(true);
        if (shelfListView == null) {
            shelfListView = (BookshelfListView)getLayoutInflater().inflate(R.layout.shelf_listview, null);
            shelfListView.setShelves(bookshelfDb.getSortedShelves());
            shelfListView.setShelfChangeListListener(new BookshelfListView.ShelfChangeListListener() {
                // Choosing a shelf position loads and shows it, resumes sync and returns to the
                // shelf view.
                @Override
                public void onShelfPositionSelected(int shelfId) {
                    loadShelf(shelfId);
                    showShelf(ShelfUtils.getCurrentShelfId());
                    setSyncSuspended(false);
                    setContentView(shelfRootView);
                }
                @Override
                public void onShelfSelected(Bookshelf shelf) {
                    openEditView(ShelfActivity.this, shelf);
                }

                // Calls currentShelf.mergeBooks with each selected shelf and stops with false at
                // the first failure. A single selected shelf is then loaded at its UUID's
                // position, more than one goes to shelf 0, and setToolbarMode(0) resumes sync.
                @Override
                public boolean onShelvesSelected(ArrayList<Bookshelf> list) {
                    for (Bookshelf bookshelf : list) {
                        if (!currentShelf.mergeBooks(bookshelf, false)) {
                            return false;
                        }
                    }
                    // A UUID not found leaves the stored index as it was.
                    if (list.size() == 1) {
                    	final ArrayList<Bookshelf> shelves = bookshelfDb.getSortedShelves();
                    	if (shelves == null) {
                    		return false;
                    	}
                    	String targetId = list.get(0).getUuidString();
                    	for (int i = 0; i < shelves.size(); i++) {
                    		if (shelves.get(i).getUuidString().equals(targetId)) {
                    			loadShelf(i);
                    			break;
                    		}
                    	}
                    } else {
                        loadShelf(0);
                    }
                    setToolbarMode(0);
                    showShelf(ShelfUtils.getCurrentShelfId());
                    setContentView(shelfRootView);
                    return true;
                }
            });
            // Keeps the stored index pointing at the same shelf when one is removed. Example: with
            // current 3, removing 1 moves to 2, removing 3 goes to 0, and removing 5 changes
            // nothing.
            shelfListView.setOnRemovedShelfListener(new BookshelfListAdapter.OnRemoveListener() {
                @Override
                public void onRemove(int index) {
                    int shelfId = ShelfUtils.getCurrentShelfId();
                    // 今の棚が消えるなら、本棚を０にする
                    if (index == shelfId) {
                        loadShelf(0);
                        showShelf(0);
                    } else if (index < shelfId) {
                        // 現在の棚より前の棚が消えるなら、棚の位置は１つ前になる
                        loadShelf(shelfId - 1);
                        showShelf(shelfId - 1);
                    }
                }
            });
        }
        // Resets the list to mode 0 on each opening; the add and edit paths set their own mode
        // after this call.
        shelfListView.setEditMode(0);
        shelfListView.refresh();
        setContentView(shelfListView);
    }

    /**
     * Passes the main shelf's books to CoverUtils.deleteCovers in the background; when done, the
     * deleted ids are evicted from both adapters' caches and the visible adapter is notified only
     * if one of them is on the current shelf.
     */
    public final void deleteOrphanCovers() {
        CoverUtils.DeleteCoverListener listener = new CoverUtils.DeleteCoverListener() {
            @Override
            public void onDeleted(ArrayList<String> deletedContents) {
                ArrayList<String> bookNameList = currentShelf.queryBookNames();
                boolean needsDataNoticeUpdate = false;
                for (String cid : deletedContents) {
                    gridAdapter.evictCover(cid);
                    listAdapter.evictCover(cid);
                    needsDataNoticeUpdate = needsDataNoticeUpdate || bookNameList.contains(cid);
                }
                if (needsDataNoticeUpdate) {
                    if (gridView.getVisibility() == View.VISIBLE) {
                        gridAdapter.notifyDataSetChanged();
                    } else if (listView.getVisibility() == View.VISIBLE) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                // The reference is cleared here so onPause and cancelCoverDelete do not cancel a
                // finished task.
                coverDeleteTask = null;
            }
        };
        coverDeleteTask = CoverUtils.deleteCovers(bookshelfDb.getMainShelf().queryBooks(false), databaseManager, listener);
    }


    /**
     * コンテンツのダウンロードまたは閲覧を開始する
     * @param contentsId
     */
    public final void startContentDownload(String contentsId){
        // Unknown ids do nothing; a download already running or queued is passed on through
        // DownloadPlan's third argument.
        boolean isDownloadWaiting = false;

        MGOnlineContentsListItem item = MGContentsManager.findItem(contentsId);
        if (null == item) {
            return;
        }
        isDownloadWaiting = item.isDownloading()
            || item.isDownloadNotifyWaiting()
            || item.isDownloadWaiting();
        // Viewability fills both of DownloadPlan's first two arguments.
        boolean canViewInFifteenDays = MGContentsManager.isViewableContent(item.contentsId);
        // The outcome comes back through downloadResultListener, which opens the viewer.
        StoreUtils.startDownload(
            this,
            item,
            purchaseManager,
            databaseManager,
            syncManager,
            null,
            new DownloadPlan(
                canViewInFifteenDays,
                canViewInFifteenDays,
                isDownloadWaiting),
            false,
            true,
            fileManager,
            this.downloadResultListener,
            true,
            false,
            null,
            MGPurchaseContentsManager.PurchaseProcess.NONE);
    }

    /**
     * Only per-series shelves are tracked, with the shelf name, or an empty value when it is null,
     * as callback parameter 3 of the seriesshelf_display event.
     */
    public final void trackSeriesShelfDisplay(Bookshelf shelf) {
        if (shelf == null || shelf.getShelfType() != Bookshelf.ShelfType.EACH_SERIES_SHELF) {
            return;
        }
        AdjustEventParameter parameter = new AdjustEventParameter();
        String callbackParam3 = "";
        if (shelf.getName() != null) {
            callbackParam3 = shelf.getName();
        }
        parameter.setCallbackParam3(callbackParam3);
        AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("seriesshelf_display", parameter);
    }

    /**
     * 指定した名前のシリーズごとの本棚に切り替える。
     */
    public final void switchToSeriesShelf(final String series) {
        // Searches the sorted shelves for the first per-series shelf named series; on a match it
        // loads and shows it, resumes sync and returns to the top of the shelf view. No match
        // leaves everything as it was.
        boolean found = false;
        int index = -1;
        ArrayList<Bookshelf> shelves = bookshelfDb.getSortedShelves();
        int size = shelves.size();
        for (int i = 0; i < size; i++) {
            Bookshelf shelf = shelves.get(i);
            if (shelf != null
                    && shelf.getShelfType() == Bookshelf.ShelfType.EACH_SERIES_SHELF
                    && shelf.getName().equals(series)) {
                found = true;
                index = i; break;
            }
        }
        if (found) {
            loadShelf(index);
            showShelf(index);
            setSyncSuspended(false);
            setContentView(shelfRootView);
            setScrollPosition(0, 0);
            return;
        }
    }

    /**
     *キーボードを隠す
     */
    public final void hideKeyboard(View view) {
        // A null view is ignored; the keyboard is hidden through the view's window token.
        if (view == null) {
            return;
        }
        InputMethodManager inputMethodManager =
        (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Applies and removes the saved position for the stored shelf index, or resets to the top when
     * isStale reports it stale for the current grid/list mode, then asks the visible view to
     * restore. Entries are removed before setScrollPosition because that method ignores ids that
     * still have a saved entry.
     */
    public final void restoreScrollPosition() {
        int id = ShelfUtils.getCurrentShelfId();
        ShelfScrollPosition position = ShelfState.scrollPositions.get(id);
        boolean isGrid = gridView.getVisibility() == View.VISIBLE;
        if (position != null) {
            if (position.isStale(isGrid)) {
                ShelfState.scrollPositions.remove(Integer.valueOf(id));
                setScrollPosition(0, 0);
            } else {
                int x = position.getPosition();
                int y = position.getOffset();
                ShelfState.scrollPositions.remove(Integer.valueOf(id));
                setScrollPosition(x, y);
            }
        }
        if (isGrid) {
            gridView.restorePosition();
        } else {
            listView.restorePosition();
        }

    }

    /**
     * Stores the visible view's position under the stored shelf index, replacing any earlier
     * entry; restoreScrollPosition consumes it once.
     */
    public final void saveScrollPosition() {
        int id = ShelfUtils.getCurrentShelfId();
        boolean isGrid = gridView.getVisibility() == View.VISIBLE;
        if (isGrid) {
            ShelfScrollPosition position = gridView.getScrollPosition(isGrid);
            ShelfState.scrollPositions.put(id, position);
        } else {
            ShelfScrollPosition position = listView.getScrollPosition(isGrid);
            ShelfState.scrollPositions.put(id, position);
        }
    }

    /**
     * Does nothing while a saved position exists for the stored index, so a saved position
     * outranks calls that reset to the top; otherwise both views get the same values.
     */
    public final void setScrollPosition(int x, int y) {
        int id = ShelfUtils.getCurrentShelfId();
        if (ShelfState.scrollPositions.containsKey(id)) {
            return;
        }
        gridView.setSavedPosition(x, y);
        listView.setSavedPosition(x, y);
    }

    /**
     * Builds the edit view once with an EditListener, binds the chosen shelf and shows it; back
     * from it returns to the shelf list.
     */
    public static void openEditView(ShelfActivity self, Bookshelf shelf) {
        if (self.editView == null) {
            self.editView = new BookshelfEditView(self);
            self.editView.setOnEditListener(new EditListener(self));
        }
        self.editView.bindShelf(shelf);
        self.setContentView(self.editView);
    }

    /**
     * Saves the position first so it is restored after the viewer closes.
     */
    @Override
    public void onReadButtonClick(final String contentId) {
        saveScrollPosition();
        startContentDownload(contentId);
    }

    /**
     * On the series shelf a book click opens the per-series shelf found by the book's key;
     * elsewhere it starts download or viewing.
     */
    @Override
    public void onContentsClick(final String contentId) {
        saveScrollPosition();
        if (ShelfState.currentShelfType == Bookshelf.ShelfType.SERIES_SHELF) {
            switchToSeriesShelf(BookshelfDB.getBookKey(contentId));
            trackSeriesShelfDisplay(currentShelf);
        } else {
            startContentDownload(contentId);
        }
    }

    /**
     * Debounces database changes: each change posts to the handler, which while sync runs only
     * sets shelfBusy, and otherwise replaces any queued refresh with one 250 ms later. Example:
     * three changes 100 ms apart give one refresh 250 ms after the last.
     */
    public final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // 裏へまわった状態での処理を無視する
            if (resumed == false) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isSyncActive()) {
                        shelfBusy = true;
                    } else {
                        if (handler.hasMessages(MSG_REFRESH_GENERATE_SHELF)) {
                            handler.removeMessages(MSG_REFRESH_GENERATE_SHELF);
                        }
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_REFRESH_GENERATE_SHELF), 250L);
                    }
                }
            });

        }

        // Invalidation is handled the same way as a change.
        @Override
        public void onInvalidated() {
            onChanged();
        }

    };

    /**
     * Only resultCode 0 proceeds; streaming items open the streaming viewer, and progressive
     * downloads that are viewable open the normal viewer.
     */
    public final StoreUtils.StartDownloadResultListener downloadResultListener =
            new StoreUtils.StartDownloadResultListener() {
                @Override
                public void onStartDownloadResult(int resultCode, MGOnlineContentsListItem item) {
                    if (resultCode != 0) {
                        return;
                    }
                    if (item.getDoActionType() == ContentsListStatus.DoActionType.START_VIEWER_STREAMING) {
                        StoreUtils.startViewerStreaming(ShelfActivity.this, item, databaseManager, false, fileManager, purchaseManager, syncManager);
                    } else if ((item.getDoActionType() == ContentsListStatus.DoActionType.START_VIEWER_STREAMING
                            || item.getContentsStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING)
                            && MGContentsManager.isViewableContent(item.contentsId)) {
                        StoreUtils.startViewer(ShelfActivity.this, item, databaseManager,
                                purchaseManager, syncManager, false);
                    }
                }
            };

    /**
     * Keys that showProgress and hideProgress use to pick one of the three busy flags.
     */
    enum ProgressType {
        CONTENT_UPDATA, SYNC, GENERATE_LIST
    }

    /**
     * Sync is refused while ShelfState is marked initialized, which setSyncSuspended(true) sets
     * while an edit or menu screen is open.
     */
    public final boolean canStartSync(boolean manual) {
        if (ShelfState.getInitialized()) {
            return false;
        }
        // Automatic requests are refused on metered connections; manual ones are not.
        if (!manual && networkConnection.isMeteredConnection()) {
            return false;
        }
        // 既に同期処理が実行されている
        if (isSyncActive()) {
            return false;
        }
        // コンテンツ一覧取得中
        if (purchaseManager.isUpdatingContents()) {
            return false;
        }
        return !MGConnectionManager.isNetworkOffline();
    }

    /**
     * True suspends main shelf and content sync for an edit screen, false resumes content sync with
     * the value 30.
     */
    public final void setSyncSuspended(boolean suspended) {
        // setToolbarMode calls this with true for every non-zero mode and with false for mode 0.
        ShelfState.setInitialized(suspended);
        if (suspended == false) {
            syncManager.resumeSync(SyncConfig.SyncType.CONTENT, 30);
        } else {
            syncManager.suspendSync(SyncConfig.SyncType.MAIN_SHELF);
            syncManager.suspendSync(SyncConfig.SyncType.CONTENT);
        }
    }


    /**
     * Reacts to sync state by ordinal: 0 is start, 1 is end. A successful start toasts and shows
     * progress; an end picks a message by result ordinal, hides progress and, on RESULT_OK or when
     * the shelf changed during sync, restores scroll and starts the shelf-changed check.
     */
    public final Observer syncObserver = new Observer() {
        @Override
        public void update(final Observable observable, final Object data) {
            SyncNotifyData syncNotifyData = (SyncNotifyData)data;
            switch (syncNotifyData.state.ordinal()) {
            case 0: // 同期開始
                if (syncNotifyData.result == SyncNotifyData.Result.RESULT_OK) {
                    Toast.makeText(ShelfActivity.this, R.string.shelf_sync_msg_start, Toast.LENGTH_SHORT).show();
                    showProgress(ProgressType.SYNC);
                }
                break;
            case 1: // 同期終了
                SyncNotifyData.Result result = syncNotifyData.result;
                int msgId = R.string.shelf_sync_msg_success;
                // Result ordinal 0 keeps the success message, 1 shows no-update unless a
                // regeneration is owed, 3 already-started, 4 no toast, 5 network error, and any
                // other the generic error.
                switch (result.ordinal()) {
                case 0:
                    break;
                case 1:
                    if (!shelfBusy && !generationPending) {
                        msgId = R.string.shelf_sync_msg_noupdate;
                    }
                    break;
                case 3:
                    msgId = R.string.shelf_sync_msg_already_started;
                    break;
                case 4:
                    msgId = -1;
                    break;
                case 5:
                    msgId = R.string.shelf_sync_msg_ng_network;
                    break;
                default:
                    msgId = R.string.shelf_sync_msg_ng;
                    break;
                }
                hideProgress(ProgressType.SYNC);
                // shelfBusy or generationPending force a refresh even without RESULT_OK, since the
                // database changed while the sync ran.
                if (result == SyncNotifyData.Result.RESULT_OK || shelfBusy || generationPending) {
                    saveVisibleListPosition(ShelfActivity.this);
                    if (generationPending) {
                        if (gridView.getVisibility() == View.VISIBLE) {
                            gridAdapter.notifyDataSetChanged();
                        } else if (listView.getVisibility() == View.VISIBLE) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    restoreScrollPosition();
                    startShelfChangedTask(ShelfActivity.this);
                    shelfBusy = false;
                    generationPending = false;
                } else {
                    // With nothing to regenerate the snapshot is dropped, so a comparison started
                    // before the next reload treats the shelf as changed.
                    pendingShelf = null;
                }
                if (msgId != -1) {
                    Toast.makeText(ShelfActivity.this, msgId, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
            }
        }
    };

    // スクロール位置を戻してから表示中のリストを更新する
    public final Runnable restoreAndNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            restoreScrollPosition();
            // Restores first, then posts the notification so it runs in a later message, after the
            // restore call has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gridView.getVisibility() == View.VISIBLE) {
                        gridAdapter.notifyDataSetChanged();
                    } else {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * Both menus are built on first use in onOptionsItemSelected and reused; onKeyDown returns to
     * functionMenuView from add and delete modes.
     */
    public MenuView functionMenuView;
    public MenuView sortMenuView;

    /**
     * Handles only OFFLINE_BOOKSHELF_UPDATE_OBSERVER notices: on the series shelf a content whose
     * series key is already listed is skipped; otherwise the book's checked state is set to the
     * offline view mode and the visible adapter is refreshed through notifyRunnable.
     */
    public final Observer offlineBookshelfObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            ObserverNotificationInfo info = (ObserverNotificationInfo)data;
            if (info.observerType != ObserverNotificationInfo.ObserverType.OFFLINE_BOOKSHELF_UPDATE_OBSERVER) {
                return;
            }
            String contentId = info.offlineBookShelfUpdateInfo.identifier;
            List<String> cids = currentShelf.getBookNames();
            if (ShelfState.currentShelfType == Bookshelf.ShelfType.SERIES_SHELF) {
                String target = BookshelfDB.getBookKey(contentId);
                for (String id : cids) {
                    // 同じシリーズのものが既にあるので通知は不要
                    if (target.equals(BookshelfDB.getBookKey(id))) {
                        return;
                    }
                }
            }
            currentShelf.setBookChecked(contentId, offlineContentViewMode);
            handler.post(notifyRunnable);
        }
    };

    /**
     * Posts a second runnable, so the adapter refresh runs two handler passes after the caller's
     * own post.
     */
    public final Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gridView.getVisibility() == View.VISIBLE) {
                        gridAdapter.notifyDataSetChanged();
                    } else {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * Handles only CONTENTS_LIST_RECEIVED_OBSERVER notices: shows content progress for cached
     * results, hides it on the last page or when more pages follow but the current shelf has no
     * books, reloads the shelf for request type 7, and restarts cover deletion after the last
     * page.
     */
    public final Observer contentsListObserver = new Observer() {
        // Saves the visible position and reloads removing missing books; posted through the
        // handler so it runs on the handler's thread.
        public final Runnable reloadRunnable = new Runnable(){
            @Override
            public void run() {
                saveVisibleListPosition(ShelfActivity.this);
                reloadShelf(true, true, true, false);
            }
        };
        @Override
        public void update(Observable observable, Object data) {
            ObserverNotificationInfo info = (ObserverNotificationInfo)data;
            if (info.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                return;
            }
            if (info.contentsListReceivedInfo.fromCache) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(ProgressType.CONTENT_UPDATA);
                    }
                });
            }
            // Example: hasMore true with 0 books in the current shelf, or hasMore false, both
            // enter this block; hasMore true with books present does not.
            if ((info.contentsListReceivedInfo.hasMore && currentShelf.getBookCount() == 0
                    || !info.contentsListReceivedInfo.hasMore)) {
                if (!purchaseManager.isUpdatingContents()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress(ProgressType.CONTENT_UPDATA);
                        }
                    });
                }
                if (info.contentsListReceivedInfo.requestType == 7) {
                    handler.post(reloadRunnable);
                }
            }
            // カバー画像の削除をやり直す
            if (!info.contentsListReceivedInfo.hasMore) {
                // Any deletion still running on the previous list is cancelled before a new one
                // starts.
                cancelCoverDelete(ShelfActivity.this);
                deleteOrphanCovers();
            }
        }
    };

    /**
     * Handles only BOOKSHELF_UPDATE_OBSERVER notices: ordinal 0 shows sync progress, ordinal 1
     * hides it, refreshes the visible adapter between saving and restoring scroll and starts the
     * shelf-changed check; other ordinals are logged.
     */
    public final Observer shelfUpdateObserver = new Observer() {
        @Override
        public void update(final Observable observable, final Object data) {
            ObserverNotificationInfo info = (ObserverNotificationInfo)data;
            if (info.observerType != ObserverNotificationInfo.ObserverType.BOOKSHELF_UPDATE_OBSERVER) {
                return;
            }
            switch (info.bookShelfUpdateInfo.updateType.ordinal()) {
            case 0: // 更新開始
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(ProgressType.SYNC);
                    }
                });
                break;
            case 1: // 更新終了
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress(ProgressType.SYNC);
                        saveVisibleListPosition(ShelfActivity.this);
                        if (gridView.getVisibility() == View.VISIBLE) {
                            gridAdapter.notifyDataSetChanged();
                        } else if (listView.getVisibility() == View.VISIBLE) {
                            listAdapter.notifyDataSetChanged();
                        }
                        restoreScrollPosition();
                        startShelfChangedTask(ShelfActivity.this);
                    }
                });
                break;

            default:
                Log.e("PUBLIS", LogHelper.newBuilder("ShelfActivity:BookShelfUpdateObserver#update invalid notification type :")
                        .append(info.bookShelfUpdateInfo.updateType).toString());
                break;
            }
        }
    };
    /**
     * Opens AccountAuthActivity with the start scene extra.
     */
    public final View.OnClickListener cloudShelfClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent loginIntent = new Intent();
            loginIntent.setComponent(new ComponentName(ShelfActivity.this, AccountAuthActivity.class));
            loginIntent.putExtra("intentextra_start_scene", "com-access-signin");
            startActivity(loginIntent);
        }
    };

    // 同期中などで操作できない場合はメッセージを表示してtrueを返す
    public final boolean checkSyncBusy(){
        // Offline counts as busy too, so screens that need sync to be idle also refuse offline,
        // with the same wait toast.
        boolean isSyncActive = isSyncActive() || purchaseManager.isUpdatingContents() || MGConnectionManager.isNetworkOffline();
        if (isSyncActive) {
            Toast.makeText(this, R.string.shelf_sync_msg_wait, Toast.LENGTH_LONG).show();
        }
        return isSyncActive;
    }

    /**
     * Opens the help URL from resources in SettingWebViewActivity, with a title and
     * useExtInterface set.
     */
    public final void openHelp() {
        Intent intent = new Intent(this, SettingWebViewActivity.class);
        intent.setData(Uri.parse(getString(R.string.shelf_menu_help_url)));
        intent.putExtra("title", getString(R.string.shelf_menu_help));
        intent.putExtra("useExtInterface", true);
        startActivity(intent);
    }

    /**
     * Copies the search text into the field about to become visible, swaps visibility, pauses the
     * newly visible adapter, recycles the hidden view and tells slideLayout the mode; the scroll
     * position is then restored for the new view. onClick reloads afterwards to fill the new
     * view's adapter.
     */
    public final void toggleGridList() {
        if (gridView.getVisibility() == View.VISIBLE) {
            listSearchEdit.setText(gridSearchEdit.getText());
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            listView.pauseAdapter();
            gridView.recycle();
            slideLayout.setViewMode(PseudoSlideLayout.ViewMode.LIST);
        } else {
            gridSearchEdit.setText(listSearchEdit.getText());
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            gridView.pauseAdapter();
            listView.recycle();
            slideLayout.setViewMode(PseudoSlideLayout.ViewMode.GRID);
        }
        restoreScrollPosition();
        if (!isListSelectionMode()) {
            slideLayout.showScrollIndicator();
        }
    }

    public final void reloadShelf(boolean reload, boolean deleteNotExists, boolean generateBooks, boolean keepHidden) {
        // defaultShelf takes the current shelf type before it is shown while generation runs.
        defaultShelf.setShelfType(currentShelf.getShelfType());
        updateShelfView(defaultShelf);
        restoreScrollPosition();
        if (!purchaseManager.isShelfLocked()) {
            Bookshelf bookshelf = currentShelf;
            // The snapshot is taken before the task starts, so GenerateShelfWhenShelfChangedTask
            // later compares against the state this reload began from.
            pendingShelf = new Bookshelf(bookshelf);
            pendingShelf.refreshBooks(true);
            // Older generation and comparison are cancelled first, so only this reload delivers
            // results.
            cancelShelfTask();
            cancelShelfChangedTask();
            generateShelfTask = new ReloadShelfTask(this);
            // Sort and book info are always on and rebuildList off; the other flags come from the
            // arguments. A locked shelf skips all of this after defaultShelf is shown.
            generateShelfTask.execute(Boolean.valueOf(reload), Boolean.valueOf(deleteNotExists), Boolean.valueOf(true),
                    Boolean.valueOf(true), Boolean.valueOf(generateBooks), Boolean.valueOf(false), Boolean.valueOf(keepHidden));
        }
    }

    // オフライン表示モードのガイドを表示する
    public final void showContentModeGuide() {
        // Positions the guide icon at listViewModeButton while the grid is visible and at
        // gridViewModeButton otherwise, with the guide image below it and right-aligned to it,
        // then shows both with a gray cover that closes them on the first touch.
        final RelativeLayout guideLayout = (RelativeLayout) findViewById(R.id.show_content_mode_guide_layout);
        final View grayView = findViewById(R.id.guide_gray_view);
        ImageView modeView = (ImageView) findViewById(R.id.offline_content_view_mode);
        ImageView guideView = (ImageView) findViewById(R.id.guide_content_view);
        // Stage 2 shows the off images, any other stage the on images.
        if (guideViewState == 2) {
            modeView.setImageResource(R.drawable.offline_content_view_off);
            guideView.setImageResource(R.drawable.book_shef_guide_view_off);
        } else {
            modeView.setImageResource(R.drawable.offline_content_view_on);
            guideView.setImageResource(R.drawable.book_shef_guide_view_on);
        }
        float x;
        float y;
        if (gridView.getVisibility() == View.VISIBLE) {
            x = listViewModeButton.getX();
            y = listViewModeButton.getY();
        } else {
            x = gridViewModeButton.getX();
            y = gridViewModeButton.getY();
        }
        // Right-aligns the guide with the icon. Example: a 300 px guide and a 60 px icon at x =
        // 500 place the guide at 260.
        float guideX = x - (guideView.getDrawable().getIntrinsicWidth() - modeView.getDrawable().getIntrinsicWidth());
        float guideY = modeView.getDrawable().getIntrinsicHeight() + y;
        modeView.setX(x);
        modeView.setY(y);
        guideView.setX(guideX);
        guideView.setY(guideY);
        guideLayout.setVisibility(View.VISIBLE);
        grayView.setVisibility(View.VISIBLE);
        grayView.setFocusable(true);
        grayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    grayView.setVisibility(View.GONE);
                    guideLayout.setVisibility(View.GONE);
                }
                return true;
            }
        });
    }

    /**
     * Deletes the listed contents with the base task's progress message; afterwards returns to
     * normal mode, reshows the stored shelf and, on failure, shows an error dialog.
     */
    class ContentsDeleteTask extends ContentsDeleteTaskBase {
        public ContentsDeleteTask(final List<String> deleteList) {
            super(ShelfActivity.this, ShelfActivity.this.purchaseManager, deleteList,
                    ShelfActivity.this.getString(R.string.shelf_msg_main_shelf_book_deleting));
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setToolbarMode(0);
            showShelf(ShelfUtils.getCurrentShelfId());
            if (!result) {
                MGDialogManager.showCancelableMessageDialog(ShelfActivity.this,
                        getString(R.string.shelf_msg_main_shelf_book_delete_fail),
                        getString(R.string.reader_ok), true, null);
            }
        }
    }

}
