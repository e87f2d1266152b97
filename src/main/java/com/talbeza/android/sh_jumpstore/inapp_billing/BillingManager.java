/*
 * Runs the app's Google Play billing. It owns one lazily built BillingClient, starts purchase
 * flows, restores and SKU-detail queries, and turns Play purchase updates into
 * BillingPurchaseResult objects broadcast to Observers. Each Play call goes through
 * ensureConnected, which hands a GetBillingClientListener the ready client, or null after a failed
 * setup. A purchase update goes from onPurchasesUpdated through the coin product lookup and
 * matchPurchases into a PurchaseStateChangedJob; the message handler runs that job to verify
 * receipts on the server, consume purchases and notify the outcome. The restoring, autoRestore and
 * restoreRetryCount fields are shared across these callbacks and decide which purchases are sent
 * and which codes are reported.
 */
package com.talbeza.android.sh_jumpstore.inapp_billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.SLIM;
import com.talbeza.android.sh_jumpstore.main.MainActivity;
import com.talbeza.android.sh_jumpstore.store.StoreSubscriptionItem;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;
import com.talbeza.android.sh_jumpstore.store.StoreUtils$20;
import com.talbeza.android.sh_jumpstore.store.StoreUtils$21;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * 課金処理を担うクラス。
 */
public class BillingManager extends Observable implements PurchasesUpdatedListener {
    // コインの決済をする際にレシート情報を送信するAPIのパス
    public static final String CHECKOUT_PATH = SLIM.buildStoreUrl("api4app/v3/android_checkouts");

    /** レシート検証などのバックグラウンド処理の結果を受け取るHandler */
    public final Handler messageHandler = new Handler() {
        /**
         *    バックグラウンド処理の結果を受け取り、オブザーバーに通知する
         *    @param msg 処理結果
         */
        @Override
        public void handleMessage(Message msg) {
            // msg.obj holds an ArrayList of purchase data only for result messages. For what=2 it
            // holds a job, and responseData stays null.
            @SuppressWarnings("unchecked")
            ArrayList<BillingPurchaseResult.PurchasedData> responseData = (msg.obj instanceof ArrayList<?>) ?
                    (ArrayList<BillingPurchaseResult.PurchasedData>) msg.obj : null;

            // what is either an internal command (2 runs a job, 10 reads the store version) or a
            // result code passed straight to createResult.
            switch (msg.what) {
                case 2: // レシート検証ジョブの実行
                    ((PurchaseStateChangedJob) msg.obj).execute();
                    break;
                case 10: // Google Playストアのバージョン取得
                    BillingManager.queryBillingVersion(BillingManager.this);
                    break;
                // 101, 102 and 104 are reported without purchase data even when msg.obj carries
                // some.
                case 101:
                case 102:
                case 104:
                    notifyResult(createResult(msg.what, (ArrayList<BillingPurchaseResult.PurchasedData>) null));
                    break;
                default:
                    notifyResult(createResult(msg.what, responseData));
                    break;
            }
        }
    };

    /** レシート検証などのタスクを実行するマネージャー */
    public MGTaskManager taskManager = null;
    /** 課金・同期中に発生したダイアログを閉じるために保持しておくダイアログのインスタンス変数 */
    public AlertDialog dialog = null;
    /**
     * Held weakly so the manager does not keep a destroyed activity alive. setActivity stores only
     * a MainActivity here.
     */
    public WeakReference<Activity> activityRef = null;
    public WeakReference<PackageManager> packageManagerRef = null;
    /** Google Playストアのバージョンコード */
    public int billingVersionCode = -1;
    /**
     * Built lazily by ensureConnected from the activity. BillingManager$1 sets it back to null
     * when setup fails or the service disconnects, which makes the next ensureConnected build a
     * new one.
     */
    public BillingClient billingClient;
    /** リストア(再度購入)1回の実行内でリトライの回数 */
    public int restoreRetryCount = 0;

    public MGAccountManager accountManager = null;
    /** リストア(再度購入)中かどうか */
    public boolean restoring = false;
    /** 定期購読の自動リストア判定を行うかどうか */
    public boolean autoRestore = true;
    public MGPurchaseContentsManager purchaseContentsManager;
    public CoinManager coinManager;

    /**
     * BillingManagerを生成する。
     * 
     * @param context PackageManagerの取得に使うcontext
     */
    public BillingManager(Context context) {
        // Only the PackageManager is kept from the context, and only weakly, for
        // queryBillingVersion.
        packageManagerRef = new WeakReference<>(context.getPackageManager());
    }

    /**
     * taskManagerの初期化。
     * 
     * @param taskManager taskを割り当てるためのmanager
     */
    public void initialize(MGTaskManager taskManager, MGAccountManager accountManager, MGPurchaseContentsManager purchaseContentsManager, CoinManager coinManager) {
        // The parameter is already typed MGTaskManager, so this test fails only for null, and
        // passing null throws ClassCastException.
        if (taskManager instanceof MGTaskManager)
            this.taskManager = taskManager;
        else
            throw new ClassCastException("passed not MGTaskManager reference");

        this.accountManager = accountManager;
        this.purchaseContentsManager = purchaseContentsManager;
        this.coinManager = coinManager;
    }

    /**
     * このインスタンスに関連づくActivityを変更する。
     * nullの場合は関連付けを解除し、MainActivity以外のActivityは無視する。
     * 
     * @param activity このインスタンスに再関連付けする実体
     */
    public void setActivity(Activity activity) {
        if (activity == null) {
            if (activityRef != null)
                activityRef.clear();

            activityRef = null;
        } else if (activity instanceof MainActivity) {
            // Any other activity type falls through, leaving the previous reference as it was.
            activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Google Playストアの課金サービスのバージョンコードを取得する。
     */
    public static void queryBillingVersion(BillingManager billingManager) {
        // If the PackageManager was collected or the billing service does not resolve, nothing
        // happens and billingVersionCode stays -1. createResult treats -1 like an old store and
        // turns a code 0 into result 1100.
        PackageManager packageManager = billingManager.packageManagerRef.get();
        if (packageManager != null) {
            // The bind intent is limited to the Play Store package to find which package serves
            // it, and that package's version code is then read.
            Intent billingServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            billingServiceIntent.setPackage("com.android.vending");

            ResolveInfo info = packageManager.resolveService(billingServiceIntent, 0);
            if (info != null) {
                try {
                    PackageInfo appPackageInfo = packageManager.getPackageInfo(info.serviceInfo.packageName, 0);
                    billingManager.billingVersionCode = appPackageInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 指定した商品IDのリストでアプリ内アイテムの商品情報を取得する。
     * 
     * @param productIds 取得する商品IDのリスト
     * @param skuListener 結果のcallback
     */
    public void querySkuDetails(final List<String> productIds, final SkuDetailsResponseListener skuListener) {
        // Same as querySkuDetailsByType with the INAPP type.
        ensureConnected(new BillingManager$3(this, productIds, BillingClient.SkuType.INAPP, skuListener));
    }

    public final void querySkuDetailsByType(final List<String> productIds,
                                       @BillingClient.SkuType final String skuType,
                                       final SkuDetailsResponseListener skuListener) {
        ensureConnected(new BillingManager$3(this, productIds, skuType, skuListener));
    }

    /**
     * 指定した商品の購入フローを起動する。
     * 起動できない場合は結果コード105を通知する。
     * 
     * @param skuDetails 購入する商品情報
     * @param data 失敗時に通知する購入データ
     */
    public void launchPurchaseFlow(final SkuDetails skuDetails, final BillingPurchaseResult.PurchasedData data) {
        // Every early exit reports 105 with the caller's data. After a successful launch nothing
        // is sent here, because the outcome arrives through onPurchasesUpdated.
        ensureConnected(new BillingManager.GetBillingClientListener() {
            @Override
            public void onBillingClientReady(BillingClient client) {
                // 何らか失敗
                if (client == null) {
                    sendPurchaseResult(BillingManager.this, 105, data);
                    return;
                }

                if (MGConnectionManager.isNetworkOffline()) {
                    sendPurchaseResult(BillingManager.this, 105, data);
                    return;
                }

                // activityが破棄されていると購入フローを起動できない
                Activity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) {
                    sendPurchaseResult(BillingManager.this, 105, data);
                    return;
                }

                final BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                client.launchBillingFlow(activity, params);
            }
        });
    }

    /**
     * 購入状態を同期する。
     */
    public void restorePurchases() {
        restorePurchases(false);
    }

    /**
     * 購入状態を同期する。
     * @param isBackground trueの場合はリストア中として扱う
     */
    public void restorePurchases(boolean isBackground) {
        // Only true sets restoring. false leaves the current value in place.
        if (isBackground) {
            restoring = true;
        }

        ensureConnected(new GetBillingClientListener() {

            @Override
            public void onBillingClientReady(BillingClient client) {
                // A failed connection ends the restore without sending any result to observers.
                if (client == null) {
                    // 何らか失敗
                    return;
                }
                queryPurchases();
            }
        });
    }

    /**
     * 購入済みのアプリ内アイテムと定期購読を取得し、購入の更新として処理する。
     */
    public final void queryPurchases() {
        ensureConnected(new GetBillingClientListener() {
            @Override
            public void onBillingClientReady(BillingClient client) {
                if (client == null) {
                    return;
                }

                client.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult br, @NonNull List<Purchase> list) {
                        // A failed INAPP query is passed on as a purchase update carrying its
                        // error code, so BillingManager$8$1 reports it (for example USER_CANCELED
                        // as 5) and SUBS is not queried.
                        if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            onPurchasesUpdated(br, list);
                            return;
                        }

                        // バッチ処理用のコレクション
                        final List<Purchase> batch = new ArrayList<>();
                        batch.addAll(list);

                        // 定期購読を取得する。
                        client.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(@NonNull BillingResult br, @NonNull List<Purchase> list) {
                                // The br passed on below is the SUBS response, so its code decides
                                // how BillingManager$8$1 treats the whole batch.
                                batch.addAll(list);

                                // バッチ処理分で何もなかったら無視する。
                                if (batch.size() == 0) {
                                    return;
                                }

                                // 購入処理を通知する。
                                onPurchasesUpdated(br, batch);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * BillingClient に対する操作を制御する。
     * 
     * @param listener 接続済みのBillingClientを受け取るコールバック
     */
    public final void ensureConnected(final GetBillingClientListener listener) {
        // すでに接続済み
        if (billingClient != null
            && billingClient.isReady()) {
            // A ready client is handed over synchronously, on the caller's thread.
            listener.onBillingClientReady(billingClient);
            return;
        }

        // After a failed setup BillingManager$1 drops the client, and the listener gets null.
        final StartConnectionListener connectionListener = new StartConnectionListener() {
            @Override
            public void onConnected() {
                // billingClient is read when onConnected fires, so the listener gets whatever the
                // field holds at that moment.
                listener.onBillingClientReady(billingClient);
            }
        };

        // 初期接続
        if (billingClient == null) {
            // The client is built with the activity as its context. When the activity is gone or
            // finishing, the request is dropped and the listener is not called.
            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return; // 接続を立ち上げられない
            }

            // setListener(this) sends every purchase update from this client to
            // onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

            // 接続
            if (!billingClient.isReady()) {
                billingClient.startConnection(new BillingManager$1(this, connectionListener));
            }
        }
    }

    /**
     * 購入が更新されたときに呼び出されるリスナー。コイン商品情報を取得してから購入情報と照合する。
     */
    @Override
    public void onPurchasesUpdated(BillingResult br, @Nullable List<Purchase> purchases) {
        final int responseCode = br.getResponseCode();

        // Purchases are not matched until coin product info is available. BillingManager$8 holds
        // the purchases and the Play code during that wait.
        coinManager.getCoinProductInfo(new BillingManager$8(this, purchases, responseCode));
    }

    /**
     * 購入情報のレシートをサーバーで検証し、結果を通知するジョブ。
     */
    class PurchaseStateChangedJob {
        public final List<String> productIds = new ArrayList<String>();
        public final List<String> purchaseTokens = new ArrayList<String>();
        public final Map<String, BillingRequestId> requestIdMap;

        /**
         * Fills two parallel lists in the map's iteration order. execute sends them to the server
         * in their toString() form, for example "[a, b]".
         */
        public PurchaseStateChangedJob(Map<String, BillingRequestId> requestIdMap) {
            this.requestIdMap = requestIdMap;
            for (Map.Entry<String, BillingRequestId> entry : this.requestIdMap.entrySet()) {
                final BillingRequestId requestId = entry.getValue();
                productIds.add(requestId.getPurchaseToken());
                purchaseTokens.add(requestId.getPackageName());
            }
        }

        public void execute() {
            // Verification waits for a connected client, though the client is not passed to the
            // server call. A null client reports 105 for every request.
            BillingManager.runWhenConnected(BillingManager.this, new GetBillingClientListener() {
                @Override
                public void onBillingClientReady(final BillingClient client) {
                    if (client == null) {
                        BillingManager.sendRequestResults(getOuter(), 105, requestIdMap);
                        return;
                    }
                    taskManager.startVerifyReceipt(
                        CHECKOUT_PATH,
                        productIds.toString(),
                        purchaseTokens.toString(),
                        new MGTaskManager.VerifyReceiptListener() {
                            @Override
                            public void onReceiptVerified(int statusCode, String statusStr, final ArrayList<BillingPurchaseResult.PurchasedData> responseData) {
                                // statusCode 0 hands the server's verdict on. -5 re-authenticates
                                // and reruns this same job through dispatchJob. Any other code
                                // reports 109 with no data.
                                if (statusCode == 0) {
                                    handleVerifiedPurchases(responseData, statusStr);
                                } else if (statusCode == -5) {
                                    // 再認証してからジョブをやり直す
                                    BillingManager.dispatchJob(BillingManager.this, PurchaseStateChangedJob.this);
                                } else {
                                    notifyResult(createResult(109, (ArrayList<BillingPurchaseResult.PurchasedData>) null));
                                }
                            }
                        }
                    );
                }
            });
        }

        /**
         * 検証済みの購入を消費して応答を出す。
         *
         * @param verifiedPurchases サーバーの検証済み購入一覧
         * @param serverResult サーバー結果文字列
         */
        public final void handleVerifiedPurchases(ArrayList<BillingPurchaseResult.PurchasedData> verifiedPurchases, String serverResult) {
            // A null list is reported as 109. An empty list skips the loop and goes on to the
            // retry and restore logic below.
            if (verifiedPurchases == null) {
                notifyResult(createResult(109, (ArrayList<BillingPurchaseResult.PurchasedData>) null));
                return;
            }

            for (BillingPurchaseResult.PurchasedData purchasedData : verifiedPurchases) {
                String purchaseToken = purchasedData.purchaseToken;
                if (purchaseToken != null) {
                    final BillingRequestId requestId = requestIdMap.get(purchaseToken);
                    // Each verified purchase with a token is consumed by its own
                    // BillingManager$PurchaseStateChangedJob$2. The consumes are asynchronous, so
                    // the results below may be notified before they finish.
                    BillingManager.runWhenConnected(BillingManager.this, new BillingManager$PurchaseStateChangedJob$2(this, requestId));
                }
            }

            // Applies to any job whose server result is not restore_data_success. Counts 0, 1 and
            // 2 each trigger restorePurchases, and the fourth response is reported. The counter is
            // reset only on a successful restore, so after three failed retries later jobs report
            // at once.
            if (getRestoreRetryCount(BillingManager.this) < 3 && !serverResult.equals("restore_data_success")) {
                // 同期が成功するまで最大3回までリトライする
                incrementRestoreRetryCount(BillingManager.this);
                restorePurchases();
            } else {
                // Only during a restore do the server's strings choose the code: success gives 6,
                // reject gives 12, error gives 113, and anything else gives 4. Outside a restore,
                // every verdict is reported as 4.
                if (isRestoring(BillingManager.this)) {
                    switch (serverResult) {
                        case "restore_data_success":
                            notifyResult(createResult(6, verifiedPurchases));
                            setRestoreRetryCount(BillingManager.this, 0);
                            if (isRestoring(BillingManager.this)) {
                                setRestoring(BillingManager.this, false);
                                // Clearing both flags ends the restore and turns off the automatic
                                // subscription check in matchPurchases.
                                setAutoRestore(BillingManager.this, false);
                            }
                            break;
                        case "restore_data_reject":
                            notifyResult(createResult(12, verifiedPurchases));
                            break;
                        case "restore_data_error":
                            notifyResult(createResult(113, verifiedPurchases));
                            break;
                        default:
                            notifyResult(createResult(4, verifiedPurchases));
                            break;
                    }
                } else {
                    notifyResult(createResult(4, verifiedPurchases));
                }
            }
        }

        final BillingManager getOuter() {
            // Lets BillingManager$PurchaseStateChangedJob$2 reach the enclosing manager.
            return BillingManager.this;
        }
    }

    /** 購入情報から作成したBillingRequestIdのマップを受け取るリスナー */
    public interface BillingRequestIdMapListener {
        public void onRequestIdMapReady(Map<String, BillingRequestId> requestIdMap);
    }

    /**
     * 購入情報と商品情報を照合してBillingRequestIdのマップを作成する。
     * 必要な場合は定期購読の同期要否も判定する。
     */
    public final void matchPurchases(List<Purchase> purchases, List<BillingSkuDetail> skuDetails, final BillingRequestIdMapListener listener) {
        // 空配列はチェック不要
        if (purchases == null || purchases.size() == 0) {
            // For a null or empty list, BillingManager$8$1 then reports nothing when the code is
            // OK and sends data-less results for the other codes.
            listener.onRequestIdMapReady(null);
            return;
        }

        final HashMap<String, BillingSkuDetail> skuMap = new HashMap<String, BillingSkuDetail>();
        // Indexes product details by SKU, keeping the last entry when a SKU repeats. skuDetails is
        // never null here because BillingManager$8 stops on null.
        for (BillingSkuDetail skuDetail : skuDetails) {
            skuMap.put(skuDetail.getSku(), skuDetail);
        }

        // 定期購読の同期が必要かどうかを調べる
        if (!restoring && autoRestore) {
            // The check runs only when no restore is under way and autoRestore is still on. It
            // decides whether this update should be treated as a restore.
            StoreUtils.GetSubscriptionContentMapListener getSubscriptionContentMapListener = new StoreUtils.GetSubscriptionContentMapListener() {
                @Override
                public void onSubscriptionContentMap(HashMap<String, Boolean> subscriptionContentMap) {
                    // 定期購読を検査
                    for (Purchase purchase : purchases) {
                        // Only the first SKU of each purchase is examined, here and in
                        // buildRequestIdMap.
                        final String skuId = purchase.getSkus().get(0);
                        final StoreSubscriptionItem item = StoreUtils.getSubscriptionItem(skuId);
                        if (item == null) {
                            continue;
                        }

                        final MGOnlineContentsListItem listItem = MGContentsManager.findItem(item.getContentsId());
                        // One purchase of a known subscription whose content is missing or not
                        // isFreeSafe() is enough to switch to restoring, so the loop stops there.
                        if (listItem == null || !listItem.isFreeSafe()) {
                            setRestoring(BillingManager.this, true);
                            break;
                        }
                    }

                    // 同期が不要な場合は自動リストアのフラグをおろす。
                    if (!isRestoring(BillingManager.this)) {
                        setAutoRestore(BillingManager.this, false);
                    }

                    buildRequestIdMap(BillingManager.this, purchases, skuMap, listener);
                }
            };

            // With pendingFlag set, the cached subscription content map is used directly.
            // Otherwise an AsyncTask on the thread pool executor refreshes it and reaches the
            // listener through StoreUtils$21.
            if (StoreUtils.pendingFlag) {
                getSubscriptionContentMapListener.onSubscriptionContentMap(StoreUtils.getSubscriptionContentMap());
            } else {
                StoreUtils.UpdateSubscriptionContentMapTask updateSubscriptionContentMapTask = new StoreUtils.UpdateSubscriptionContentMapTask(
                    purchaseContentsManager,
                    new StoreUtils$20(),
                    new StoreUtils$21(purchaseContentsManager, getSubscriptionContentMapListener)
                );
                updateSubscriptionContentMapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            buildRequestIdMap(purchases, skuMap, listener);
        }
    }

    /**
     * Holds one entry per SKU, so two purchases of the same SKU leave only the later one.
     * skuDetail is null when the SKU had no product info.
     */
    public final void buildRequestIdMap(List<Purchase> purchases, HashMap<String, BillingSkuDetail> skuMap, BillingRequestIdMapListener listener) {
        final Map<String, BillingRequestId> requestIdMap = new HashMap<String, BillingRequestId>();
        for (Purchase purchase : purchases) {
            final String productId = purchase.getSkus().get(0);
            final int purchaseState = purchase.getPurchaseState();
            final boolean isAutoRenewing = purchase.isAutoRenewing();

            // 購入済み以外は何もする必要はない
            if (purchaseState != Purchase.PurchaseState.PURCHASED) {
                // Pending and unspecified purchases are left out of the map.
                continue;
            }

            BillingSkuDetail skuDetail = skuMap.get(productId);

            // リストア中でなければ自動更新中の定期購読は同期を通さない。
            if (!restoring && isAutoRenewing) {
                // Outside a restore, auto-renewing subscriptions are skipped. A subscription that
                // no longer auto-renews is still included.
                continue;
            }

            requestIdMap.put(
                productId,
                new BillingRequestId(productId, purchase, skuDetail)
            );
        }

        // The map can be empty when every purchase was filtered out, and BillingManager$8$1 then
        // reports nothing for OK.
        listener.onRequestIdMapReady(requestIdMap);
    }

    public interface GetBillingClientListener {
        public void onBillingClientReady(BillingClient client);
    }

    public interface StartConnectionListener {
        public void onConnected();
    }


    /**
     * 定期購読コンテンツのSKU情報を取得してStoreUtilsに登録し、完了をhandlerに通知する。
     */
    public void querySubscriptionDetails(final List<MGOnlineContentsListItem> items, final Handler parentHandler) {
        // Only auto-renewable items with a non-empty SKU are queried. When items share a SKU, the
        // last one is kept.
        final Map<String, MGOnlineContentsListItem> skuItemMap = new HashMap<>();
        for (MGOnlineContentsListItem item : items) {
            if (!item.isAutoRenewable()) {
                continue;
            }

            String sku = StoreUtils.buildSubscriptionSku(item);
            if (sku != null && !sku.equals("")) {
                skuItemMap.put(sku, item);
            }
        }

        // 定期購読のSKUをまとめて1リクエストで問い合わせる。
        if (skuItemMap.size() > 0) {
            List<String> skuList = new ArrayList<String>();
            for (Map.Entry<String, MGOnlineContentsListItem> entry : skuItemMap.entrySet()) {
                skuList.add(entry.getKey());
            }

            // BillingManager$4 fills StoreUtils.subscriptionItems and then sends what=1 to
            // parentHandler.
            querySkuDetailsByType(
                skuList,
                BillingClient.SkuType.SUBS,
                new BillingManager$4(this, skuItemMap, parentHandler)
            );
        } else {
            // With nothing to query, completion is still signalled the same way.
            if (parentHandler != null) {
                Message message = Message.obtain();
                message.what = 1;
                parentHandler.sendMessage(message);
            }
        }
    }

    /**
     * 認証を行ってからhandler経由でjobを再実行する。
     * 
     * @param obj 発行するJobオブジェクト
     */
    public final void dispatchJob(Object obj) {
        // Queued messages are replayed i*500 ms apart after authentication, so the first one goes
        // out with no delay.
        final ArrayList<Message> messagesToBeReplayed = new ArrayList<>();
        int what = -1;
        if (obj instanceof PurchaseStateChangedJob) {
            // Only a PurchaseStateChangedJob gets what=2. Any other object keeps what=-1.
            what = 2;
        }

        messagesToBeReplayed.add(messageHandler.obtainMessage(what, obj));
        if (messagesToBeReplayed.size() > 1) {
            return;
        }

        accountManager.authenticate(new MGAccountManager.AccountManagerAuthListener() {
            @Override
            public void onResult(boolean result, int statusReasonCode, final String sessionId) {
                // Code 0 replays through messageHandler, where what=2 runs the job. Any other code
                // reruns each job directly after its delay. -17 also shows the version-up dialog
                // and -24 the maintenance dialog.
                int resultCode = MGConnectionManager.getResultCode(sessionId);
                if (resultCode == 0) {
                    for (int i = 0; i < messagesToBeReplayed.size(); i++) {
                        final Message message = messagesToBeReplayed.get(i);
                        messageHandler.sendMessageDelayed(message, i * 500);
                    }

                } else {
                    Activity activity = null;
                    if (null != activityRef) {
                        activity = activityRef.get();
                    }

                    if (activity != null && resultCode == -17) {
                        MGDialogManager.showVersionUpDialog(activity, null);
                    }

                    if (activity != null && resultCode == -24) {
                        MGDialogManager.showMaintenanceDialog(activity, null);
                    }

                    for (int i = 0; i < messagesToBeReplayed.size(); i++) {
                        final Message message = messagesToBeReplayed.get(i);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (message.obj instanceof PurchaseStateChangedJob) {
                                    final PurchaseStateChangedJob job = (PurchaseStateChangedJob) message.obj;
                                    job.execute();
                                } else {
                                    new RuntimeException("BillingManager.handleSessionTimeout(): Unknown interface object");
                                }
                            }
                        }, i * 500);
                    }
                }

                // The list is cleared once every replay has been scheduled.
                messagesToBeReplayed.clear();
            }

            @Override
            public boolean onError(int statusCode, String statusMessage) {
                // Authentication errors get no handling here.
                return false;
            }
        });
    }

    /**
     * オブザーバーに処理結果を通知する
     * 
     * @param result 結果を表すオブジェクト
     */
    public void notifyResult(BillingPurchaseResult result) {
        // Null results are dropped. setChanged is needed because Observable.notifyObservers does
        // nothing unless the changed flag is set, and clearChanged resets it for the next result.
        if (result == null) {
            return;
        }

        setChanged();
        notifyObservers(result);
        clearChanged();
    }

    public final void sendSinglePurchaseResult(int resultCode, final BillingPurchaseResult.PurchasedData responseData) {
        // Wraps the one data item, which may be null, in a single-element list.
        notifyResult(createResult(resultCode, new ArrayList<BillingPurchaseResult.PurchasedData>() {
            {
                add(responseData);
            }
        }));
    }

    public final void sendRequestResults(int resultCode, Map<String, BillingRequestId> requestIdMap) {
        // mapが空の場合はデータなしで通知する。
        if (requestIdMap == null || requestIdMap.size() == 0) {
            notifyResult(createResult(resultCode, (ArrayList<BillingPurchaseResult.PurchasedData>) null));
            return;
        }

        for (Map.Entry<String, BillingRequestId> entry : requestIdMap.entrySet()) {
            // Sends one notification per request, each with its own single-item list. A map of 3
            // requests gives observers 3 calls with the same code.
            notifyResult(createResult(resultCode, entry.getValue()));
        }
    }

    public BillingPurchaseResult createResult(int resultCode, BillingRequestId requestId) {
        // SKU情報の有無で購入データ内の格納位置を分ける
        if (requestId.hasSkuDetail()) {
            ArrayList<BillingPurchaseResult.PurchasedData> list = new ArrayList<>();
            list.add(new BillingPurchaseResult.PurchasedData(null, requestId.getRequestId(), -1, null, null));
            return createResult(resultCode, list);
        }

        ArrayList<BillingPurchaseResult.PurchasedData> list = new ArrayList<>();
        list.add(new BillingPurchaseResult.PurchasedData(requestId.getRequestId(), null, -1, null, null));
        return createResult(resultCode, list);
    }

    public BillingPurchaseResult createResult(int resultCode, ArrayList<BillingPurchaseResult.PurchasedData> responseData) {
        // 1000 is success and 1100 is failure. Code 4 gives 1000 with no dialog; 105 gives 1100
        // and calls showResultDialog first; 0 gives 1000 only when billingVersionCode is above
        // 2002306.
        int result = 1000;

        if (resultCode != 0) {
            // 4, 6, 12 以外はダイアログを表示して失敗扱いにする
            if (resultCode != 4 && resultCode != 6 && resultCode != 12) {
                // The dialog is requested before the result is built, so it may appear before
                // observers are told. Codes without text in showResultDialog show nothing.
                showResultDialog(resultCode);
                result = 1100;
            }
        } else if (billingVersionCode <= 2002306) {
            // 古いGoogle Playストアではコード0も失敗扱いにする
            result = 1100;
        }

        return new BillingPurchaseResult(
            result, resultCode, responseData
        );
    }

    /**
     * UIダイアログの処理。
     * 
     * @param code 状態コードを渡す
     */
    public void showResultDialog(int code) {
        showResultDialog(code, (String) null);
    }

    /**
     * UIダイアログの処理。
     * 
     * @param code 状態コードを渡す
     * @param message 独自のメッセージ(nullだったら既存のを出します)
     */
    public void showResultDialog(int code, String message) {
        final Activity activity = activityRef.get();
        // activityが破棄されているとダイアログが出せない
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Codes 6, 12, 113 and 107 keep a message the caller supplies. Codes 7, 101, 110 and 106
        // always use their fixed string. Any other code drops even a supplied message and shows
        // nothing.
        switch (code) {
            case 6: // 同期成功
                if (message == null) {
                    message = activity.getResources().getString(R.string.billing_restore_transaction_succeeded);
                }
                break;
            case 7: // マーケットへの再接続が必要
                message = activity.getResources().getString(R.string.in_app_billing_try_connecting_to_market);
                break;
            case 12: // 同期の拒否
                if (message == null) {
                    message = activity.getResources().getString(R.string.billing_reject_restore_transaction);
                }
                break;
            case 101: // マーケットへの接続エラー
                message = activity.getResources().getString(R.string.in_app_billing_error_bind_to_market);
                break;
            case 110: // 非対応デバイス
                message = activity.getResources().getString(R.string.in_app_billing_not_supported);
                break;
            case 113: // 同期拒否の処理に失敗
                if (message == null) {
                    message = activity.getResources().getString(R.string.billing_failed_reject_restore_transaction);
                }
                break;
            case 106: // 問い合わせが必要
                message = activity.getResources().getString(R.string.in_app_billing_ask_inquiry);
                break;
            case 107: // 同期失敗
                if (message == null) {
                    message = activity.getResources().getString(R.string.billing_failed_restore_transaction);
                }
                break;
            default:
                message = null;
                break;
        }

        if (message != null) {
            // Dismisses and forgets the shared dialog, unless the activity is finishing by then.
            final MGDialogManager.SingleBtnAlertDlgListener dialogListener = new MGDialogManager.SingleBtnAlertDlgListener() {
                @Override
                public void onConfirm() {
                    if (activity.isFinishing()) {
                        return;
                    }

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    dialog = (AlertDialog) null;
                }
            };
            dialog = MGDialogManager.showMessageDialog(
                    activity,
                    message,
                    activity.getResources().getString(R.string.in_app_billing_dlg_ok),
                    dialogListener
            );

            // When no dialog could be shown, the confirm path runs at once so the dialog field is
            // reset to null.
            if (dialog == null) {
                dialogListener.onConfirm();
            }
        }
    }

    /**
     * These static accessors let the numbered helper classes read, write or forward to the
     * manager's fields and methods.
     */
    public static boolean isRestoring(BillingManager billingManager) {
        return billingManager.restoring;
    }

    public static MGPurchaseContentsManager getPurchaseContentsManager(BillingManager billingManager) {
        return billingManager.purchaseContentsManager;
    }

    public static AlertDialog getDialog(BillingManager billingManager) {
        return billingManager.dialog;
    }

    public static MGTaskManager getTaskManager(BillingManager billingManager) {
        return billingManager.taskManager;
    }

    public static int getRestoreRetryCount(BillingManager billingManager) {
        return billingManager.restoreRetryCount;
    }

    public static int incrementRestoreRetryCount(BillingManager billingManager) {
        // Returns the count before the increment.
        return billingManager.restoreRetryCount++;
    }

    public static BillingClient getBillingClient(BillingManager billingManager) {
        return billingManager.billingClient;
    }

    public static WeakReference getActivityRef(BillingManager billingManager) {
        return billingManager.activityRef;
    }

    public static void runQueryPurchases(BillingManager billingManager) {
        billingManager.queryPurchases();
    }

    public static Handler getMessageHandler(BillingManager billingManager) {
        return billingManager.messageHandler;
    }

    /**
     * Each setter returns the value it stored.
     */
    public static boolean setRestoring(BillingManager billingManager, boolean value) {
        billingManager.restoring = value;
        return value;
    }

    public static boolean setAutoRestore(BillingManager billingManager, boolean value) {
        billingManager.autoRestore = value;
        return value;
    }

    public static void buildRequestIdMap(BillingManager billingManager, List purchases, HashMap skuMap, BillingRequestIdMapListener listener) {
        billingManager.buildRequestIdMap(purchases, skuMap, listener);
    }

    public static AlertDialog setDialog(BillingManager billingManager, AlertDialog dialog) {
        billingManager.dialog = dialog;
        return dialog;
    }

    public static void dispatchJob(BillingManager billingManager, Object obj) {
        billingManager.dispatchJob(obj);
    }

    public static void runWhenConnected(BillingManager billingManager, GetBillingClientListener listener) {
        billingManager.ensureConnected(listener);
    }

    public static int setRestoreRetryCount(BillingManager billingManager, int value) {
        billingManager.restoreRetryCount = value;
        return value;
    }

    public static BillingClient setBillingClient(BillingManager billingManager, BillingClient billingClient) {
        billingManager.billingClient = billingClient;
        return billingClient;
    }

    public static void sendPurchaseResult(BillingManager billingManager, int resultCode, BillingPurchaseResult.PurchasedData data) {
        billingManager.sendSinglePurchaseResult(resultCode, data);
    }

    public static void sendRequestResults(BillingManager billingManager, int resultCode, Map requestIdMap) {
        billingManager.sendRequestResults(resultCode, requestIdMap);
    }

    public static void matchPurchases(BillingManager billingManager, List purchases, List skuDetails, BillingRequestIdMapListener listener) {
        billingManager.matchPurchases(purchases, skuDetails, listener);
    }
}
