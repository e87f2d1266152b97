/*
 * Lists the storage roots the bookshelf can download to, lets the user pick one as the download
 * target, and can move all content from the other internal roots into the currently selected root.
 * On every refresh the adapter rebuilds its rows from MGFileManager: one disabled header row, then
 * one row per distinct storage root, and each row draws itself through bindView. Each resume
 * registers a media broadcast receiver and posts refreshRunnable. That runnable waits until the
 * download and purchase managers are idle before rebuilding the list, cancelling their work and
 * observing them when they are not. The back key and item clicks both re-check whether the current
 * root is still usable. The move runs in an AsyncTask that shares the volatile cancel flag and
 * error message with the UI thread.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.StorageType;
import com.talbeza.android.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * 本棚設定：ダウンロード先変更のActivity
 */
public class SettingDownloadTargetActivity extends CustomActivity {
    /**
     * Stores the chosen path under setting_key_download_target when a usable row other than the
     * current root is clicked.
     */
    public PublisPreferenceManager  preferenceManager = null;
    /**
     * Cleared and refilled by refreshItems; it stays empty until the refresh posted from onResume
     * runs.
     */
    public DownloadTargetItemListAdapter adapter;
    public ListView                 listView         = null;
    /**
     * Media broadcast receiver that exists only between onResume and onPause; it is nulled after
     * unregistering, so a later onPause does not unregister it again.
     */
    public BroadcastReceiver        receiver         = null;
    /**
     * Created together with the activity, so every runnable posted to it (refresh, recheck,
     * reload) runs on the thread that created the activity.
     */
    public final Handler            handler          = new Handler();
    /**
     * Invalid-storage dialog currently on screen; its dismiss listener and onPause reset it to
     * null so showInvalidStorageDialog can open a new one.
     */
    public AlertDialog              storageDialog    = null;
    /**
     * True only between onResume and onPause; showInvalidStorageDialog opens nothing while it is
     * false.
     */
    public boolean                  isResumed        = false;
    /**
     * Set by the first back press while the current root is unusable, so that the next press
     * leaves; every list refresh clears it, and after a refresh the warning toast is needed again.
     */
    public boolean                  backKeyGuarded   = false;
    /**
     * Move confirmation dialog; it is non-null while shown, which stops showAllMoveConfirm from
     * stacking a second one.
     */
    public AlertDialog              moveDialog       = null;
    /**
     * Spinner shown during the move; its dismiss listener sets it back to null, so the null checks
     * in showMoveError and onMoveComplete skip a dialog that is already gone.
     */
    public ProgressDialog           progressDialog   = null;
    /**
     * Written on the UI thread by onMoveCancelled and read by the background loop in
     * moveAllContents, hence volatile.
     */
    public volatile boolean         cancelRequested  = false;
    /**
     * Written on the background thread by moveAllContents and read in onPostExecute; null or empty
     * selects the generic error text, and any other value fills the move-error string.
     */
    public volatile String          errorMessage     = "";

    /**
     * Taken from PBApplication in onCreate; the download and purchase managers are polled for
     * idleness and cancelled before a refresh completes and before a move.
     */
    public MGDownloadManager        downloadManager;
    public MGDownloadServiceManager downloadServiceManager;
    public MGDialogManager          dialogManager;
    public MGPurchaseContentsManager purchaseContentsManager;

    /**
     * ダウンロード先リストの１アイテムを表すクラス
     */
    static class DownloadTargetItem {
        /**
         * Two row kinds, NamePlate for the header and Item for a storage root; the ordinal is the
         * ListView view type, so declaration order decides each layout's index.
         */
        enum ViewType{
            NamePlate, Item
        }
        /**
         * Equals the number of enum values (2) and is returned from getViewTypeCount, so a
         * recycled row of one layout is never handed to the other kind.
         */
        public static final int viewTypeCount = ViewType.values().length;

        // 各フィールドの意味は下記の通り
        //  +----------------------------------------------------------------+
        //  | title         | 見出し(NamePlate) ストレージ表示名(Item)          |
        //  +----------------------------------------------------------------+
        //  | path          | 不使用(NamePlate) ダウンロード先パス(Item)         |
        //  +----------------------------------------------------------------+
        //  | viewType      | NamePlate または Item                           |
        //  +----------------------------------------------------------------+
        //  | numbered      | true=番号付 false=番号無し                        |
        //  +----------------------------------------------------------------+
        //  | enabled       | false(NamePlate) true(Item)                     |
        //  +----------------------------------------------------------------+
        public final Context  context;
        public final String   title;
        public final String   path;
        public final ViewType viewType;
        public final boolean  numbered;
        public final boolean  enabled;

        /**
         * Stores the values as given without checks; the header row relies on this by passing a
         * null path.
         */
        public DownloadTargetItem( Context context, String title, String path,
                                   ViewType viewType, boolean numbered, boolean enabled) {
            super();
            this.context  = context;
            this.title    = title;
            this.path     = path;
            this.viewType = viewType;
            this.numbered = numbered;
            this.enabled  = enabled;
        }

        public String getTitle() {
            return title;
        }
        public String getPath() {
            return path;
        }
        /**
         * Gives 0 for NamePlate and 1 for Item, which stays within the 0 to viewTypeCount-1 range
         * BaseAdapter expects.
         */
        public int getViewTypeIndex() {
            return viewType.ordinal();
        }
        /**
         * Returned by the adapter's isEnabled; the header is built with false, and every storage
         * row with true.
         */
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * 項目タイトルを他アイテムと区別するために末尾に「1」「2」・・・などを追加する場合trueを返す
         */
        private boolean shouldNumber() {
            return numbered;
        }

        /**
         * Reuses convertView when given, which works because the adapter reports a separate view
         * type per kind; otherwise it inflates this kind's layout. The NamePlate branch only sets
         * the heading, while the Item branch sets the title, its enabled colour, a free-size line
         * and the checkmark.
         */
        public View bindView(View convertView) {
            View vi = convertView;
            switch(viewType) {
            case NamePlate:
                if (vi == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    vi = inflater.inflate( R.layout.setting_preference_category, null);
                }
                String kind = getTitle();
                // id属性がpref_titleのViewにタイトルを設定
                TextView view = (TextView)vi.findViewById(R.id.pref_title);
                if (view != null && kind != null) {
                     view.setText(kind);
                }
                break;
            case Item:
                if (vi == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    vi = inflater.inflate( R.layout.setting_checkmark_twolines_item, null);
                }
                String netItem = getTitle();
                TextView textView = (TextView)vi.findViewById(android.R.id.title);
                if (textView != null && netItem != null) {
                    textView.setText(netItem);
                }

                boolean enabled = isEnabled();
                TextView titleView = (TextView)vi.findViewById(android.R.id.title);
                if (titleView != null) {
                    if (enabled) {
                        titleView.setTextColor(context.getResources().getColor(R.color.setting_enable));
                    } else {
                        titleView.setTextColor(context.getResources().getColor(R.color.setting_disable));
                    }
                }
                // The free-size text comes from MGFileManager.formatFileSize applied to the row's
                // path, then is wrapped in parentheses after the localized label and a colon.
                String temp = this.getPath();
                TextView freesize = (TextView)vi.findViewById(R.id.freesize);
                if (freesize != null) {
                    temp = MGFileManager.formatFileSize(context, temp);
                    String freeSizeLabel = context.getString(R.string.setting_download_target_freesize);
                    temp = "(" + freeSizeLabel + ":" + temp + ")";
                    freesize.setText(temp);
                }

                // Only the row whose path equals the current storage root shows a ticked
                // checkmark; all others set it to GONE, which also hides the checkmark on a
                // recycled row that was checked before.
                String settingPath = MGFileManager.getStorageRoot();
                CheckBox checkbox = (CheckBox) vi.findViewById(R.id.setting_check_box);
                if (getPath().equals(settingPath) ) {
                    checkbox.setVisibility(View.VISIBLE);
                    checkbox.setChecked(true);
                } else {
                    checkbox.setVisibility(View.GONE);
                }
                break;
            // Logs only; convertView is returned as passed and may be null.
            default:
                Log.e("PUBLIS", "SettingDownloadTargetActivity:DownloadTargetItem#getView mViewType invalid");
            }
            return vi;
        }
    }

    /**
     * ダウンロード先リストの実物を管理し、ListViewに表示内容を提供するアダプタ
     */
    private class DownloadTargetItemListAdapter extends BaseAdapter {
        /**
         * ListViewに表示する１項目ごとのListItemを格納する配列
         */
        public final ArrayList<DownloadTargetItem> items = new ArrayList<DownloadTargetItem>();

        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public DownloadTargetItem getItem(int position) {
            return items.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Ties view recycling to the row kind through the item's ordinal.
         */
        @Override
        public int getItemViewType(int position) {
            return getItem(position).getViewTypeIndex();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItem(position).bindView(convertView);
        }
        @Override
        public int getViewTypeCount() {
            return DownloadTargetItem.viewTypeCount;
        }

        /**
         * The header returns false, so ListView does not deliver taps on it to onItemClick.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItem(position).isEnabled();
        }

        /**
         * 番号付きの項目数に1を加えた、次の番号付き項目に与える番号を求める
         */
        public int nextNumber(){
            // Counts the numbered rows already in items; with the header and two numbered rows
            // present, it returns 3. createListItems calls it once per storage type before adding
            // that type's rows, so numbering continues across types instead of restarting.
            int count = 0;
            for (DownloadTargetItem item : items) {
                // 番号付きの項目を数える
                if (item.shouldNumber()) {
                    count++;
                }
            }
            return ++count;
        }
        /**
         * ListViewの表示項目を、ストレージルート毎にまとめて「項目リスト」として
         * メンバ変数{@link #items}に追加する
         */
        public void createListItems(){
            //　ストレージの種類（タイプ）の配列を取得
            StorageType[] storageTypes = MGFileManager.getStorageTypes();
            // Holds each root with its trailing directory parts removed and is shared across all
            // storage types, so a root reported twice, by one type or by two, yields only its
            // first row.
            Set<String> dir_set = new HashSet<String>();

            // "Download Target"のヘッダのみ先に対応
            Resources res = getResources();
            //NamePlate ViewType追加
            String target = res.getString(R.string.setting_download_target_list);
            // The header has no path, no number and is disabled, and it is always added first
            // after clearItems; that is why the other loops start at index 1 and refreshItems
            // subtracts one.
            DownloadTargetItem headItem = new DownloadTargetItem( SettingDownloadTargetActivity.this, target, null, DownloadTargetItem.ViewType.NamePlate, false, false);
            addItem(headItem);

            // ストレージの種類ごとのリスト部
            for (StorageType type : storageTypes) {
                // タイプごとにダウンロード先リストを作成

                // 番号付き項目に付ける次の番号
                int index = nextNumber();

                // {@link #items}に追加する前の中間リスト
                List<DownloadTargetItem> list = new ArrayList<DownloadTargetItem>();

                // ストレージの種類に該当する１つ以上の設置場所を取得
                List<String> paths = MGFileManager.listFiles(type, true);

                // ネームプレート及びダウンロード先情報に表示するText例 ： 本体(1)
                String namePlate  = getString(STORAGE_PREFIX_RES_IDS.get(type));
                // Only EXTERNAL is numbered, so DEFAULT rows carry the bare prefix. An EXTERNAL
                // type with two distinct roots and no earlier numbered rows gets index 1, and its
                // rows read prefix1 and prefix2.
                boolean numbered = STORAGE_IS_EXTERNAL.get(type);

                // A null list is only logged; that type then contributes no rows.
                if (paths == null){
                    Log.e("PUBLIS", "SettingDownloadTargetActivity:error DownloadTargetItemListAdapter#createListItems paths = null");
                }else{
                    StringBuilder sb = null;
                    // 各ストレージに対応する設置場所文字列を解析して項目リストに > 1項目とする
                    for (String path : paths) {
                        // Only the dedup key is trimmed: first the alternate-directory suffix,
                        // then the base-directory suffix, so a path ending in base then alternate
                        // loses both. The row keeps the full path, which is what gets saved and
                        // compared with the storage root.
                        String simplePath = path;
                        // 末尾の保存先ディレクトリ部分を取り除き、同じルートのパスが重複して登録されないようにする
                        if (simplePath.endsWith(MGFileManager.alternateDirectory)) {
                            simplePath = simplePath.substring(0, simplePath.length() - MGFileManager.alternateDirectory.length());

                        }
                        if (simplePath.endsWith(MGFileManager.baseDirectory)) {
                            simplePath = simplePath.substring(0, simplePath.length() - MGFileManager.baseDirectory.length());
                        }
                        if(!dir_set.contains(simplePath)){
                            dir_set.add(simplePath);
                            sb = new StringBuilder(namePlate);
                            if (numbered) {
                                // Post-increment gives this row the current number and advances it
                                // for the next distinct root of the same type.
                                sb.append(index++);
                            }
                            //Item ViewType追加
                            DownloadTargetItem netItem = new DownloadTargetItem (SettingDownloadTargetActivity.this, sb.toString(), path, DownloadTargetItem.ViewType.Item, numbered, true);
                            list.add(netItem);
                        }
                    }
                }
                // A type's rows are appended together after its loop, so types appear in the order
                // getStorageTypes returns them.
                this.items.addAll(list);
            }
        }

        public void addItem(DownloadTargetItem item){
            items.add(item);
        }

        public void clearItems(){
            items.clear();
        }

    }
    /**
     * ストレージの種類ごとの表示名プレフィックスの文字列リソースID
     */
    public static final Map<StorageType, Integer> STORAGE_PREFIX_RES_IDS;
    // EXTERNALのダウンロード先の設置場所が複数ある場合にそれぞれの項目に1、２・・・という
    // 連番を付けるか否かを指定する変数
    public static final Map<StorageType, Boolean> STORAGE_IS_EXTERNAL;

    static {
        // Only DEFAULT and EXTERNAL receive a prefix string resource and a numbering flag; the
        // numbering flag is true just for EXTERNAL.
        Map<StorageType, Integer> ids = new EnumMap<StorageType, Integer>(StorageType.class);
        ids.put(StorageType.DEFAULT, Integer.valueOf(R.string.setting_download_target_prefix_default));
        ids.put(StorageType.EXTERNAL, Integer.valueOf(R.string.setting_download_target_prefix_external));
        STORAGE_PREFIX_RES_IDS = ids;

        Map<StorageType, Boolean> flags = new EnumMap<StorageType, Boolean>(StorageType.class);
        flags.put(StorageType.DEFAULT, false);
        flags.put(StorageType.EXTERNAL, true);
        STORAGE_IS_EXTERNAL = flags;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fetches the shared managers, sets the title, attaches the still-empty adapter and
        // installs the click handler; the rows first appear when the refresh posted by onResume
        // runs.
        super.onCreate(savedInstanceState);

        this.preferenceManager = PublisPreferenceManager.getInstance();
        PBApplication pb = (PBApplication)getApplication();
        this.downloadManager = pb.getDownloadManager();
        this.downloadServiceManager = pb.getDownloadServiceManager();
        this.dialogManager = new MGDialogManager(this);
        this.purchaseContentsManager = pb.getPurchaseContentsManager();

        setContentView(R.layout.setting_download_target);

        // タイトルを出力する
        TextView zentitle = (TextView)findViewById(android.R.id.title);
        zentitle.setText(getString(R.string.setting_download_target));

        this.adapter = new DownloadTargetItemListAdapter();

        //  ListViewに、前項目で設定した接続用Adapterとリスト選択を受け付けるようにし、
        // イベントが発生した時の振る舞い処理を記述上onItemClickメソッド内に定義
        this.listView = (ListView) findViewById(R.id.setting_download_target_item);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked root is re-checked as external storage before use, since media may
                // have gone away after the list was built.
                DownloadTargetItem clickedItem = (DownloadTargetItem)((ListView)parent).getItemAtPosition(position);
                String settingPath = MGFileManager.getStorageRoot();
                if(isStorageUsable(clickedItem.getPath(), true)) {
                    // The preference is saved only when the path differs from the current root; in
                    // both cases a usable choice closes the screen.
                    if (!settingPath.equals(clickedItem.getPath())) {
                        preferenceManager.setPreferenceValue(R.string.setting_key_download_target, clickedItem.getPath());
                        preferenceManager.save();
                        // トーストを表示
                        Toast.makeText(getApplicationContext(), R.string.setting_download_target_target_changed, Toast.LENGTH_SHORT).show();
                    }
                    //パスが同じ場合は、何もせずアクティビティを終了する。
                    SettingDownloadTargetActivity.this.finish();
                } else {
                    // For an unusable root, this shows the warning (which opens only if the
                    // current root is unusable too), rebuilds the list and re-arms the back-key
                    // guard.
                    showInvalidStorageDialog();
                    refreshItems();
                    backKeyGuarded = false;
                }
            }
        });
    }

    /**
     * Closes the checking dialog that refreshRunnable may have left open through dialogManager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dialogManager.dismissProgressDialog();
    }

    /**
     * Back is intercepted only while the current root is unusable. The first press shows a toast,
     * sets the guard and consumes the event. The second press broadcasts the finish request,
     * finishes, and still passes the key on to super. Other keys, and back while storage is
     * usable, go straight to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
             if (!isStorageUsable(MGFileManager.getStorageRoot(), true)) {
                if (backKeyGuarded){
                    //ストレージ更新結果終了ブロードキャスト発信
                    Context applicationContext = getApplicationContext();
                    String broadCastName = "com.talbeza.android.sh_jumpstoreStorageManager.ACTION_STORAGE_UPDATE_RESULT_FINISH_REQUEST";
                    Intent broadcastIntent = new Intent(broadCastName);
                    // setPackage restricts delivery to receivers inside this app's package.
                    broadcastIntent.setPackage(applicationContext.getPackageName());
                    // ブロードキャストを発信する
                    applicationContext.sendBroadcast(broadcastIntent);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.setting_download_target_backkey_guard_message, Toast.LENGTH_SHORT).show();
                    backKeyGuarded = true;
                    return true;
                } //else
            } //if(isStorageUsable...
        }//switch
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // isResumed is cleared first, so showInvalidStorageDialog cannot open a dialog while the
        // activity is paused.
        isResumed = false;
        if (storageDialog != null && storageDialog.isShowing()) {
            storageDialog.dismiss();
        }
        storageDialog = null;
        super.onPause();
        // The receiver is nulled after unregistering, so a repeated pause does not unregister it
        // twice; the storage config is then switched off with false, mirroring onResume.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        ((PBApplication)getApplication()).getFileManager().updateStorageConfig(false);
    }

    /**
     * updateStorageConfig(true) runs before the refresh is posted; onPause reverses it with false.
     */
    @Override
    public void onResume() {
        isResumed = true;
        ((PBApplication)getApplication()).getFileManager().updateStorageConfig(true);
        super.onResume();
        // ダウンロード先の確認処理を予約
        handler.post(refreshRunnable);
        // A new receiver is created on each resume; any matching media broadcast posts another
        // full refresh, including the progress dialog and the wait.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scheduleRefresh();
            }
        };
        registerReceiver(receiver, MGFileManager.getMediaIntentFilter());
    }

    /**
     * Posts instead of running directly, so the refresh runs after the broadcast callback has
     * returned.
     */
    private void scheduleRefresh() {
        handler.post(refreshRunnable);
    }

    /**
     * Rebuilds every row from scratch, then decides the move-all button. With no intent extras,
     * the button keeps its layout state. In setting mode (boolean extra Setting true, or string
     * extra data equal to Setting), it needs two or more storage rows: header plus two gives count
     * 3 and idx 2, so it is shown; header plus one gives idx 1, so it is hidden and disabled.
     */
    private void refreshItems() {
        this.adapter.clearItems();
        this.adapter.createListItems();
        this.adapter.notifyDataSetChanged();

        // "すべて場所変更"ボタンの表示・非表示切り替え
        Button allMoveButton = (Button)findViewById(R.id.setting_download_target_all_move);
        Intent intent = getIntent();

        if (intent.getExtras() != null) {
            boolean isSettingMode = intent.getExtras().getBoolean("Setting");
            if ("Setting".equals(intent.getExtras().getString("data")) || isSettingMode) {
                int count = this.adapter.getCount();
                // 先頭のネームプレートを除いた項目数
                int idx = count - 1;
                if (idx < 2) {
                    // 移動可能先ストレージが1つしかない場合は、移動可能ボタンを押せなくする
                    allMoveButton.setVisibility(View.INVISIBLE);
                    allMoveButton.setEnabled(false);
                } else {
                    allMoveButton.setVisibility(View.VISIBLE);
                    allMoveButton.setEnabled(true);
                    allMoveButton.setText(R.string.setting_download_target_all_move);
                    allMoveButton.setOnClickListener(new View.OnClickListener() {
                        /**
                         * すべてのコンテンツの場所を確認ダイアログを表示するための動作
                         */
                        @Override
                        public void onClick(View view) {
                            showAllMoveConfirm();
                        }
                    });
                }
            } else {    // 設定画面から起動されていない場合
                // Extras are present but not in setting mode, so the button is hidden and
                // disabled.
                allMoveButton.setVisibility(View.INVISIBLE);
                allMoveButton.setEnabled(false);
            }
        }
    }

    /**
     * Shows a non-cancelable checking dialog, and 2000 ms later rebuilds the list if no downloads
     * are queued and no purchase is running. Otherwise startObserving takes over, and the dialog
     * stays up until its reload step dismisses it.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            dialogManager.showProgressDialog(null, getString(R.string.setting_download_target_checking_target),
                                             /* cancelable = */ false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isMoveAllowed()) {
                        dialogManager.dismissProgressDialog();
                        refreshItems();
                        backKeyGuarded = false;
                    } else {
                        retryStorageCheck();
                    }
                }
            }, 2000);
        }
    };

    /**
     * Three guards: the activity is resumed, no warning is already showing, and the current root
     * is unusable. The dismiss listener clears storageDialog so the next call can show again.
     */
    private void showInvalidStorageDialog() {
        if (isResumed && (storageDialog == null || !storageDialog.isShowing()) &&
            !isStorageUsable(MGFileManager.getStorageRoot(), true)) {
            storageDialog = MGDialogManager.showCancelableMessageDialog(SettingDownloadTargetActivity.this,
                    getString(R.string.setting_download_target_invalid_storage), getString(R.string.dialog_ok),/* isCancelable = */ false, null);
            storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    storageDialog = null;
                }
            });
        }
    }

    /**
     * Cancels all queued downloads and any purchase in progress; used before rechecking idleness
     * and before a move, so neither keeps working while storage changes.
     */
    private void prepareManagers() {
        downloadManager.cancelAllRequests();
        purchaseContentsManager.cancelPurchaseProcess();
    }

    /**
     * Idle means no download requests and no purchase processing.
     */
    private boolean isMoveAllowed() {
        return !downloadManager.hasRequests() && !purchaseContentsManager.isProcessing();
    }

    /**
     * Always returns false, and refreshRunnable ignores the value.
     */
    private boolean retryStorageCheck() {
        startObserving();
        return false;
    }

    /**
     * Registers one observer with both the download service manager and the purchase manager. It
     * then posts prepareManagers followed by a null update, which forces a first recheck 500 ms
     * later. Each recheck cancels again and reloads only once both managers are idle; until then,
     * further notifications schedule more rechecks. Always returns false.
     */
    public final boolean startObserving() {
        final Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // Notifications that cannot make the managers idle return early: downloads not yet
                // DOWNLOADED, content lists not refreshed, and image tasks not at TASK_END. Any
                // other type, and the null update, fall through to the recheck.
                if (data instanceof ObserverNotificationInfo) {
                    ObserverNotificationInfo.ObserverType type
                        = ((ObserverNotificationInfo)data).observerType;
                    if (type == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                        ObserverNotificationInfo.DownloadingInfo downloadingInfo
                            = ((ObserverNotificationInfo)data).downloadingInfo;
                        if (downloadingInfo.notifyType
                            != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                            return;    // No need to recheck
                        }
                    } else if (type == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                        if (!((ObserverNotificationInfo)data).contentsListReceivedInfo.refreshed) {
                            return;    // No need to recheck
                        }
                    } else if (type == ObserverNotificationInfo.ObserverType.GET_IMAGE_TASK_OBSERVER) {
                        ObserverNotificationInfo.GetImageTaskInfo imageTaskInfo
                            = ((ObserverNotificationInfo)data).getImageTaskInfo;
                        ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType taskType = imageTaskInfo.notificationType;
                        if (taskType != ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType.TASK_END) {
                            return;
                        }
                    }
                }
                // ダウンロード先の確認処理予約
                handler.removeCallbacks(recheckRunnable);
                // Removing before posting leaves at most one pending recheck, so a burst of
                // notifications produces one check 500 ms after the last of them.
                handler.postDelayed(recheckRunnable, 500);
            }

            // Last step once the managers are idle: closes the checking dialog, rebuilds the list,
            // re-arms the back guard, and warns about an unusable root unless the activity is
            // finishing.
            private final Runnable reloadRunnable = new Runnable() {
                @Override
                public void run() {
                    dialogManager.dismissProgressDialog();
                    refreshItems();
                    backKeyGuarded = false;
                    if (isFinishing() == false) {
                        showStorageWarning();
                    }
                }
            };

            private void showStorageWarning() {
                showInvalidStorageDialog();
            }

            // Cancels once more, since new work may have been queued meanwhile, and reloads only
            // when both managers report idle; otherwise it waits for the next notification.
            private final Runnable recheckRunnable = new Runnable() {
                @Override
                public void run() {
                    prepareManagers();
                    if (isMoveAllowed() == true) {
                        rescheduleRefresh();
                    }
                }
            };

            // Inside the anonymous Observer, this is the observer itself, so it is detached from
            // both managers before the reload; removing a pending reloadRunnable first keeps just
            // one queued.
            private void rescheduleRefresh() {
                removeObservers(this);
                handler.removeCallbacks(reloadRunnable);
                handler.post(reloadRunnable);
            }
        };
        downloadServiceManager.addObserver(observer);
        purchaseContentsManager.addObserver(observer);
        // The nested posts run prepareManagers on a later pass of the handler, and the null update
        // only after that. The first recheck timer therefore starts after the cancellation has
        // been requested.
        handler.post(new Runnable() {
            @Override
            public void run() {
                prepareManagers();
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        observer.update(null, null);
                    }
                });
            }
        });
        return false;
    }

    /**
     * Must be given the same instance that startObserving added, because Observable removes
     * observers by equality.
     */
    private void removeObservers(Observer observer) {
        downloadServiceManager.deleteObserver(observer);
        purchaseContentsManager.deleteObserver(observer);
    }

    /**
     * A path is usable when it appears among the external roots (internal when external is false)
     * and MGFileManager.checkStorage accepts it; every caller here passes true.
     */
    public final boolean isStorageUsable(String path, boolean external) {
        List<String> roots;
        if (external) {
            roots = MGFileManager.listExternalFiles();
        } else {
            roots = MGFileManager.listInternalFiles();
        }
        // List.contains compares whole strings, so a path differing only by a trailing separator
        // counts as missing.
        if (!roots.contains(path)) {
            // ダウンロード先として設定されているパスが消えてしまった
            return false;
        }

        boolean isSlotMissing = !MGFileManager.checkStorage(path, external);
        if (isSlotMissing) {
            return false;
        }
        return true; //otherwise strage exists
    }

    /**
     * すべてのコンテンツ移動を行う場合に表示するダイアログに利用する項目を画面に表示させる
     */
    private void showAllMoveConfirm(){
        // Does nothing while a confirmation is already open. It finds the title of the row
        // matching the current root, starting at 1 to skip the header, and uses it in the message;
        // if no row matches, that title stays blank. Only the left button starts the move.
        String target = "";
        if (moveDialog == null){
            ListView names = this.listView;
            int count = names.getAdapter().getCount();
            for (int i = 1 ;  i < count; i++){
                DownloadTargetItem item = (DownloadTargetItem)names.getItemAtPosition(i);
                String path = item.getPath();
                String settingPath = MGFileManager.getStorageRoot();
                if (path.equals(settingPath)){
                    target = item.getTitle();
                    break;
                }
            }
            String dialogString = getString(R.string.setting_download_target_all_move_message,target);
            moveDialog = MGDialogManager.showTwinButtonDialog(SettingDownloadTargetActivity.this,
                                                      dialogString,
                                                      getString(R.string.setting_download_target_yes),
                                                      getString(R.string.setting_download_target_no),
                                                      new MGDialogManager.TwinBtnAlertDlgListener() {
                /**
                 *  {@inheritDoc}
                 */
                @Override
                public void onResult(boolean isLeftButtonPushed) {
                    if (isLeftButtonPushed) {
                        startMoveTask();
                    }
                }
            });
            moveDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    moveDialog = null;
                }
            });
        }
    }

    /**
     * Dismisses the spinner first; a null or empty message selects the generic error text,
     * otherwise the message is formatted into the move-error string.
     */
    private void showMoveError(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (message == null || "".equals(message)) {
            MGDialogManager.showMessageDialog(SettingDownloadTargetActivity.this,
                    getString(R.string.setting_download_target_move_etc_error),
                    getString(R.string.dialog_ok), null);
        } else {
            String failedToMove = getString(R.string.setting_download_target_move_error, message);
            MGDialogManager.showMessageDialog(SettingDownloadTargetActivity.this,
                                              failedToMove, getString(R.string.dialog_ok),/* l = */ null);
        }
    }

    /**
     * The spinner is cancelable; cancelling calls onMoveCancelled, while the background task keeps
     * running until its loop sees the flag.
     */
    private void startMoveTask(){
        progressDialog = MGDialogManager.createMessageProgressDialog(SettingDownloadTargetActivity.this,
                                                                     getString(R.string.setting_download_target_moving_message),
                                                                     /* cancelable = */ true,
                                                                     new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onMoveCancelled();
            }
        });
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                progressDialog = null;
            }
        });
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        // doInBackground cancels downloads and purchases, raises the thread priority, then moves
        // the content. onPostExecute runs on the UI thread: it reports completion only for a
        // successful run that was not cancelled, and it reports failure even after a cancel.
        new AsyncTask<Void, Void, Boolean>(){
            /**
             * {@inheritDoc}
             */
            @Override
            public Boolean doInBackground(Void... params) {
                prepareManagers();
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                boolean success = moveAllContents();
                return success;
            }
            /**
             * {@inheritDoc}
             */
            @Override
            public void onPostExecute(Boolean success) {
                if (success == true){
                    if (isMoveCancelled() == false){
                        onMoveComplete();
                    }
                } else {
                    showMoveError(getMoveError());
                }
            }
        }.execute();
    }

    /**
     * Sets the flag that the move loop checks before each entry, and tells the user at once
     * without waiting for the loop to stop.
     */
    private void onMoveCancelled() {
        cancelRequested = true;
        // キャンセル通知ダイアログ
        MGDialogManager.showMessageDialog(
                SettingDownloadTargetActivity.this,
                getString(R.string.setting_download_target_move_cancel), getString(R.string.dialog_ok), /* l = */ null);
    }

    /**
     * The spinner may already be gone through its dismiss listener, hence the null check before
     * the completion message.
     */
    private void onMoveComplete() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        MGDialogManager.showMessageDialog(SettingDownloadTargetActivity.this,
                getString(R.string.setting_download_target_move_complete), getString(R.string.dialog_ok), /* l = */ null);
    }

    private boolean isMoveCancelled(){
        return cancelRequested;
    }

    /**
     * 全てのコンテンツ移動を行う。
     * @return 全てのコンテンツの移動に成功すればtrue。
     */
    private boolean moveAllContents(){
        // Clears the flag at the start of each run, so a cancel from an earlier move does not stop
        // this one. The target is the row whose path equals the current root, and its title is
        // kept in errorMessage for the error dialog.
        cancelRequested = false;

        boolean isSuccess = true;
        String targetPath = "";
        ListView names = this.listView;
        int count = names.getAdapter().getCount();
        for (int i = 1; i < count; i++) {
            DownloadTargetItem item = (DownloadTargetItem) names.getItemAtPosition(i);
            String settingPath = item.getPath();
            String currentPath = MGFileManager.getStorageRoot();
            if (settingPath.equals(currentPath)) {
                targetPath = settingPath;
                errorMessage = item.getTitle();
                break;
            }
        }

        // Sources are all internal roots except the current root, so content is never moved onto
        // itself.
        List<String> targetList = new ArrayList<String>();
        final List<String> list = MGFileManager.listInternalFiles();
        for (String root : list) {
            if (root.equals(MGFileManager.getStorageRoot())) {
                continue;
            }
            targetList.add(root);
        }

        // File.listFiles returns null when the path is not a directory or cannot be listed; such
        // roots are skipped.
        for (String target : targetList) {
            File f = new File(target);
            File[] files = f.listFiles();
            if (files == null) {
                continue;
            }
            // 失敗やキャンセル時はこのルートの残りを打ち切り、次のルートへ進む
            for (File file : files) {
                if (isMoveCancelled()) {
                    break;
                }
                try {
                    File moofile = file;
                    // Free space is read again for each entry because earlier copies used up room.
                    // With 100 bytes free, an entry of 150 bytes fails the run and stops this
                    // root, while an entry of 100 bytes is copied.
                    long freeSpace = FileUtils.availableBytes(targetPath);
                    long fileSize = MGFileManager.computeSize(moofile);

                    if (freeSpace >= fileSize) {
                        // The source is deleted only after the copy returns without an exception,
                        // so an IOException during the copy leaves the source in place.
                        MGFileManager.copyDirectory(moofile.getAbsolutePath(), targetPath);
                        MGFileManager.deleteRecursively(moofile.getAbsolutePath());
                    }else {
                        isSuccess = false;
                        break;
                    }
                } catch (IOException e) {
                    // Nulling errorMessage makes showMoveError use the generic text instead of the
                    // target title.
                    isSuccess = false;
                    errorMessage =null;
                    break;
                }
            }
        }
        // True whenever no entry failed, including a cancelled run; onPostExecute tells those
        // apart by the cancel flag.
        return isSuccess;
    }

    private String getMoveError(){
        return errorMessage;
    }
}
