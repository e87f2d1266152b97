/*
 * Runs the detail screen for one rental work: a header with the work's info, a paged episode list,
 * a bottom notification button with a countdown, and an optional recovery alarm. Data flows
 * loadWork → requestWorkData (network, or the work data passed in the intent) → loadSeriesDetail →
 * loadCoinInfo → loadEpisodeList → loadRentalRights. From there, resolveRentalRange,
 * loadEpisodeRange and saveRentalStatus work out the next rentable episode and store it in the
 * database. State such as workId, workData, episodeList, rentalRights, episodesLoaded and
 * episodeRequesting is shared across these steps. Network callbacks compare a captured work id
 * with the current workId and check seriesCommon, so responses for a replaced or destroyed screen
 * are dropped.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.alarm_push_notification.AlarmUtil;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.CoinHistory;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.PpvManager;
import com.talbeza.android.sh_jumpstore.common.PpvRentalRight;
import com.talbeza.android.sh_jumpstore.common.WorksInfo;
import com.talbeza.android.sh_jumpstore.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.store.model.EpisodeItem;
import com.talbeza.android.sh_jumpstore.store.model.RentalWorkStatus;
import com.talbeza.android.sh_jumpstore.store.model.SeriesItem;
import com.talbeza.android.sh_jumpstore.store.view.DrawableCenterButton;
import com.talbeza.android.sh_jumpstore.store.view.StoreSimpleWebView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.ShareUtils;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;
import com.talbeza.android.util.DateUtils;
import com.talbeza.android.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * レンタル作品の詳細画面表示用アクティビティ
 */
public class SeriesRentalActivity extends CustomActivity implements SeriesCommon.SeriesCommonInterface {

    /**
     * データベースマネージャ
     */
    public MGDatabaseManager databaseManager;

    /**
     * 購入管理
     */
    public MGPurchaseContentsManager purchaseManager;

    /**
     * ダウンロードサービス管理
     */
    public MGDownloadServiceManager downloadServiceManager;

    /**
     * ダウンロード管理
     */
    public MGDownloadManager downloadManager;

    /**
     * ファイル管理
     */
    public MGFileManager fileManager;

    /**
     * アカウント管理
     */
    public MGAccountManager accountManager;

    /**
     * コイン管理
     */
    public CoinManager coinManager;

    /**
     * ＰＰＶ管理
     */
    public PpvManager ppvManager;

    /**
     * 同期管理
     */
    public SyncManager syncManager;

    /**
     * 共通処理
     */
    public SeriesCommon seriesCommon;

    /**
     * Action handler built in onCreate from this activity and the purchase and coin managers, then
     * handed to extendUriAction as its action interface.
     */
    public ImplExtendActionInterfaceForActivity extendActionInterface;
    /**
     * Added as a UriAction extension in onStart and removed again in onStop, so it is registered
     * only while the activity is started.
     */
    public SeriesExtendUriAction extendUriAction;

    /**
     * 一時停止時に詳細アクションを送信するか否か
     */
    public boolean resumed;

    /**
     * 作者名
     */
    public String authorName;

    /**
     * 作品タイトル
     */
    public String workTitle;

    /**
     * 話一覧表示用アダプタ
     */
    public SeriesRentalAdapter adapter;
    /**
     * タイトル
     */
    public TextView titleView;
    /**
     * フッターのレイアウト
     */
    public View footerLayout;
    /**
     * フッターのWebView
     */
    public StoreSimpleWebView footerWebView;
    /**
     * ListView
     */
    public ProgressListView listView;
    /**
     * 詳細画面に表示されるダイアログ
     */
    public Dialog dialog;
    /**
     * UIスレッドで処理を行うためのHandler
     */
    public Handler handler;
    /**
     * プログレスバー
     */
    public View progressBar;
    /**
     * エラー表示画面
     */
    public LinearLayout errorView;
    /**
     * エラーテキスト
     */
    public TextView errorText;
    /**
     * エラーイメージ
     */
    public ImageView errorImage;
    /**
     * ヘッダーレイアウト
     */
    public LinearLayout headerLayout;
    /**
     * コンテンツ情報の表示に使用するViewを管理するクラス
     */
    public HeaderViewHolder headerHolder;
    /**
     * 通知ボタン
     */
    public Button notificationButton;
    /**
     * 通知ボタンの背景
     */
    public View notificationButtonBackground;

    /**
     * ページインデックス
     */
    public int pageIndex = 1;

    /**
     * 作品のエピソード数
     */
    public int episodeCount = 0;

    /**
     * 作品ID
     */
    public String workId = null;

    /**
     * ソート順
     */
    public String sortOrder = null;

    /**
     * 作品情報
     */
    public WorksInfo.WorkData workData = null;

    /**
     * Sort direction sent with each episode list request. The sort button flips it, and
     * loadSeriesDetail resets it from the intent's sort extra or from the work's own default
     * order.
     */
    public boolean ascending = true;

    /**
     * 作品の総話数
     */
    public String totalEpisodes = null;

    /**
     * ネットワークの接続状態チェッククラス
     */
    public NetworkConnection networkConnection = null;

    /**
     * ネットワーク復旧時に作品情報を取得するか否か
     */
    public boolean networkReady = true;

    /**
     * アラームが有効か否か
     */
    public boolean alarmSet = true;

    /**
     * アラームのリクエストコード
     */
    public int alarmOffset = 0;

    /**
     * アラーム設定用のコンテンツ情報を取得中か否か
     */
    public boolean medalFetching = false;

    /**
     * 話一覧の追加結果を待っているリスナ
     */
    public ProgressListView.NotifyAddListItemResultListener pendingListener = null;

    /**
     * コインデータ
     */
    public CoinInfo.WorkMedalInfo medalInfo = null;

    /**
     * 取得済みのエピソード一覧
     */
    public List<WorksInfo.EpisodeData> episodeList = new ArrayList<>();

    /**
     * ＰＰＶ閲覧権一覧
     */
    public List<PpvRentalRight> rentalRights = new ArrayList<>();

    /**
     * 話一覧の読み込み中か否か
     */
    public boolean episodesLoaded = true;

    /**
     * エピソードをリクエスト中か否か
     */
    public boolean episodeRequesting = false;

    /**
     * エラー画面表示済みか
     */
    public boolean errorShown = false;

    /**
     * 表示イベントを送信するか否か
     */
    public boolean displayTracked = true;

    /**
     * ネットワーク接続の通知を受け取った際に作品情報を取得する
     */
    public Observer networkObserver = new Observer() {
        // Notifications of any other observer type are ignored. A connect event fetches the work
        // only while networkReady is true. loadWork sets that flag when it starts offline, and
        // requestWorkData clears it, so one reconnect leads to one fetch.
        @Override
        public void update(Observable observable, Object data) {
            ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) data;
            if (notificationInfo.observerType != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                return;
            }
            if (networkReady
                    && notificationInfo.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                requestWorkData();
            }
        }
    };

    /**
     * アラームの設定、無効化のクリック処理
     */
    public final View.OnClickListener alarmClickListener = new View.OnClickListener() {

        // The stored request code holds the alarm state: -1 means the user turned the alarm off, 0
        // means on but not yet scheduled, and a positive value is the code of a scheduled alarm.
        // onCreate reads it back with alarmSet = code > -1, and scheduleAlarm only schedules when
        // it finds 0.
        @Override
        public void onClick(View view) {
            // 何も読み込んでいない。
            if (adapter.isEmpty()) {
                return;
            }

            // アラームの表示を設定する。
            alarmSet = !alarmSet;
            setAlarmIcon(alarmSet);

            // アラームの設定を有効にする。
            if (alarmSet) {
                // Enabling only acts when some listed episode is DISABLE_RENTAL, an in-range
                // episode that cannot be rented yet. Writing 0 lets scheduleAlarm pick a fresh
                // code. Without a recovery date, the list is refreshed instead, which refetches
                // rights and calls updateAlarm once no load is running.
                if (adapter.hasPriceStatus(EpisodeItem.PriceStatus.DISABLE_RENTAL)) {
                    databaseManager.setAlarmRequestCode(workId, 0);
                    if (medalInfo.parseDate() != null) {
                        scheduleAlarm(medalInfo);
                    } else {
                        refreshEpisodeList();
                    }
                }
            }
            // アラームの設定を無効にする。
            else {
                // Only a positive code has a pending alarm to cancel. With 0 nothing was
                // scheduled, and with -1 it was already off.
                if (alarmOffset > 0) {
                    AlarmUtil.cancelAlarm(SeriesRentalActivity.this, alarmOffset);
                }
                databaseManager.setAlarmRequestCode(workId, -1);
                alarmOffset = -1;
            }
        }
    };

    /**
     * リスト更新の指示を受ける
     */
    public BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        // Registered for the RESET_RENTAL_WORK_STATUS local broadcast in onCreate and unregistered
        // in onDestroy. A broadcast arriving while the activity is finishing is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                refreshEpisodeList();
            }
        }
    };

    /**
     * The managers are taken from the application first, because SeriesCommon, the URI action and
     * the adapter are all built with them. A missing intent, or a null or empty work id, finishes
     * the activity before any view is set up. The last steps bind a blank header, start loadWork
     * and register the reset receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_rental);

        PBApplication application = (PBApplication) getApplication();
        databaseManager = application.getDatabaseManager();
        downloadServiceManager = application.getDownloadServiceManager();
        downloadManager = application.getDownloadManager();
        purchaseManager = application.getPurchaseContentsManager();
        fileManager = application.getFileManager();
        accountManager = application.getAccountManager();
        coinManager = application.getCoinManager();
        ppvManager = application.getPpvManager();
        networkConnection = application.getNetworkConnection();
        syncManager = application.getSyncManager();
        // Added before the intent check, so it is in place even when onCreate finishes early;
        // onDestroy removes it in every case.
        networkConnection.addObserver(networkObserver);

        if (getIntent() != null) {
            workId = getIntent().getStringExtra("KEY_WORK_ID_TOKEN");
            if (workId == null || workId.isEmpty()) {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        // The sort extra is used once by loadSeriesDetail. A serialized work data extra lets
        // requestWorkData skip the network fetch, and its share banner value is saved as a setting
        // at once.
        sortOrder = getIntent().getStringExtra("KEY_SORT");
        workData = (WorksInfo.WorkData) getIntent().getSerializableExtra("KEY_WORK_DATA");
        if (workData != null) {
            databaseManager.setSettingValue("work_share_banner", workData.getShareBanner());
        }

        seriesCommon = new SeriesCommon(this, databaseManager, purchaseManager, syncManager, downloadServiceManager, downloadManager, fileManager, coinManager, workId);
        extendActionInterface = new ImplExtendActionInterfaceForActivity(this, purchaseManager, coinManager);
        extendUriAction = new SeriesExtendUriAction(this);
        extendUriAction.setManagers(purchaseManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);
        extendUriAction.setExtendActionInterface(extendActionInterface);

        titleView = (TextView) findViewById(android.R.id.title);

        footerLayout = findViewById(R.id.footer);
        footerLayout.setVisibility(View.GONE);
        footerWebView = (StoreSimpleWebView) findViewById(R.id.footer_view);

        // Created on the main thread in onCreate, so everything posted through it runs on the UI
        // thread. finishLoading, clearEpisodeAdapter and showRecoveryState rely on this when
        // called from network callbacks.
        handler = new Handler();
        progressBar = findViewById(R.id.progress_bar);
        notificationButton = (Button) findViewById(R.id.series_list_notification_button);
        notificationButtonBackground = findViewById(R.id.series_list_notification_button_background);

        // レイアウトパーツ取得。
        LayoutInflater layoutInflater = LayoutInflater.from(this);

        errorView = (LinearLayout) findViewById(R.id.store_rental_error_view);
        errorText = (TextView) findViewById(R.id.error_text);
        errorImage = (ImageView) findViewById(R.id.error_image);

        // 目次のヘッダーレイアウト
        headerLayout = (LinearLayout) layoutInflater.inflate(R.layout.list_item_series_header_with_rental, null);
        headerHolder = new HeaderViewHolder(headerLayout);

        // ソートボタンの設定
        headerHolder.sortOrderButton.setOnClickListener(new View.OnClickListener() {
            // Changing direction clears every row and restarts from page 1 with the current
            // workId. loadEpisodeList disables the button while a request runs, and finishLoading
            // enables it again.
            @Override
            public void onClick(View view) {
                ascending = !ascending;
                adapter.clearItems();
                loadCoinInfo(workId, 1);
            }
        });

        // アラームの初期設定
        RentalWorkStatus status = databaseManager.getRentalWorkStatus(workId);
        // Without a stored status, alarmSet keeps its default true. With one, the stored code
        // decides: -1 turns the alarm off, while 0 or a positive code keeps it on.
        if (status != null) {
            alarmOffset = status.getAlarmRequestCode();
            alarmSet = alarmOffset > -1;
        }
        setAlarmIcon(alarmSet);

        // アラームボタンの設定
        headerHolder.alarmButton.setOnClickListener(alarmClickListener);

        // 全話ボタンの設定
        headerHolder.allEpisodeButton.setVisibility(View.GONE);

        // 作者のクリックイベント設定。
        headerHolder.authorContainer.setOnClickListener(new View.OnClickListener() {
            // Opens a search by the current authorName and also sends a Google Analytics event
            // with the work id, title and author.
            @Override
            public void onClick(View view) {
                openAuthorSearchPage();

                // GoogleAnalyticsに設定。
                AnalyticsConfig.analyticsAction.sendEvent("mateba_detail", "author", workId, workTitle, authorName, null);
            }
        });

        // 詳細表示ファイル一覧用アダプタを作成.
        adapter = new SeriesRentalAdapter(this, seriesCommon, coinManager);
        // Each volume tap in the adapter is reported as a "volume" detail action with an empty
        // label.
        adapter.setVolumeListener(new SeriesRentalAdapter.onClickVolumeListener() {
            @Override
            public void onVolumeClick() {
                trackDetailAction(workData, "volume", "");
            }
        });
        // Starting the viewer is reported as a "viewer" detail action, with the volume string as
        // the label.
        seriesCommon.setOnStartViewer(new SeriesCommon.OnStartViewer() {
            @Override
            public void onStart(String volume) {
                trackDetailAction(workData, "viewer", volume);
            }
        });

        // 詳細表示一覧表示用リストビュー.
        listView = (ProgressListView) findViewById(R.id.series_list);
        // Failed page loads show the connection error message. The header layout is added before
        // the adapter is set, and the footer progress bar is turned off because progressBar is
        // used instead.
        listView.setErrorMessageForFailToAddItem(getString(R.string.connect_error_msg));
        listView.addHeaderView(headerLayout);
        listView.setAdapter(adapter);
        listView.setUseFooterProgressBar(false);

        // 一度空セットすることで、初期表示枠を出す
        bindHeader(new SeriesItem("", "", "", "", "", ""), null, null, null);

        footerWebView.setOnTouchListener(new SeriesRentalActivity$18(this));

        // A wide viewport with overview mode makes the banner page scale to fit the WebView's
        // width instead of showing at its natural size.
        footerWebView.getSettings().setUseWideViewPort(true);
        footerWebView.getSettings().setLoadWithOverviewMode(true);

        footerWebView.setDefaultHeight(getResources().getDimensionPixelSize(R.dimen.list_footer_banner_height));
        footerWebView.setLayoutForDefaultHeight();

        // Starts the load chain. With work data from the intent and a network connection, this
        // reaches loadSeriesDetail before onCreate returns.
        loadWork();

        ActivitySettingUtils.setUpActivity(this);

        // レンタル状態のリセット通知を受け取る
        LocalBroadcastManager.getInstance(this).registerReceiver(resetReceiver,
                new IntentFilter("RESET_RENTAL_WORK_STATUS"));
    }

    /**
     * seriesCommon is cleared here, and the work and episode callbacks return when it is null, so
     * responses arriving after destruction do not touch the views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        networkConnection.deleteObserver(networkObserver);
        seriesCommon = null;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(resetReceiver);
    }

    /**
     * Only the first back press is handled, not auto-repeats. trackDetailAction clears resumed for
     * any action other than "pause", so the onPause that follows finish sends no extra pause
     * event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            trackDetailAction(workData, "return", "");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reuses this activity for another work. The new workId is taken without the empty check of
     * onCreate, and a fresh SeriesCommon is bound to the adapter. The title, rows, footer and
     * error screen are then reset and loadWork starts over. Pending callbacks for the old work see
     * that workId changed and return.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        workId = intent.getStringExtra("KEY_WORK_ID_TOKEN");

        sortOrder = intent.getStringExtra("KEY_SORT");
        workData = (WorksInfo.WorkData) intent.getSerializableExtra("KEY_WORK_DATA");
        if (workData != null) {
            databaseManager.setSettingValue("work_share_banner", workData.getShareBanner());
        }

        seriesCommon = new SeriesCommon(this, databaseManager, purchaseManager, syncManager, downloadServiceManager, downloadManager, fileManager, coinManager, workId);

        adapter.setSeriesCommon(seriesCommon);
        titleView.setText("");

        // ファイルリストを全削除.
        adapter.clearItems();
        footerWebView.loadUrl2("about:blank");
        footerLayout.setVisibility(View.GONE);

        // 前の作品のエラー画面を消す。
        errorShown = false;
        errorView.setVisibility(View.GONE);
        headerLayout.setVisibility(View.VISIBLE);

        loadWork();
    }

    /**
     * A pause event is sent only if no other detail action was tracked since onResume set resumed.
     * displayTracked is set again here so that the next onResume sends a display event.
     */
    @Override
    public void onPause() {
        super.onPause();
        purchaseManager.pause();
        networkConnection.suspendConnection();
        syncManager.pauseSync();

        if (isFinishing()) {
            ActivitySettingUtils.tearDownActivity(this);
        }

        if (resumed) {
            trackDetailAction(workData, "pause", "");
        }
        displayTracked = true;
    }

    /**
     * The purchase context and loading flag are reset first. refreshEpisodeList then reloads read
     * marks and, when no load is running, refetches rights and updates the alarm. After
     * loadSeriesDetail has tracked the display it leaves displayTracked false, so the resume right
     * after creation does not send it a second time.
     */
    @Override
    public void onResume() {
        super.onResume();
        purchaseManager.setCurrentContentsInfo((ContentsInfo) null);
        purchaseManager.resume();
        networkConnection.resumeConnection();
        syncManager.resumeSync();
        seriesCommon.setLoading(false);

        // アラームのためレンタル状態を確認。
        refreshEpisodeList();

        resumed = true;

        ((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).startPurchaseTimer();

        // Karte
        if (workData != null) {
            // Genres are joined with "/", for example ["A", "B"] gives "A/B"; an empty genre list
            // gives "".
            StringBuilder preSeries = new StringBuilder();
            for (String genre : workData.getGenres()) {
                if (preSeries.length() != 0) {
                    preSeries.append("/");
                }
                preSeries.append(genre);
            }
            trackDisplay(workData.getWorkIdToken(), preSeries.toString());

            // The page name is a fixed prefix followed by the work title and the work id, each
            // joined with "_".
            String pageNameKarte = "\u30c0\u30f3\u30c0\u30f3\u7121\u6599\u8a73\u7d30\u753b\u9762_" + workData.getTitle() + "_" + workId;
            KarteConfig.action.trackView(this, "danmu_detail", pageNameKarte);
        }
    }

    /**
     * Registers the connectivity receiver and adds the URI extension. onStop removes the extension
     * again, so it exists only while the screen is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        purchaseManager.resume();
        networkConnection.registerConnectivityReceiver();
        UriAction.addExtension(extendUriAction);
    }

    @Override
    public void onStop() {
        // The extension is taken out of the list directly before the superclass stop runs.
        SeriesExtendUriAction action = extendUriAction;
        UriAction.uriActionExtensions.remove(action);
        super.onStop();
    }

    /**
     * レンタル期間を表示する。
     * @param rentalPeriod レンタル期間
     */
    public final void showRentalPeriod(String rentalPeriod) {

        // A null period hides both the price button and the period text. A single value counts as
        // 1 day. "a-b" counts b-a+1 days, so "3-7" gives 5. If either part is not a number, days
        // stays 0 and "0" is shown.
        if (rentalPeriod == null) {
            headerHolder.priceButton.setVisibility(View.GONE);
            headerHolder.rentalPeriodView.setVisibility(View.GONE);
        }
        else {
            int days;

            // 範囲指定でなければ1日。
            if (rentalPeriod.indexOf("-") == -1) {
                days = 1;
            }
            // 範囲指定であれば範囲の日数。
            else {
                days = 0;
                try {
                    String[] ss = rentalPeriod.split("-");
                    days = Integer.parseInt(ss[1]) - Integer.parseInt(ss[0]) + 1;
                } catch (NumberFormatException e) {
                }
            }

            // レイアウトをセット。
            headerHolder.rentalPeriodView.setText(String.format(getString(R.string.series_rental_period), String.valueOf(days)));
            headerHolder.priceButton.setVisibility(View.VISIBLE);
            headerHolder.rentalPeriodView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 話一覧の状態情報を表示しているオブジェクトに状態情報を設定する。
     */
    public final void refreshEpisodeList() {
        // The null check covers calls made before onCreate assigned the managers. Read marks, the
        // next episode id and the read count come from the database on every call.
        if (databaseManager == null) {
            return;
        }

        // 既読一覧を設定する。
        ArrayList<String> idList = databaseManager.getReadEpisodeIds();
        adapter.setReadEpisodeIds(idList);

        // 読むボタンをavailableにする話のidを設定する。
        RentalWorkStatus status = databaseManager.getRentalWorkStatus(workId);
        if (status != null) {
            adapter.setCurrentEpisodeId(status.getNextEpisodeId());
        }

        // 既読数を表示する。
        showReadCount(databaseManager.getReadEpisodes(workId).size());

        // episodesLoaded is true while a load started by loadWork is still running. In that case
        // the rights refetch and alarm update are skipped, because that load will redraw the list
        // itself.
        if (episodesLoaded) {
            return;
        }

        // 再表示のためＰＰＶ閲覧権情報を取得。
        ppvManager.getPpvRentalRight2(workId, new PpvManager.GetPpvRentalRightListener() {
            @Override
            public void onPpvRentalRightsReceived(int responseCode, final List<PpvRentalRight> list) {

                // Posted through the handler so the stored rights, the row redraw and the alarm
                // update all run on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rentalRights = list;

                        // レンタルの有効期限を描画。
                        showRentalRights(rentalRights);

                        // アラームを設定。
                        updateAlarm(episodeList);
                    }
                });
            }
        });
    }

    /**
     * ネットワークより作品情報を読み出す。
     */
    public final void requestWorkData() {
        // networkReady is cleared first so that a connect notice during the request does not start
        // a second one. Work data that is already known goes straight to loadSeriesDetail without
        // a network call.
        networkReady = false;
        if (workData != null) {
            loadSeriesDetail();
            return;
        }
        // Captured so the callbacks can tell whether onNewIntent switched to another work while
        // the request was pending; if so, the response is discarded.
        final String workIdKey = workId;
        WorksInfoConnect.instance.getWorkData(workIdKey, new WorksInfoConnect.GetWorkDataShowListListener() {
            @Override
            public void onSuccess(int responseCode, WorksInfo.WorkData data) {

                if (isFinishing() || seriesCommon == null || workId == null || !workId.equals(workIdKey)) {
                    return;
                }

                finishLoading();

                // A successful call with no data shows the not-found message inside the list, and
                // the header stays visible.
                if (data == null) {
                    showErrorView(R.string.no_item_found, -1);
                    return;
                }
                workData = data;
                loadSeriesDetail();

                // Karte
                String pageNameKarte = "\u30c0\u30f3\u30c0\u30f3\u7121\u6599\u8a73\u7d30\u753b\u9762_" + workData.getTitle() + "_" + workId;
                KarteConfig.action.trackView(SeriesRentalActivity.this, "danmu_detail", pageNameKarte);
            }

            @Override
            public void onFailure(WorksInfoConnect.WorksInfoConnectResult worksInfoConnectResult, int responseCode) {
                if (isFinishing() || seriesCommon == null || workId == null || !workId.equals(workIdKey)) {
                    return;
                }
                finishLoading();

                // 先頭と4番目の結果は該当なしとして扱う
                int ordinal = worksInfoConnectResult.ordinal();
                // Any other result shows the connection message inside the list, where -1 means no
                // image. Results 0 and 3 use the full-screen error view with an image, which also
                // hides the header.
                if (ordinal != 0 && ordinal != 3) {
                    showErrorView(R.string.connect_error_msg, -1);
                } else {
                    showErrorView(R.string.no_item_found, R.drawable.search_chopper);
                }
            }
        }, true);
    }

    /**
     * 作品情報を取得する。
     */
    public final void loadWork() {

        // 読み込み中は更新ボタンを使えないようにする。
        episodesLoaded = true;
        if (progressBar != null) {
            headerHolder.sortOrderButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        // オフラインの場合はネットワーク復旧時に作品情報を取得する。
        if (MGConnectionManager.isNetworkOffline()) {
            // Offline, the request is deferred: networkObserver calls requestWorkData on the next
            // connect because this flag is set.
            networkReady = true;
            return;
        }

        // episodesLoaded was set to true above, which keeps refreshEpisodeList from refetching
        // rights until a later load step sets it back to false.
        requestWorkData();
    }

    /**
     * 作品情報をセットして詳細画面を表示する。
     */
    public final void loadSeriesDetail() {

        // エラーエリアを削除。
        clearEpisodeAdapter();

        // 購入マネージャの購入処理中フラグをリセット
        purchaseManager.cancelPurchaseProcess();

        // The work's own default order is used only when no sort extra was given.
        boolean isTailAtFirst = !workData.isAscendingOrder();

        // ソート順復帰。
        if (sortOrder != null && (sortOrder.equals("asc") || sortOrder.equals("up"))) {
            // The sort extra takes priority over the work's default order. It is cleared right
            // after use, so a later call without a new intent falls back to isAscendingOrder.
            ascending = false;
        } else if (sortOrder != null && (sortOrder.equals("desc") || sortOrder.equals("down"))) {
            ascending = true;
        } else {
            ascending = !isTailAtFirst;
        }
        sortOrder = null;

        // Episode loading starts before the header is bound. If the cached coin info has no medal
        // entry for this work, loadEpisodeList shows the full-screen error at once and sets
        // errorShown.
        loadCoinInfo(workId, 1);

        // Following the case above, an error screen already shown means the header, footer and
        // tracking are all skipped.
        if (errorShown) {
            return;
        }

        String title = workData.getTitle();

        StringBuilder preSeries = new StringBuilder();
        for (String genre : workData.getGenres()) {
            if (preSeries.length() != 0) {
                preSeries.append("/");
            }
            preSeries.append(genre);
        }

        SeriesItem seriesItem = new SeriesItem(workData.getWorkIdToken(), workData.getCoverUrl(), title, workData.getTitle(), preSeries.toString(),
                workData.getDescription(), workData.getEpisodeRange(), workData.getRentalRange(), workData.getFreeRange(), workData.getEpisodeCount(), workData.isCompleted());

        // タイトルセットして詳細表示
        titleView.setText(seriesItem.title);

        bindHeader(seriesItem, workData.getOverlayBannerUrl(), workData.getOverlayBannerUrl(), workData.getShareText());

        // フッター設定
        String banner_url = workData.getFooterBannerUrl();
        // The footer stays hidden when there is no banner URL or the device is offline.
        if (banner_url == null || banner_url.isEmpty() || MGConnectionManager.isNetworkOffline()) {
            // フッターを未設置
            footerLayout.setVisibility(View.GONE);
        } else {
            String bannerUrl = workData.getFooterBannerUrl();
            // 幅320に対して高さ50の比率
            int height = (int) (ScreenUtils.getScreenWidth(this) / 320.0F * 50.0F);

            // These casts require the footer to sit inside a FrameLayout and the WebView inside a
            // LinearLayout; any other parent would throw ClassCastException.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) footerLayout.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = height;
            footerLayout.setLayoutParams(layoutParams);

            footerWebView.setWebViewLayoutToMatchParent();

            LinearLayout.LayoutParams webViewLayoutParams = (LinearLayout.LayoutParams) footerWebView.getLayoutParams();
            webViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            webViewLayoutParams.height = height;
            footerWebView.setLayoutParams(webViewLayoutParams);

            footerWebView.loadUrl2(bannerUrl);
            footerLayout.setVisibility(View.VISIBLE);
            footerLayout.invalidate();
        }

        // GoogleAnalytics
        AnalyticsConfig.analyticsAction.sendScreenView("mateba_detail_page", seriesItem.title, null);

        // Adjust
        trackDisplay(workData.getWorkIdToken(), preSeries.toString());
        // Set after the display event is sent, so the onResume that follows does not send a second
        // one; onPause sets it back to true.
        displayTracked = false;
    }

    /**
     * 作者検索のページを開く
     */
    public final void openAuthorSearchPage() {
        // 作者名で作品検索する
        StringBuilder uri = new StringBuilder();
        // Builds a query of the form author=<name>&wording=<label>. authorName is whatever
        // bindHeader last stored; an item with no author leaves the previous name in place.
        uri.append("com-access-store://?");
        uri.append("author").append("=");
        uri.append(authorName).append("&");
        uri.append("wording").append("=");
        uri.append(getString(R.string.authors_list));

        Intent intent = new Intent(this, SearchSeriesListActivity.class);
        intent.putExtra("uri_tag", uri.toString());
        intent.putExtra("list_create_type", "AUTHOR");
        startActivity(intent);
    }

    /**
     * 話一覧を追加するアダプターの表示をクリアする。
     * ※非UIスレッドから呼出し可能。
     */
    public final void clearEpisodeAdapter() {
        // The null check covers calls made before the adapter exists. Posting the removal lets
        // background callbacks call this method while the adapter itself is only changed on the UI
        // thread.
        if (adapter == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.removeErrorItems();
            }
        });
    }

    /**
     * 回復済みの通知ボタンを表示する。
     */
    public final void showRecoveredNotification(String contentId, String name) {
        // Shown in the enabled style with no countdown.
        showRecoveryState(contentId, name, RecoveryState.RECOVERED, true, 0L);
    }

    /**
     * 読み込み中表示を終了する。
     * ※非UIスレッドから呼出し可能。
     */
    public final void finishLoading() {

        // The visibility change and button enabling are posted, so network callbacks on any thread
        // can end the loading state.
        if (progressBar == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);

                // 読み込みが終わったので更新ボタンを使えるようにする。
                headerHolder.sortOrderButton.setEnabled(true);
            }
        });
    }

    /**
     * ダイアログを閉じる。
     */
    public void dismissDialog() {
        // Works on a local copy and then clears the field, so calling it twice dismisses only
        // once.
        Dialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
            this.dialog = null;
        }
    }

    /**
     * 通知ボタンを表示する。
     */
    public final void showNotification(String contentId, String name) {
        // Shown in the enabled style with no countdown, for an episode that is not waiting on
        // recovery.
        showRecoveryState(contentId, name, RecoveryState.NONE, true, 0L);
    }

    /**
     * 日付文字列を表示用に変換する。
     */
    public String toStoreText(String date) {
        return StoreUtils.formatDate(date);
    }

    /**
     * ＰＰＶ閲覧権で話一覧表示を更新する。
     */
    public final void showRentalRights(List<PpvRentalRight> list) {
        // Needs an episode list that is already loaded, plus cached coin info with a medal entry
        // for this work; otherwise it returns without change. The rows are replaced, not appended,
        // using the given rights.
        List<WorksInfo.EpisodeData> episodes = episodeList;
        if (episodes != null && episodes.size() != 0) {
            CoinInfo coinInfo = coinManager.getCachedCoinInfo();
            if (coinInfo == null) {
                return;
            }
            CoinInfo.WorkMedalInfo workMedalInfo = coinInfo.findWorkMedal(workId);
            if (workMedalInfo == null) {
                return;
            }
            updateEpisodeList(episodeList, list, workMedalInfo, false);
        }
    }

    /**
     * The selected icon shows that an alarm is on (stored code 0 or positive); the plain icon
     * shows that it is off.
     */
    public final void setAlarmIcon(boolean alarmSet) {
        if (alarmSet) {
            headerHolder.alarmIcon.setImageResource(R.drawable.ic_alarm_selected);
        } else {
            headerHolder.alarmIcon.setImageResource(R.drawable.ic_alarm);
        }
    }

    /**
     * 話一覧の追加結果を待っているリスナに通知する。
     */
    public final void notifyPendingListener(boolean result) {
        // The listener is read into a local, told the result once, and then cleared, so a later
        // load end does not notify it again.
        ProgressListView.NotifyAddListItemResultListener listener = pendingListener;
        if (listener == null) {
            return;
        }
        listener.onAddResult(result);
        pendingListener = null;
    }

    /**
     * 詳細画面の表示イベントを送信する。
     */
    public final void trackDisplay(String workId, String genres) {
        // Sent only while displayTracked is true. loadSeriesDetail clears the flag after sending,
        // and onPause sets it again.
        if (!displayTracked) {
            return;
        }
        AdjustEventParameter adjustEvent = new AdjustEventParameter();
        adjustEvent.setCallbackParam3(workId);
        adjustEvent.setCallbackParam4(genres);
        AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("stepwise_free_detail_display", adjustEvent);
    }

    /**
     * Forwards to the full version using the current workData; nothing is sent while workData is
     * null.
     */
    public void trackDetailAction(String detailAction, String label) {
        trackDetailAction(workData, detailAction, label);
    }

    /**
     * 既読数を表示する。
     */
    public final void showReadCount(int readCount) {
        // Hidden until bindHeader has set totalEpisodes. The text is the read label, a full-width
        // space, the read count, the episode word, the slash text, the total and the episode word
        // again; for example, 3 read of 10 puts 3 and 10 in those places.
        if (totalEpisodes == null) {
            headerHolder.readAlreadyView.setVisibility(View.GONE);
        } else {
            headerHolder.readAlreadyView.setVisibility(View.VISIBLE);
            StringBuilder builder = new StringBuilder(getString(R.string.series_read_already))
                    .append("\u3000").append(readCount)
                    .append(getString(R.string.series_episode))
                    .append(getString(R.string.series_slash)).append(totalEpisodes)
                    .append(getString(R.string.series_episode));
            headerHolder.readAlreadyView.setText(builder.toString());
        }
    }

    @Override
    public void setBusy(boolean loading) {
        // seriesCommon is null after onDestroy, so a busy update arriving late is ignored.
        SeriesCommon common = seriesCommon;
        if (common == null) {
            return;
        }
        common.setLoading(loading);
    }

    @Override
    public void onRentalFinished() {
        // Redraws the rows from the rights already held and recalculates the alarm, without
        // requesting new rights.
        showRentalRights(rentalRights);
        updateAlarm(episodeList);
    }

    /**
     * 作品共有ダイアログを表示する。
     */
    public final void showShareDialog(final String shareText, final String shareUrl, final Bitmap bitmap) {
        // Padding scales with scaledDensity; for example, at 3.0 the title gets 72 px on the left
        // and 48 px above and below.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView titleText = new TextView(this);
        titleText.setText(getString(R.string.series_share_dialog_title_text));
        titleText.setTextColor(ContextCompat.getColor(this, R.color.dark_text_color_primary));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0F);
        int horizontalPadding = (int) (getResources().getDisplayMetrics().scaledDensity * 24.0F);
        int verticalPadding = (int) (getResources().getDisplayMetrics().scaledDensity * 16.0F);
        titleText.setPadding(horizontalPadding, verticalPadding, 0, verticalPadding);
        builder.setCustomTitle(titleText);
        builder.setItems(R.array.default_share_sns, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The index follows the order of the default_share_sns array. Indices 0, 1 and 2
                // share the image with text, the URL and the text respectively; any other index
                // does nothing.
                if (which == 0) {
                    ShareUtils.shareImageToTwitter((Context) SeriesRentalActivity.this, shareText, bitmap);
                    trackShareAction(workData, "sns", "twitter");
                } else if (which == 1) {
                    ShareUtils.shareViaFacebook((Context) SeriesRentalActivity.this, shareUrl);
                    trackShareAction(workData, "sns", "facebook");
                } else if (which == 2) {
                    ShareUtils.shareViaLine((Context) SeriesRentalActivity.this, shareText);
                    trackShareAction(workData, "sns", "line");
                }
            }
        });
        AlertDialog alertDialog = builder.show();
        // The title divider is looked up by resource name at runtime and may not exist, so it is
        // recolored only when found.
        View divider = alertDialog.findViewById(alertDialog.getContext().getResources()
                .getIdentifier("android:id/titleDivider", null, null));
        if (divider != null) {
            divider.setBackgroundColor(ContextCompat.getColor(this, R.color.listview_divider));
        }
        MGDialogManager.attachBackKeyListener(alertDialog);
        MGDialogManager.registerDialogContext(alertDialog, this);
    }

    /**
     * エラー情報表示画面を表示する。
     *
     * @param resId エラー情報表示用のメッセージ文字列のリソースID
     * @param drawableResId エラー画像のリソースID。-1の場合は一覧内に表示する
     */
    public final void showErrorView(int resId, int drawableResId) {
        // Nothing is shown before the adapter exists. With -1 the error becomes a row inside the
        // list and the header stays. Any other drawable switches to the full-screen error view,
        // hides the header and sets errorShown, which makes loadSeriesDetail stop early.
        SeriesRentalAdapter seriesDetailAdapter = this.adapter;
        if (seriesDetailAdapter == null) {
            return;
        }

        if (drawableResId != -1) {
            errorShown = true;

            titleView.setText("");
            headerLayout.setVisibility(View.GONE);

            errorText.setText(getString(resId));
            errorImage.setImageDrawable(getResources().getDrawable(drawableResId));

            errorView.setVisibility(View.VISIBLE);
            return;
        }
        seriesDetailAdapter.showErrorText(resId, drawableResId);
    }

    /**
     * コイン情報を取得してから話一覧を取得する。
     */
    public final void loadCoinInfo(final String workId, final int pageIndex) {
        // Cached coin info is used even if it has no medal for this work, which passes null to
        // loadEpisodeList. The medal is looked up by the field workId, while the parameter is used
        // for the request; every caller passes the field value.
        CoinInfo coinInfo = coinManager.getCachedCoinInfo();
        if (coinInfo != null) {
            loadEpisodeList(workId, pageIndex, coinInfo.findWorkMedal(SeriesRentalActivity.this.workId));
            return;
        }
        coinManager.getCoinHistories(null, null, null, new CoinManager.GetCoinHistoriesListener() {
            @Override
            public void onCoinHistories(CoinManager.CoinManagerResponse response, CoinInfo coinInfo, List<CoinHistory> coinHistoryList) {
                // On the network path, missing coin info or a missing medal entry ends the chain
                // with no error shown.
                if (coinInfo == null) {
                    return;
                }
                CoinInfo.WorkMedalInfo medalInfo = coinInfo.findWorkMedal(SeriesRentalActivity.this.workId);
                if (medalInfo == null) {
                    return;
                }

                loadEpisodeList(workId, pageIndex, medalInfo);
            }
        });
    }

    /**
     * ネットワークより話一覧を取得する。
     */
    public final void loadEpisodeList(final String workId, final int pageIndex, final CoinInfo.WorkMedalInfo medalInfo) {

        // コインがない。
        if (pageIndex == 1 && medalInfo == null) {
            // Without medal data the first page cannot be priced, so the full-screen not-found
            // view replaces the whole screen.
            showErrorView(R.string.no_item_found, R.drawable.search_chopper);
            return;
        }

        // Only one episode request runs at a time; a call made while one is pending is dropped,
        // not queued.
        if (episodeRequesting) {
            return;
        }

        episodeRequesting = true;

        // 読み込み中は更新ボタンを使えないようにする。
        if (progressBar != null) {
            headerHolder.sortOrderButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        WorksInfoConnect.instance.getWorksEpisodeList(ascending, workId, pageIndex, 50, false, new WorksInfoConnect.GetWorksEpisodeListListener() {
            @Override
            public void onSuccess(int responseCode, List<WorksInfo.EpisodeData> list) {
                // Cleared before the stale check, so a discarded response still allows the next
                // request.
                episodeRequesting = false;

                if (isFinishing() || seriesCommon == null || SeriesRentalActivity.this.workId == null || !SeriesRentalActivity.this.workId.equals(workId)) {
                    return;
                }

                adapter.removeFooterSpacing();

                // A non-empty page with medal data moves on to the rights request, and only then
                // does the pageIndex field advance. An empty first page shows the in-list
                // not-found row. An empty later page just ends paging with a false result.
                if (list != null && list.size() != 0 && medalInfo != null) {
                    SeriesRentalActivity.this.pageIndex = pageIndex;
                    seriesCommon.updateEpisodeNumbers(list);

                    // 表示のために必要なPPV状態リストを取得。
                    loadRentalRights(workId, pageIndex, medalInfo, list);
                    return;
                }

                finishLoading();

                if (pageIndex == 1) {
                    showErrorView(R.string.no_item_found, -1);
                }

                notifyPendingListener(false);
                // Marks the load as finished so refreshEpisodeList may refetch rights again.
                episodesLoaded = false;
            }

            @Override
            public void onFailure(int responseCode) {
                episodeRequesting = false;

                // Same stale-response check as in onSuccess; for the current work, a short toast
                // reports the failure and the load ends with a false result.
                if (isFinishing() || seriesCommon == null || SeriesRentalActivity.this.workId == null || !SeriesRentalActivity.this.workId.equals(workId)) {
                    return;
                }
                Toast.makeText(getApplicationContext(), R.string.connect_error_msg, Toast.LENGTH_SHORT).show();
                finishLoading();
                notifyPendingListener(false);

                episodesLoaded = false;
            }
        });
    }

    /**
     * ＰＰＶ閲覧権からレンタル対象範囲を調整する。
     */
    public final void resolveRentalRange(List<WorksInfo.EpisodeData> list, int rangeStart,
                                         List<PpvRentalRight> rights, int episodeCount) {

        // Without a rental range, or with a non-zero rangeStart, the load ends with a false result
        // and the stored status is left as it is.
        String episodeRange = workData.getRentalRange();
        if (episodeRange == null || rangeStart != 0) {
            finishLoading();
            notifyPendingListener(false);
            episodesLoaded = false;
            return;
        }

        // 保存済みのステータスを取得。
        RentalWorkStatus status = databaseManager.getRentalWorkStatus(workId);

        // エピソードの購入状況を確認。
        if (rights == null || rights.size() == 0) {

            // No rights yet: a status that already holds a contents id is kept and the result is
            // true. Otherwise the first number of the rental range becomes the next episode, so
            // "3-10" gives numberAfter 3 and numberBefore 0. A range start that is not a number
            // saves a status with no next episode.
            try {
                if (status != null && status.getContentsId() != null) {
                    finishLoading();
                    notifyPendingListener(true);
                    episodesLoaded = false;
                } else {
                    // レンタル期間の開始位置から読み込む。
                    loadEpisodeRange(null, 0, Integer.parseInt(episodeRange.split("-")[0]), list, episodeCount);
                }
            } catch (NumberFormatException e) {
                finishLoading();
                saveRentalStatus(workId, null, 0, null, 0, null, episodeCount);
            }
            return;
        }

        // PPV権情報で購入しているエピソードIDと配信順序を特定する。
        String contentId = null;
        // Keeps the right with the highest serial volume; volumes 2, 5 and 3 give number 5 with
        // that right's content id. On a tie the first right found wins.
        int number = 0;
        for (PpvRentalRight right : rights) {
            if (right.getContentSerialVolume() > number) {
                contentId = right.getContentId();
                number = right.getContentSerialVolume();
            }
        }

        // The rented volume is only written into a status row that already exists; a missing row
        // is created later by saveRentalStatus.
        if (status != null) {
            databaseManager.setRentedVolume(workId, number);
        }

        int nextNumber = number + 1;

        // レンタル期間から終了位置を取得。
        int end;
        try {
            // A single value "n" gives end n, and "a-b" gives end b. For example, range "1-5" with
            // volume 5 rented gives next 6, which is beyond 5, so the status is saved with no next
            // episode.
            end = episodeRange.indexOf("-") == -1 ? Integer.parseInt(episodeRange) : Integer.parseInt(episodeRange.split("-")[1]);
        } catch (NumberFormatException e) {
            finishLoading();
            saveRentalStatus(workId, contentId, number, null, 0, null, episodeCount);
            return;
        }

        if (nextNumber > end) {
            // すべてのレンタル対象話を読み終えている。
            finishLoading();
            saveRentalStatus(workId, contentId, number, null, 0, null, episodeCount);
        } else {
            // 次の話をレンタル対象にする。
            loadEpisodeRange(contentId, number, nextNumber, list, episodeCount);
        }
    }

    /**
     * 次に読む話を特定してステータスを保存する。
     */
    public final void loadEpisodeRange(final String contentId, final int numberBefore, final int numberAfter,
                                       List<WorksInfo.EpisodeData> list, final int episodeCount) {
        // The current page is searched first for the episode numbered numberAfter. If it is found,
        // the status is saved and the result is true without a network call. If not, for example
        // when that episode is on another page, that single volume is requested.
        Iterator<WorksInfo.EpisodeData> iterator = list.iterator();
        String publishAt;
        String episodeId;
        while (true) {
            if (!iterator.hasNext()) {
                episodeId = null;
                publishAt = null;
                break;
            }
            WorksInfo.EpisodeData episode = iterator.next();
            if (episode.getVolumeNumber() == numberAfter) {
                episodeId = episode.getContentsId();
                publishAt = toStoreText(episode.getReleaseDate());
                break;
            }
        }

        if (episodeId != null) {
            saveRentalStatus(workId, contentId, numberBefore, episodeId, numberAfter, publishAt, episodeCount);
            finishLoading();
            clearEpisodeAdapter();
            notifyPendingListener(true);
            return;
        }

        // ネットワークから次に読む話を取得。
        WorksInfoConnect.instance.getWorksEpisodeList(workId, numberAfter, new WorksInfoConnect.GetWorksEpisodeListListener() {
            @Override
            public void onSuccess(int responseCode, List<WorksInfo.EpisodeData> episodes) {
                finishLoading();

                if (episodes != null && episodes.size() != 0) {
                    // ステータス保存.
                    saveRentalStatus(workId, contentId, numberBefore, episodes.get(0).getContentsId(), numberAfter,
                            toStoreText(episodes.get(0).getReleaseDate()), episodeCount);

                    // レンジ情報が更新されたのでリセット
                    clearEpisodeAdapter();
                    notifyPendingListener(true);
                    return;
                }

                notifyPendingListener(false);
                episodesLoaded = false;
            }

            @Override
            public void onFailure(int responseCode) {

                // After a failure the load ends with a false result and episodesLoaded is cleared,
                // so a later refresh may try again.
                if (isFinishing()) {
                    return;
                }
                Toast.makeText(getApplicationContext(), R.string.connect_error_msg, Toast.LENGTH_SHORT).show();
                finishLoading();
                notifyPendingListener(false);
                episodesLoaded = false;
            }
        });
    }

    /**
     * レンタル状態を保存する。
     *
     * @param workId 対象作品ID
     * @param contentId レンタル済みのコンテンツID
     * @param numberBefore レンタル済みの回次
     * @param episodeId 次に読むエピソードID
     * @param numberAfter 次に読む回次
     * @param publishAt 次に読む回次の配信日
     * @param episodeCount エピソード数
     */
    public final void saveRentalStatus(String workId, String contentId, int numberBefore, String episodeId,
                                       int numberAfter, String publishAt, int episodeCount) {

        // A new row is inserted when none exists. Otherwise the row only moves forward: with
        // stored next volume 4, a numberAfter of 3 or 4 changes nothing, while 5 updates the row
        // and redraws the rows from the cached rights.
        RentalWorkStatus status = databaseManager.getRentalWorkStatus(workId);
        if (status == null) {
            databaseManager.insertRentalWorkStatus(this.workId, contentId, numberBefore, episodeId, numberAfter, publishAt, episodeCount);
            episodesLoaded = false;
            return;
        }

        // レンタル範囲が変化していなければ処理しない。
        if (status.getNextVolume() >= numberAfter) {
            episodesLoaded = false;
            return;
        }

        // レンタル範囲を更新する。
        databaseManager.updateRentalWorkStatus(this.workId, contentId, numberBefore, episodeId, numberAfter, publishAt);

        // 画面を更新する。
        episodesLoaded = false;
        // The redraw is skipped when no rights are cached, because those rows already show the
        // default states.
        List<PpvRentalRight> rights = this.rentalRights;
        if (rights != null && rights.size() != 0) {
            showRentalRights(this.rentalRights);
        }
    }

    /**
     * ネットワークからＰＰＶ閲覧権を取得する。
     */
    public final void loadRentalRights(String targetWorkId, int pageIndex, CoinInfo.WorkMedalInfo medalInfo, List<WorksInfo.EpisodeData> list) {
        // list.get(0) needs a non-empty list, which loadEpisodeList checks before calling. The
        // episode count is taken from the first episode. Rights are requested for the field
        // workId, and the target id, page, medal data and first episode go with the listener.
        WorksInfo.EpisodeData episode = list.get(0);
        episodeCount = episode.getEpisodeCount();
        ppvManager.getPpvRentalRight2(workId, new SeriesRentalActivity$16(this, list, medalInfo, pageIndex, episode, targetWorkId));
    }

    /**
     * 話一覧表示を更新する。
     *
     * @param list          表示用話一覧リスト
     * @param rentalRights  ＰＰＶ閲覧権一覧
     * @param medalInfo     コインデータ
     * @param append        追加更新か入れ替え更新か
     */
    public final void updateEpisodeList(List<WorksInfo.EpisodeData> list, List<PpvRentalRight> rentalRights,
                                        CoinInfo.WorkMedalInfo medalInfo, boolean append) {

        // If any input is null, an error is logged and the adapter is left unchanged. episodeList
        // is replaced by this list even when appending, so it holds only the most recent list
        // passed in.
        if (list == null || rentalRights == null || medalInfo == null) {
            Log.e("PUBLIS", "SeriesRentalActivity::updateEpisodeList() Some parameters are null");
            return;
        }

        // 話一覧を設定。
        this.episodeList = list;

        // ＰＰＶ閲覧権一覧をマップに変換。
        Map<String, PpvRentalRight> paidEpisodeIds = new HashMap<>();
        // Rights are keyed by content id; if two share an id, the later one wins.
        for (PpvRentalRight right : rentalRights) {
            paidEpisodeIds.put(right.getContentId(), right);
        }

        // レンタル対象となるエピソード範囲を特定。
        int rangeStart = 0;
        int rangeEnd = 0;

        // "7" gives the range 7..7, and "3-10" gives 3..10. A null or unparsable range gives 0..0,
        // which matches only volume number 0.
        String episodeRange = workData.getRentalRange();
        if (episodeRange != null) {
            try {
                if (episodeRange.indexOf("-") == -1) {
                    rangeEnd = rangeStart = Integer.parseInt(episodeRange);
                } else {
                    String[] range = episodeRange.split("-");
                    rangeStart = Integer.parseInt(range[0]);
                    rangeEnd = Integer.parseInt(range[1]);
                }
            } catch (NumberFormatException e) {
                rangeEnd = rangeStart = 0;
            }
        }

        // 保存済みのステータス情報を取得。
        RentalWorkStatus status = databaseManager.getRentalWorkStatus(workData.getWorkIdToken());

        List<EpisodeItem> episodeItems = new ArrayList<>();
        Map<String, String> contentIds = new HashMap<>();
        List<String> pendingIds = new ArrayList<>();
        // The first matching case decides each episode's state. An owned right gives ALRADY_RENTAL
        // with its stop date. A volume at or below the stored rented volume gives COIN or FREE by
        // price. A volume inside the rental range gives ENABLE_RENTAL or DISABLE_RENTAL. Anything
        // else gives COIN or FREE.
        for (WorksInfo.EpisodeData episode : list) {
            // Episodes with a link URL are collected, with content id mapped to link, for the
            // background check below.
            String downloadUrl = episode.getLinkUrl();
            if (downloadUrl != null) {
                pendingIds.add(downloadUrl);
                contentIds.put(episode.getContentsId(), downloadUrl);
            }

            // 表示する話の購入情報を設定。
            PpvRentalRight paidEpisode = paidEpisodeIds.get(episode.getContentsId());

            // The display name is preferred; the plain name is used only when there is no display
            // name.
            String rentalStatus = episode.getDisplayName() == null ? episode.getName() : episode.getDisplayName();

            // 話数の購入状況。
            EpisodeItem.PriceStatus price;
            Date rentalStop = null;

            // レンタル済み。
            if (paidEpisode != null) {
                price = EpisodeItem.PriceStatus.ALRADY_RENTAL;
                rentalStop = paidEpisode.getRentalStopDate();
            }

            else if (status != null && episode.getVolumeNumber() <= status.getRentedVolume()) {
                // コインを直接使う。
                if (episode.getCoinPrice() > 0 && !episode.isFree()) {
                    price = EpisodeItem.PriceStatus.COIN;
                }
                // 無料。
                else {
                    price = EpisodeItem.PriceStatus.FREE;
                }
            }

            // レンタル対象範囲の話
            else if (rangeStart <= episode.getVolumeNumber() && episode.getVolumeNumber() <= rangeEnd) {
                // Only the stored next episode can be rented, and only when medal progress is
                // above 0, there is no completion date, or Tokyo time has reached that date. For
                // example, the next episode with progress 0 and a date one hour ahead gives
                // DISABLE_RENTAL.
                Date roundDate = DateUtils.currentTokyoDate();
                int minutes = medalInfo.getProgress();
                Date completionDate = medalInfo.parseDate();

                if (status != null && episode.getContentsId().equals(status.getNextEpisodeId()) && (minutes > 0 || completionDate == null || roundDate.compareTo(completionDate) >= 0)) {
                    price = EpisodeItem.PriceStatus.ENABLE_RENTAL;
                }
                else {
                    price = EpisodeItem.PriceStatus.DISABLE_RENTAL;
                }
            }
            // レンタル対象範囲外の話
            else {
                // コインを直接使う。
                if (episode.getCoinPrice() > 0 && !episode.isFree()) {
                    price = EpisodeItem.PriceStatus.COIN;
                }
                // 無料。
                else {
                    price = EpisodeItem.PriceStatus.FREE;
                }
            }

            EpisodeItem item = new EpisodeItem(
                    episode.getContentsId(),
                    episode.getTitle(),
                    rentalStatus,
                    episode.getCoinPrice(),
                    episode.getCoinPrice(),
                    episode.isFree(),
                    episode.getVolumeNumber(),
                    episode.getAge(),
                    episode.getThumbnailUrl(),
                    episode.getReleaseDate(),
                    episode.getThumbnailUrl(),
                    episode.getVolumeNumber(),
                    price,
                    rentalStop
            );
            episodeItems.add(item);
        }

        // 話一覧表示を更新。
        if (append) {
            adapter.addEpisodes(episodeItems);
        } else {
            adapter.updateEpisodes(episodeItems);
        }

        // ダウンロードURLがある話の状態を別スレッドで確認する
        if (!pendingIds.isEmpty() && purchaseManager != null) {
            Thread thread = new Thread(new SeriesRentalActivity$17(this, pendingIds, contentIds));
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
        }
    }

    /**
     * アラームと通知ボタンを更新する。
     *
     * @param list 話一覧
     */
    public final void updateAlarm(List<WorksInfo.EpisodeData> list) {
        // Stores the medal entry in the medalInfo field, which alarmClickListener later reads.
        // Missing coin info, a missing medal entry or a missing stored status ends the update with
        // no change.
        CoinInfo coinInfo = coinManager.getCachedCoinInfo();
        if (coinInfo == null) {
            return;
        }

        medalInfo = coinInfo.findWorkMedal(workId);
        if (medalInfo == null) {
            return;
        }

        // 作品ステータスを取得
        RentalWorkStatus status = databaseManager.getRentalWorkStatus(workData.getWorkIdToken());
        if (status == null) {
            return;
        }

        // 次に読むエピソードを特定。
        int nextNumber = 1;
        try {
            String rentalRange = workData.getRentalRange();

            if (rentalRange == null) {
                String episodeRange = workData.getEpisodeRange();
                if (episodeRange != null) {
                    if (episodeRange.indexOf("-") == -1) {
                        nextNumber = Math.min(status.getRentedVolume() + 1, Integer.parseInt(episodeRange) + 1);
                    } else {
                        nextNumber = Math.min(status.getRentedVolume() + 1, Integer.parseInt(episodeRange.split("-")[1]) + 1);
                    }
                }
            } else {
                if (rentalRange.indexOf("-") == -1) {
                    nextNumber = Math.min(status.getRentedVolume() + 1, Integer.parseInt(rentalRange) + 1);
                } else {
                    nextNumber = Math.min(status.getRentedVolume() + 1, Integer.parseInt(rentalRange.split("-")[1]) + 1);
                }
            }
        } catch (NumberFormatException e) {
        }

        // 総話数を超えないようにする。
        nextNumber = Math.min(nextNumber, Integer.parseInt(totalEpisodes));

        // When the stored next volume does not match the computed one, the plain notification is
        // shown for that episode if it is in the given list. Otherwise that single volume is
        // requested, and the method returns without a countdown.
        if (status.getNextVolume() != nextNumber) {

            // 次号を取得。
            for (WorksInfo.EpisodeData episode : list) {
                if (episode.getVolumeNumber() == nextNumber) {
                    showNotification(episode.getContentsId(), StoreUtils.formatDate(episode.getReleaseDate()));
                    return;
                }
            }

            WorksInfoConnect.instance.getWorksEpisodeList(workId, nextNumber, new SeriesRentalActivity$21(this));
            return;
        }

        // With no completion date and non-zero progress, the episode counts as recovered.
        // Otherwise the time left until the medal's date decides what is shown.
        if (medalInfo.parseDate() == null && medalInfo.getProgress() != 0) {
            showRecoveredNotification(status.getNextEpisodeId(), status.getNextEpisodeLabel());
        } else {
            String contentId = status.getNextEpisodeId();
            String name = status.getNextEpisodeLabel();
            long now = DateUtils.currentTokyoDate().getTime();
            long remaining = medalInfo.parseDate().getTime() - now;
            // Once the date has passed, coin info is reloaded from the server instead of showing a
            // countdown of zero or less.
            if (remaining <= 0L) {
                coinManager.loadCoinInfoFromServer(new SeriesRentalActivity$19(this, contentId, name));
            } else {
                showRecoveryState(contentId, name, RecoveryState.RECOVERING, false, remaining);

                // 次の分の切り替わりで再表示する
                long rest = remaining % 60000L;
                long delay = rest != 0L ? rest : 60000L;
                scheduleAlarm(medalInfo);
                handler.postDelayed(new SeriesRentalActivity$20(this, list), delay);
            }
        }
    }

    /**
     * 回復状態の通知ボタンを表示する。
     */
    public final void showRecoveryState(final String contentId, final String name, final RecoveryState state, final boolean enabled, final long remaining) {

        // リスナを解除。
        notificationButton.setOnClickListener(null);

        handler.post(new Runnable() {
            @Override
            public void run() {
                updateNotificationButton(name, enabled, state, remaining);
                bindRecoveryClick(contentId, state);
            }
        });
    }

    /**
     * 通知ボタンのUIを更新する。
     */
    public final void updateNotificationButton(String name, boolean enabled, RecoveryState state, long remaining) {

        // The label starts with the name, or a fixed default text when there is no name.
        // RECOVERING adds a fixed text and an HH:MM countdown; every other state adds a fixed read
        // text.
        StringBuilder str = new StringBuilder("");
        if (name != null) {
            str.append(name);
        } else {
            str.append("\u6b21\u306e\u8a71");
        }

        if (state == RecoveryState.RECOVERING) {
            // Minutes are rounded up, so 90 min 1 s becomes 91 min and shows "01:31". Hours above
            // 9 are not padded, so 120 hours shows as "120".
            int minutes = (int) (remaining / 60000L);
            if (remaining % 60000L > 0L) {
                minutes++;
            }

            int hour = minutes / 60;
            minutes -= hour * 60;

            // 時間。
            str.append("\u304c\u8aad\u3081\u308b\u307e\u3067 ");
            str.append(hour > 9 ? hour : "0" + hour);

            // 分。
            str.append(":");
            str.append(minutes > 9 ? minutes : "0" + minutes);
        }
        else {
            str.append("\u3092\u8aad\u3080");
        }

        // ボタンに文字を設定。
        notificationButton.setText(Html.fromHtml(str.toString()));

        // ボタン背景設定。
        if (enabled) {
            // The enabled style is used for NONE and RECOVERED; the waiting style is used during
            // the countdown.
            notificationButton.setBackground(getResources().getDrawable(R.drawable.series_list_notification_button));
        }
        else {
            notificationButton.setBackground(getResources().getDrawable(R.drawable.series_list_notification_button_free_wait));
        }
        notificationButtonBackground.setVisibility(View.VISIBLE);
    }

    /**
     * 通知ボタンのリスナをセットする。
     *
     * @param contentId コンテンツID
     */
    public final void bindRecoveryClick(String contentId, RecoveryState state) {
        // The content id and state are bound into a new click listener each time the button is
        // refreshed.
        notificationButton.setOnClickListener(new SeriesRentalActivity$23(this, contentId, state));
    }

    /**
     * 回復時刻にアラームを設定する。
     */
    public void scheduleAlarm(CoinInfo.WorkMedalInfo medalInfo) {

        // Scheduling only goes ahead when the alarm is on, the managers and work exist, the stored
        // code is 0 (on but not scheduled), and the medal date is in the future. The stored status
        // for workId must exist, because its code is read without a null check.
        if (!alarmSet) {
            return;
        }

        if (databaseManager == null || workData == null || medalInfo == null) {
            return;
        }

        alarmOffset = databaseManager.getRentalWorkStatus(workId).getAlarmRequestCode();

        if (alarmOffset == 0 && medalInfo.parseDate() != null) {

            // アラームの日時。
            final long time = medalInfo.parseDate().getTime();

            // 何ミリ秒後か計測。
            final long diffMillis = time - DateUtils.currentTokyoDate().getTime();

            final RentalWorkStatus rentalStatus = databaseManager.getRentalWorkStatus(workData.getWorkIdToken());
            if (diffMillis < 0L) {
                return;
            }

            // When the next episode is not in MGContentsManager, its item is fetched in the
            // background, and medalFetching allows only one fetch at a time. The alarm is set only
            // if the item's expiry falls after the recovery time.
            if (MGContentsManager.findItem(rentalStatus.getNextEpisodeId()) == null) {

                if (!medalFetching) {
                    medalFetching = true;
                    new AsyncTask<Void, Void, MGOnlineContentsListItem>() {

                        @Override
                        public MGOnlineContentsListItem doInBackground(Void... args) {
                            return purchaseManager.getOnlineContentsListItem(rentalStatus.getNextEpisodeId());
                        }

                        @Override
                        public void onPostExecute(MGOnlineContentsListItem onlineContentsListItem) {
                            medalFetching = false;
                            if (isFinishing()) {
                                return;
                            }
                            if (onlineContentsListItem == null) {
                                return;
                            }
                            if (onlineContentsListItem.expireDate.getTime() > time) {
                                int requestCode;
                                if (alarmOffset > 0) {
                                    requestCode = alarmOffset;
                                } else {
                                    // A new code is the last saved code plus one. It is then saved
                                    // both app-wide and for this work, so the next work receives a
                                    // different code.
                                    requestCode = AlarmUtil.getRequestCode(SeriesRentalActivity.this) + 1;
                                }
                                AlarmUtil.scheduleAlarm(getApplicationContext(), diffMillis, time, requestCode, workId, workData.getTitle(),
                                        String.format(getString(R.string.notification_alarm_content), rentalStatus.getNextEpisodeLabel()),
                                        workData.getIconUrl(), workData.getCoverUrl());
                                AlarmUtil.saveRequestCode(SeriesRentalActivity.this, requestCode);
                                databaseManager.setAlarmRequestCode(workId, requestCode);
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
                return;
            }

            // When the item is already known, the same expiry check and code assignment run
            // directly on this thread.
            if (diffMillis >= 0L) {
                MGOnlineContentsListItem onlineContentsListItem = MGContentsManager.findItem(rentalStatus.getNextEpisodeId());
                if (onlineContentsListItem != null && onlineContentsListItem.expireDate.getTime() > time) {
                    int requestCode = alarmOffset;
                    if (requestCode <= 0) {
                        requestCode = AlarmUtil.getRequestCode(this) + 1;
                    }
                    AlarmUtil.scheduleAlarm(getApplicationContext(), diffMillis, time, requestCode, workId, workData.getTitle(),
                            String.format(getString(R.string.notification_alarm_content), rentalStatus.getNextEpisodeLabel()),
                            workData.getIconUrl(), workData.getCoverUrl());
                    AlarmUtil.saveRequestCode(this, requestCode);
                    databaseManager.setAlarmRequestCode(workId, requestCode);
                }
            }
        }
    }

    /**
     * 詳細画面の操作イベントを送信する。
     */
    public final void trackDetailAction(WorksInfo.WorkData workData, String detailAction, String label) {
        // Every action except "pause" clears resumed, so the onPause that follows an action such
        // as "return" sends no pause event.
        if (workData == null) {
            return;
        }

        StringBuilder preSeries = new StringBuilder();
        for (String genre : workData.getGenres()) {
            if (preSeries.length() != 0) {
                preSeries.append("/");
            }
            preSeries.append(genre);
        }

        AdjustEventParameter adjustEvent = new AdjustEventParameter();
        adjustEvent.setCallbackParam3(workId);
        adjustEvent.setCallbackParam4(preSeries.toString());
        adjustEvent.setCallbackParam5(((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).getSecondsSincePurchaseStart());
        adjustEvent.setCallbackParam6(detailAction);
        adjustEvent.setCallbackParam7(label);
        AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("stepwise_free_detail_action", adjustEvent);

        if (!"pause".equals(detailAction)) {
            resumed = false;
        }
    }

    /**
     * 共有操作のイベントを送信する。
     */
    public final void trackShareAction(WorksInfo.WorkData data, String detailAction, String label) {
        // An empty label leaves the seventh callback parameter unset instead of sending an empty
        // value.
        if (workData != null) {
            StringBuilder preSeries = new StringBuilder();
            for (String genre : data.getGenres()) {
                if (preSeries.length() != 0) {
                    preSeries.append("/");
                }
                preSeries.append(genre);
            }
            AdjustEventParameter adjustEvent = new AdjustEventParameter();
            adjustEvent.setCallbackParam3(data.getWorkIdToken());
            adjustEvent.setCallbackParam4(preSeries.toString());
            adjustEvent.setCallbackParam5(((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).getSecondsSincePurchaseStart());
            adjustEvent.setCallbackParam6(detailAction);
            if (!label.isEmpty()) {
                adjustEvent.setCallbackParam7(label);
            }
            AdjustAnalyticsConfig.adjustAction.trackAdjustEvent("stepwise_free_detail_action_share", adjustEvent);
        }
    }

    /**
     * ヘッダーに作品情報を設定する。
     */
    public final void bindHeader(SeriesItem item, String overlayBannerUrl, String overlayBannerLink, String shareUrl) {
        // Called once with an empty item in onCreate to show the placeholder layout, and again
        // with the real data. An empty author hides the author row but keeps the previous
        // authorName.
        headerHolder.titleView.setText(item.title);
        String author = item.author;
        if (author != null && !author.isEmpty()) {
            headerHolder.authorContainer.setVisibility(View.VISIBLE);
            headerHolder.authorView.setText(item.author);
            authorName = item.author;
        } else {
            headerHolder.authorContainer.setVisibility(View.GONE);
        }
        workTitle = item.title;
        String description = item.description;
        headerHolder.descriptionView.setText(description);
        // Before a new global layout listener is added, the expand container's animation is
        // cleared and its height reset to WRAP_CONTENT, so the next layout pass sees the full text
        // height.
        if (description != null && description.length() != 0) {
            headerHolder.expandArrow.setVisibility(View.VISIBLE);
            headerHolder.expandContainer.setVisibility(View.VISIBLE);
            headerHolder.expandContainer.clearAnimation();
            headerHolder.expandContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            headerHolder.expandContainer.requestLayout();
            headerHolder.expandContainer.getViewTreeObserver().addOnGlobalLayoutListener(new SeriesRentalActivity$6(this));
        } else {
            headerHolder.expandArrow.setVisibility(View.GONE);
            headerHolder.expandContainer.setVisibility(View.GONE);
            headerHolder.titleContainerView.setOnClickListener(null);
        }
        seriesCommon.loadThumbnail(this, headerHolder.topCoverImage, item.coverImageUrl);
        if (overlayBannerUrl == null) {
            headerHolder.overlayBannerImage.setVisibility(View.GONE);
            headerHolder.overlayBannerImage.setOnClickListener(null);
        } else {
            headerHolder.overlayBannerImage.setVisibility(View.VISIBLE);
            seriesCommon.loadThumbnail(this, headerHolder.overlayBannerImage, overlayBannerUrl);
            headerHolder.overlayBannerImage.setOnClickListener(new SeriesRentalActivity$7(this, overlayBannerLink));
        }
        String limitedRental = item.limitedRental;
        if (limitedRental == null) {
            headerHolder.limitedRentalView.setVisibility(View.GONE);
        } else {
            headerHolder.limitedRentalView.setVisibility(View.VISIBLE);
            headerHolder.limitedRentalView.setText(limitedRental);
        }
        if (item.completed) {
            headerHolder.completionInfoView.setText(getString(R.string.series_completion));
        } else {
            headerHolder.completionInfoView.setText(getString(R.string.series_in));
        }
        // countFreeEpisodes returns 0 when the range has no free episodes.
        String freeCount = String.valueOf(countFreeEpisodes(item.freeRange));
        if (freeCount == null) {
            headerHolder.freeInfoView.setVisibility(View.GONE);
        } else {
            headerHolder.freeInfoView.setVisibility(View.VISIBLE);
            StringBuilder builder = new StringBuilder(freeCount).append(getString(R.string.series_free));
            headerHolder.freeInfoView.setText(builder.toString());
        }
        String rentalPeriod = item.rentalPeriod;
        // Both branches pass the same value, so a null period hides the period views.
        if (rentalPeriod == null) {
            showRentalPeriod((String) null);
        } else {
            showRentalPeriod(rentalPeriod);
        }
        // Must be numeric by the time updateAlarm runs, because that method parses it without a
        // check.
        totalEpisodes = item.totalEpisodes;
        showReadCount(databaseManager.getReadEpisodes(workId).size());
        String shareTitle = item.title;
        headerHolder.shareButton.setOnClickListener(new SeriesRentalActivity$8(this, shareUrl, shareTitle));
        String allEpisodeTitle = item.title;
        headerHolder.allEpisodeButton.setOnClickListener(new SeriesRentalActivity$9(this, allEpisodeTitle));
    }

    /**
     * 「開始-終了」形式の範囲から話数を数える。
     */
    public int countFreeEpisodes(String range) {
        // "5" gives 1 and "3-7" gives 5. "7-7" gives 0 because the difference must be above 0.
        // "7-3", "", null, or anything other than two integers gives 0.
        int count = 0;
        if (range != null && range.length() != 0) {
            if (StringUtils.isInteger(range)) {
                return 1;
            }
            String[] ss = range.split("-");
            if (ss.length == 2 && StringUtils.isInteger(ss[0]) && StringUtils.isInteger(ss[1])) {
                int diff = Integer.valueOf(ss[1]).intValue() - Integer.valueOf(ss[0]).intValue();
                if (diff > 0) {
                    count = diff + 1;
                }
            }
        }
        return count;
    }

    /**
     * Finds every header view once from the inflated header layout and keeps them in final fields,
     * so later calls avoid repeated lookups.
     */
    static class HeaderViewHolder {
        public final ImageView topCoverImage;
        public final ImageView overlayBannerImage;
        public final TextView titleView;
        public final TextView authorView;
        public final TextView descriptionView;
        public final TextView limitedRentalView;
        public final View rentalNotice;
        public final TextView completionInfoView;
        public final TextView freeInfoView;
        public final DrawableCenterButton priceButton;
        public final TextView rentalPeriodView;
        public final TextView readAlreadyView;
        public final View titleContainerView;
        public final View expandArrow;
        public final ViewGroup expandContainer;
        public final View sortOrderButton;
        public final View shareButton;
        public final View alarmButton;
        public final ImageView alarmIcon;
        public final View allEpisodeButton;
        public final View authorContainer;

        public HeaderViewHolder(View view) {
            topCoverImage = (ImageView) view.findViewById(R.id.top_cover);
            overlayBannerImage = (ImageView) view.findViewById(R.id.top_overlay_banner);
            titleView = (TextView) view.findViewById(R.id.detail_header_title);
            authorView = (TextView) view.findViewById(R.id.detail_header_author);
            descriptionView = (TextView) view.findViewById(R.id.detail_header_description);
            limitedRentalView = (TextView) view.findViewById(R.id.detail_header_limited_rental);
            rentalNotice = view.findViewById(R.id.detail_header_rental_notice);
            completionInfoView = (TextView) view.findViewById(R.id.detail_header_wait_info_completion);
            freeInfoView = (TextView) view.findViewById(R.id.detail_header_wait_info_free);
            priceButton = (DrawableCenterButton) view.findViewById(R.id.detail_episode_item_price_button);
            rentalPeriodView = (TextView) view.findViewById(R.id.detail_header_wait_info_rental_period);
            readAlreadyView = (TextView) view.findViewById(R.id.detail_header_wait_info_series_read_already);
            titleContainerView = view.findViewById(R.id.detail_header_title_container);
            expandArrow = view.findViewById(R.id.detail_header_expand_arrow);
            expandContainer = (ViewGroup) view.findViewById(R.id.detail_header_expand_container);
            sortOrderButton = view.findViewById(R.id.series_detail_header_sort_order_button);
            shareButton = view.findViewById(R.id.series_detail_header_share_button);
            alarmButton = view.findViewById(R.id.series_detail_header_alarm_button);
            alarmIcon = (ImageView) view.findViewById(R.id.series_detail_header_alarm_icon);
            allEpisodeButton = view.findViewById(R.id.all_episode_button);
            authorContainer = view.findViewById(R.id.detail_author_view);
        }
    }

    /**
     * Only store tag URIs are handled differently; they are forwarded to the action interface.
     */
    private class SeriesExtendUriAction extends ExtendUriAction {
        public SeriesExtendUriAction(Context context) {
            super(context);
        }

        @Override
        public boolean openStoreTag(String event, String type, String genre1, String genre2) {
            // The type and both genres go to openTagGroupScreen, and event is not used. The method
            // returns true whether or not an interface was set.
            ExtendUriAction.ExtendActionInterface actionInterface = this.actionInterface;
            if (actionInterface != null) {
                actionInterface.openTagGroupScreen(type, genre1, genre2);
            }
            return true;
        }
    }

    /**
     * 回復のステータス
     */
    public enum RecoveryState {
        /**
         * NONE is the plain enabled button, RECOVERING shows the countdown in the waiting style,
         * and RECOVERED is the enabled button once the wait is over.
         */
        NONE,
        RECOVERING,
        RECOVERED
    }
}
