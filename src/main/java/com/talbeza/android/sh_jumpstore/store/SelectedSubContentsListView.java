/*
 * Shows the items inside one bundle as a checkable list and buys the checked ones in a single
 * purchase. VIEW_BUILDER creates the view, lays it out, applies the build info and starts loading.
 * setupList, which relies on the views made by initLayout, wires adapter callbacks that drive the
 * select-all label, the total shown on the buy button and paging in steps of 200. A tap on the buy
 * button may first check coins for login guidance, then fetches the online item in the background
 * and hands it to StoreUtils.checkAndDownloadSubContents, whose result codes are turned into
 * dialogs and list updates posted on mainHandler. The loading flag together with resetBuyingState
 * and updateBuyingUi keeps the button locked while a purchase is in flight.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager.ConnectionNotifyListener.SubContent;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_jumpstore.store.screen.SubContentsLoader;
import com.talbeza.android.sh_jumpstore.store.topscreen.LoginGuidanceUtils;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * バンドルコンテンツ内のコンテンツを選択して一括購入する一覧画面の View クラス
 */
public class SelectedSubContentsListView extends ContentsListBaseView {

    /**
     * Callback for when the list content changes; this view's own instance (see
     * getUpdateListListener) responds by re-applying the purchased state to the adapter.
     */
    public interface UpdateListListener {
        public void onListUpdated();
    }

    /**
     * The build steps run in a fixed order: the layout must exist before applyViewInfo and
     * loading, and applyViewInfo sets contentsId and listType, which createLoader requires, before
     * loadContents starts.
     */
    public static final StoreViewBuilder.ViewBuilder VIEW_BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreConfig.StoreScreenType type = StoreConfig.StoreScreenType.SELECTED_SUBCONTENTS_LIST_VIEW;
            SelectedSubContentsListView view = new SelectedSubContentsListView(buildViewInfo.getContext());
            view.initLayout();
            view.applyViewInfo(buildViewInfo);
            view.loadContents(view.defaultLoadingListener);
            return view;
        }
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.SELECTED_SUBCONTENTS_LIST_VIEW;
        }
    };

    /**
     * Build info for this screen that carries the bundle's contentsId and the list type on top of
     * the shared managers; applyViewInfo casts to this class, so the builder must be given this
     * subclass or the cast throws ClassCastException.
     */
    static class SubContentsListViewBuildInfo extends StoreViewBuilder.BuildViewInfo {
        private final String contentsId;
        private final int listType;

        public SubContentsListViewBuildInfo(Context context,
                MGDownloadManager downloadManager,
                MGFileManager fileManager,
                MGDatabaseManager databaseManager,
                MGPurchaseContentsManager purchaseManager,
                MGDownloadServiceManager downloadServiceManager,
                MGTaskManager taskManager,
                NetworkConnection networkConnection,
                MGAccountManager accountManager,
                SyncManager syncManager,
                CoinManager coinManager,
                String contentsId, int listType) {
            super(context, downloadManager, fileManager, databaseManager, purchaseManager,
                  downloadServiceManager, taskManager, networkConnection, accountManager,
                  syncManager, coinManager);
            this.contentsId = contentsId;
            this.listType = listType;
        }

        public String getContentsId() {
            return contentsId;
        }
        public int getListTypeValue() {
            return listType;
        }
    }

    /**
     * List type taken from the build info and passed unchanged to SubContentsLoader in
     * createLoader.
     */
    private int listType;
    /**
     * Static, so every instance shares it; each setupList call replaces it, and all callbacks and
     * post helpers reach the list through this field.
     */
    public static SelectedSubContentsListAdapter subContentsAdapter;
    /** リストヘッダーに表示するバンドルの名称 */
    public static String contentsTitle;
    /** ログイン状態の判定に使うアカウントマネージャ */
    public static MGAccountManager accountManager;
    private TextView selectAllText;
    private ImageView coinImage;
    private TextView totalInfoText = null;
    private Button buyingButton = null;
    /**
     * Static manager used to read the purchased list, look up the online item and run the
     * purchase.
     */
    public static MGPurchaseContentsManager purchaseManager;
    /**
     * Set by createLoader; while it is null, loadSubContentsAsync returns without doing anything.
     */
    public static SubContentsLoader subContentsLoader = null;
    /*
     *  この件数に達したら次のアイテムを追加読み込みする
     */
    private int itemLimit = 200;
    /*
     * 全アイテムローディング完了したかどうか
     */
    private boolean allLoaded = false;
    /*
     * 一括購入ボタンに表示する購入金額
     */
    private Long buyingItemId = null;
    /**
     * Id of the bundle whose items are listed; createLoader logs and returns null while it is
     * unset.
     */
    private String contentsId;
    /**
     * True from the moment a purchase starts until its flow ends; while it is set, taps on the buy
     * button are ignored, which blocks a second purchase running alongside the first.
     */
    private boolean loading = false;
    /**
     * Default listener returned by getUpdateListListener; each update re-reads purchased items so
     * that the checkmarks and prices stay current.
     */
    private UpdateListListener updateListener = new UpdateListListener() {
        @Override
        public void onListUpdated() {
            refreshPurchasableContents();
        }
    };

    /**
     * @param context   アプリケーションのコンテキスト
     */
    public SelectedSubContentsListView(Context context) {
        super(context);   
    }
   
    /**
     * 画面表示に必要なViewをレイアウトファイルを読み込んで登録する
     */
    @Override
    public void initLayout() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent, then attached with addView; the buy-button
        // layout is added afterwards as a second child.
        View view = inflater.inflate(R.layout.subcontents_list_view, null);
        listView = (ProgressListView)view.findViewById(R.id.productList);
        progressBarLayout = (CustomProgressBarLayout)view.findViewById(R.id.progressBar);
        
        // 表示する抱合せコンテンツの名称
        TextView titleText = (TextView)view.findViewById(R.id.subcontents_title);
        // contentsTitle is static and is read here once, so it must be assigned before initLayout
        // runs.
        titleText.setText(contentsTitle);

        // 全選択／全解除クリック時の処理
        selectAllText = (TextView)view.findViewById(R.id.selected_all);
        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs the adapter created in setupList; the adapter reports the resulting state
                // back through SelectedAllTextListener, which swaps this label's text.
                subContentsAdapter.toggleAllChecked();
            }
        });
        selectAllText.setVisibility(View.VISIBLE);
        addView(view);

        // 一括購入ボタンビュー設定
        RelativeLayout bulkBuyingButtonView = (RelativeLayout)inflater.inflate(R.layout.selected_bulk_buying_button, null);
        // The container starts hidden in the layout resource state that this code overrides, so
        // the button area shows whenever this view is built.
        bulkBuyingButtonView.findViewById(R.id.selected_bulk_buing_button_container).setVisibility(View.VISIBLE);
        buyingButton = (Button)bulkBuyingButtonView.findViewById(R.id.selected_bulk_buying_btn);
        buyingButton.setBackgroundResource(R.drawable.ibbutton_purchase);
        coinImage = (ImageView)bulkBuyingButtonView.findViewById(R.id.coin_image);
        totalInfoText = (TextView)bulkBuyingButtonView.findViewById(R.id.total_info);
        addView(bulkBuyingButtonView);
    }

    public UpdateListListener getUpdateListListener() {
        return updateListener;
    }
    
    /**
     * リスナーおよびアダプターを用意し、リストに貼り付ける処理を実施する
     */
    @Override
    public void setupList() {
        // A new adapter replaces the static one, and every listener below is attached to it before
        // it is set on the list.
        subContentsAdapter = new SelectedSubContentsListAdapter(context, syncManager, purchaseManager);
        subContentsAdapter.setSelectedAllTextListener(new SelectedSubContentsListAdapter.SelectedAllTextListener() {
            @Override
            public void onAllSelected() {
                // When all items are checked, the label offers "deselect all"; when none are
                // checked, it offers "select all".
                SelectedSubContentsListView.this.selectAllText.setText(context.getString(R.string.not_selected_all));
            }

            @Override
            public void onNoneSelected() {
                SelectedSubContentsListView.this.selectAllText.setText(context.getString(R.string.selected_all));
            }
        });

        subContentsAdapter.setBuyingButtonListener(new SelectedSubContentsListAdapter.BuyingButtonListener() {
            @Override
            public void onBuyingStateChanged(int bulkBuyingPrice, int purchaseCount, int purchasableCount) {
                // 一括購入金額を保持する
                buyingItemId = Long.valueOf(bulkBuyingPrice);

                // With nothing left to buy, the coin icon is hidden, the all-purchased text is
                // shown and the button is disabled.
                if(purchasableCount == 0){
                    coinImage.setVisibility(View.GONE);
                    totalInfoText.setText(context.getString(R.string.selected_bulk_buying_button_text_when_all_purchased));
                    buyingButton.setEnabled(false);
                }else{
                    coinImage.setVisibility(View.VISIBLE);
                    // Format arguments are the formatted price, the number of checked items and
                    // the number of purchasable items, in that order.
                    totalInfoText.setText(String.format(context.getString(R.string.selected_bulk_buying_button_text), StringUtils.formatNumber(bulkBuyingPrice),purchaseCount,purchasableCount));
                    // While the progress bar is visible, such as during loading or a purchase, the
                    // button stays disabled even if there is something to buy; updateBuyingUi
                    // enables it later.
                    if(progressBarLayout.getVisibility() != View.VISIBLE) {
                        buyingButton.setEnabled(true);
                    }
                }
            }
        });

        // 読み込み中の状態に設定
        listView.setVisibility(View.GONE);
        // Starts in the locked state: list clicks and the button are disabled and the progress bar
        // is shown.
        resetBuyingState();

        // Three cases follow. When the count equals itemLimit, for example 200, the limit moves to
        // 400 and the next page loads; a failed or empty add sets allLoaded. Once allLoaded is
        // set, every later count that is not the limit clears the display info and shows the
        // all-purchased text. Any other count refreshes purchased state, reveals the list and
        // unlocks buying.
        subContentsAdapter.setAddItemListListener(new SelectedSubContentsListAdapter.AddItemListListener() {
            @Override
            public void onItemCountChanged(int itemId) {
                // 件数が上限に達した時は次のアイテムを追加読み込みする
                if (itemId == itemLimit) {
                    itemLimit = itemLimit+200;
                    loadMore(new ProgressListView.NotifyAddListItemResultListener() {
                        @Override
                        public void onAddResult(boolean addResult) {
                            if(!addResult) {
                                allLoaded = true;
                            }
                        }
                    });
                } else if(allLoaded) {
                    subContentsAdapter.clearDisplayInfos();
                    coinImage.setVisibility(View.GONE);
                    totalInfoText.setText(context.getString(R.string.selected_bulk_buying_button_text_when_all_purchased));
                } else {
                    refreshPurchasableContents();
                    // リストを表示して購入ボタンを操作可能にする
                    listView.setVisibility(View.VISIBLE);
                    updateBuyingUi();
                }
            }
        });
    
        subContentsAdapter.setScrollListener(scrollListener);

        setAdapter(subContentsAdapter);

        buyingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loading) return;
                // Two checks are made: the adapter's quick flag first, then the list it returns,
                // which may still be null or empty.
                if(!subContentsAdapter.hasCheckedItems()) {
                    // チェックされているものがない場合はメッセージを表示
                    MGDialogManager.showMessageDialog(
                        context,
                        context.getString(R.string.selected_bulk_buying_dialog_text_when_not_checked),
                        context.getString(R.string.MGV_DLG_LABEL_OK),
                        null);
                } else {
                    // チェックされているアイテムリストを取得
                    final List<MGLightContentsListItem> buyingItems = subContentsAdapter.getCheckedItems();
                    if(buyingItems == null || buyingItems.isEmpty()) {
                        // チェックされているものがない場合はメッセージ表示
                        MGDialogManager.showMessageDialog(
                            context,
                            context.getString(R.string.selected_bulk_buying_dialog_text_when_not_checked),
                            context.getString(R.string.MGV_DLG_LABEL_OK),
                            null);
                    } else {
                        // The flag is set and the UI locked before any network call, so repeated
                        // taps during the coin lookup or purchase have no effect.
                        loading = true;
                        resetBuyingState();
                        // Without an account, the coin balance is fetched first, because login
                        // guidance applies only when the coins on hand would cover the price.
                        if(accountManager.getAccount() == null) {
                            // 非ログイン時は、購入金額が所持コイン以下の場合にログイン誘導を行う
                            coinManager.loadCoinInfoFromServer(new CoinManager.GetCoinInfoListener() {
                                @Override
                                public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
                                    boolean showGuidance = false;
                                    if(coinInfo != null) {
                                        // Example: with 500 spendable coins and a price of 300,
                                        // guidance is considered; with 200 it is not. If coinInfo
                                        // is null, there is no guidance and the purchase goes
                                        // ahead.
                                        showGuidance = coinInfo.getSpendableCoins() >= buyingItemId.intValue();
                                    }
                                    // Only when guidance applies and showGuidance returns true
                                    // does the flow stop; the button is then unlocked and loading
                                    // is cleared instead of purchasing.
                                    if(showGuidance && LoginGuidanceUtils.showGuidance(context)) {
                                    //一括購入ボタンを押せる状態に戻す
                                        updateBuyingUi();
                                        loading = false;
                                    } else {
                                        beginPurchase(buyingItems);
                                    }
                                }
                            });
                        } else {
                            beginPurchase(buyingItems);
                        }
                    }
                }
            }
        });

        // Text shown by the list when adding further items fails.
        listView.setErrorMessageForFailToAddItem(context.getString(R.string.connect_error_msg));
        listView.setAdapter(subContentsAdapter);
    }
    
    /**
     * 抱合せコンテンツ一覧を非同期で読み込み直す
     */
    private void loadSubContentsAsync() {
        if (subContentsLoader == null) return;
        resetBuyingState();
        new AsyncTask<Void,Void,List<MGLightContentsListItem>>() {
            @Override
            protected List<MGLightContentsListItem> doInBackground(Void... voids) {
                // The loader call runs on the shared thread pool at low priority so it competes
                // less with UI work.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                return subContentsLoader.getListItems();
            }

            @Override
            protected void onPostExecute(List<MGLightContentsListItem> lists) {
                // リストを一括登録
                subContentsAdapter.replaceItems(lists);
                // 購入済み状態を反映する
                refreshPurchasableContents();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Locks buying: list clicks and the button are disabled and the progress bar fades in.
     * updateBuyingUi is the counterpart that reverses each of these steps.
     */
    private void resetBuyingState() {
        subContentsAdapter.setClickEnabled(false);
        buyingButton.setEnabled(false);
        progressBarLayout.fadeIn();
    }

    private void refreshPurchasableContents() {
        // 購入済みの抱き合わせコンテンツを一覧に反映する
        purchaseManager.runOnContentsList(new MGContentsManager.ContentsListOperationRunner() {
            @Override
            public int run(List<MGOnlineContentsListItem> purchasedList) {
                subContentsAdapter.applyPurchasedItems(purchasedList);
                return 0;
            }
        });
    }

    /**
     * Runs the purchase of the checked buyingItems under the online item fetched by beginPurchase.
     * The notify listener maps the result reason to a message and list changes, and the
     * check-order listener refreshes purchased state after a successful check or billing step.
     */
    private void purchaseItem(final MGOnlineContentsListItem purchaseItem, final List<MGLightContentsListItem> buyingItems) {
        StoreUtils.checkAndDownloadSubContents(context, purchaseItem, purchaseManager, databaseManager, syncManager, new MGTaskManager.ConnectionNotifyListener() {
            @Override
            public boolean onNotify(int status, int reason, String connectionId, MGLightContentsListItem listItem, List<SubContent> subContents) {
                // This one builder collects names for reason 6 and, through the alias below, for
                // reason -27; only one of those branches runs per call.
                StringBuilder alreadyPurchaseString = new StringBuilder("");
                StringBuilder impossiblePurchaseString;
                String errorMessage = null;
                // Reasons -31, -27, -26 and 6 set a message and end in an error dialog. Reason -28
                // and any other reason leave errorMessage null, so the UI is unlocked and loading
                // cleared directly.
                switch (reason) {
                    case -31:
                        // 購入不可コンテンツが含まれている
                        errorMessage = context.getString(R.string.content_include_impossible_purchase);
                        // The list is reloaded from the loader so that it reflects the server's
                        // current data.
                        postLoadSubContents();
                        break;
                    case -28:
                        // 共通の通知処理に委ねる
                        storeCommon.onNotify(status, reason, connectionId, listItem, subContents);
                        break;
                    case -27:
                        // コイン価格が変更されている
                        List<SubContent> changedSubContents = collectChangedSubContents(subContents);
                        impossiblePurchaseString = alreadyPurchaseString;
                        if (changedSubContents != null) {
                            for (SubContent subContent : changedSubContents) {
                                if (!impossiblePurchaseString.toString().equals("")) {
                                    impossiblePurchaseString.append(", ");
                                }
                                impossiblePurchaseString.append(subContent.value);
                            }
                        }
                        errorMessage = String.format(context.getString(R.string.contents_purchase_error_coin_price_changed_about_checked), impossiblePurchaseString.toString());
                        postRefreshPurchasableContents();
                        break;
                    case -26:
                        // 購入済み
                        errorMessage = String.format(context.getString(R.string.content_already_purchased_about_checked), purchaseItem.getTitle());
                        // The row whose id equals connectionId is marked as purchased on
                        // mainHandler.
                        SelectedSubContentsListView.this.markAlreadyPurchased(connectionId);
                        break;
                    case 6:
                        // コンテンツ購入済み
                        if (subContents != null) {
                            for (SubContent subContent : subContents) {
                                if (!alreadyPurchaseString.toString().equals("")) {
                                    alreadyPurchaseString.append(", ");
                                }
                                alreadyPurchaseString.append(subContent.value);
                            }
                        }
                        errorMessage = String.format(context.getString(R.string.content_already_purchased_about_checked), alreadyPurchaseString.toString());
                        // Every sub content returned is marked as purchased on mainHandler.
                        onSubContentsPurchased(subContents);
                        break;
                }
                // On the error path, loading stays true until the dialog is confirmed or
                // cancelled, so the button cannot be used while the message is shown.
                if (errorMessage == null) {
                    postUpdateBuyingUi();
                    postSetLoading(false);
                } else {
                    postErrorDialog(errorMessage);
                }
                return false;
            }
        }, fileManager, new StoreUtils.SelectContentsListener() {
            @Override
            public void onSelectReady() {
            }

            @Override
            public void onSelectError(int i) {
            }
        }, new MGPurchaseContentsManager.OnCheckOrderNotifyListener() {
            @Override
            public boolean onCheckOrderNotify(int status, CheckOrderType checkOrderType, List<SubContent> subContents) {
                // Purchased state is refreshed only for these two check types and only when status
                // is 0.
                if (checkOrderType == CheckOrderType.PUBLIS_CHECK_ORDER || checkOrderType == CheckOrderType.BILLING) {
                    if (status == 0) {
                        SelectedSubContentsListView.this.refreshPurchasableContents();
                    }
                }
                return false;
            }
        }, buyingItems);
        // The event value is the total from the last onBuyingStateChanged call, not the price of
        // purchaseItem alone.
        AnalyticsConfig.analyticsAction.sendEvent("detail",
                "purchase", null, purchaseItem.getArtist(), null,
                buyingItemId);
    }

    /**
     * The click handler guarantees at least one checked item; the online item for the first item's
     * contentsId is looked up in the background. If it is not found, the UI is unlocked and
     * loading cleared; otherwise the purchase proceeds on the UI thread.
     */
    private void beginPurchase(final List<MGLightContentsListItem> buyingItems) {
        new AsyncTask<Void,Void, MGOnlineContentsListItem>() {
            @Override
            protected MGOnlineContentsListItem doInBackground(Void... voids) {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                return purchaseManager.getOnlineContentsListItem(buyingItems.get(0).contentsId);
            }

            @Override
            protected void onPostExecute(final MGOnlineContentsListItem purchaseItem) {
                if (purchaseItem == null) {
                    updateBuyingUi();
                    loading = false;
                } else {
                    purchaseItem(purchaseItem, buyingItems);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Ignores a null or empty id; otherwise marks that row on mainHandler.
     */
    private void markAlreadyPurchased(final String connectionId) {
        if (connectionId == null || connectionId.isEmpty()) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                subContentsAdapter.markAsPurchased(connectionId);
            }
        });
    }

    /**
     * Returns null for null or empty input. Entries lacking an id, value or extra are dropped, and
     * a duplicate id keeps the last entry. Example: A with extra "x" and B with extra "y", shown
     * as A "x" and B "z": A is removed, B's row is set to "y", and [B] is returned. Entries with
     * no displayed row, or whose row has no issueSafe, stay in the result.
     */
    private List<SubContent> collectChangedSubContents(List<SubContent> subContents) {
        if (subContents == null || subContents.isEmpty()) {
            return null;
        } else {
            LinkedHashMap<String, SubContent> idToSubContentMap = new LinkedHashMap<String, SubContent>();
            for (SubContent subContent : subContents) {
                if (subContent.id != null && subContent.value != null && subContent.extra != null) {
                    idToSubContentMap.put(subContent.id, subContent);
                }
            }

            List<MGOnlineContentsListItem> displayedItems = subContentsAdapter.getItems();
            for (MGOnlineContentsListItem displayedItem : displayedItems) {
                String displayedIssueSafe = displayedItem.getIssueSafe();
                if (displayedIssueSafe == null) {
                    continue;
                }
                SubContent subContent = idToSubContentMap.get(displayedItem.contentsId);
                if (subContent == null) {
                    continue;
                }
                String newIssueSafe = subContent.extra;
                if (displayedIssueSafe.equals(newIssueSafe)) {
                    idToSubContentMap.remove(displayedItem.contentsId);
                } else {
                    displayedItem.setIssueSafe(newIssueSafe);
                }
            }
            return new ArrayList<SubContent>(idToSubContentMap.values());
        }
    }

    /**
     * Shows the message through onSubContentsPurchasedError, which also queues it on mainHandler.
     */
    private void postErrorDialog(final String message) {
        onSubContentsPurchasedError(message);
    }

    /**
     * The post helpers below queue their work on mainHandler instead of running it inside the
     * purchase callback, so view and adapter changes happen on that handler's thread.
     */
    private void postRefreshPurchasableContents() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshPurchasableContents();
            }
        });
    }

    private void postUpdateBuyingUi() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateBuyingUi();
            }
        });
    }

    /**
     * The parameter hides the field, so the assignment names the field through the outer instance.
     */
    private void postSetLoading(final boolean loading) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SelectedSubContentsListView.this.loading = loading;
            }
        });
    }

    private void postLoadSubContents() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadSubContentsAsync();
            }
        });
    }

    /**
     * Both confirm and cancel unlock buying and clear loading; either is the only way the error
     * path ends a purchase.
     */
    private void onSubContentsPurchasedError(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MGDialogManager.showMessageDialog(context, message, context.getString(R.string.MGV_DLG_LABEL_OK), new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                    @Override
                    public void onConfirm() {
                        updateBuyingUi();
                        loading = false;
                    }

                    @Override
                    public void onCancel() {
                        onConfirm();
                    }
                });
            }
        });
    }

    /**
     * Reverses resetBuyingState. The button stays disabled when the adapter reports that nothing
     * can be bought. The bottom padding equals the button's measured height so the last row is not
     * hidden behind it; before the button is measured, that height is 0.
     */
    private void updateBuyingUi() {
        progressBarLayout.fadeOut();
        if (subContentsAdapter.isAllImpossiblePurchase()) {
            buyingButton.setEnabled(false);
        } else {
            buyingButton.setEnabled(true);
        }
        subContentsAdapter.setClickEnabled(true);
        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), buyingButton.getMeasuredHeight());
    }

    /**
     * Ignores null or empty input; the iteration runs later on mainHandler over the same list
     * object.
     */
    private void onSubContentsPurchased(final List<SubContent> subContents) {
        if (subContents == null || subContents.isEmpty()) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<SubContent> iterator = subContents.iterator();
                while (iterator.hasNext()) {
                    SubContent subContent = iterator.next();
                    subContentsAdapter.markAsPurchased(subContent.id);
                }
            }
        });
    }

    @Override
    public void applyViewInfo(final StoreViewBuilder.BuildViewInfo viewInfo) {
        // The base class applies the shared managers first; the cast then assumes the builder
        // supplied a SubContentsListViewBuildInfo.
        super.applyViewInfo(viewInfo);
        listCreateType = viewInfo.getListCreateType();

        SubContentsListViewBuildInfo subContentsViewInfo = (SubContentsListViewBuildInfo) viewInfo;
        contentsId = subContentsViewInfo.getContentsId();
        listType = subContentsViewInfo.getListTypeValue();
    }

    /**
     * サーバーから一覧を読み出す Loader クラスのインスタンスを生成するメソッド<br>
     * @param listCreateType SubContentsLoader に渡す読み込み種別
     * @return ServerContentListLoader 実際にサーバーから読み出しを行うLoader
     */
    @Override
    public ServerContentListLoader createLoader(int listCreateType) {
        // リストデータの取得準備
        if(this.listCreateType == null) {
            // The field set by applyViewInfo is the one checked, while the value passed to the new
            // loader is the method's parameter.
            Log.e("PUBLIS", "SelectedSubContentsListView:createServerContentListLoader() ListCreateType is not set");
            return null;
        }
        if (contentsId == null) {
            Log.e("PUBLIS", "SelectedSubContentsListView:createServerContentListLoader() Contents ID is not set");
            return null;
        }
        // The new loader is stored in the static field that loadSubContentsAsync reads, replacing
        // any earlier one.
        subContentsLoader = new SubContentsLoader(context, purchaseManager, this, contentsId, listCreateType, listType, contentsTitle);
        return subContentsLoader;
    }
}
