/*
 * Runs the app's main store screen. onCreate binds the views, wires the drawer menu, tab strip and
 * looping pager, registers this activity with the application's coin, takeover and network
 * objects, and queues the startup dialogs. onResume and onPause register and unregister the URI
 * extension, refresh the coin balance and the new-title badge, and open any launch URI that
 * onCreate or onNewIntent took from consumePendingId. The public static trigger and get methods
 * take the activity as an argument and are the entry points for switching tabs, starting other
 * activities, showing overlay screens and toggling the header, drawer and bookshelf button.
 * Overlay state is kept in both currentScreenView and overlayLayout, and the back key unwinds it
 * before leaving the screen.
 */
package com.talbeza.android.sh_jumpstore.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.coin.CoinBonusEventTools;
import com.talbeza.android.sh_jumpstore.news.NewsListActivity;
import com.talbeza.android.sh_jumpstore.pagerview.PagerFragment;
import com.talbeza.android.sh_jumpstore.pagerview.PagerTabView;
import com.talbeza.android.sh_jumpstore.pagerview.PagerView;
import com.talbeza.android.sh_jumpstore.store.AuthorsListViewActivity;
import com.talbeza.android.sh_jumpstore.store.ContentsDetailViewActivity;
import com.talbeza.android.sh_jumpstore.store.RecommendListActivity;
import com.talbeza.android.sh_jumpstore.store.SearchResultViewActivity;
import com.talbeza.android.sh_jumpstore.store.SeriesListViewActivity;
import com.talbeza.android.sh_jumpstore.store.StoreScreenBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;
import com.talbeza.android.sh_jumpstore.store.TagListViewActivity;
import com.talbeza.android.sh_jumpstore.store.screen.StoreTopView;
import com.talbeza.android.sh_jumpstore.util.EulaTools;
import com.talbeza.android.widget.AddAndRemoveViewCatchableFrameLayout;
import com.uphyca.android.loopviewpager.LoopViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * アプリのメイン画面。
 * ストアのタブ (MainConfig.pagerInfos) をページャで切り替えて表示し、ドロワーメニュー
 * (R.xml.main_menu)、本棚ボタン、コイン残高を持つ。起動時のダイアログ (EULA など) は
 * MainDialogManager の順序で表示する。アプリ独自スキームの URI は ExtendUriAction
 * (MainActivity$2) によってこの画面の中で開く。
 */
public class MainActivity extends FragmentActivity {

    /** 新着タイトルのバッジ表示の通知を受け取るリスナ */
    public interface ListenerForShowBadgeOfNewTitle {
        /**
         * Called by NewTitleBadgeListener.onStart when the stored flag reads "true"; the
         * activity's own implementation is badgeListener.
         */
        void onShowBadge();
    }

    /** 新着タイトルの問い合わせに使う値を保持するクラス */
    public static class ConstContainerForRequest {
        /** 新着タイトルの問い合わせで取得する件数 */
        public final int limit;

        public ConstContainerForRequest(int limit) {
            // limit is fixed at construction and is not range-checked, so zero or negative values
            // pass through unchanged.
            this.limit = limit;
        }
    }

    /**
     * 新着タイトルのバッジを管理する。
     * 保存済みの新着フラグがあれば表示し (onStart)、新着一覧が表示されたら消す (update)。
     */
    public class NewTitleBadgeListener {
        /** 新着フラグが保存されていればバッジを表示する */
        public void onStart() {
            // The code allows getDatabaseManager to return null; in that case the flag is treated
            // as absent and no badge is shown.
            MGDatabaseManager db = getDatabaseManager(MainActivity.this);
            String flag = db == null ? null : db.getSettingValue(KEY_NEED_TO_SHOW_NEW_TITLE_BADGE);
            // Only the exact string "true" turns the badge on; null, "false" or any other stored
            // value leaves it off. Putting the literal first avoids a NullPointerException when
            // the flag is missing.
            if ("true".equals(flag)) {
                badgeListener.onShowBadge();
            }
        }

        /** 新着一覧を表示したので、バッジと保存済みフラグを消す */
        public void update() {
            MGDatabaseManager db = getDatabaseManager(MainActivity.this);
            if (db != null) {
                // The flag is stored as String.valueOf(false), that is "false", which onStart
                // reads as off. The drawer badge that is already showing is cleared separately
                // below.
                db.setSettingValue(KEY_NEED_TO_SHOW_NEW_TITLE_BADGE, String.valueOf(false));
            }
            if (drawerAdapter != null) {
                drawerAdapter.updateNotificationFlags(drawerAdapter.showNewsBadge, false);
            }
        }
    }

    /**
     * Settings key shared by onStart and update; its stored value is the text form of a boolean.
     */
    public static final String KEY_NEED_TO_SHOW_NEW_TITLE_BADGE = "KEY_NEED_TO_SHOW_NEW_TITLE_BADGE";

    /**
     * 子Viewの表示処理 (スライドイン) が終わっているか。
     * 表示中は false にして、二重の表示開始を防ぐ。
     */
    public static volatile boolean firstRunPending = true;

    /** MainActivity 以外でチェック済みコンテンツが変わった場合に立て、次の onResume で反映する */
    public static volatile boolean checkedContentsChanged = false;

    /**
     * Bound to the main looper, so Runnables posted here, such as the pending URI in onResume, run
     * on the UI thread after the current callback returns.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DrawerLayout drawerLayout;
    public ListView drawerListView;
    public MainDrawerAdapter drawerAdapter;
    public View headerView;
    public View titleBar;
    public PagerTabView pagerTabView;
    public LoopViewPager viewPager;
    public MainPagerFragmentAdapter pagerAdapter;
    public View bookshelfButton;
    public TextView coinText;
    public AddAndRemoveViewCatchableFrameLayout overlayLayout;
    /**
     * The single screen currently shown on overlayLayout through showScreenView, or null when
     * there is none; the back key and removeScreenView both rely on it.
     */
    public View currentScreenView = null;
    /**
     * While true, onKeyDown swallows the back key completely, before the drawer or overlay checks
     * run.
     */
    public boolean backKeyLocked = false;

    /** 起動時に渡され、画面の準備ができてから開く URI */
    public String pendingUri = null;

    public ExtendUriAction extendUriAction;
    public StoreTopView.UpdateUIListener updateUIListener = null;
    public final ListenerForShowBadgeOfNewTitle badgeListener = new MainActivity$28(this);
    /** PagerView のスクロールのリスナ (本棚ボタンの表示切り替え) */
    public final PagerView.PagerScrollListener pagerScrollListener = new MainActivity$10(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before the findViewById calls below, or they would find
        // nothing.
        setContentView(R.layout.main_activity);

        PBApplication application = (PBApplication) getApplication();
        // メイン画面が起動したことを記録する (各画面は準備完了でなければ閉じる)
        application.setReady();

        drawerLayout = findViewById(R.id.main_drawer_layout);
        drawerListView = findViewById(R.id.main_drawer_list);
        headerView = findViewById(R.id.main_header);
        titleBar = findViewById(R.id.main_title_bar);
        pagerTabView = findViewById(R.id.main_pager_tab);
        viewPager = findViewById(R.id.main_view_pager);
        bookshelfButton = findViewById(R.id.main_bookshelf_button);
        coinText = findViewById(R.id.main_coin_text);
        overlayLayout = findViewById(R.id.main_overlay_layout);

        // ドロワーメニュー
        drawerAdapter = MainDrawerAdapter.createFromXml(this, R.xml.main_menu);
        drawerListView.setAdapter(drawerAdapter);
        drawerListView.setOnItemClickListener(new MainActivity$17(this));
        findViewById(R.id.main_menu_button).setOnClickListener(new MainActivity$19(this));
        findViewById(R.id.main_coin_button).setOnClickListener(new MainActivity$15(this));
        findViewById(R.id.main_signin_button).setOnClickListener(new MainActivity$16(this));
        bookshelfButton.setOnClickListener(new MainActivity$22(this));
        overlayLayout.setOnAddOrRemoveViewListener(new MainActivity$18(this));

        // タブのページャ
        pagerAdapter = new MainPagerFragmentAdapter(this, getSupportFragmentManager(),
                application.getDownloadManager(), application.getDownloadServiceManager(),
                application.getDatabaseManager(), application.getFileManager(),
                application.getPurchaseContentsManager(), application.getTaskManager(),
                application.getAccountManager(), application.getSyncManager(),
                application.getCoinManager(), application.getNetworkConnection(),
                null, overlayLayout, MainConfig.pagerInfos, pagerScrollListener);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new MainActivity$11(this));
        viewPager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // タブは3組並んでおり、中央の組がIDを持つ
                pagerTabView.selectTab(pagerTabView.tabLayout.findViewById(1000 + position), true);
            }
        });
        // Titles are built in the order of MainConfig.pagerInfos, so tab index and pager position
        // line up.
        List<String> titles = new ArrayList<>();
        for (MainConfig.PagerInfo info : MainConfig.pagerInfos) {
            titles.add(getString(info.titleResId));
        }
        pagerTabView.setTabs(titles);
        // Page 0 starts selected, which matches ID 1000 and pagerAdapter.selectFragment(0) below.
        pagerTabView.selectTab(pagerTabView.tabLayout.findViewById(1000), false);
        pagerTabView.setOnSelectListener(new PagerTabView.OnSelectListener() {
            @Override
            public void onSelect(int position) {
                viewPager.setCurrentItem(position, true);
            }
        });
        pagerAdapter.selectFragment(0);

        // URI で画面を開くための拡張
        extendUriAction = new ExtendUriAction(this);
        // The URI extension receives the application's managers here, before onResume registers it
        // with UriAction.
        extendUriAction.setManagers(application.getPurchaseContentsManager(), application.getDatabaseManager(),
                application.getDownloadManager(), application.getDownloadServiceManager(),
                application.getFileManager(), application.getAccountManager(), application.getSyncManager(),
                application.getCoinManager());
        extendUriAction.setExtendActionInterface(new MainActivity$2(this));

        // The launch URI is only stored here; onResume opens it once the screen is up.
        pendingUri = application.consumePendingId();

        // レンタル通知アイコンの更新要求 (コイン回復の確認後など) をこの画面で受ける
        StoreUtils.tabRentalIconListener = new MainActivity$12(this);

        CoinManager coinManager = application.getCoinManager();
        // The coin manager may be missing. When it is present, it keeps a reference to this
        // activity, which onDestroy releases.
        if (coinManager != null) {
            coinManager.setMainActivity(this);
        }
        if (application.getTakeoverManager() != null) {
            application.getTakeoverManager().setMainActivity(this);
        }
        // 通信エラー (メンテナンス) のダイアログを表示する (CustomActivity と同じ)
        application.getNetworkConnection().addObserver(networkObserver);

        // Runs last, after the views and managers above exist, because the EULA dialog needs the
        // database manager and this activity.
        requestStartupDialogs();
    }

    /** 通信エラーの応答用Observer。メンテナンスの場合はダイアログを表示する */
    public final Observer networkObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Every notification must carry an ObserverNotificationInfo; data of any other type
            // would fail the cast.
            MGDialogManager.showConnectionErrorDialog(MainActivity.this, ((ObserverNotificationInfo) data).networkConnectionInfo);
        }
    };

    /**
     * 起動時のダイアログを MainDialogManager の順序で表示する。
     * 表示の必要がないダイアログは処理済みとし、後続のダイアログに進む。
     */
    public final void requestStartupDialogs() {
        final MainDialogManager dialogManager = MainDialogManager.instance;
        // MainDialogManager.instance is shared, so state left from an earlier run of this screen
        // is reset before any dialog is requested.
        dialogManager.resetAllDialogs();
        final MGDatabaseManager db = getDatabaseManager(this);
        // Without a database manager the EULA is skipped rather than shown.
        if (db != null && EulaTools.shouldShowEula(this, db)) {
            dialogManager.requestShowDialog(MainDialogConfig.MainDialogType.EULA, new MainDialogManager.ShowDialogInterface() {
                @Override
                public void show() {
                    final EulaTools eulaTools = EulaTools.getInstance();
                    eulaTools.addObserver(new java.util.Observer() {
                        @Override
                        public void update(java.util.Observable observable, Object data) {
                            // The observer removes itself on its first notification, so later EULA
                            // results never reach it.
                            eulaTools.deleteObserver(this);
                            // Only Boolean.TRUE counts as agreement; FALSE, null or any other
                            // value finishes the activity.
                            if (Boolean.TRUE.equals(data)) {
                                dialogManager.setDialogRequestable(MainDialogConfig.MainDialogType.EULA, false);
                            } else {
                                // 同意されなかった場合はアプリを終了する
                                finish();
                            }
                        }
                    });
                    eulaTools.showEula(MainActivity.this, db, null);
                }
            });
        } else {
            dialogManager.requestSkipDialog(MainDialogConfig.MainDialogType.EULA);
        }
        // The remaining startup dialog types are always skipped on this screen, so each is marked
        // handled without showing anything.
        dialogManager.requestSkipDialog(MainDialogConfig.MainDialogType.TUTORIAL);
        dialogManager.requestSkipDialog(MainDialogConfig.MainDialogType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB);
        dialogManager.requestSkipDialog(MainDialogConfig.MainDialogType.FORCE_SIGNIN);
        dialogManager.requestSkipDialog(MainDialogConfig.MainDialogType.RSS_GET_COIN_NOTIFICATION);
        dialogManager.requestSkipDialog(MainDialogConfig.MainDialogType.RSS_NOTIFICATION);
        dialogManager.requestSkipDialog(MainDialogConfig.MainDialogType.LATEST_VIEWED_CONTENT);
        dialogManager.requestSkipDialog(MainDialogConfig.MainDialogType.FCM_TOKEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivitySettingUtils.setUpActivity(this);
        // The extension is registered only between onResume and onPause, so extended URIs are
        // routed to this screen only while it is in the foreground.
        UriAction.addExtension(extendUriAction);
        // Passes false, so the cache is kept: the cached balance shows at once and the server
        // value replaces it when it arrives.
        triggerUpdateCoinBalance(this, false);
        // A fresh listener each time; it rereads the stored flag, so a badge flagged while the
        // screen was away becomes visible.
        createNewTitleBadgeListener().onStart();
        // Read and then cleared, so changes made on other screens are applied once, on the first
        // resume after they happen.
        if (checkedContentsChanged) {
            checkedContentsChanged = false;
            updateCheckedContents();
        }
        // 起動時に渡された URI を開く
        if (pendingUri != null) {
            // The URI is copied and the field cleared before posting, so a second onResume cannot
            // open the same URI twice. Posting defers the call until onResume has returned.
            final String uri = pendingUri;
            pendingUri = null;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    new UriAction(MainActivity.this).handleUri(uri);
                }
            });
        }
        MainDialogManager.instance.refreshDialogs();
    }

    @Override
    public void onPause() {
        super.onPause();
        ActivitySettingUtils.tearDownActivity(this);
        // Mirrors the addExtension call in onResume.
        UriAction.uriActionExtensions.remove(extendUriAction);
    }

    @Override
    public void onDestroy() {
        PBApplication application = (PBApplication) getApplication();
        CoinManager coinManager = application.getCoinManager();
        // Cleared only if the manager still points at this instance, because a newer MainActivity
        // may already have registered itself in its own onCreate.
        if (coinManager != null && coinManager.mainActivity == this) {
            coinManager.setMainActivity(null);
        }
        if (application.getTakeoverManager() != null && application.getTakeoverManager().mainActivity == this) {
            application.getTakeoverManager().setMainActivity(null);
        }
        // Removes the application-wide observer so the connection stops referencing and calling
        // this destroyed activity.
        application.getNetworkConnection().deleteObserver(networkObserver);
        // The same ownership check is applied to the static listener set in onCreate.
        if (StoreUtils.tabRentalIconListener instanceof MainActivity$12
                && ((MainActivity$12) StoreUtils.tabRentalIconListener).activity == this) {
            StoreUtils.tabRentalIconListener = null;
        }
        // Dialogs bound to this context are closed before super.onDestroy.
        MGDialogManager.dismissDialogsOfContext(this);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent from now on.
        setIntent(intent);
        String uri = ((PBApplication) getApplication()).consumePendingId();
        // Only a non-null URI replaces the stored one, so a URI still waiting from onCreate is not
        // lost when the new intent carries none. The onResume that follows opens it.
        if (uri != null) {
            pendingUri = uri;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handled in a fixed order: lock, open drawer, overlay screen, then a child
            // view inside the current store tab. The default behaviour runs only when none of
            // these applies.
            if (backKeyLocked) {
                return true;
            }
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
                return true;
            }
            if (currentScreenView != null) {
                removeScreenView(this);
                return true;
            }
            // タブのストア画面がオーバーレイに開いた子画面 (詳細など) を閉じる
            PagerFragment fragment = pagerAdapter.getCurrentFragment();
            // popChildView reports whether it closed something; false falls through to the default
            // back handling.
            if (fragment != null && fragment.getPagerView() instanceof StoreScreenBaseView
                    && ((StoreScreenBaseView) fragment.getPagerView()).popChildView()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /** チェック済みコンテンツの変化をストアの表示に反映する */
    public void updateCheckedContents() {
        // Without a registered listener the change is dropped, and checkedContentsChanged has
        // already been cleared by then.
        if (updateUIListener != null) {
            updateUIListener.onUpdateUI();
        }
    }

    public void setUpdateUIListener(StoreTopView.UpdateUIListener listener) {
        this.updateUIListener = listener;
    }

    public NewTitleBadgeListener createNewTitleBadgeListener() {
        return new NewTitleBadgeListener();
    }

    /** 横スワイプを自身で扱うView (タブのページャにスワイプを渡さない) */
    public final List<View> swipeInterceptionViews = new ArrayList<>();

    public void addViewPagerSwipeInterceptionView(View view) {
        // Null and duplicate views are ignored, so each view appears at most once and a single
        // remove call drops it.
        if (view != null && !swipeInterceptionViews.contains(view)) {
            swipeInterceptionViews.add(view);
        }
    }

    public void removeViewPagerSwipeInterceptionView(View view) {
        swipeInterceptionViews.remove(view);
    }

    /**
     * 登録されたViewの上で始まったタッチは、そのViewの親 (タブのページャを含む) に横取りさせない。
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // super runs first because a ViewGroup clears its disallow-intercept flag while
        // dispatching ACTION_DOWN. Set afterwards, the flag holds for the rest of the gesture.
        boolean handled = super.dispatchTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int[] location = new int[2];
            for (View view : swipeInterceptionViews) {
                view.getLocationOnScreen(location);
                // Bounds are in screen coordinates, with the right and bottom edges excluded. A
                // view at (100, 300) sized 200x50 contains raw point (150, 320) but not (300,
                // 320).
                boolean inside = event.getRawX() >= location[0] && event.getRawX() < location[0] + view.getWidth()
                        && event.getRawY() >= location[1] && event.getRawY() < location[1] + view.getHeight();
                // A view without a parent cannot pass on the request and is skipped.
                if (inside && view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        return handled;
    }

    /////////////////////////////// 内部クラスから呼ばれるメソッド //////////////////////////

    public static Handler getMainHandler(MainActivity activity) {
        // These accessors return the activity's fields, or the application's managers, as they are
        // at call time. Elsewhere the code null-checks the coin and database managers.
        return activity.mainHandler;
    }

    public static CoinManager getCoinManager(MainActivity activity) {
        return ((PBApplication) activity.getApplication()).getCoinManager();
    }

    public static MGDatabaseManager getDatabaseManager(MainActivity activity) {
        return ((PBApplication) activity.getApplication()).getDatabaseManager();
    }

    public static MGPurchaseContentsManager getPurchaseContentsManager(MainActivity activity) {
        return ((PBApplication) activity.getApplication()).getPurchaseContentsManager();
    }

    public static MainPagerFragmentAdapter getPagerAdapter(MainActivity activity) {
        return activity.pagerAdapter;
    }

    public static View getHeaderView(MainActivity activity) {
        return activity.headerView;
    }

    public static int getTitlebarHeight(MainActivity activity) {
        return activity.titleBar.getHeight();
    }

    public static ListView getDrawerListView(MainActivity activity) {
        return activity.drawerListView;
    }

    public static MainDrawerAdapter getDrawerAdapter(MainActivity activity) {
        return activity.drawerAdapter;
    }

    public static String getPendingUri(MainActivity activity) {
        return activity.pendingUri;
    }

    public static View getCurrentScreenView(MainActivity activity) {
        return activity.currentScreenView;
    }

    public static void setBackKeyLocked(MainActivity activity, boolean locked) {
        activity.backKeyLocked = locked;
    }

    /** サブView (オーバーレイ上の画面) が表示されているか */
    public static boolean isSubViewShown(MainActivity activity) {
        // Counts every child of overlayLayout, not only currentScreenView; the pager adapter also
        // receives this layout.
        return activity.overlayLayout.getChildCount() > 0;
    }

    /** サブViewが表示されていなければ本棚ボタンを表示する */
    public static void showBookshelfButtonIfNecessary(MainActivity activity) {
        View button = activity.bookshelfButton;
        // Does nothing if the button is already visible or an overlay is up, so repeated calls do
        // not restart the fade.
        if (button.getVisibility() == View.VISIBLE || isSubViewShown(activity)) {
            return;
        }
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(200);
        animation.setAnimationListener(new MainActivity$23(activity, button));
        button.startAnimation(animation);
    }

    /** サブViewが表示されていれば本棚ボタンを隠す */
    public static void hideBookshelfButtonIfNecessary(MainActivity activity) {
        View button = activity.bookshelfButton;
        // Runs only when the button is visible and an overlay is up, the reverse of the condition
        // in showBookshelfButtonIfNecessary.
        if (button.getVisibility() != View.VISIBLE || !isSubViewShown(activity)) {
            return;
        }
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(200);
        animation.setAnimationListener(new MainActivity$24(activity, button));
        button.startAnimation(animation);
    }

    /** ヘッダーを指定位置 (0: 展開、-タイトルバーの高さ: 格納) に移動する */
    public static void animateMainViews(MainActivity activity, float y) {
        // translationY is absolute, so repeated calls with the same y leave the header where it
        // is.
        activity.headerView.animate().translationY(y).setDuration(200).start();
    }

    /** 選択されたページのフラグメントにスクロールのリスナを設定する */
    public static void triggerPagerSetup(MainActivity activity, PagerFragment fragment) {
        // Every fragment shares the same listener instance.
        fragment.setScrollListener(activity.pagerScrollListener);
    }

    /** 表示したタブを解析に送る */
    public static void triggerKarteEvent(MainActivity activity, int page, boolean fromDrawer) {
        // Pages missing from MainConfig.titleResIds are ignored.
        Integer titleResId = MainConfig.titleResIds.get(page);
        if (titleResId == null) {
            return;
        }
        // For example, page 1 opened from the drawer logs that tab's title followed by "
        // (drawer)".
        Log.d("PUBLIS", "MainActivity:screen " + activity.getString(titleResId) + (fromDrawer ? " (drawer)" : ""));
    }

    /** コイン残高の表示を更新する */
    public static void triggerMedalUpdate(MainActivity activity, CoinInfo coinInfo) {
        // If coinText is null, nothing is updated.
        if (activity.coinText == null) {
            return;
        }
        // A null coinInfo shows the unknown-balance text; otherwise getTotalCoins fills in the
        // amount format.
        activity.coinText.setText(coinInfo == null ? activity.getString(R.string.main_coin_unknown)
                : activity.getString(R.string.main_coin_amount, coinInfo.getTotalCoins()));
    }

    /**
     * 保持しているコイン情報で残高表示を更新し、サーバから取得した残高で表示し直す。
     * @param force true なら保持している情報を捨ててサーバに問い合わせる
     */
    public static void triggerUpdateCoinBalance(final MainActivity activity, boolean force) {
        final CoinManager coinManager = getCoinManager(activity);
        // Without a coin manager the unknown text is shown and no request is made.
        if (coinManager == null) {
            triggerMedalUpdate(activity, null);
            return;
        }
        if (force) {
            // Forcing drops the cache first, so both the immediate display and the fallback below
            // use the state after the reset.
            coinManager.resetCoinInfoCache();
        }
        triggerMedalUpdate(activity, coinManager.getCachedCoinInfo());
        coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
            @Override
            public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
                // The callback may arrive after the activity has started finishing; in that case
                // the views are left alone. A null result falls back to the cached info.
                if (!activity.isFinishing()) {
                    triggerMedalUpdate(activity, coinInfo != null ? coinInfo : coinManager.getCachedCoinInfo());
                }
            }
        });
    }

    public static void closeDrawerMenuIfOpen(MainActivity activity) {
        if (activity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // The false argument closes the drawer without animation, so it is already shut when
            // the caller continues, for example when switching tabs.
            activity.drawerLayout.closeDrawer(GravityCompat.START, false);
        }
    }

    public static void openDrawerMenu(MainActivity activity) {
        activity.drawerLayout.openDrawer(GravityCompat.START);
    }

    public static void lockDrawerMenu(MainActivity activity) {
        // Locked closed, the drawer can no longer be swiped open; unlockDrawerMenu restores normal
        // behaviour.
        activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public static void unlockDrawerMenu(MainActivity activity) {
        activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /** タブ・メニューボタン・本棚ボタンの操作可否を切り替える */
    public static void setMainViewItemStatus(MainActivity activity, boolean enabled) {
        activity.pagerTabView.setEnabled(enabled);
        activity.findViewById(R.id.main_menu_button).setEnabled(enabled);
        // Visibility is set directly, with no fade and without the overlay check used by the show
        // and hide helpers.
        activity.bookshelfButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public static void triggerDismissAlertDialog(MainActivity activity) {
        MGDialogManager.dismissDialogsOfContext(activity);
    }

    /** 新着タイトルのバッジを表示する */
    public static void showNewTitleBadge(MainActivity activity) {
        // Turns the drawer's news badge on; NewTitleBadgeListener.update turns it off again.
        activity.drawerAdapter.updateNotificationFlags(activity.drawerAdapter.showNewsBadge, true);
    }

    /**
     * ドロワーの項目を開く。targetClass があればその画面を、なければ data の URI を開く。
     * data が文字列リソースの場合は、その文字列を URI として扱う。
     */
    public static void triggerDrawerItem(MainActivity activity, MainDrawerAdapter.ItemInfo itemInfo) {
        // extras may be null, in which case data is null too.
        Object data = itemInfo.extras == null ? null : itemInfo.extras.get("data");
        // With a targetClass, an Integer goes under "data" and a String under "url"; data of any
        // other type, or null, starts the activity without extras.
        if (itemInfo.targetClass != null) {
            Intent intent = new Intent(activity, itemInfo.targetClass);
            if (data instanceof Integer) {
                intent.putExtra("data", (Integer) data);
            } else if (data instanceof String) {
                intent.putExtra("url", (String) data);
            }
            activity.startActivity(intent);
            return;
        }
        String uri = null;
        if (data instanceof Integer) {
            // Without a targetClass, an Integer is treated as a string resource and the resolved
            // text becomes the URI.
            uri = activity.getString((Integer) data);
        } else if (data instanceof String) {
            uri = (String) data;
        }
        // A null URI does nothing; a URI that UriAction refuses is only logged.
        if (uri != null && !new UriAction(activity).handleUri(uri)) {
            Log.e("PUBLIS", "MainActivity:triggerDrawerItem cannot open " + uri);
        }
    }

    /** 特典一覧を開く (ドロワーの項目の指定に従う) */
    public static void triggerTokutenList(MainActivity activity, MainDrawerAdapter.ItemInfo itemInfo) {
        triggerDrawerItem(activity, itemInfo);
    }

    /** 設定の初期化を確認するダイアログを表示する */
    public static void showInitSettingDialog(MainActivity activity) {
        MGDialogManager.showTwinButtonDialogWithCancel(activity,
                activity.getString(R.string.setting_initsetting_confirm),
                activity.getString(R.string.MGV_DLG_LABEL_OK),
                activity.getString(R.string.MGV_DLG_LABEL_CANCEL), true, new MainActivity$21(activity));
    }

    /** 初回インストールのボーナスが取得できなかったことを知らせる */
    public static void triggerFirstInstallDialog(MainActivity activity, CoinBonusEventTools eventTools) {
        Toast.makeText(activity, R.string.events_get_coin_network_error_message, Toast.LENGTH_LONG).show();
    }

    /** 連続サインインのボーナスが取得できなかったことを知らせる */
    public static void triggerSequenceSigninDialog(MainActivity activity, CoinBonusEventTools eventTools) {
        Toast.makeText(activity, R.string.events_get_coin_network_error_message, Toast.LENGTH_LONG).show();
    }

    /** 初回インストールのボーナス取得後、残高を更新する */
    public static void triggerCoinSignInBonus(MainActivity activity) {
        // force is true, so the cache is dropped and the newly granted bonus is fetched into the
        // balance.
        triggerUpdateCoinBalance(activity, true);
    }

    /////////////////////////////// 画面の切り替え //////////////////////////

    /** オーバーレイに画面を表示する */
    public static void showScreenView(MainActivity activity, View view) {
        // Any previous screen is removed first, so the overlay holds at most one screen tracked by
        // currentScreenView.
        removeScreenView(activity);
        activity.currentScreenView = view;
        activity.overlayLayout.addView(view);
    }

    /** オーバーレイに表示している画面を閉じる */
    public static void removeScreenView(MainActivity activity) {
        if (activity.currentScreenView != null) {
            View view = activity.currentScreenView;
            // The field is cleared before removeView, so anything reacting to the removal already
            // sees no current screen.
            activity.currentScreenView = null;
            activity.overlayLayout.removeView(view);
        }
    }

    /** ページャ上に重ねて表示している画面を閉じる */
    public static void triggerRemovePagerSubView(MainActivity activity) {
        removeScreenView(activity);
    }

    /** ヘッダーを展開してストアトップのタブに戻る */
    public static void showTopToolbar(MainActivity activity) {
        // 0 expands the header, and page 0 is selected without a smooth scroll.
        animateMainViews(activity, 0);
        activity.viewPager.setCurrentItem(0, false);
    }

    /**
     * 指定した標題のタブを開く。
     * @param titleResId タブの標題の文字列リソースID
     * @param keyword 絞り込みのキーワード (現在のタブ構成では使わない)
     * @return 該当するタブがあった場合 true
     */
    public static boolean triggerPagerViewWithKeyword(MainActivity activity, int titleResId, String keyword) {
        return openPagerViewById(activity, titleResId);
    }

    /**
     * 指定した標題のタブを開く。
     * @return 該当するタブがあった場合 true
     */
    public static boolean openPagerViewById(MainActivity activity, int titleResId) {
        // The map is keyed by page with the title resource as its value, so this is a reverse
        // lookup and the first matching page wins. For example, an entry mapping 2 to the given
        // title ID opens page 2.
        for (Map.Entry<Integer, Integer> entry : MainConfig.titleResIds.entrySet()) {
            if (entry.getValue() == titleResId) {
                // The overlay screen and the drawer are cleared first so the chosen tab is
                // visible.
                removeScreenView(activity);
                closeDrawerMenuIfOpen(activity);
                activity.viewPager.setCurrentItem(entry.getKey(), false);
                return true;
            }
        }
        return false;
    }

    public static void triggerAuthorsList(MainActivity activity) {
        Intent intent = new Intent(activity, AuthorsListViewActivity.class);
        // Passes whatever extendUriAction.uriText holds at call time under "uri";
        // triggerSeriesList does the same.
        intent.putExtra("uri", activity.extendUriAction.uriText);
        activity.startActivity(intent);
    }

    public static void triggerSeriesList(MainActivity activity) {
        Intent intent = new Intent(activity, SeriesListViewActivity.class);
        intent.putExtra("uri", activity.extendUriAction.uriText);
        activity.startActivity(intent);
    }

    public static void triggerNewsPvList(MainActivity activity) {
        activity.startActivity(new Intent(activity, NewsListActivity.class));
    }

    public static void triggerContentsDetail(MainActivity activity, String contentId) {
        Intent intent = new Intent(activity, ContentsDetailViewActivity.class);
        // The content ID is passed unchanged under "content_id"; null is not checked.
        intent.putExtra("content_id", contentId);
        activity.startActivity(intent);
    }

    /** 検索語と表示文言を指定して検索結果を開く */
    public static void triggerScreenWithParams(MainActivity activity, String first, String second) {
        Intent intent = new Intent(activity, SearchResultViewActivity.class);
        // first becomes the "search" extra and second the "wording" extra.
        intent.putExtra("search", first);
        intent.putExtra("wording", second);
        activity.startActivity(intent);
    }

    public static void triggerExtendedSearch(MainActivity activity, String title, String categoryId) {
        Intent intent = new Intent(activity, RecommendListActivity.class);
        intent.putExtra("wording", title);
        // Uses the same RecommendListActivity and the same "wording" and "cat" keys as
        // triggerRecommendList, where "cat" carries initialWorkIdToken instead of a category ID.
        intent.putExtra("cat", categoryId);
        activity.startActivity(intent);
    }

    public static void triggerRecommendList(MainActivity activity, String title, String workIdList,
                                            String initialWorkIdToken, String screenTargetName) {
        Intent intent = new Intent(activity, RecommendListActivity.class);
        intent.putExtra("wording", title);
        intent.putExtra("spec_id", workIdList);
        intent.putExtra("cat", initialWorkIdToken);
        intent.putExtra("xcat", screenTargetName);
        activity.startActivity(intent);
    }

    public static void triggerTagGroupList(MainActivity activity, String title, String searchTagId, String searchTag) {
        Intent intent = new Intent(activity, TagListViewActivity.class);
        // searchTagId goes under "tag_group", searchTag under "tag" and title under "wording".
        intent.putExtra("tag_group", searchTagId);
        intent.putExtra("tag", searchTag);
        intent.putExtra("wording", title);
        activity.startActivity(intent);
    }
}
