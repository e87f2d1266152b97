/*
 * Builds a floating debug overlay of status labels for the server host, content count, sync
 * states, sign-in, shelf editing, network, the last server response and several fetch flags. The
 * constructor inflates the layout, prepares the window parameters and seeds each label from
 * current state. It then keeps the labels current in two ways: observers on contentsManager,
 * syncManager, accountManager and networkConnection, and self-reposting 200 ms polls. The static
 * flags are written through the synchronized setters and read by updateLabel on each poll. show,
 * hide and toggle attach and detach rootView through WindowManager and track the result in shown.
 */
package com.talbeza.android.sh_jumpstore.debug_window;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.bookshelf.ShelfState;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.sync.SyncConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.sync.SyncNotifyData;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class DebugWindow {
    public static DebugWindow instance;
    public final WindowManager windowManager;
    public ViewGroup rootView;
    public WindowManager.LayoutParams layoutParams;
    /**
     * Set true by show() and false by hide(); toggle() chooses its branch from this value.
     */
    public boolean shown = false;
    public TextView serverResponseView;
    public final NetworkConnection networkConnection;
    public final SyncManager syncManager;
    public final MGAccountManager accountManager;
    public final MGPurchaseContentsManager contentsManager;
    /**
     * Maps each label prefix to its TextView. The keys are the exact strings updateLabel compares
     * against, and they are also the text printed before each state.
     */
    public final Map<String, TextView> labels = new HashMap<String, TextView>();
    /**
     * The synchronized static accessors below lock on the DebugWindow class object when reading or
     * writing these flags.
     */
    public static boolean userDependedFetched ;
    public static boolean listFetched ;
    public static boolean idFetched ;
    public static boolean keepMetaFetched ;
    public static boolean bookshelfSynced ;


    public DebugWindow(
            Context context
            , MGPurchaseContentsManager contentsManager
            , NetworkConnection networkConnection
            , SyncManager syncManager
            , MGAccountManager accountManager
    ) {
        this.contentsManager = contentsManager;
        this.networkConnection = networkConnection;
        this.syncManager = syncManager;
        this.accountManager = accountManager;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflate = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Inflated without a parent because the view is attached directly to WindowManager, so its
        // window layout comes from layoutParams.
        rootView = (ViewGroup) inflate.inflate(R.layout.debug_window, null);
        rootView.setDrawingCacheEnabled(false);

        // From API 26 on, app overlays must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // TYPE_SYSTEM_ALERT.
        final int WINDOW_TYPE = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // The flags keep the overlay from taking focus or touches, so input goes to whatever is
        // underneath. TRANSLUCENT lets the window have transparent areas.
        this.layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT
                , WindowManager.LayoutParams.WRAP_CONTENT
                , WINDOW_TYPE
                , WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                , PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        TextView serverNameView = (TextView) rootView.findViewById(R.id.debug_window_server);
        // Strips either host suffix and keeps only the prefix. For example, a storeHost of
        // "abc-sample-store.herokuapp.example" is shown as "サーバ : abc".
        serverNameView.setText("サーバ : "
                + SLIM_CONFIG.storeHost.replace("-sample-store.herokuapp.example", "").replace("-sample-store.dev-sample-store.example", ""));

        TextView contentCountView = (TextView) rootView.findViewById(R.id.debug_window_content_count);
        contentCountView.setText("コンテンツ数:" + contentsManager.getOnlineContentsCount());

        contentsManager.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Expects an ObserverNotificationInfo argument. Only
                // CONTENTS_LIST_RECEIVED_OBSERVER notifications refresh the count, and all other
                // types return early.
                final ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
                if (info.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    return;
                }
                contentCountView.setText("コンテンツ数:" + contentsManager.getOnlineContentsCount());
            }
        });

        TextView contentSyncView = (TextView) rootView.findViewById(R.id.debug_window_content_sync);
        // Each sync row starts from isSyncing for its own SyncType. Its observer then switches it
        // between 同期中 and 待機中 as start and end notifications arrive.
        showSyncState(contentSyncView, "コンテンツ同期:"
                , syncManager.isSyncing(SyncConfig.SyncType.CONTENT));
        syncManager.addSyncObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                SyncNotifyData notifyData = (SyncNotifyData)arg;
                showSyncNotify(contentSyncView, "コンテンツ同期:", notifyData);
            }
        }, SyncConfig.SyncType.CONTENT);
        final TextView mainShelfSyncView = (TextView) rootView.findViewById(R.id.debug_window_mainshelf_sync);
        showSyncState(mainShelfSyncView, "メイン本棚同期:"
                , syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF));
        syncManager.addSyncObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                SyncNotifyData notifyData = (SyncNotifyData)arg;
                showSyncNotify(mainShelfSyncView, "メイン本棚同期:", notifyData);
            }
        }, SyncConfig.SyncType.MAIN_SHELF);

        final TextView signinStateView = (TextView) rootView.findViewById(R.id.debug_window_signin_state);
        // Signed in means getAccount() returns non-null. The label is red when not signed in and
        // white when signed in.
        boolean isSignedIn = accountManager.getAccount() != null;
        signinStateView.setText("ログイン状態:" + (isSignedIn ? "Yes" : "No"));
        setStateColor(signinStateView, !isSignedIn);
        accountManager.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Ignores any argument that is not an Integer. A value of 1 shows Yes in white and
                // 2 shows No in red; any other Integer leaves the text unchanged but still calls
                // refresh().
                if (!(arg instanceof Integer)) {
                    return;
                }
                Integer type = (Integer)arg;
                switch(type.intValue()) {
                    case 1:
                        signinStateView.setText("ログイン状態:Yes");
                        setStateColor(signinStateView, false);
                        break;
                    case 2:
                        signinStateView.setText("ログイン状態:No");
                        setStateColor(signinStateView, true);
                        break;
                    default:
                        break;
                }
                refresh();
            }
        });

        final TextView bookshelfEditView = (TextView) rootView.findViewById(R.id.debug_window_bookshelf_edit);
        // A true ShelfState.getInitialized() shows 編集中 in red, and false shows 待機中 in white.
        bookshelfEditView.setText("本棚編集:" + (ShelfState.getInitialized() ? "編集中" : "待機中"));
        setStateColor(bookshelfEditView, !ShelfState.getInitialized());
        bookshelfEditView.postDelayed(new Runnable() {
            @Override
            public void run() {
                bookshelfEditView.setText("本棚編集:" + (ShelfState.getInitialized() ? "編集中" : "待機中"));
                setStateColor(bookshelfEditView, !ShelfState.getInitialized());
                refresh();
                // Reposts the same runnable, so the shelf label is re-read every 200 ms for as
                // long as the view's queue runs it.
                bookshelfEditView.postDelayed(this, 200);
            }
        }, 200);

        final TextView networkView = (TextView) rootView.findViewById(R.id.debug_window_network);
        networkView.setText("ネットワーク:"
                + (MGConnectionManager.isNetworkOffline() ? "オフライン" : "オンライン"));
        // idle is passed as "online", so the label is white when online and red when offline. The
        // observer below reapplies the same rule.
        setStateColor(networkView, !MGConnectionManager.isNetworkOffline());
        networkConnection.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Acts only on NETWORK_CONNECTION_OBSERVER notifications; other types from the
                // same observable are skipped.
                final ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
                if (info.observerType != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                    return;
                }
                networkView.setText("ネットワーク:"
                        + (MGConnectionManager.isNetworkOffline() ? "オフライン" : "オンライン"));
                setStateColor(networkView, !MGConnectionManager.isNetworkOffline());
            }
        });
        serverResponseView = (TextView) rootView.findViewById(R.id.debug_window_last_server_response);
        // Starts the response row with just its prefix until showServerResponse is called with
        // real text.
        showServerResponse("");

        {
            labels.put("ユーザ依存書誌:", (TextView) rootView.findViewById(R.id.debug_user_depended_contents));
            labels.put("KeepMeta情報:", (TextView) rootView.findViewById(R.id.debug_keep_meta_contents));
            labels.put("リスト情報:", (TextView) rootView.findViewById(R.id.debug_light_contentslist_contents));
            labels.put("ID指定(サーバ取得):", (TextView) rootView.findViewById(R.id.debug_id_appoint_contents));
            labels.put("一時書誌数:", (TextView) rootView.findViewById(R.id.temp_item_cache_contents));
            labels.put("本棚同期:", (TextView) rootView.findViewById(R.id.debug_account_bookshelf));
            // 各ラベルを200msごとに更新する
            for (final String key : labels.keySet()) {
                updateLabel(key);
                final TextView label = labels.get(key);
                label.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateLabel(key);
                        // Looks the view up again by key on each run instead of capturing it, so
                        // it uses whatever TextView is in the map at that moment.
                        labels.get(key).postDelayed(this, 200);
                    }
                }, 200);
            }
        }
    }

    /**
     * For the flag rows, true gives 取得中 in red and false gives 待機中 in white. The cache row shows
     * getCacheSize() as a number and is always white. A name missing from labels gives a null
     * TextView and fails at setText.
     */
    public final void updateLabel(final String name) {
        String state = "";
        boolean idle = true;
        if ("ユーザ依存書誌:".equals(name)) {
            boolean fetched = getUserDependedFetched();
            state = fetched ? "取得中" : "待機中";
            idle = !fetched;
        } else if ("KeepMeta情報:".equals(name)) {
            boolean fetched = getKeepMetaFetched();
            state = fetched ? "取得中" : "待機中";
            idle = !fetched;
        } else if ("リスト情報:".equals(name)) {
            boolean fetched = getListFetched();
            state = fetched ? "取得中" : "待機中";
            idle = !fetched;
        } else if ("ID指定(サーバ取得):".equals(name)) {
            boolean fetched = getIdFetched();
            state = fetched ? "取得中" : "待機中";
            idle = !fetched;
        } else if ("一時書誌数:".equals(name)) {
            state = Integer.toString(contentsManager.getCacheSize());
            idle = true;
        } else if ("本棚同期:".equals(name)) {
            // This row reads bookshelfSynced but still uses the 取得中 and 待機中 wording of the fetch
            // rows.
            boolean fetched = getBookshelfSynced();
            state = fetched ? "取得中" : "待機中";
            idle = !fetched;
        }
        TextView label = labels.get(name);
        label.setText(name + state);
        setStateColor(label, idle);
    }

    public void showServerResponse(String response) {
        serverResponseView.setText("サーバレスポンス:" + response);
    }

    public void toggle() {
        if (shown) {
            hide();
        } else {
            show();
        }
    }

    public void hide() {
        // Expects rootView to be attached; toggle() only reaches this when shown is true.
        windowManager.removeView(rootView);
        shown = false;
    }

    public void show() {
        // Detaches the view first if it is already on screen, so addView below never adds the same
        // view twice.
        if (rootView.isShown()) {
            hide();
        }

        windowManager.addView(rootView, layoutParams);
        shown = true;
    }

    public final void refresh() {
    }

    /**
     * For example, isSync true gives base + 同期中 in red, and false gives base + 待機中 in white.
     */
    public final void showSyncState(TextView view, String base, boolean isSync) {
        view.setText(base + ((isSync) ? "同期中" : "待機中"));
        setStateColor(view, !isSync);
    }

    public final void showSyncNotify(TextView view, String base, SyncNotifyData data) {
        // Only SYNC_START and SYNC_END change the label; any other state leaves it as it is.
        switch(data.state) {
            case SYNC_START:
                showSyncState(view, base, true);
                break;
            case SYNC_END:
                showSyncState(view, base, false);
                break;
            default:
                break;
        }
    }

    // 待機中は白、処理中は赤で表示する
    public final void setStateColor(TextView view, boolean idle) {
        if (idle) {
            view.setTextColor(Color.WHITE);
        } else {
            view.setTextColor(Color.RED);
        }
    }


    /**
     * Written by callers elsewhere and read by the 200 ms label polls. For example,
     * setListFetched(true) turns the リスト情報 row red with 取得中 on its next poll.
     */
    public synchronized static void setUserDependedFetched(boolean state) {
        userDependedFetched = state;
    }
    public synchronized static void setKeepMetaFetched(boolean state) {
        keepMetaFetched = state;
    }
    public synchronized static void setListFetched(boolean state) {
        listFetched = state;
    }
    public synchronized static void setIdFetched(boolean state) {
        idFetched = state;
    }
    public synchronized static void setBookshelfSynced(boolean state) {
        bookshelfSynced = state;
    }
    public synchronized static boolean getUserDependedFetched() {
        return userDependedFetched;
    }
    public synchronized static boolean getKeepMetaFetched() {
        return keepMetaFetched;
    }
    public synchronized static boolean getListFetched() {
        return listFetched;
    }
    public synchronized static boolean getIdFetched() {
        return idFetched;
    }
    public synchronized static boolean getBookshelfSynced() {
        return bookshelfSynced;
    }
}
