/*
 * Shows the user's coin balance above a list of coin packs that can be bought, and runs the
 * purchase flow when a list item asks to buy. initViews builds the header and footer, reads the
 * intent flags, shows the balance through updateCoinInfo, and then picks one of three paths: it
 * shows an error when offline, waits on the shared network connection through
 * productsNetworkObserver while it is connecting, or calls loadCoinProducts directly. The loaded
 * products are filtered by specialMode and handed to the adapter as list items that report back
 * through onStatusChanged. A purchase result reloads coin info, sends analytics events, and shows
 * a dialog or resets the item, with the adapter disabled in between.
 */
package com.talbeza.android.sh_jumpstore.coin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.DefaultWebActivity;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.facebook_analytics.FacebookAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.inapp_billing.BillingSkuDetail;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.preference.AccountAuthActivity;
import com.talbeza.android.sh_jumpstore.store.topscreen.LoginGuidanceUtils;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * コイン購入一覧を表示するActivity。
 */
public class CoinPurchaseActivity extends CustomActivity implements CoinPurchaseListItem.OnListItemListener {

    // コインパックリスト
    public ListView               purchaseList;
    /**
     * Created in initViews and attached to purchaseList only in showProducts, so the list has no
     * adapter until products have loaded.
     */
    public CoinPurchaseListAdapter     listAdapter = null;

    /**
     * Shown when the network is offline or the product request fails; loadCoinProducts hides it
     * again before each new request.
     */
    public TextView productGetErrorText;   // アプリ内課金商品の取得に失敗したという状況を通知するテキスト
    /**
     * Shown when the product request succeeds but returns a null or empty list.
     */
    public TextView noProductErrorText;    // アプリ内課金商品が存在しないという状況を通知するテキスト
    /**
     * Visible only while a product request is pending; the result callback hides it before
     * deciding which view to show.
     */
    public CustomProgressBarLayout progressLayout;

    /**
     * Comes from the application. onStart, onResume and onPause forward lifecycle events to it,
     * and onDestroy removes productsNetworkObserver from it.
     */
    public NetworkConnection appNetworkConnection = null;

    /** データベースマネージャ */
    public MGDatabaseManager    databaseManager;
    /** コインマネージャ */
    public CoinManager          coinManager;
    /** アカウントマネージャ */
    public MGAccountManager     accountManager;

    /**
     * Read from the intent extra KEY_DISPLAY_SPECIAL_MODE in initViews. It decides both the header
     * look and which SKUs filterProductsByMode keeps.
     */
    public boolean specialMode = false; // 特殊用コイン表示する場合true

    /**
     * インテント KEY_SHOW_COIN_LACK_MESSAGE を保持する。
     * 「不足メッセージを表示すべきかどうか」を表す。
     */
    public boolean     showLackMessage;

    /**
     * インテント KEY_CONTENT_COIN を保持する。
     * 「不足メッセージを表示する場合の"xxコイン不足です"のxxに相当する数」を表す。
     */
    public String      contentCoin;


    /**
     * Part of the list header. updateCoinInfo hides it when no coin info is cached or no lack
     * message is wanted.
     */
    public TextView    lackMessageView;
    /**
     * Shows the spendable coin count formatted by StringUtils.formatNumber.
     */
    public TextView    coinNumberView;
    /**
     * Hidden while coin info is being fetched from the server and shown again once a cached value
     * is rendered.
     */
    public View        coinInfoArea;


    // Handlerを生成
    public static final Handler uiHandler = new Handler();
    /** onResume時にコイン情報を再表示する必要があるかどうか */
    public boolean needsRefresh;

    /**
     * 自動ログインを誘導するダイアログを表示しない設定であることを表すキーの定数。
     */
    private static final String DATA_KEY_RECOMMEND_LOGIN_DIALOG_REFUSED =
        "DATA_KEY_RECOMMEND_LOGIN_DIALOG_REFUSED";

    /**
     * 推奨ログインダイアログのリスナ
     */
    public MGDialogManager.TripleBtnAlertDlgListenerWithCancel recommendLoginDialogListener =
            new MGDialogManager.TripleBtnAlertDlgListenerWithCancel() {

        // Starts the login screen with a start-scene extra. A missing activity is only logged, so
        // the purchase screen stays open.
        @Override
        public void onPositive() {
            // ログイン画面へ
            try {
                Intent intent = new Intent(CoinPurchaseActivity.this, AccountAuthActivity.class);
                intent.putExtra("intentextra_start_scene", "com-access-signin");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Leaves the stored setting unchanged, so the dialog can come back on a later third
        // opening.
        @Override
        public void onNeutral() {
            // 今回だけログインを行わない
        }

        // Stores the string "true", which initViews reads back with Boolean.parseBoolean. An
        // absent setting parses as false, so the dialog stays enabled until this button is
        // pressed.
        @Override
        public void onNegative() {
            // 自動ログインの確認はしない設定に変更する
            if (databaseManager == null) return;
            databaseManager.setSettingValue(DATA_KEY_RECOMMEND_LOGIN_DIALOG_REFUSED,
                    Boolean.toString(true));
        }

        // Dismissing the dialog changes nothing, the same as the neutral button.
        @Override
        public void onCancel() {
        }
    };


    /**
     * All view setup, data loading and the login dialog decision happen inside initViews; the
     * screen-view analytics event is sent once per creation after that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

        // 解析ログ：iab productlist
        AnalyticsConfig.analyticsAction.sendScreenView("coin_products_list");
    }


    /**
     * Unregisters the observer so that a connection event after destruction cannot call
     * loadCoinProducts on a dead screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (appNetworkConnection != null) {
            appNetworkConnection.deleteObserver(productsNetworkObserver);
        }
    }


    /**
     * Suspends the shared connection while the screen is in the background. Teardown runs only
     * when the activity is actually finishing, not on a plain pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (appNetworkConnection != null) {
            appNetworkConnection.suspendConnection();
        }

        if (isFinishing()) {
            ActivitySettingUtils.tearDownActivity(this);
        }
    }


    /**
     * Resumes the connection that onPause suspended, then refreshes coin info once if requested.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (appNetworkConnection != null) {
            appNetworkConnection.resumeConnection();
        }

        // The flag is cleared before updateCoinInfo runs, so each request triggers one refresh.
        if (needsRefresh) {
            needsRefresh = false;
            // コイン情報の再表示
            updateCoinInfo();
        }

        // Sends a login analytics event with the screen identifier and title on every resume, not
        // only the first.
        KarteConfig.action.sendLoginEvent(this,"purchase_coin", "コイン購入画面");
    }

    /**
     * Registers the connectivity receiver on each start and records a product-list display
     * analytics event.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (appNetworkConnection != null) {
            appNetworkConnection.registerConnectivityReceiver();
        }
        ((AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction).trackAdjustEvent("coin_productlist_display",
                new AdjustEventParameter());
    }

    /**
     * Builds the whole screen and starts the data loads. RetryDialogListener calls it again on a
     * retry, which replaces the content view and reads the managers and intent extras a second
     * time.
     */
    public final void initViews() {
        setContentView(R.layout.coin_purchase_view);

        // The database, coin, account and network managers all come from the application object,
        // so every screen that uses them shares their state.
        PBApplication app = (PBApplication)getApplication();

        databaseManager     = app.getDatabaseManager();
        coinManager         = app.getCoinManager();
        accountManager      = app.getAccountManager();
        appNetworkConnection  = app.getNetworkConnection();

        purchaseList = (ListView) findViewById(R.id.coin_purchase_list);
        listAdapter = new CoinPurchaseListAdapter(this, R.layout.coin_purchase_listitem);
        progressLayout = (CustomProgressBarLayout) findViewById(R.id.coin_purchase_progress);
        noProductErrorText = (TextView) findViewById(R.id.purchase_coin_no_product_error_text);
        productGetErrorText = (TextView) findViewById(R.id.purchase_coin_product_get_err_text);

        LayoutInflater inflater = getLayoutInflater();

        // The header holds the balance, the lack message and the about-coin link; it scrolls with
        // the list because it is added as a list header view.
        View header = inflater.inflate(R.layout.coin_purchase_list_header, null);
        lackMessageView = (TextView)header.findViewById(R.id.coin_lack_message);
        coinNumberView = (TextView)header.findViewById(R.id.coin_number_view);
        coinInfoArea = header.findViewById(R.id.coin_info_area);

        // The bonus-coin button is hidden unconditionally on this screen.
        Button giveBonusBtn = (Button)header.findViewById(R.id.bonus_coin_get_btn);
        giveBonusBtn.setVisibility(View.GONE);

        // intentの値を取得
        Intent curIntent = getIntent();
        // These two extras must be read before updateCoinInfo, because it uses them to decide
        // whether to show the lack message and what number to put in it.
        showLackMessage = curIntent.getBooleanExtra("KEY_SHOW_COIN_LACK_MESSAGE", false);
        contentCoin = curIntent.getStringExtra("KEY_CONTENT_COIN");
        // コイン情報の表示
        updateCoinInfo();

        // Read after updateCoinInfo, because only the header layout and the product filter depend
        // on it.
        specialMode = curIntent.getBooleanExtra("KEY_DISPLAY_SPECIAL_MODE", false);
        // special表示の場合
        if (specialMode) {
            // Special mode swaps the header image and centers the text. The title view is looked
            // up in the activity layout, not in the header.
            header.findViewById(R.id.image_for_normal_mode).setVisibility(View.GONE);
            header.findViewById(R.id.image_for_special_mode).setVisibility(View.VISIBLE);
            LinearLayout textWrapper = (LinearLayout)header.findViewById(R.id.text_wrapper);
            textWrapper.setGravity(Gravity.CENTER);
            TextView headerText = (TextView) findViewById(R.id.purchase_history_title);
            headerText.setText(R.string.coin_purchase_special_title);
        }

        // Opens the about-coin page in the in-app web screen through openWebPage.
        View aboutCoinTextView = header.findViewById(R.id.about_coin);
        aboutCoinTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebPage(getString(R.string.coin_purchase_url_about_coin));
            }
        });

        purchaseList.addHeaderView(header);

        // The footer carries two buttons that open legal and payment-method pages through
        // openWebPage.
        View footer = inflater.inflate(R.layout.coin_purchase_list_footer, null);
        purchaseList.addFooterView(footer);
        Button tradeBtn = (Button)footer.findViewById(R.id.specified_commercial_transaction_law_btn);
        tradeBtn.setOnClickListener(tradeClickListener);
        Button fundBtn = (Button)footer.findViewById(R.id.fund_settlement_method_btn);
        fundBtn.setOnClickListener(fundSettlementClickListener);

        // The debug bonus-coin button exists only if the layout contains it; it needs coinManager
        // because its dialog acts on coins.
        if (coinManager != null) {
            Button debugBonusCoinDlg = (Button)findViewById(R.id.debug_bonus_coin_dialog_btn);
            if (debugBonusCoinDlg != null) {
                // デバッガブルかどうかを確認する
                boolean debuggable;
                try {
                    // Masks the application flags with FLAG_DEBUGGABLE and compares the result
                    // with the flag itself, so the button shows only when the debuggable bit is
                    // set.
                    debuggable = (ApplicationInfo.FLAG_DEBUGGABLE == (getPackageManager()
                            .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES)
                            .applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "DebugCoinUtils::isDebuggable() fail to get ApplicationInfo");
                    debuggable = false;
                }
                if (debuggable) {
                    debugBonusCoinDlg.setOnClickListener(new DebugCoinUtils.ShowBonusCoinDialogClickListener(CoinPurchaseActivity.this, coinManager));
                    debugBonusCoinDlg.setVisibility(View.VISIBLE);
                } else {
                    // リリースビルドの場合は常時隠す
                    debugBonusCoinDlg.setVisibility(View.GONE);
                }
            }
        }

        //
        // データ取得
        //

        if (!appNetworkConnection.isNetworkConnected(this)) {
            // オフライン
            productGetErrorText.setVisibility(TextView.VISIBLE);
        } else if (appNetworkConnection.isConnecting()) {
            // まずネットワーク接続完了を待つ
            appNetworkConnection.addObserver(productsNetworkObserver);
        } else {
            // データの取得要求を行う
            loadCoinProducts();
        }

        // コイン購入画面表示3回ごとに、未ログイン状態ならログインを誘導するダイアログを表示する
        boolean needShowRecommendLoginDialog = false;
        // The login prompt runs only when the configured display type is tied to opening this
        // screen, and only for users who have no account and have not turned it off.
        if (CoinConfig.showRecommendLoginDialogType ==
                CoinConfig.ShowRecommendLoginDialogType.OPEN_PURCHASE_COIN_SCREEN) {
            if (accountManager != null
                    && databaseManager != null
                    && coinManager != null) {
                // 未ログイン
                if (accountManager.getAccount() == null) {
                    boolean refused = Boolean.parseBoolean(databaseManager.getSettingValue(
                            DATA_KEY_RECOMMEND_LOGIN_DIALOG_REFUSED));
                    if (!refused) {
                        // コイン購入画面起動回数が3回毎であれば、表示する
                        int retryCount = coinManager.getRetryCount();
                        coinManager.incrementRetryCount();
                        if ((retryCount % 3) == 0) {
                            needShowRecommendLoginDialog = true;
                        }
                    }
                }
            } else {
                // If any manager is missing, the prompt is skipped and only an error is logged.
                Log.e("PUBLIS", "CoinPurchaseActivity::needShowRecommendLoginDialog managers are not set");
            }
        }

        if (needShowRecommendLoginDialog) {
            String message = getString(R.string.coin_purchase_recommend_login);
            String positiveBtnStr = getString(R.string.coin_purchase_recommend_login_go_to_login);
            String neutralBtnStr = getString(R.string.coin_purchase_recommend_login_do_not_login);
            String negativeBtnStr = getString(R.string.coin_purchase_recommend_login_do_not_show_later);
            // Shows a three-button dialog whose answers are handled by
            // recommendLoginDialogListener. The two true flags are passed through to
            // MGDialogManager as they stand.
            MGDialogManager.showTripleButtonDialog(
                    this,
                    message,
                    positiveBtnStr,
                    neutralBtnStr,
                    negativeBtnStr,
                    true,
                    true,
                    recommendLoginDialogListener);
        }
    }

    /**
     * Opens the trade-law page from the footer button.
     */
    public View.OnClickListener tradeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openWebPage(getString(R.string.coin_purchase_url_about_specific_trade));
        }
    };

    /**
     * Opens the fund-settlement page from the footer button.
     */
    public View.OnClickListener fundSettlementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openWebPage(getString(R.string.coin_purchase_url_about_fund_settlement));
        }
    };

    /**
     * Renders the balance and the optional lack message from the cached coin info. With no cache
     * it hides both areas, asks the server, and on a good reply calls itself again to render from
     * the cache that the reply is expected to fill.
     */
    public final void updateCoinInfo() {
        CoinInfo info = coinManager.getCachedCoinInfo();
        // コイン情報がなければサーバーから読み込む
        if (info == null) {
            lackMessageView.setVisibility(View.GONE);
            coinInfoArea.setVisibility(View.GONE);
            CoinManager.GetCoinInfoListener getCoinInfoListener = new CoinManager.GetCoinInfoListener() {
                @Override
                public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
                    // A null response or a failed result leaves the header areas hidden; no retry
                    // is made here.
                    if (response == null) return;
                    if (response.getResult() == CoinManager.CoinManagerResult.RESULT_OK
                            && coinInfo != null) {
                        updateCoinInfo();
                    }
                }
            };

            coinManager.loadCoinInfoFromServer(getCoinInfoListener);
            return;
        }

        int spendableCoins = info.getSpendableCoins();
        // parseNumber may return null for a missing or non-numeric contentCoin, and then the lack
        // message is hidden even if showLackMessage is true.
        Number n = StringUtils.parseNumber(contentCoin);

        // 不足メッセージの表示
        if (showLackMessage && n != null) {
            // Computes the shortfall: a content price of 500 with 320 spendable coins gives 180,
            // which is shown in red. A price of 300 gives -20, so the can-buy message is shown in
            // black instead.
            int dif = n.intValue() - spendableCoins;
            if (dif > 0) {
                String lack = StringUtils.formatNumber(dif);
                final String lackMessage = String.format(
                        getString(R.string.coin_purchase_lack_of_coin_message), lack);
                SpannableString spanString = new SpannableString(lackMessage);
                // The size and bold spans cover the first lack.length() characters of the
                // formatted message.
                spanString.setSpan(new RelativeSizeSpan(1.2f), 0, lack.length(), 0);
                spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, lack.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                lackMessageView.setTextColor(getResources().getColor(R.color.jbs_red));
                lackMessageView.setText(spanString);
            } else {
                lackMessageView.setTextColor(Color.BLACK);
                lackMessageView.setText(R.string.coin_purchase_can_buy_message);
            }
            lackMessageView.setVisibility(View.VISIBLE);
        } else {
            lackMessageView.setVisibility(View.GONE);
        }

        String formattedCoinNum = StringUtils.formatNumber(spendableCoins);
        coinNumberView.setText(formattedCoinNum);
        coinInfoArea.setVisibility(View.VISIBLE);
    }

    /**
     * ネットワーク接続完了を受け取る
     */
    public Observer productsNetworkObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // ネットワーク接続完了通知かどうかを確認する
            ObserverNotificationInfo currentInfo = (ObserverNotificationInfo)arg;
            // Other observer types and other network notify types are ignored and the observer
            // stays registered.
            if (currentInfo.observerType
                    == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER
                    && currentInfo.networkConnectionInfo.notifyType
                    == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                appNetworkConnection.deleteObserver(productsNetworkObserver);
                // ネットワーク接続されたので再度データの取得を行う
                loadCoinProducts();
            }
        }
    };

    /**
     * Shows only the progress view while the product request runs. The result is posted through
     * uiHandler before any view is touched, and nothing is updated if the activity is finishing by
     * then.
     */
    public final void loadCoinProducts() {
        progressLayout.setVisibility(View.VISIBLE);
        purchaseList.setVisibility(View.GONE);
        noProductErrorText.setVisibility(View.GONE);
        productGetErrorText.setVisibility(View.GONE);
        coinManager.loadCoinProductInfo(new CoinManager.GetCoinProductInfoListener() {
            @Override
            public void onProductInfo(final CoinManager.CoinManagerResponse response, final List<BillingSkuDetail> products) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        progressLayout.setVisibility(View.GONE);
                        // A non-OK result or a nonzero response code both count as a fetch failure
                        // and show the error text, not the empty-list text.
                        if (response.getResult() != CoinManager.CoinManagerResult.RESULT_OK || response.getCode() != 0) {
                            productGetErrorText.setVisibility(View.VISIBLE);
                        } else if (products == null || products.isEmpty()) {
                            noProductErrorText.setVisibility(View.VISIBLE);
                        } else {
                            // In debuggable builds, dummy special SKUs are added to the list
                            // first, so special mode has something to show even when none are
                            // returned.
                            if (isDebuggable()) {
                                addSpecialProducts(products);
                            }
                            // The list is filtered by mode after the dummies are added, so
                            // non-special mode drops those dummies again.
                            showProducts(filterProductsByMode(products));
                        }
                    }
                });
            }
        });
    }

    /**
     * コイン一覧を表示します。<br>
     * @param products IABの商品一覧
     */
    public void showProducts(List<BillingSkuDetail> products) {
        // Replaces all adapter items with new list items and sets the adapter again on each call.
        purchaseList.setVisibility(View.VISIBLE);
        List<CoinPurchaseListItem> items = toListItems(products);
        listAdapter.setItems(items);
        purchaseList.setAdapter(listAdapter);
    }

    /**
     * specialMode の状態に応じて SKU リストにフィルタをかける
     * @param products IABの商品一覧
     * @return specialMode: SKUにspecialが含まれるもだけのリスト 非specialMode: SKUにspecialが含まれないもだけのリスト
     */
    public final List<BillingSkuDetail> filterProductsByMode(List<BillingSkuDetail> products) {
        // Keeps products by the substring "special" in the SKU. For example, with "coin_100" and
        // "special_coin_100", normal mode keeps only the first and special mode only the second.
        // Null products and null SKUs are dropped in both modes.
        List<BillingSkuDetail> modeProducts = new ArrayList<>();
        for (BillingSkuDetail product : products) {
            boolean isMatchMode = false;
            if (product != null) {
                String sku = product.getSku();
                if (sku != null) {
                    if (specialMode) {
                        isMatchMode = sku.contains("special");
                    } else {
                        isMatchMode = !sku.contains("special");
                    }
                }
            }
            if (isMatchMode) {
                modeProducts.add(product);
            }
        }
        return modeProducts;
    }

    /**
     * 一覧を作成します。<br>
     * @param products IABの商品一覧
     * @return コイン一覧(ListItemクラス)
     */
    public List<CoinPurchaseListItem> toListItems(List<BillingSkuDetail> products) {
        // Each item gets this activity as its listener, which is how buy taps reach
        // onStatusChanged. A null list gives an empty result.
        List<CoinPurchaseListItem> items = new ArrayList<>();
        if (products != null) {
            for (BillingSkuDetail product : products) {
                CoinPurchaseListItem item = new CoinPurchaseListItem(product);
                item.setListener(this);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Starts DefaultWebActivity with the URL as its data and a nested bundle under "extra" holding
     * three true flags for that screen.
     */
    public final void openWebPage(String url) {
        Intent intent = new Intent().setClass(this, DefaultWebActivity.class).setData(Uri.parse(url));
        Bundle extras = new Bundle();
        extras.putBoolean("useExtInterface", true);
        extras.putBoolean("fullscreen", true);
        extras.putBoolean("withoutFooter", true);
        intent.putExtra("extra", extras);
        startActivity(intent);
    }

    /**
     * コインの購入が成功した場合、購入成功通知をAdjustに送る<br>
     * @param parameter Analyticsへ渡すためのデータ
     */
    public final void reportCoinCharge(AdjustEventParameter parameter) {
        // Sends the first-charge event and marks it when getFirstCoinCharged returns true;
        // otherwise it sends the regular charge event with the same parameters.
        AdjustAnalyticsAction action = (AdjustAnalyticsAction)AdjustAnalyticsConfig.adjustAction;
        if (action.getFirstCoinCharged()) {
            // 初回コインチャージ
            action.markFirstCoinCharged();
            // 初回コイン購入完了
            action.trackAdjustEvent("first_coin_charge_complete", parameter);
        } else {
            // Adjust解析ログ
            action.trackAdjustEvent("coin_charge_complete", parameter);
        }
    }


    /**
     *  特殊用コインのダミー商品一覧を追加する。<br>
     *  すでに SKU に "special" を含むものが存在する場合、何もしません。
     * @param products
     */
    public final void addSpecialProducts(List<BillingSkuDetail> products) {
        // Changes the given list in place, so the caller's list must accept additions; a null list
        // is ignored.
        if (products == null) {
            return;
        }
        // SKUにspecialが含まれるものがすでに存在する場合何も行わない。
        for (BillingSkuDetail product : products) {
            if (product == null) {
                continue;
            }
            String sku = product.getSku();
            if (sku != null && sku.contains("special")) {
                return;
            }
        }
        // Each dummy SKU contains "special", so filterProductsByMode keeps them only in special
        // mode.
        List<BillingSkuDetail> dummyProducts = new ArrayList<>();
        dummyProducts.add(new BillingSkuDetail("special_coin_100_shst01a", "inapp", "100コイン", "¥100", "JPY", "()", null));
        dummyProducts.add(new BillingSkuDetail("special_coin_300_shst01a", "inapp", "300コイン", "¥300", "JPY", "()", null));
        dummyProducts.add(new BillingSkuDetail("special_coin_400_shst01a", "inapp", "400コイン", "¥400", "JPY", "(+ -0coin- 10coin)", null));
        dummyProducts.add(new BillingSkuDetail("special_coin_500_shst01a", "inapp", "500コイン", "¥500", "JPY", "(+ -0coin- 30coin)", null));
        dummyProducts.add(new BillingSkuDetail("special_coin_600_shst01a", "inapp", "600コイン", "¥600", "JPY", "(+ -0coin- 40coin)", null));
        dummyProducts.add(new BillingSkuDetail("special_coin_1000_shst01a", "inapp", "1,000コイン", "¥1,000", "JPY", "(+ -0coin- 50coin)", null));
        dummyProducts.add(new BillingSkuDetail("special_coin_2000_shst01a", "inapp", "2,000コイン", "¥2,000", "JPY", "(+ -50coin- 100coin)", null));
        dummyProducts.add(new BillingSkuDetail("special_coin_3000_shst01a", "inapp", "3,000コイン", "¥3,000", "JPY", "(+ -100coin- 200coin)", null));
        dummyProducts.add(new BillingSkuDetail("special_coin_5000_shst01a", "inapp", "5,000コイン", "¥5,000", "JPY", "(+ -200coin- 400coin)", null));
        dummyProducts.add(new BillingSkuDetail("special_coin_9800_shst01a", "inapp", "9,800コイン", "¥9,800", "JPY", "(+ -400coin- 800coin)", null));
        dummyProducts.add(new BillingSkuDetail("special_coin_19800_shst01a", "inapp", "19,800コイン", "¥19,800", "JPY", "(+ -900coin- 1800coin)", null));
        dummyProducts.add(new BillingSkuDetail("special_coin_29800_shst01a", "inapp", "29,800コイン", "¥29,800", "JPY", "(+ -1400coin- 2800coin)", null));
        products.addAll(dummyProducts);
    }


    /**
     * デバッグフラグを確認する。<br>
     * @return true: デバッガブルモード false: それ以外
     */
    public final boolean isDebuggable() {
        // Uses the same FLAG_DEBUGGABLE mask test as initViews, but also treats a null
        // ApplicationInfo as non-debuggable.
        boolean isDebuggable = false;
        try {
            ApplicationInfo appInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).applicationInfo;
            if (appInfo != null) {
                isDebuggable = (ApplicationInfo.FLAG_DEBUGGABLE == (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // エラー時はデバッガブルでないと仮定して下記メッセージを出力する。
            e.printStackTrace();
            Log.e("PUBLIS", "CoinPurchaseActivity::isDebuggable() fail to get ApplicationInfo");
        }
        return isDebuggable;
    }

    /**
     * Overridden with an empty body, so calls to finishActivity on this screen have no effect.
     */
    @Override
    public void finishActivity() {
        //Do nothing
    }

    /**
     * Only the buy status starts a purchase; other status changes are ignored. The adapter is
     * disabled first so that no second purchase can start until a result path enables it again.
     */
    @Override
    public void onStatusChanged(final CoinPurchaseListItem item) {
        if (item.getStatus() == CoinPurchaseListItem.CoinPurchaseListItemStatus.BUY_IN_COIN_PRODUCT) {
            listAdapter.setEnabled(false);
            BillingSkuDetail skuDetail = item.getSkuDetail();
            class MyListener implements CoinManager.PurchaseCoinProductListener {
                @Override
                public void onPurchaseResult(final CoinManager.PurchaseProductResult result, final String reason) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // On success the coin cache is cleared and the server is asked for
                            // fresh info. This runs before the finishing check, so the request
                            // goes out even if the screen is closing.
                            if (result == CoinManager.PurchaseProductResult.RESULT_OK && coinManager != null) {
                                coinManager.resetCoinInfoCache();
                                // コイン情報(所持コイン数など)を更新するため、ここでサーバーに最新のコイン情報の取得を試みる。
                                CoinManager.GetCoinInfoListener getCoinInfoListener = new CoinManager.GetCoinInfoListener() {
                                    @Override
                                    public void onCoinInfo(CoinManager.CoinManagerResponse response,
                                            CoinInfo coinInfo) {
                                        // Analytics are sent only when the coin-info reload
                                        // succeeds, so a failed reload after a good purchase
                                        // reports no charge event.
                                        if (response == null) return;
                                        if (response.getResult() == CoinManager.CoinManagerResult.RESULT_OK
                                                && coinInfo != null) {
                                            // コイン情報の更新
                                            updateCoinInfo();

                                            AdjustEventParameter parameter = new AdjustEventParameter();
                                            parameter.setCallbackParam3(item.getPrice());
                                            // 数字以外を除去する
                                            String skuPrice = item.getSkuDetail().getPriceCurrency();
                                            if (!TextUtils.isEmpty(skuPrice)) {
                                                skuPrice = skuPrice.replaceAll("[^0-9]", "");
                                            }
                                            parameter.setCallbackParam4(skuPrice);

                                            final int usable = coinInfo.getUsableCoins();
                                            parameter.setCallbackParam5(String.valueOf(usable));
                                            final int reward = coinInfo.getRewardCoins();
                                            // The reported coin count is the total plus reward
                                            // coins; for example, a total of 500 with a reward of
                                            // 30 gives 530.
                                            final int coin = coinInfo.getTotalCoins() + reward;
                                            parameter.setCallbackParam6(String.valueOf(coin));
                                            reportCoinCharge(parameter);

                                            // Karte Analytics
                                            KarteConfig.action.sendRssEvent(CoinPurchaseActivity.this,
                                                    item.getPrice(), skuPrice);
                                            // Facebook Analytics
                                            Bundle bundle = new Bundle();
                                            bundle.putString("fb_currency", "JPY");
                                            bundle.putDouble("_valueToSum", Double.parseDouble(skuPrice));
                                            FacebookAnalyticsConfig.action.logEvent(
                                                    "fb_mobile_initiated_checkout", bundle);
                                        }

                                    }
                                };
                                coinManager.loadCoinInfoFromServer(getCoinInfoListener);
                            }
                            // When the screen is finishing, no dialog is shown and the item is not
                            // reset.
                            if (isFinishing()) {
                                return;
                            }
                            // PurchaseProductResult の序数で分岐する
                            switch (result.ordinal()) {
                                // Shows login guidance to users without an account, then falls
                                // through to the common reset after the switch.
                                case 0:
                                   // After a successful purchase by a user who is not logged in, a
                                   // login guidance dialog is shown.
                                   if (accountManager.getAccount() == null) {
                                       LoginGuidanceUtils.showGuidance(CoinPurchaseActivity.this);
                                   }
                                   break;
                                case 2:
                                case 3:
                                case 5:
                                case 6:
                                   // Chooses an error message by result, with a generic failure
                                   // text that includes the item price as the fallback. The item
                                   // is reset only when the user confirms the dialog, so the list
                                   // stays disabled while it is open.
                                   String msg;
                                   if (result == CoinManager.PurchaseProductResult.RESULT_FAILED_OFFLINE) {
                                       msg = getString(R.string.connect_error_msg);
                                   }  else if (result == CoinManager.PurchaseProductResult.RESULT_FAILED_ALREADY_RUNNING_PURCHASE_PROCESS) {
                                       msg = getString(R.string.billing_wait_for_purchase_complete);
                                   } else if (result == CoinManager.PurchaseProductResult.RESULT_FAILED_VERIFY
                                           || result == CoinManager.PurchaseProductResult.RESULT_FAILED_CONSUME) {
                                       msg = getString(R.string.billing_not_add_purchase_history);
                                   } else {
                                       msg = getString(R.string.content_fail_purchase_coin,
                                               item.getPrice(), getString(R.string.coin_currency_unit));
                                   }
                                   MGDialogManager.showMessageDialog(
                                           CoinPurchaseActivity.this,
                                           msg,
                                           getString(R.string.dialog_ok),
                                           new MGDialogManager.SingleBtnAlertDlgListener() {

                                               @Override
                                               public void onConfirm() {
                                                   item.setStatus(CoinPurchaseListItem.CoinPurchaseListItemStatus.AVAILABE_PURCHASE);
                                                   listAdapter.setEnabled(true);
                                               }
                                   });
                                   return;
                                // These ordinals reset the item and enable the list with no
                                // dialog.
                                case 7:
                                case 8:
                                   item.setStatus(CoinPurchaseListItem.CoinPurchaseListItemStatus.AVAILABE_PURCHASE);
                                   listAdapter.setEnabled(true);
                                   return;
                            }
                            // Every other ordinal, including the one handled by case 0, ends here
                            // with the item purchasable and the list enabled.
                            item.setStatus(CoinPurchaseListItem.CoinPurchaseListItemStatus.AVAILABE_PURCHASE);
                            listAdapter.setEnabled(true);
                        }
                    });
                }
            }
            // The listener is a local class so its callback can reach both the tapped item and the
            // activity's views.
            coinManager.purchaseCoinProduct2(skuDetail, new MyListener());
        }
    }

    /**
     * Opens the same about-coin page as the header link. The activity field must be set before a
     * click, since onClick uses it without a check.
     */
    public static class AboutCoinClickListener implements View.OnClickListener {
        public CoinPurchaseActivity activity;

        @Override
        public void onClick(View v) {
            CoinPurchaseActivity activity = this.activity;
            activity.openWebPage(activity.getString(R.string.coin_purchase_url_about_coin));
        }
    }

    /**
     * On a positive answer it runs initViews again to rebuild the screen and retry the loads; a
     * negative answer finishes the activity. The activity field must be set first.
     */
    public static class RetryDialogListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
        public CoinPurchaseActivity activity;

        @Override
        public void onResult(boolean isPositive) {
            if (isPositive) {
                activity.initViews();
            } else {
                activity.finish();
            }
        }

        /**
         * Cancelling the dialog is handled the same as the negative button, so the screen closes.
         */
        @Override
        public void onCancel() {
            onResult(false);
        }
    }
}
