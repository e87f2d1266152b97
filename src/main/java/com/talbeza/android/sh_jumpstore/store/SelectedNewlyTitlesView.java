/*
 * Shows a server-loaded product list in which the user checks rows and buys them all at once, with
 * a footer that shows the coin total and a bulk-buy button. A static builder checks the list type,
 * lays out the views, applies the build info and starts loading. setupList then wires adapter
 * callbacks that keep the select-all label, the footer text and the button state in step with the
 * checked rows. A tap on the button locks the UI and looks up the first checked item online. It
 * then hands all checked items to StoreUtils.checkAndDownloadSubContents, whose notify listener
 * updates rows or shows a dialog and then unlocks the UI. The adapter, the loader and both
 * managers are static fields shared by every instance, and callback work reaches the views through
 * the mainHandler post helpers.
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
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_jumpstore.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_jumpstore.store.screen.ServerNewlyContentsListLoader;
import com.talbeza.android.sh_jumpstore.store.topscreen.LoginGuidanceUtils;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * initLayout must run before setupList, because setupList attaches listeners to the list, the
 * progress bar and the footer views that initLayout creates.
 */
public class SelectedNewlyTitlesView extends ContentsListBaseView {

    /**
     * Assigned only in SelectedNewlyTitlesViewFragmentInfo_V2.createBuildViewInfo. setupList
     * passes purchaseManager to the adapter and the buy button reads accountManager, so that
     * method must run before a screen is set up.
     */
    public static MGPurchaseContentsManager purchaseManager;
    public static MGAccountManager accountManager;

    //アダプタ
    public static SelectedSubContentsListAdapter adapter2;

    /** ViewBuilderインスタンス */
    public static final StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreConfig.StoreScreenType storeScreenType = StoreConfig.StoreScreenType.SELECTED_NEWLY_TITLES_VIEW;
            // Delegates to buildStoreScreen2, which returns null when the info's list type is not
            // NEWLY_TITLES.
            return buildStoreScreen2(buildViewInfo);
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.SELECTED_NEWLY_TITLES_VIEW;
        }
    };

    //一括購入のステータス
    public TextView totalInfoText = null;
    /**
     * Created in initLayout. It is enabled only by updateBuyingButton and by the buying-state
     * callback, and disabled by resetBulkState, by updateBuyingButton when nothing can be bought,
     * and when no unpurchased row remains.
     */
    public Button bulkBuyingButton = null;
    /**
     * Coin total last reported by the adapter's buying-state callback. It stays null until that
     * callback first runs, is compared with spendable coins before login guidance, and is sent
     * with the analytics event.
     */
    public Long totalPrice = null;
    //一括購入中かどうかのフラグ
    public boolean purchaseInProgress = false;

    /** サーバーからの新商品リストの取得を行うインスタンス */
    public static ServerNewlyContentsListLoader contentsLoader = null;

    /**
     * Returned by getUpdateListener, so other code can ask this screen to re-apply purchase state
     * to its rows.
     */
    public UpdateListListener updateListener = new UpdateListListener(){
        @Override
        public void onUpdateList() {
            refreshContentsStatus();
        }
    };

    public TextView selectedAllText;
    public ImageView coinImage;

    /** 一覧の更新に関するインターフェース */
    public interface UpdateListListener {
        void onUpdateList();
    }


    public UpdateListListener getUpdateListener(){
        return updateListener;
    }

    /**
     * Creates the shared adapter, attaches the callbacks that keep the footer in step with checked
     * rows, and wires the bulk-buy button. The list starts hidden and locked by resetBulkState,
     * and becomes visible again when the adapter reports a change in item count.
     */
    @Override
    public void setupList() {
        adapter2 = new SelectedSubContentsListAdapter(context, syncManager, purchaseManager);

        //「すべて選択する」「すべて選択解除する」ボタンのラベルを変更
        adapter2.setSelectedAllTextListener(new SelectedSubContentsListAdapter.SelectedAllTextListener() {
                @Override public void onNoneSelected() {
                selectedAllText.setText(context.getString(R.string.not_selected_all));
            }

            @Override
            public void onAllSelected() {
                selectedAllText.setText(context.getString(R.string.selected_all));
            }
        });

        //一括購入ボタンのラベルを変更
        adapter2.setBuyingButtonListener(new SelectedSubContentsListAdapter.BuyingButtonListener() {
            // Receives the checked total i, the row count and the unpurchased count. With i=1200,
            // 10 rows and 3 unpurchased, the coin icon shows and the text is filled with the
            // formatted 1200, then 10 and 3. The button is then enabled only if the progress bar
            // is hidden. With 0 unpurchased, the icon hides and the button is disabled whatever
            // the total.
            @Override
            public void onBuyingStateChanged(int i, int allItemsCount, int unpurchasedItemsCount) {
                totalPrice = Long.valueOf((long)i);
                if (unpurchasedItemsCount == 0) {
                    //すべて購入済みの場合
                    coinImage.setVisibility(View.GONE);
                    totalInfoText.setText(context.getString(R.string.selected_bulk_buying_button_text_when_all_purchased));
                    bulkBuyingButton.setEnabled(false);
                } else {
                    //１つでも未購入がある場合
                    coinImage.setVisibility(View.VISIBLE);
                    totalInfoText.setText(String.format(context.getString(R.string.selected_bulk_buying_button_text),
                             StringUtils.formatNumber(i), allItemsCount, unpurchasedItemsCount));
                    // プログレスバーが出ていなければ一括購入ボタンを押下可能にする
                    if (progressBarLayout.getVisibility() != View.VISIBLE) {
                        // While the progress bar is visible the button stays disabled;
                        // updateBuyingButton fades the bar out and enables the button itself.
                        bulkBuyingButton.setEnabled(true);
                    }
                }
            }
        });

        //一覧を空の状態から初期化 -> 受信後に表示
        listView.setVisibility(View.GONE);
        // Rows and button stay locked, with progress showing, until items arrive.
        resetBulkState();

        adapter2.setAddItemListListener(new SelectedSubContentsListAdapter.AddItemListListener() {
            @Override
            public void onItemCountChanged(int i) {
                // Each change in item count re-applies purchase state, reveals the list, and
                // unlocks the footer through updateBuyingButton.
                refreshContentsStatus();

                listView.setVisibility(View.VISIBLE);
                updateBuyingButton(SelectedNewlyTitlesView.this);
            }
        });

        adapter2.setScrollListener(scrollListener);

        setAdapter(adapter2);

        //一括購入ボタン押下時の処理
        bulkBuyingButton.setOnClickListener(new View.OnClickListener() {
            // The purchase runs in stages: drop repeat taps, require checked rows, lock the UI,
            // then buy at once when an account exists or first fetch coin info when none does.
            public void onClick(View v) {
                if (purchaseInProgress) {
                    //何度も購入できないようにチェックする
                    return;
                }

                //選択されたアイテムがあることをチェック
                if (!adapter2.hasCheckedItems()) {
                    //エラーメッセージを表示
                    MGDialogManager.showMessageDialog(context,
                            context.getString(R.string.selected_bulk_buying_dialog_text_when_not_checked), context.getString(R.string.MGV_DLG_LABEL_OK), null);
                    return;
                }

                // The list is checked again for null or empty even though hasCheckedItems passed,
                // because checkItemAndPurchase reads items.get(0).
                List<MGLightContentsListItem> items = adapter2.getCheckedItems();
                if (items == null || items.isEmpty()) {
                    MGDialogManager.showMessageDialog(context,
                            context.getString(R.string.selected_bulk_buying_dialog_text_when_not_checked), context.getString(R.string.MGV_DLG_LABEL_OK), null);
                    return;
                }

                //購入ボタンをブロック
                purchaseInProgress = true;
                // The flag is set before any asynchronous step, so taps during the coin lookup or
                // the purchase return early. The paths below clear it directly, through
                // postSetPurchaseInProgress, or when the error dialog closes.
                resetBulkState();

                if (accountManager.getAccount() == null) {
                    //未ログイン状態のため、ダイアログを表示する
                    coinManager.loadCoinInfoFromServer(new CoinManager.GetCoinInfoListener() {
                        @Override
                        public void onCoinInfo(CoinManager.CoinManagerResponse coinManagerResponse, CoinInfo coinInfo) {
                            // Guidance is considered only when coin info arrived and covers the
                            // total. For example, 500 spendable against a total of 300 may show
                            // guidance and stop, while 200 spendable or missing coin info goes
                            // straight on to the purchase.
                            if (coinInfo != null && coinInfo.getSpendableCoins() >= totalPrice.intValue()) {
                                if (LoginGuidanceUtils.showGuidance(context)) {
                                    updateBuyingButton(SelectedNewlyTitlesView.this);
                                    purchaseInProgress = false;
                                    return;
                                }
                            }

                            checkItemAndPurchase(items);
                        }
                    });
                } else {
                    checkItemAndPurchase(items);
                }
            }
        });

        listView.setErrorMessageForFailToAddItem(context.getString(R.string.connect_error_msg));
        listView.setAdapter(adapter2);
    }

    /**
     * Inflates the list layout and the footer layout and adds both to this view. The footer
     * button, icon and text found here are the views that setupList and updateBuyingButton later
     * drive.
     */
    @Override
    public void initLayout() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.subcontents_list_view, null);
        listView = (ProgressListView) view.findViewById(R.id.productList);
        progressBarLayout = (CustomProgressBarLayout) view.findViewById(R.id.progressBar);
        ((TextView)view.findViewById(R.id.subcontents_title)).setText(
                context.getString(R.string.selected_bulk_buying_list));

        //「すべて選択する」「すべて選択解除する」ボタンリスナー
        selectedAllText = (TextView)view.findViewById(R.id.selected_all);
        // The click reads the static adapter2 when it happens, and setupList assigns that field.
        selectedAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter2.toggleAllChecked();
            }
        });
        selectedAllText.setVisibility(View.VISIBLE);
        addView(view);

        //購入ボタン
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.selected_bulk_buying_button, null);
        layout.findViewById(R.id.selected_bulk_buing_button_container).setVisibility(View.VISIBLE);
        bulkBuyingButton = (Button) layout.findViewById(R.id.selected_bulk_buying_btn);
        bulkBuyingButton.setBackgroundResource(R.drawable.ibbutton_purchase);

        //コイン画像
        coinImage = (ImageView)layout.findViewById(R.id.coin_image);

        //文字情報
        totalInfoText = (TextView)layout.findViewById(R.id.total_info);
        addView(layout);
    }

    /**
     * サーバーから一覧を取得し直し、購入状態を反映する
     */
    public final void reloadContents() {
        // There is nothing to reload until createLoader has built the static loader.
        if (contentsLoader == null) {
            return;
        }
        // Locks the footer for the reload; only updateBuyingButton unlocks it again.
        resetBulkState();
        new AsyncTask<Void, Void, List<MGLightContentsListItem>>() {
            @Override
            protected List<MGLightContentsListItem> doInBackground(Void... params) {
                // Lowers the worker thread's priority so the server load yields CPU to other
                // threads.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                MGContentsManager.LightContentsList loaded = contentsLoader.loadContentsList();
                // A null result from the loader is passed on to replaceItems as null.
                return loaded == null ? null : loaded.getItems();
            }

            @Override
            protected void onPostExecute(List<MGLightContentsListItem> list) {
                // Runs on the UI thread, as AsyncTask guarantees. Rows are replaced first, so that
                // purchase state is then applied to the new rows.
                adapter2.replaceItems(list);
                refreshContentsStatus();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * 一括購入ボタンのボタンを再タップできないようにする
     */
    public final void resetBulkState() {
        // Blocks row clicks, disables the button and fades in the progress bar. It leaves
        // purchaseInProgress unchanged.
        adapter2.setClickEnabled(false);
        bulkBuyingButton.setEnabled(false);
        progressBarLayout.fadeIn();
    }

    /**
     * リストアイテムの購入状態を更新
     * （リストアイテムの背景色が変わる, 一括購入ボタンのラベルが変わる）
     */
    public final void refreshContentsStatus() {
        // purchaseManager runs the callback over its online contents list, which the adapter
        // receives through applyPurchasedItems. The returned 0 carries no data here.
        purchaseManager.runOnContentsList(new MGContentsManager.ContentsListOperationRunner() {
            @Override
            public int run(List<MGOnlineContentsListItem> list) {
                adapter2.applyPurchasedItems(list);
                return 0;
            }
        });
    }

    /**
     * チェックされた商品を一括購入する
     */
    public final void checkItemAndPurchase(final List<MGLightContentsListItem> items) {
        // Looks up the online record of only the first checked item, on a worker thread. That
        // record drives startPurchase, while the whole items list goes with it. A null lookup
        // restores the button and clears the flag instead.
        new AsyncTask<Void, Void, MGOnlineContentsListItem>() {
            @Override
            protected MGOnlineContentsListItem doInBackground(Void... params) {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                MGOnlineContentsListItem item = purchaseManager.getOnlineContentsListItem(items.get(0).contentsId);
                return item;
            }

            @Override
            protected void onPostExecute(MGOnlineContentsListItem item) {
                if (item == null) {
                    updateBuyingButton(SelectedNewlyTitlesView.this);
                    purchaseInProgress = false;
                } else {
                    startPurchase(SelectedNewlyTitlesView.this, item, items);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * These post helpers queue work on the screen's mainHandler instead of running it on the
     * caller's thread, so they can be called from listener code.
     */
    public static void postReloadContents(final SelectedNewlyTitlesView screen) {
        screen.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                screen.reloadContents();
            }
        });
    }

    public static void postRefreshContentsStatus(final SelectedNewlyTitlesView screen) {
        screen.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                screen.refreshContentsStatus();
            }
        });
    }

    /**
     * Used after a notify result that sets no dialog message, together with
     * postSetPurchaseInProgress.
     */
    public static void postUpdateBuyingButton(final SelectedNewlyTitlesView screen) {
        screen.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateBuyingButton(screen);
            }
        });
    }

    /**
     * 有効なサブコンテンツ分けされた商品を返す。
     */
    public final List<MGTaskManager.ConnectionNotifyListener.SubContent> filterSubContents(final List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents) {
        // Returns null for null or empty input. Otherwise it returns the valid sub-contents whose
        // extra type differs from the type of the matching shown row, and writes that new type
        // into those rows.
        if (subContents == null || subContents.isEmpty()) {
            return null;
        }

        //すべての商品分けを扱えるようにするため、
        //重複を許さないコレクションクラス(LinkedHashMap)を使う
        final LinkedHashMap<String/*contentId*/, MGTaskManager.ConnectionNotifyListener.SubContent> filteredSubContents = new LinkedHashMap<>();
        // Entries with a null id, value or extra are dropped. A repeated id keeps its first
        // position in the map but holds the later entry's data.
        for (MGTaskManager.ConnectionNotifyListener.SubContent s: subContents) {
            //有効なデータのみ
            if (s.id != null && s.value != null && s.extra != null) {
                filteredSubContents.put(s.id, s);
            }
        }

        //表示中の商品とタイプを比べ、変化のないものは対象から外す
        List<MGOnlineContentsListItem> onlineContentsListItems = adapter2.getItems();
        // For example, take entries A (extra x), B (extra y) and C (extra null) with rows A of
        // type x and B of type z. C is dropped, A is removed as unchanged, row B is set to y, and
        // the result is [B]. Entries without a row, or whose row type is null, stay in the result.
        for (MGOnlineContentsListItem item: onlineContentsListItems) {
            String onlineContentType = item.getIssueSafe();
            if (onlineContentType == null) {
                continue;
            }

            //判定用のデータが両方あるなら、タイプを比べる
            MGTaskManager.ConnectionNotifyListener.SubContent sc = filteredSubContents.get(item.contentsId);
            if (sc == null) {
                continue;
            }

            String s = sc.extra;//コピーせずそのまま使用
            if (onlineContentType.equals(s)) {
                //タイプが同じなので、以後ターゲットにしない
                filteredSubContents.remove(item.contentsId);
            } else {
                // The row object from getItems is changed in place to the server's type.
                item.setIssueSafe(s);
            }
        }

        // Values come out in map insertion order, which is their first appearance in the input.
        return new ArrayList(filteredSubContents.values());
    }

    /**
     * 購入済みのコンテンツを購入対象リストから除く
     */
    public final void removeSubContents(final List<MGTaskManager.ConnectionNotifyListener.SubContent> filteredSubContents) {
        // A null or empty list posts nothing. Otherwise every listed id is marked purchased inside
        // one posted task.
        if (filteredSubContents == null || filteredSubContents.isEmpty()) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MGTaskManager.ConnectionNotifyListener.SubContent s: filteredSubContents) {
                    adapter2.markAsPurchased(s.id);
                }
            }
        });
    }

    /**
     * A null or empty id is ignored. Otherwise the single row is marked purchased through
     * mainHandler.
     */
    public final void removeContentById(final String contentId) {
        if (contentId == null || contentId.isEmpty()) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter2.markAsPurchased(contentId);
            }
        });
    }

    /**
     * Builds and starts a screen in a fixed order: reject info whose type is not NEWLY_TITLES by
     * returning null, then initLayout, applyViewInfo, and loadContents with the default listener.
     */
    public static StoreScreenBaseView buildStoreScreen2(final StoreViewBuilder.BuildViewInfo buildViewInfo) {
        if (!isAcceptableType2(buildViewInfo.getListCreateType())) {
            Log.e("PUBLIS", "SelectedNewlyListView:buildStoreScreen() unacceptable create type");
            return null;
        }
        SelectedNewlyTitlesView v = new SelectedNewlyTitlesView(buildViewInfo.getContext());
        v.initLayout();
        v.applyViewInfo(buildViewInfo);
        v.loadContents(v.defaultLoadingListener);
        return v;
    }

    /**
     * Every fragment info built here uses NEWLY_TITLES whatever screen type is passed. Its loading
     * params hold only nulls and 0, and its customize info is empty.
     */
    public static StoreFragmentInfo createFragmentInfo(final StoreConfig.StoreScreenType screenType) {
        final StoreContentsArrayListCreater.ListCreateType listCreateType = StoreContentsArrayListCreater.ListCreateType.NEWLY_TITLES;
        final ContentListLoadingParams loadingParams = new ContentListLoadingParams(null, null, null, null, null, null, 0);
        final CustomizeProductListViewInfo listDetailInfo = new CustomizeProductListViewInfo();
        return new SelectedNewlyTitlesViewFragmentInfo_V2(screenType, listCreateType, loadingParams, listDetailInfo);
    }

    /**
     * Posting places the flag change after any UI work already queued on mainHandler, because the
     * handler runs posts in order.
     */
    public static void postSetPurchaseInProgress(final SelectedNewlyTitlesView screen, final boolean value) {
        screen.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                screen.purchaseInProgress = value;
            }
        });
    }

    /**
     * Starts the bulk purchase of the checked items. The notify listener uses errorCode to decide
     * whether rows change and a dialog shows. The check-order listener refreshes purchase state on
     * success.
     */
    public static void startPurchase(
            final SelectedNewlyTitlesView screen,
            final MGOnlineContentsListItem ocli,
            final List<MGLightContentsListItem> items) {

        // Reads the static purchaseManager through the instance.
        MGPurchaseContentsManager mgPurchaseContentsManager = screen.purchaseManager;
        MGDatabaseManager mgDatabaseManager = screen.databaseManager;
        SyncManager syncManager = screen.syncManager;
        MGTaskManager.ConnectionNotifyListener connectionNotifyListener = new MGTaskManager.ConnectionNotifyListener() {
            @Override
            public boolean onNotify(int connectionCmd, int errorCode, String param, MGLightContentsListItem lci, List<MGTaskManager.ConnectionNotifyListener.SubContent> list) {

                // dialogMsg stays null unless a branch sets it. When it is null the button and
                // flag are restored at once; otherwise they are restored when the dialog closes.
                String dialogMsg = null;
                StringBuilder urlList = new StringBuilder("");
                switch(errorCode) {
                    // For code 6, each sub-content's value is joined with ", ", so values a and b
                    // give "a, b". The joined text goes into the dialog, and those ids are marked
                    // purchased in the list.
                    case 6:
                        //already bought
                        if (list != null) {
                            for (MGTaskManager.ConnectionNotifyListener.SubContent s : list) {
                                if (!urlList.toString().equals("")) {
                                    urlList.append(", ");
                                }
                                urlList.append(s.value);
                            }
                        }
                        dialogMsg = String.format(screen.context.getString(R.string.content_already_purchased_about_checked),urlList.toString());

                        //ダイアログメッセージだけで終わらないように、一覧リストの表示に購入済みになった事を反映する
                        screen.removeSubContents(list);
                        break;

                    // For -26, the message names the first item's title and marks only the id
                    // passed in param.
                    case -26: //already bought
                        dialogMsg = String.format(screen.context.getString(R.string.content_already_purchased_about_checked), ocli.getTitle());

                        //ダイアログメッセージだけで終わらないように、一覧リストの表示に購入済みになった事を反映する
                        screen.removeContentById(param);
                        break;

                    // For -27, filterSubContents keeps only entries whose type changed and updates
                    // those rows. Their values are joined into the message, and a refresh is
                    // posted so the rows show the new state.
                    case -27: //コイン価格の変更
                        //ダイアログの表示内容と実データを合わせるため、
                        //表示しているオンラインデータのタイプを更新
                        List<MGTaskManager.ConnectionNotifyListener.SubContent> filteredList1 = screen.filterSubContents(list);

                        //文言を作成
                        if (filteredList1 != null) {
                            for (MGTaskManager.ConnectionNotifyListener.SubContent s: filteredList1) {
                                if (!urlList.toString().equals("")) {
                                    urlList.append(", ");
                                }
                                urlList.append(s.value);
                            }
                        }
                        dialogMsg = String.format(screen.context.getString(R.string.contents_purchase_error_coin_price_changed_about_checked), urlList.toString());

                        //オンラインデータのタイプを更新したら表示も更新する
                        postRefreshContentsStatus(screen);
                        break;

                    // -28 is passed to storeCommon with the same arguments. No message is set, so
                    // the button and flag are restored at once.
                    case -28:
                        screen.storeCommon.onNotify(connectionCmd, errorCode, param, lci, list);
                        break;

                    // For -31, a fixed message is shown and the whole list is reloaded from the
                    // server.
                    case -31: //購入できないコンテンツを含む
                        dialogMsg = screen.context.getString(R.string.content_include_impossible_purchase);
                        postReloadContents(screen);
                        break;

                    // Any other code, including 0, sets no message, so it takes the
                    // immediate-restore path.
                    default:
                        break;
                }

                if (dialogMsg == null) {
                    postUpdateBuyingButton(screen);
                    postSetPurchaseInProgress(screen, false);
                } else {
                    showErrorDialog(screen, dialogMsg);
                }
                return false;
            }
        };

        // Hands the first item's online record, the managers and all checked items to StoreUtils.
        // Results come back through the notify listener above and the check-order listener below,
        // while both select callbacks do nothing.
        StoreUtils.checkAndDownloadSubContents(
                screen.context, ocli, mgPurchaseContentsManager, mgDatabaseManager,
                syncManager,
                connectionNotifyListener,
                screen.fileManager,
                new StoreUtils.SelectContentsListener() {
                    @Override
                    public void onSelectReady() {
                        //Do nothing
                    }

                    @Override
                    public void onSelectError(int errorCode) {
                        //Do nothing
                    }
                },
                new MGPurchaseContentsManager.OnCheckOrderNotifyListener() {
                    @Override
                    public boolean onCheckOrderNotify(int resultCode,
                                                final MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType checkOrderType,
                                                List<MGTaskManager.ConnectionNotifyListener.SubContent> list) {
                        // Only results of type PUBLIS_CHECK_ORDER or BILLING with code 0 refresh
                        // purchase state; other types and codes do nothing. This refresh runs
                        // directly, not through mainHandler.
                        if (checkOrderType == MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType.PUBLIS_CHECK_ORDER ||
                                checkOrderType == MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType.BILLING) {
                            switch (resultCode) {
                                case 0:
                                    screen.refreshContentsStatus();
                                    break;
                            }
                        }
                        return false;
                    }
                },
                items);

        //解析ツール用
        AnalyticsConfig.analyticsAction.sendEvent(
                "detail", "purchase", null, ocli.getArtist(), null, screen.totalPrice);
    }

    /**
     * Posts a one-button dialog. Confirming or cancelling it unlocks the footer and clears
     * purchaseInProgress, so another purchase can start only after the message is dismissed.
     */
    public static void showErrorDialog(final SelectedNewlyTitlesView screen, final String dialogMsg) {
        screen.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MGDialogManager.showMessageDialog(screen.context,
                        dialogMsg,
                        screen.context.getString(R.string.MGV_DLG_LABEL_OK),
                        new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                            @Override
                            public void onConfirm() {
                                updateBuyingButton(screen);
                                screen.purchaseInProgress = false;
                            }
                            @Override
                            public void onCancel() {
                                // Cancel takes the same path as confirm, so dismissing the dialog
                                // either way unlocks the button.
                                onConfirm();
                            }
                        });
            }
        });
    }

    /**
     * Accepts only NEWLY_TITLES; null is logged and rejected.
     */
    public static boolean isAcceptableType2(StoreContentsArrayListCreater.ListCreateType listCreateType) {
        if (listCreateType == null) {
            Log.e("PUBLIS", "SelectedNewlyListView:isAcceptableType() ListCreateType is null.");
            return false;
        }
        switch (listCreateType) {
            case NEWLY_TITLES:
                return true;
        }
        return false;
    }

    /**
     * Ends the locked state that resetBulkState sets. It hides progress, enables the button unless
     * the adapter reports that nothing can be bought, and turns row clicks back on. It reads the
     * static adapter2, not an adapter tied to screen. The bottom padding uses the button's
     * measured height, which stays 0 until the button has been through a measure pass.
     */
    public static void updateBuyingButton(SelectedNewlyTitlesView screen) {
        screen.progressBarLayout.fadeOut();
        if (adapter2.isAllImpossiblePurchase()) {
            screen.bulkBuyingButton.setEnabled(false);
        } else {
            screen.bulkBuyingButton.setEnabled(true);
        }
        adapter2.setClickEnabled(true);
        //一括購入ボタンの表示分だけ領域を下に下げる
        screen.listView.setPadding(screen.listView.getPaddingLeft(), screen.listView.getPaddingTop(),
                screen.listView.getPaddingRight(), screen.bulkBuyingButton.getMeasuredHeight());
    }

    /**
     * Returns null with a log entry if applyViewInfo has not set listCreateType. Otherwise it
     * replaces the static loader that reloadContents uses, so the most recently created loader
     * serves every instance.
     */
    @Override
    public ServerContentListLoader createLoader(int maxItemsNumber) {
        if (listCreateType == null) {
            Log.e("PUBLIS", "SelectedNewlyListView:createServerContentListLoader() ListCreateType is not set");
            return null;
        }
        contentsLoader = new ServerNewlyContentsListLoader(context, purchaseManager, this);
        return contentsLoader;
    }

    /** ビルダークラス */
    private static class SelectedNewlyTitlesViewBuildInfo extends StoreViewBuilder.BuildViewInfo {
        /** 一覧表示の個別情報 */
        public final CustomizeProductListViewInfo customizeInfo;

        /**
         * Build info that also carries this screen's customize info; applyViewInfo casts the
         * incoming info to this type.
         */
        public SelectedNewlyTitlesViewBuildInfo(Context context, MGDownloadManager downloadManager,
                                                MGFileManager fileManager, MGDatabaseManager databaseManager,
                                                MGPurchaseContentsManager purchaseContentsManager,
                                                MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager,
                                                NetworkConnection networkConnection,
                                                MGAccountManager accountManager,
                                                SyncManager syncManager,
                                                CoinManager coinManager,
                                                ContentListLoadingParams loadingParams, CustomizeProductListViewInfo customizeInfo) {
            super(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection,
                    accountManager, syncManager, coinManager);
            this.customizeInfo = customizeInfo;
        }

        public CustomizeProductListViewInfo getCustomizeInfo() {
            return customizeInfo;
        }
    }

    /** 一覧表示フラグメントの管理者クラス */
    public static class SelectedNewlyTitlesViewFragmentInfo_V2 extends StoreFragmentInfo {
        /** コンテンツの取得に必要な情報 */
        public final ContentListLoadingParams contentsLoadingParams;

        /** 一覧表示の個別情報 */
        public final CustomizeProductListViewInfo customizeInfo;

        /**
         * Only the screen type and list type go to the base class. Loading params and customize
         * info are kept here for createBuildViewInfo.
         */
        public SelectedNewlyTitlesViewFragmentInfo_V2(StoreConfig.StoreScreenType screenType, StoreContentsArrayListCreater.ListCreateType listCreateType,
                                               ContentListLoadingParams contentsLoadingParams,
                                               CustomizeProductListViewInfo customizeInfo) {
            super(screenType, listCreateType, null, null, null, null, null, null);

            this.contentsLoadingParams = contentsLoadingParams;
            this.customizeInfo = customizeInfo;
        }
        @Override
        public StoreViewBuilder.BuildViewInfo createBuildViewInfo(
                final Context context,
                final MGDownloadManager downloadManager,
                final MGFileManager fileManager,
                final MGDatabaseManager databaseManager,
                final MGPurchaseContentsManager purchaseManager,
                final MGDownloadServiceManager downloadServiceManager,
                final MGTaskManager mgTaskManager,
                final NetworkConnection networkConnection,
                final MGAccountManager accountManager,
                final SyncManager syncManager,
                final CoinManager coinManager) {
            // getCustomizeInfo returns the loading params and getLoadingParams returns the
            // customize info, so each local gets the field matching its type.
            final ContentListLoadingParams contentsLoadingParams = getCustomizeInfo();
            final CustomizeProductListViewInfo customizeInfo = getLoadingParams();
            SelectedNewlyTitlesViewBuildInfo buildInfo = new SelectedNewlyTitlesViewBuildInfo(context, downloadManager, fileManager, databaseManager, purchaseManager,
                    downloadServiceManager, mgTaskManager, networkConnection, accountManager, syncManager, coinManager, contentsLoadingParams, customizeInfo);
            applyTo(buildInfo);
            // Besides building the info, this sets the static managers that every screen instance
            // reads.
            SelectedNewlyTitlesView.purchaseManager = purchaseManager;
            SelectedNewlyTitlesView.accountManager = accountManager;
            return buildInfo;
        }

        public CustomizeProductListViewInfo getLoadingParams() {
            return customizeInfo;
        }
        public ContentListLoadingParams getCustomizeInfo() {
            return contentsLoadingParams;
        }
    }

    /** 一覧表示の固有情報 */
    public static class CustomizeProductListViewInfo{
        /** エラー情報 */
        class CustomizeProductListErrorInfo{}
    }

    /**
     * Keeps listCreateType even when it is not accepted, and only logs it; createLoader later
     * checks it only for null.
     */
    @Override public void applyViewInfo(StoreViewBuilder.BuildViewInfo buildViewInfo) {
        super.applyViewInfo(buildViewInfo);

        // 引数のlistCreateTypeがこのフラグメントで使用できないタイプの場合は、イレギュラーなので拾う
        listCreateType = buildViewInfo.getListCreateType();
        if (!isAcceptableType2(listCreateType)) {
            Log.e("PUBLIS", "SelectedNewlyListView:initStoreScreen() ListCreateType is invalid. : " + listCreateType);
        }

        // The cast throws ClassCastException when the info did not come from
        // SelectedNewlyTitlesViewFragmentInfo_V2.
        SelectedNewlyTitlesViewBuildInfo buildInfo = (SelectedNewlyTitlesViewBuildInfo)buildViewInfo;
        CustomizeProductListViewInfo customizeInfo = buildInfo.getCustomizeInfo();
    }

    /**
     * Only passes the context on. Callers such as buildStoreScreen2 must call initLayout and
     * applyViewInfo before loading.
     */
    public SelectedNewlyTitlesView(Context con) {
        super(con);
    }
}
