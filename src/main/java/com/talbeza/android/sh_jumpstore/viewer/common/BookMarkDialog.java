/*
 * Shows the bookmark list for one content item as a full-screen activity over the reader, and
 * returns the chosen bookmark's position to the caller in the result intent. The viewer must call
 * setup first, because the shared list, the bookmark provider and the managers are passed in
 * static fields. Adding, editing and deleting change the shared list, and deleted items are copied
 * into a separate list. Both lists and the next bookmark ID are written to the database on every
 * onPause. Broadcasts from the reader open or close a loading dialog or close this screen, and a
 * sync observer shows progress and rebuilds the working lists after a sync.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.sync.SyncNotifyData;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.viewer.ibunko.ReaderActivity;
import com.talbeza.android.util.WindowUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class BookMarkDialog extends CustomActivity implements AdapterView.OnItemClickListener{

    /**
     * Implemented by the viewer: createBookMark supplies the item for the current reading position
     * when the add button is pressed, and isReadyToClose decides in onKeyUp whether the back key
     * may close the screen.
     */
    public static interface BookMarkDialogInterface {
        /**
         * 対象ファイルからブックマーク作成に必要な情報を取得します。
         */
        public BookMarkListItem createBookMark();

        /**
         * ビューア側の準備(バイナリパース完了、理想値計算完了)が出来てダイアログクローズの準備ができているか否かを返します。
         * @return ダイアログクローズの準備が出来ている場合はtrue
         */
        public boolean isReadyToClose();
    }

    /**
     * These statics are filled by setup before launch and shared by every instance, so a later
     * setup call replaces what a running instance sees.
     */
    public static String contentId; // コンテンツID
    public static BookInfoUtils.FileMode fileMode; // ファイル形式
    public static BookInfoUtils.Category category; // カテゴリ
    public static ArrayList<BookMarkListItem> bookMarks; // ブックマークリスト

    /**
     * onCreate finishes at once if this or any of the three managers below is null.
     */
    public static BookMarkDialogInterface bookMarkProvider;
    public static MGPurchaseContentsManager purchaseContentsManager;
    public static MGDatabaseManager databaseManager;
    public static SyncManager syncManager;
    /**
     * Built in initBookMarkLists as a copy of bookMarks. Deletions remove items from it and put
     * copies of them in changedBookMarks, which onPause saves as the deleted bookmarks.
     */
    public ArrayList<BookMarkListItem> workingBookMarks; // ブックマークリスト(作業用)
    public ArrayList<BookMarkListItem> changedBookMarks; // ブックマークリスト(編集結果)

    /**
     * The handler and the flag are static, so a reset posted before the activity is recreated
     * still clears the same flag afterwards.
     */
    public static final Handler handler = new Handler();
    public static boolean ignoreTouch; // 画面回転等で起きるタッチイベントを無視するフラグ
    public static final Runnable resetIgnoreTouchTask = new Runnable() {
        @Override
        public void run() {
            ignoreTouch = false;
        }
    };

    public ListView bookMarkList; // ブックマークリスト
    public LinearLayout addBookMarkButton; // 「しおりをはさむ」ボタン
    public LinearLayout deleteMenuBar; // 削除/キャンセルボタンのあるメニューバー
    public View addProgressView; // 作成中の表示
    /**
     * After onCreate both fields refer to the same LayoutParams object of the list view.
     */
    public RelativeLayout.LayoutParams listLayoutParams = null;
    public RelativeLayout.LayoutParams adjustedListParams = null;
    public boolean changedToOtherApp = false; // 他アプリに切り替えられたか否かを示すフラグ
    public MGDialogManager dialogManager = null;
    /**
     * Set by recordKeyDown on the first key-down and cleared to -1 by consumePendingKey on the
     * matching key-up. It starts at 0.
     */
    public int pendingKeyCode; // 遅延処理中のキーコード
    public BookMarkEditMemo editMemo = null; // ブックマーク追加・編集ダイアログ
    public BookMarkListAdapter adapter; // ArrayAdapter
    public BroadcastReceiver receiver = null;
    public String callingClassName = null;

    /**
     * Read from the database in onCreate and written back in onPause. onBookmarkSave wraps it with
     * % 1000, and showEditMemo skips any multiple of 1000. For example, 999 becomes 0 after an
     * add, and the next showEditMemo raises it to 1.
     */
    public static int nextBookMarkId = 0; // 次のブックマークID

    /**
     * Must be called before the activity starts. It stores the given references in the static
     * fields, so the list the caller passes is the one this screen edits.
     */
    public static void setup(String contentId, BookInfoUtils.FileMode fileMode, BookInfoUtils.Category category,
            ArrayList<BookMarkListItem> bookMarks, BookMarkDialogInterface bookMarkProvider,
            MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager,
            SyncManager syncManager) {
        BookMarkDialog.contentId = contentId;
        BookMarkDialog.fileMode = fileMode;
        BookMarkDialog.category = category;
        BookMarkDialog.bookMarks = bookMarks;
        BookMarkDialog.bookMarkProvider = bookMarkProvider;
        BookMarkDialog.purchaseContentsManager = purchaseContentsManager;
        BookMarkDialog.databaseManager = databaseManager;
        BookMarkDialog.syncManager = syncManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without all four collaborators no bookmark can be created, saved or synced, so the
        // screen closes before any layout is set.
        if (null == bookMarkProvider || null == purchaseContentsManager || null == databaseManager || null == syncManager) {
            // 必要な情報が設定されていないため自Activity終了
            finish();
            return;
        }
        // Restores the flag so that onResume sends the restart-rendering broadcast after the
        // activity is recreated.
        if (null != savedInstanceState) {
            changedToOtherApp = savedInstanceState.getBoolean("changed_to_other_app", false);
        }
        // The no-title feature has to be requested before setContentView is called.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowUtil.setFullScreen(getWindow(), true);

        // While a content sync runs, the screen shows a toast and closes before inflating
        // anything, so no list is built from data that may be replaced.
        if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
            Toast.makeText(this, R.string.reader_syncing_contents, Toast.LENGTH_SHORT).show();

            // 同期処理中の場合、画面を表示させないようにする
            finish();

            return;
        }

        setContentView(R.layout.bookmark_dialog);

        // リスト情報取得
        bookMarkList = (ListView) findViewById(R.id.bookmark_bookmark_list);

        // リスト情報生成
        initBookMarkLists();
        // The adapter gets the shared bookMarks list, not the working copy, so edits made through
        // the adapter change the caller's list.
        adapter = new BookMarkListAdapter(this, 1,
                category, R.layout.bookmark_listitem, bookMarks, syncManager);

        bookMarkList.setAdapter(adapter);
        bookMarkList.setOnItemClickListener(this);

        // コンテキストメニューを設定
        registerForContextMenu(bookMarkList);

        // ブックマークリストを短くする
        listLayoutParams = (RelativeLayout.LayoutParams) bookMarkList.getLayoutParams();
        // Both names refer to the list's own params, so adding the ABOVE rule makes the list end
        // above the delete menu bar.
        adjustedListParams = listLayoutParams;
        adjustedListParams.addRule(RelativeLayout.ABOVE, R.id.bookmark_menubar_delete);

        // 終了通知を受け取る
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isFinishing()) {
                    return;
                }

                if (intent.getAction().equals(ReaderActivity.SHOW_LOADING_DIALOG_ACTION)) {
                    showLoadingDialog();
                } else if (intent.getAction().equals(ReaderActivity.DISMISS_LOADING_DIALOG_ACTION)) {
                    releaseDialogManager();
                } else if (intent.getAction().equals(ReaderActivity.CLOSE_ACTIVITY_ACTION)
                        || ReaderActivity.isDetectionAction(intent)) {
                    releaseDialogManager();

                    finish();
                }
            }
        };
        // ブロードキャストを登録
        registerReceiver(receiver, ReaderActivity.buildActionFilter());

        // The delete bar follows the adapter's option panel, and each animation runs only when the
        // visibility actually changes.
        adapter.setPanelListener(new BookMarkListAdapter.OnOptionPanelListener() {

            @Override
            public void onShow() {
                if (deleteMenuBar.getVisibility() != View.VISIBLE) {
                    deleteMenuBar.setVisibility(View.VISIBLE);
                    // エフェクト開始
                    deleteMenuBar.startAnimation(AnimationUtils.loadAnimation(BookMarkDialog.this, R.anim.option_panel_enter));
                }
            }

            @Override
            public void onClose() {
                if (deleteMenuBar.getVisibility() == View.VISIBLE) {
                    if (isFinishing()) {
                        return;
                    }
                    // エフェクト開始
                    deleteMenuBar.startAnimation(AnimationUtils.loadAnimation(BookMarkDialog.this, R.anim.option_panel_exit));

                    deleteMenuBar.setVisibility(View.GONE);
                }
            }
        });

        // 「しおりをはさむ」ボタン
        addBookMarkButton = (LinearLayout) findViewById(R.id.bookmark_add_bookmark);
        addBookMarkButton.setOnClickListener(addBookMarkClickListener);
        // 削除/キャンセルボタンのあるメニューバー
        deleteMenuBar = (LinearLayout) findViewById(R.id.bookmark_menubar_delete);
        // The bar starts hidden; onStart shows it again if items are still checked.
        deleteMenuBar.setVisibility(View.GONE);
        Button btn = (Button) deleteMenuBar.findViewById(R.id.bookmark_deletemenu_button_delete);
        btn.setOnClickListener(deleteMenuClickListener);
        btn = (Button) deleteMenuBar.findViewById(R.id.bookmark_deletemenu_button_cancel);
        btn.setOnClickListener(deleteMenuClickListener);

        // With selection mode off, tapping an item returns to that bookmark instead of opening the
        // memo editor.
        adapter.setSelectionMode(false);
        adapter.notifyDataSetChanged();

        // ブックマークID開始値設定
        nextBookMarkId = databaseManager.getNextBookMarkId(contentId);

        addProgressView = findViewById(R.id.bookmark_add_progress);

        // getCallingActivity is non-null only when this activity was started for a result.
        // onConfigurationChanged uses the class name to recognise the reader.
        ComponentName component = this.getCallingActivity();
        callingClassName = component == null ? null : component.getClassName();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // タッチ無効時はタッチイベントを無視する
        if (isTouchIgnored()) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // 呼び出し元がReaderActivityの場合は、一時的にタッチを無効にする
        if (null != callingClassName && callingClassName.equals(ReaderActivity.class.getName())) {
            ignoreTouch = true;
            handler.removeCallbacks(resetIgnoreTouchTask);
            handler.postDelayed(resetIgnoreTouchTask, 500);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo acmi =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final BookMarkListItem bookMark = adapter.getItem(acmi.position);

        if (item.getItemId() == R.id.bookmark_contextmenu_delete) {
            // 削除項目をadapterから除去
            final ArrayList<BookMarkListItem> deleteItems = new ArrayList<>();
            deleteItems.add(bookMark);
            adapter.removeItems(deleteItems);
            // ブックマークリストからも消す
            moveMatchedItems(deleteItems, workingBookMarks);
            // ブックマークが空になっていたらダイアログを閉じる
            finishIfEmpty(false);
        } else {
            // 「編集」が選択された場合
            showEditMemo(bookMark, acmi.position, false);
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        final MenuInflater inflater = getMenuInflater();
        final AdapterView.AdapterContextMenuInfo acmi =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The long-pressed bookmark's title becomes the menu header.
        final BookMarkListItem bookMark = (BookMarkListItem)
                ((BookMarkListAdapter)((ListView)v).getAdapter()).getItem(acmi.position);

        inflater.inflate(R.menu.bookmark_context_menu, menu);
        menu.setHeaderTitle(bookMark.getTitle());
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        if (null != receiver) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        if (null != editMemo){
            editMemo.dismiss();
            editMemo = null;
        }
        // ダイアログ破棄
        if (null != dialogManager) {
            dialogManager.dismissProgressDialog();
            dialogManager = null;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Taps are ignored while closing, during the touch block after a rotation, and while the
        // add button is not clickable.
        if (isFinishing() || isTouchIgnored()) {
            // 閉じる途中またはタッチ無効時はなにもしない
            return;
        }
        if (!addBookMarkButton.isClickable()) {
            // ボタンが押下不可の場合はなにもしない
            return;
        }
        // In normal mode the tapped bookmark's position goes back in the result intent and the
        // screen closes. In every branch the result code is RESULT_CANCELED, and the caller reads
        // the extras.
        if (!adapter.isSelectionMode()) {
            // 終了処理
            final BookMarkListItem bookMark = bookMarks.get(position);
            // 選択されたブックマークに戻るための情報をIntentに格納
            if (BookInfoUtils.FileMode.FILEMODE_MOJIMONO == fileMode
                    || BookInfoUtils.FileMode.FILEMODE_AOZORA == fileMode) {
                // テキスト系形式
                final Intent intent = new Intent();
                intent.putExtra("PagePos", bookMark.getPagePos());
                intent.putExtra("StartLine", bookMark.getStartLine());
                intent.putExtra("StartWord", bookMark.getStartWord());
                intent.putExtra("NextImagePageCount", bookMark.getNextImagePageCount());
                setResult(RESULT_CANCELED, intent);
            } else {
                // ページ系形式
                boolean isPage = false;
                // This switch uses enum ordinals, so any reordering of BookInfoUtils.FileMode
                // silently changes which modes count as page based. Ordinals 3 to 10 return a page
                // position and reference; all other modes (the comic) return the page position as "PageNo".
                switch (fileMode.ordinal()) {
                case 3:  // FALLTHROUGH
                case 4:  // FALLTHROUGH
                case 5:  // FALLTHROUGH
                case 6:  // FALLTHROUGH
                case 7:  // FALLTHROUGH
                case 8:  // FALLTHROUGH
                case 9:  // FALLTHROUGH
                case 10:
                    isPage = true;
                    break;
                default:
                    isPage = false;
                }
                if (isPage) {
                    final Intent intent = new Intent();
                    intent.putExtra("PagePos", bookMark.getPagePos());
                    intent.putExtra("PageReference", bookMark.getPageReference());
                    setResult(RESULT_CANCELED, intent);
                } else {
                    final Intent intent = new Intent();
                    intent.putExtra("PageNo", bookMark.getPagePos());
                    setResult(RESULT_CANCELED, intent);
                }
            }
            //Adjustイベント(しおり開く)
            if (getIntent() != null && getIntent().getExtras() != null) {
                Bundle b = getIntent().getExtras();
                if ("normal".equals(b.getString("ViewerMode"))) {
                    sendViewerAdjustEvent(MGContentsManager.findItem(contentId), "open", bookMark.getPagePos() + "", b);
                }
            }

            // Passing true makes finishIfEmpty close the screen whatever the list size.
            finishIfEmpty(true);
        } else {
            // 編集メモを出す
            final BookMarkListItem bookMark = bookMarks.get(position);
            showEditMemo(bookMark, position, false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the superclass but is always reported as handled. Other keys are
        // recorded; only the volume keys reach the superclass, and the rest are consumed.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            super.onKeyDown(keyCode, event);
            return true;
        }
        recordKeyDown(keyCode, event);
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            // 音量キーはスーパークラスで処理させる
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Until the viewer is ready, back is swallowed and the screen stays open.
            if (!bookMarkProvider.isReadyToClose()) {
                // ビューア側の準備が出来ていない場合は閉じない
                return true;
            }
            super.onKeyUp(keyCode, event);
            return true;
        }
        // Its return value is ignored; the key-up is consumed either way.
        consumePendingKey(keyCode, event);

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // ダイアログ破棄
        if (null != dialogManager) {
            dialogManager.dismissProgressDialog();
            dialogManager = null;
        }
        if (null != syncManager) {
            syncManager.removeSyncObserver(syncObserver, SyncConfig.SyncType.CONTENT);
        }

        // The whole current list and the list of deleted items are saved on every pause, not only
        // when closing, so edits survive a switch to another app.
        if (null != bookMarks && null != changedBookMarks) {
            // Listの変更結果を反映
            if (null != databaseManager) {
                MGContentsManager.saveBookmarksType1(databaseManager, bookMarks); // 現在のリスト
                MGContentsManager.saveBookmarksType2(databaseManager, changedBookMarks); // 削除されたブックマーク
                // 次のブックマークIDをDBに設定
                databaseManager.setNextBookMarkId(contentId, nextBookMarkId);
            }
        }

        // When finishing, the adapter is cleared and detached so that no late click reaches a
        // released adapter.
        if (this.isFinishing()) {
            if (null != this.adapter) {
                this.adapter.uncheckAll();
                this.adapter = null;
            }
            if (null != bookMarkList) {
                bookMarkList.setOnItemClickListener(null);
            }
        }

        // changed_to_other_appの設定
        if (!isFinishing()) {
            ViewerUtil.sendOtherAppChangedBroadcast(this);
            changedToOtherApp = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (changedToOtherApp) {
            ViewerUtil.sendRestartRenderingBroadcast(this);
            changedToOtherApp = false;
        }

        if (null == syncManager) {
            return;
        }
        syncManager.addSyncObserver(syncObserver, SyncConfig.SyncType.CONTENT);

        if (null == addProgressView) {
            return;
        }
        if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
            addProgressView.setVisibility(View.VISIBLE);
        } else {
            addProgressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The flag is set unless the change includes orientation. Going to the background gives a
        // mask of 0, which sets the flag; a rotation sets the orientation bit and leaves the flag
        // unchanged.
        if ((getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) <= 0) {
            changedToOtherApp = true;
        }
        outState.putBoolean("changed_to_other_app", changedToOtherApp);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adapter.getCheckedItems().size() > 0) {
            deleteMenuBar.setVisibility(View.VISIBLE);
        }
    }

    /// ブックマーク関連
    /**
     * キーコードの受け付け処理です。
     * @param keyCode キーコード
     * @param event イベント情報
     */
    public void recordKeyDown(int keyCode, KeyEvent event) {
        if (null == event) {
            return;
        }
        if (0 != event.getRepeatCount()) {
            // 繰り返しの場合には対象外
            return;
        }
        if (KeyEvent.ACTION_DOWN == event.getAction()) {
            // キーを押した場合の処理
            pendingKeyCode = keyCode;
            return;
        }
    }

    /**
     * 「しおりをはさむ」ボタンが押されたときの処理を行います。
     *
     */
    public void addBookMarkMemo(){
        // If the viewer returns no bookmark, an error is logged and no editor opens.
        BookMarkListItem newBookMark = bookMarkProvider.createBookMark();
        if (null == newBookMark) {
            Log.e("PUBLIS", "BookMarkDialog#addBookMarkMemo bookmark is null");
            return;
        }
        showEditMemo(newBookMark, nextBookMarkId, true);
    }

    /**
     * ブックマークリストを初期化する
     */
    public final void initBookMarkLists() {
        // 作業用に複写
        workingBookMarks = new ArrayList<>(bookMarks);
        // 編集情報リスト初期化
        changedBookMarks = new ArrayList<BookMarkListItem>();
    }

    /** 画面回転直後などで、タッチイベントを無効にするか否かを返す */
    public final boolean isTouchIgnored() {
        return ignoreTouch;
    }

    /** ダイアログ表示/非表示処理 */

    /**
     * ダイアログの表示
     */
    public void showLoadingDialog() {
        // At most one loading dialog exists at a time. If showing it fails with one of the listed
        // errors, the screen closes through releaseAndFinish.
        if (null == dialogManager) {
            // ダイアログ表示
            dialogManager = new MGDialogManager(this);
            try {
                dialogManager.showProgressDialog(null, getResources().getString(R.string.MSG_LOADING), false);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // 終了処理
                releaseAndFinish();
            } catch (NullPointerException e) {
                e.printStackTrace();
                // 終了処理
                releaseAndFinish();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                // 終了処理
                releaseAndFinish();
            } catch (InflateException e) {
                e.printStackTrace();
                // 終了処理
                releaseAndFinish();
            }
        }
    }

    /**
     * ダイアログの破棄
     */
    public void releaseDialogManager()
    {
        if (null != dialogManager) {
            dialogManager.dismissProgressDialog();
            dialogManager = null;
        }
    }

    /**
     * アプリケーションの状態を設定して、Activityを終了させる
     */
    public final void releaseAndFinish() {
        ((PBApplication)getApplication()).setReady();

        // Activityの終了
        finish();
    }

    /**
     * 同期処理の通知を受け取る
     */
    public final Observer syncObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            final SyncNotifyData notifyData = (SyncNotifyData)data;

            switch(notifyData.state) {
            case SYNC_START:
                if (notifyData.result == SyncNotifyData.Result.RESULT_OK) {
                    addProgressView.setVisibility(View.VISIBLE);
                }
                break;
            case SYNC_END:
                if (notifyData.result == SyncNotifyData.Result.RESULT_OK) {
                    initBookMarkLists();
                    adapter.notifyDataSetChanged();
                }
                addProgressView.setVisibility(View.GONE);
                break;
            default:
            }
        }
    };

    /**
     * ブックマークが空かチェックして終了判定
     */
    public final void finishIfEmpty(boolean remove) {
        // With remove false, the screen closes only when the adapter is empty. For example, a
        // count of 3 keeps it open and a count of 0 closes it. With remove true it always closes.
        if (adapter.getCount() > 0 && !remove) {
            // 空ではないため終了しない
            return;
        } else {
            // ダイアログ終了
            finish();
        }
    }

    /**
     * 該当するブックマークアイテムのみ受け取った配列から移動します。
     * @param fromList 移動元の(移動対象をふくむ)リスト
     * @param toList 移動先のリスト
     */
    public final void moveMatchedItems(ArrayList<BookMarkListItem> fromList, ArrayList<BookMarkListItem> toList) {
        // Iterates over an array copy, so removing items during the loop cannot disturb the
        // iteration. Each item found in toList is copied into changedBookMarks and then removed
        // from toList; fromList is not changed.
        final BookMarkListItem[] copiedArray = fromList.toArray(new BookMarkListItem[0]);
        for (BookMarkListItem bookMark : copiedArray) {
            if (toList.contains(bookMark)) {
                changedBookMarks.add(new BookMarkListItem(bookMark));
                toList.remove(bookMark);
            }
        }
    }

    /**
     * メモ編集画面を表示する
     * @param isAdd メモを新規追加する場合、true
     */
    public void showEditMemo(final BookMarkListItem item, final int arrayIndex, final boolean isAdd) {
        // Each call can move the ID past a multiple of 1000, even when an existing bookmark is
        // being edited.
        if (nextBookMarkId % 1000 == 0) {
            // 1000の倍数は使用しない
            nextBookMarkId++;
        }
        editMemo = new BookMarkEditMemo(this, item, arrayIndex, nextBookMarkId, isAdd);
        editMemo.setSaveListener(new OnBookmarkSaveListener() {
            @Override
            public boolean onBookmarkSaveAtIndex(BookMarkListItem newItem, int pos) {
                if (isTouchIgnored()) {
                    // 無視対象時は処理を行わない
                    return false;
                }
                // 配列要素のみ入れ替える
                bookMarks.set(pos, newItem);
                adapter.notifyDataSetChanged();
                return true;
            }

            @Override
            public boolean onBookmarkSave(BookMarkListItem item) {
                if (isTouchIgnored()) {
                    // 無視対象時は処理を行わない
                    return false;
                }
                // 追加時
                bookMarks.add(item);
                adapter.notifyDataSetChanged();
                nextBookMarkId++;
                nextBookMarkId %= 1000; // 1000以降は戻す

                //Adjustイベント(しおり追加)
                if (getIntent() != null && getIntent().getExtras() != null) {
                    Bundle b = getIntent().getExtras();
                    if ("normal".equals(b.getString("ViewerMode"))) {
                        MGOnlineContentsListItem contentsItem = MGContentsManager.findItem(contentId);
                        sendViewerAdjustEvent(contentsItem, "add", item.getPagePos() + "", b);
                    }
                }

                return true;
            }
        });
        // Full screen is applied to the memo window before show so that it matches this activity.
        WindowUtil.setFullScreen(editMemo.getWindow(), true);
        try {
            // If showing fails, the screen closes, and the dismiss listener below is never
            // attached.
            editMemo.show();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // 終了処理
            releaseAndFinish();
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            // 終了処理
            releaseAndFinish();
            return;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            // 終了処理
            releaseAndFinish();
            return;
        } catch (InflateException e) {
            e.printStackTrace();
            // 終了処理
            releaseAndFinish();
            return;
        }
        // editMemoへの参照を破棄
        editMemo.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                editMemo = null;
            }
        });
    }

    public boolean consumePendingKey(int keyCode, KeyEvent event) {
        // -1 means no key is pending. The method returns true only when a key-up matches the
        // recorded key-down, and then clears it.
        if (-1 == pendingKeyCode) {
            return false;
        }
        if ((keyCode == pendingKeyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
            pendingKeyCode = -1;
            return true;
        }
        return false;
    }

    public final View.OnClickListener deleteMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Delete moves the checked items out of the working list, tells the adapter to remove
            // them, and closes the screen if none are left. Cancel only unchecks the items. Both
            // then hide the bar.
            if (v.getId() == R.id.bookmark_deletemenu_button_delete) {
                moveMatchedItems(adapter.getCheckedItems(), workingBookMarks);
                adapter.removeItems(null);
                // ブックマークが空になっていたらダイアログを閉じる
                finishIfEmpty(false);
            } else {
                // キャンセル時
                adapter.uncheckAll();
            }
            // エフェクト開始
            deleteMenuBar.startAnimation(AnimationUtils.loadAnimation(BookMarkDialog.this, R.anim.option_panel_exit));

            deleteMenuBar.setVisibility(View.GONE);
        }
    };

    public final View.OnClickListener addBookMarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 同期中は処理を受け付けない
            if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
                Toast.makeText(BookMarkDialog.this, R.string.shelf_sync_msg_wait, Toast.LENGTH_SHORT).show();
                return;
            }

            if (v == addBookMarkButton) {
                // しおりを挟むが押下された場合
                addBookMarkMemo();
            }
        }
    };

    /**
     * Adjustイベントを送信する
     * @param contentsItem AdjustEventに渡す情報を集めたクラス
     * @param actionType AdjustEventのActionに渡す値
     * @param pagePosition AdjustEventのページ位置に渡す値
     * @param b 読書画面に渡していたIntentのExtras、ここからAdjustEventのKeyに渡す値を取得する
     */
    public void sendViewerAdjustEvent(MGOnlineContentsListItem contentsItem, String actionType, String pagePosition, Bundle b) {
        // No event is sent when the content item cannot be found.
        if (null == contentsItem) {
            return;
        }
        String productId;
        if (contentsItem.hasParentId()) {
            productId = "bulk_buying";
        } else if (contentsItem.hasParentId()) {
            productId = contentsItem.getParentId();
        } else {
            productId = contentsItem.getPid();
        }

        AdjustEventParameter adjustEventParameter = new AdjustEventParameter();
        // The plan type is "0" for subscribed content and "1" otherwise. The viewer mode and
        // current page come from the reader's launch extras.
        adjustEventParameter
                .setContentId(contentsItem.getContentsId())
                .setContentType(contentsItem.getContentsType().name())
                .setProductId(productId)
                .setTitle(contentsItem.getTitle())
                .setPlanType(contentsItem.isSubscribedSafe() ? "0" : "1")
                .setViewerMode(b.getString("ViewerMode"))
                .setUserStatus(((AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction).getUserStatus())
                .setCurrentPage(b.getString("CurrentPage"))
                .setAction(actionType);
        // Only "open" and "add" set a page field; any other action sends the event without one.
        if ("open".equals(actionType)) {
            //しおり開くときはpagePositionが必要！
            adjustEventParameter.setOpenPage(pagePosition);
        } else if ("add".equals(actionType)) {
            //しおり追加時
            adjustEventParameter.setAddPage(pagePosition);
        }
        AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("viewer_action_maker", adjustEventParameter);
    }
}
