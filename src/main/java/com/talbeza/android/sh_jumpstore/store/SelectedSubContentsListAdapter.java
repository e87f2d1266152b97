/*
 * Shows a list of store items, each with a checkbox and a coin price, and keeps each row's
 * selection and purchase state in displayInfos, a list kept in step with the adapter's positions.
 * Items arrive through addItems or replaceItems, which create or rebind one DisplayInfo per item.
 * getView rebinds the row, checks whether the item is already owned through MGContentsManager, and
 * draws it through DisplayInfo.bindView. A row counts as selected when its state is CHECKED, or
 * NOT_SET_CHECKED while allChecked is true; rows in IMPOSSIBLE_PURCHASE never count. Row taps,
 * toggleAllChecked and applyPurchasedItems report to the select-all listener and, through
 * updateBuyingButton, to the buying button listener; setAllChecked reports only to the former, and
 * markAsPurchased only redraws.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.store.view.CoverImageView;
import com.talbeza.android.sh_jumpstore.store.view.StoreProductListItemView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectedSubContentsListAdapter extends ContentsListAdapter {

    /**
     * チェックボックスの状態を表すenum
     */
    public enum CheckBoxStatus {
        // 未設定（全選択状態に従う）
        NOT_SET_CHECKED,
        // 購入不可能
        IMPOSSIBLE_PURCHASE,
        // 選択
        CHECKED,
        // 未選択
        NOT_CHECKED
    }

    /**
     * Default for rows still in NOT_SET_CHECKED: while it is true they count as selected and are
     * drawn checked, so new rows start selected until the user or setAllChecked changes them.
     */
    public boolean allChecked = true;
    /**
     * Read by the row click handler; while it is false, tapping a row changes nothing.
     */
    public boolean clickEnabled = true;

    /**
     * True only inside replaceItems, where it stops addItems from appending DisplayInfo objects,
     * since replaceItems rebinds the existing ones itself.
     */
    public boolean updating = false;

    /**
     * 各アイテムの選択状態
     */
    public List<DisplayInfo> displayInfos = new ArrayList<>();

    /**
     * Told whether at least one row is selected after a tap, setAllChecked or applyPurchasedItems;
     * it is called without a null check, so it must be set before those run.
     */
    public interface SelectedAllTextListener {
        // 1つ以上選択がある事を通知されるリスナ
        void onAllSelected();
        // 選択が0個になった事を通知されるリスナ
        void onNoneSelected();
    }

    // 全選択テキストのリスナ
    public SelectedAllTextListener selectedAllTextListener = null;

    /**
     * 選択状態によって購入ボタンの状態を変更するリスナ
     */
    public interface BuyingButtonListener {
        /**
         * totalCoinPrice sums the prices of the selected rows, with free rows counting 0.
         * selectedCount is how many selected rows had a price, and totalCount is how many rows are
         * not in IMPOSSIBLE_PURCHASE.
         */
        void onBuyingStateChanged(int totalCoinPrice, int selectedCount, int totalCount);
    }

    // 購入ボタンのリスナ
    public BuyingButtonListener buyingButtonListener = null;

    /**
     * Called from addItems with the number of DisplayInfo entries after the addition; addItems
     * calls it without a null check.
     */
    public interface AddItemListListener {
        // リストに要素が追加された時に呼ばれるリスナ
        void onItemCountChanged(int currentCount);
    }

    // リスト内要素が増加した際のコールバック
    public AddItemListListener addItemListListener = null;

    // リストビューのスクロール状態を通知するリスナー
    public CoverImageView.ListViewScrollListener listViewScrollListener = null;

    public SelectedSubContentsListAdapter(Context context, SyncManager syncManager, MGPurchaseContentsManager purchaseContentsManager) {
        super(context, syncManager, purchaseContentsManager);
    }

    /**
     * Drops all row state but leaves the adapter's items, so positions past the end of
     * displayInfos come back from getView unfilled until infos are added again.
     */
    public void clearDisplayInfos() {
        displayInfos.clear();
    }

    /**
     * チェックされている商品を全て取得する
     * @return チェックされているアイテムのリスト
     */
    public List<MGLightContentsListItem> getCheckedItems() {
        // Collects the item of each row that passes isSelectable, in list order; rows in
        // NOT_SET_CHECKED are included while allChecked is true.
        List<MGLightContentsListItem> items = new ArrayList<>();
        for (DisplayInfo displayInfo : displayInfos) {
            if (DisplayInfo.isSelectable(displayInfo)) {
                items.add(displayInfo.item);
            }
        }
        return items;
    }

    /**
     * 選択されたアイテムが一つでもあるか否か
     * @return 選択アイテムがあるか否か
     */
    public boolean hasCheckedItems() {
        // Stops at the first selected row; an empty list gives false.
        for (DisplayInfo displayInfo : displayInfos) {
            if (DisplayInfo.isSelectable(displayInfo)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused as it is; only a null view inflates a new row layout, which is
        // cast to StoreProductListItemView further down.
        if (view == null) {
            view = inflater.inflate(R.layout.selected_store_product_list_item, null);
        }

        MGOnlineContentsListItem sharedItem = getContentsItem(i);
        // A position whose item is missing or is not an MGLightContentsListItem, or that has no
        // DisplayInfo yet, returns the given view without filling it.
        if (sharedItem == null || !(sharedItem instanceof MGLightContentsListItem)) {
            return view;
        }
        MGLightContentsListItem item = (MGLightContentsListItem) sharedItem;
        if (!(0 <= i && i < displayInfos.size())) {
            return view;
        }
        DisplayInfo displayInfo = displayInfos.get(i);
        // Rebinding on every draw refreshes the item and its price text, since the item at this
        // position may have changed after the info was built.
        displayInfo.bindItem(item);

        // 所有済みの商品は選択不可になるようにする
        MGOnlineContentsListItem ownItem = MGContentsManager.findItem(item.contentsId);
        // An item already held locally that reports isFreeSafe is shown as already bought and
        // cannot be selected. Otherwise applyPurchaseState recomputes the price through bindItem,
        // unless this row was marked bought earlier, which bindItem keeps.
        boolean isAlreadyPurchased = (ownItem != null && ownItem.isFreeSafe());
        displayInfo.applyPurchaseState(isAlreadyPurchased);

        // viewにタイトルやサムネをセットする
        StoreProductListItemView itemView = (StoreProductListItemView) view;
        // Cover, category, title and author come straight from the item, while the checkbox, price
        // and click handling are left to bindView once the purchase state is settled.
        itemView.coverImage.setListViewScrollListener(listViewScrollListener);
        itemView.coverImage.setContents(sharedItem).loadCover();
        itemView.alphaView.setVisibility(View.GONE);    // バッジは非表示とする
        StoreUtils.setCategoryIcon(itemView.categoryIcon, sharedItem);
        itemView.title.setText(sharedItem.getTitle());
        itemView.author.setText(sharedItem.getSubtitle());

        // viewにチェックボックス、価格などをセットする
        displayInfo.bindView(itemView);
        return view;
    }

    @Override
    public MGOnlineContentsListItem replaceItem(int position, MGOnlineContentsListItem item) {
        // Replacing a single position is not handled here: the method returns null and leaves both
        // the list and displayInfos as they were.
        return null;
    }


    /**
     * 全てのアイテムが購入不可かどうかをチェックする
     * @return 全て購入不可ならtrue, それ以外はfalse
     */
    public boolean isAllImpossiblePurchase() {

        // An empty displayInfos also returns true, so setAllChecked skips its listener calls for
        // an empty list.
        for (DisplayInfo displayInfo : displayInfos) {
            CheckBoxStatus checkBoxState = displayInfo.checkState;
            if (checkBoxState != CheckBoxStatus.IMPOSSIBLE_PURCHASE) {
                return false;
            }
        }

        return true;
    }

    /**
     * 選択状態に変化が生じた際に呼ばれ、総額・購入冊数・選択可能な冊数を計算し、コールバックを返す
     */
    public final void updateBuyingButton() {
        // 選択状態で変化が生じた際に総額・購入冊数・選択可能な冊数を計算し、コールバックを返す
        int totalCoinPrice = 0;
        // count is the number of selected rows whose price could be read; selectingCount counts
        // every row that could be selected, whether or not it is.
        int count = 0;
        int selectingCount = 0;
        for (DisplayInfo selectedItem : displayInfos) {
            if (selectedItem.checkState != CheckBoxStatus.IMPOSSIBLE_PURCHASE) {
                selectingCount++;
                // Example: row A is free and CHECKED, row B has price "120" and is in
                // NOT_SET_CHECKED with allChecked true, and row C is in IMPOSSIBLE_PURCHASE. This
                // gives a total of 120, a count of 2 and a selectingCount of 2.
                if(DisplayInfo.isSelectable(selectedItem)) {
                    // 無料のアイテムは0コインとして扱う
                    MGLightContentsListItem item = selectedItem.item;
                    String itemCoinPrice;
                    if (item == null) {
                        itemCoinPrice = null;
                    } else if (item.isAvailable()) {
                        // An available item counts as 0 coins, even if it also carries an issue
                        // price.
                        itemCoinPrice = "0";
                    } else {
                        itemCoinPrice = item.getIssueSafe();
                    }
                    // A non-null price must be a plain integer string, because Integer.parseInt
                    // throws NumberFormatException otherwise; a null price leaves the row out of
                    // both the total and the count.
                    if (itemCoinPrice != null) {
                        totalCoinPrice = totalCoinPrice + Integer.parseInt(itemCoinPrice);
                        count++;
                    }
                }
            }
        }

        // The listener is called without a null check, so setBuyingButtonListener must run first.
        buyingButtonListener.onBuyingStateChanged(totalCoinPrice, count, selectingCount);
    }

    // selectedAllTextListenerのセッター
    public void setSelectedAllTextListener(SelectedAllTextListener listener) {
        selectedAllTextListener = listener;
    }

    /**
     * 全アイテムの選択状態を変更するメソッド
     * 選択可能な要素がある場合は全選択テキストのリスナに通知する
     * @param isAllChecked 全選択ならtrue、非選択ならfalse
     */
    public final void setAllChecked(boolean isAllChecked){

        // Stored so that rows added later, which start in NOT_SET_CHECKED, follow the new choice.
        allChecked = isAllChecked;
        for (DisplayInfo displayInfo : displayInfos) {
            // Each selectable row gets an explicit CHECKED or NOT_CHECKED; rows in
            // IMPOSSIBLE_PURCHASE stay as they are.
            DisplayInfo.setCheckedState(displayInfo, allChecked);
        }

        if(isAllImpossiblePurchase()){
            // 選択可能な要素がない場合はリスナに通知しない
            notifyDataSetChanged(); // 表示を変更するためにリストビューを更新する
            return;
        }

        // Neither branch updates the buying button; toggleAllChecked calls updateBuyingButton
        // after this method returns.
        if(isAllChecked){
            // 全選択に
            selectedAllTextListener.onAllSelected();
        }else{
            // 未選択に
            selectedAllTextListener.onNoneSelected();
        }

        notifyDataSetChanged(); // 表示を変更する為にアダプターのnotifyDataSetChangedを呼ぶ
    }

    // items書き換えメソッド
    public void replaceItems(List<MGLightContentsListItem> items) {
        // 要素をクリア
        this.clear();

        // 選択状態を保持する変数を更新する
        int displayInfoSize = displayInfos.size();
        // When the counts differ, infos whose contents id is no longer in items are removed and
        // the rest keep their state; when the counts are equal, no pruning happens and every info
        // is rebound by position.
        if (items.size() != displayInfoSize) {
            // Only the keys are used, so duplicate ids in items collapse into one entry.
            Map<String, Boolean> ids = new HashMap<>();
            for (MGLightContentsListItem item : items) {
                ids.put(item.getContentsId(), true);
            }
            Iterator<DisplayInfo> iter = displayInfos.iterator();
            while (iter.hasNext()) {
                DisplayInfo displayInfo = iter.next();
                if (!ids.containsKey(DisplayInfo.getContentsId(displayInfo))) {
                    iter.remove();
                }
            }
            displayInfoSize   = displayInfos.size();
        }

        // Each kept info is paired with the item at the same index and carries its checkState over
        // to that item; bindItem recomputes priceText unless it already shows the already-bought
        // text.
        for (int i = 0; i < displayInfoSize; ++i) {
            DisplayInfo displayInfo = displayInfos.get(i);
            MGLightContentsListItem item = items.get(i);

            displayInfo.bindItem(item);
        }

        // DisplayInfoは更新済みのため、追加時に作り直さない
        updating = true;
        // リストビューにadd
        this.addItems(items);
        // addItems above saw updating as true and appended no new infos; resetting the flag lets
        // later addItems calls create infos again.
        updating = false;
    }

    /**
     * 全選択/解除の切り替え
     */
    public void toggleAllChecked(){

        // If any row is selected the toggle clears all rows, and only when none is selected does
        // it select all; one checked row out of five therefore leads to clearing all.
        if (this.hasCheckedItems()) {
            this.setAllChecked(false);
        } else {
            this.setAllChecked(true);
        }
        // The buying button is refreshed here because setAllChecked does not do it.
        this.updateBuyingButton(); // 購入ボタンの表示を更新する
    }

    // buyingButtonListenerのセッター
    public void setBuyingButtonListener(BuyingButtonListener listener) {
        buyingButtonListener = listener;
    }

    // 要素数を通知するリスナーのセッター
    public void setAddItemListListener(AddItemListListener listener) {
        addItemListListener = listener;
    }

    // スクロールリスナーを設定する
    @Override
    public void setScrollListener(CoverImageView.ListViewScrollListener listener) {
        listViewScrollListener = listener;
    }

    @Override
    public void addItems(List<MGLightContentsListItem> items) {
        // The items go to the inherited pendingIds and the list is told to redraw; the matching
        // infos are then appended in the order of items.
        pendingIds.addAll(items);
        notifyDataSetChanged();

        // 書き換え中でなければ追加分のDisplayInfoを作成する
        if (!updating) {
            for (MGLightContentsListItem item : items) {
                displayInfos.add(new DisplayInfo(item));
            }
        }
        // Reports the number of infos, not the number of items, so during replaceItems it gives
        // the count after pruning.
        addItemListListener.onItemCountChanged(displayInfos.size());       // 要素増加時のコールバック
    }


    /**
     * 所有済み商品リストをもとに購入状態を反映する
     * @param purchasedItems 所有済み商品リスト
     */
    public void applyPurchasedItems(List<MGOnlineContentsListItem> purchasedItems) {

        // Keyed by contents id; when ids repeat, the last entry wins.
        Map<String, MGOnlineContentsListItem> items = new HashMap<>();
        for (MGOnlineContentsListItem item : purchasedItems) {
            items.put(item.contentsId, item);
        }

        // リスト内アイテムの購入状況を見て、内部情報を変更する
        for (DisplayInfo displayInfo : displayInfos) {
            // 購入済みの商品はcheckStateを購入不可状態に
            MGOnlineContentsListItem item = items.get(DisplayInfo.getContentsId(displayInfo));
            // When no entry is found or it is not isFreeSafe, applyPurchaseState(false) recomputes
            // the price through bindItem, but it cannot clear an earlier already-bought mark.
            boolean isAlreadyPurchased = (item != null && item.isFreeSafe());
            displayInfo.applyPurchaseState(isAlreadyPurchased);
        }

        // The list is redrawn first, then the totals are recomputed, then the select-all listener
        // is told, so both listeners see the state with purchased rows already excluded.
        notifyDataSetChanged();
        this.updateBuyingButton();

        // 全選択テキストのリスナにも通知する
        if (hasCheckedItems()) {
            selectedAllTextListener.onAllSelected();
        } else {
            selectedAllTextListener.onNoneSelected();
        }
    }

    /**
     * 指定したコンテンツidのアイテムを購入済みにする
     * @param contentsId コンテンツid
     */
    public void markAsPurchased(String contentsId) {
        for (DisplayInfo displayInfo : displayInfos) {
            // Only the first row with this contents id is marked; later rows with the same id keep
            // their state, and the buying button is not recomputed here.
            if (DisplayInfo.getContentsId(displayInfo).equals(contentsId)) {
                displayInfo.applyPurchaseState(true);
                break;
            }
        }
        notifyDataSetChanged();
    }


    /**
     * 各アイテムの表示・選択状態を保持するクラス
     */
    private class DisplayInfo {
        /**
         * Holds the free-price text, a plain price string from the item, the impossible-purchase
         * text or the already-bought text; bindItem also treats the already-bought text as a
         * lasting purchased marker.
         */
        public String priceText;    // 価格表示
        public MGLightContentsListItem item;    // 表示対象のアイテム
        /**
         * Starts unset, so the row follows allChecked until it is chosen on its own or through
         * setAllChecked.
         */
        public CheckBoxStatus checkState = CheckBoxStatus.NOT_SET_CHECKED;

        public DisplayInfo(MGLightContentsListItem item) {
            this.bindItem(item);
        }

        /**
         * 選択状態を変更/更新する
         * @param displayInfo 対象のDisplayInfo
         * @param isChecked このアイテムが選択されているかどうか
         */
        public static void setCheckedState(DisplayInfo displayInfo, boolean isChecked) {
            // IMPOSSIBLE_PURCHASE is kept here: no value of isChecked moves a row out of it.
            if(displayInfo.checkState != CheckBoxStatus.IMPOSSIBLE_PURCHASE){
                // 購入可能なら選択状態を設定する
                if (isChecked) {
                    displayInfo.checkState = CheckBoxStatus.CHECKED;
                } else {
                    displayInfo.checkState = CheckBoxStatus.NOT_CHECKED;
                }
            }else{
                // 購入不可状態を維持する
                displayInfo.checkState = CheckBoxStatus.IMPOSSIBLE_PURCHASE;
            }
        }

        /**
         * 引数で渡されたdisplayInfoのコンテンツidを返す
         * @param displayInfo 対象のDisplayInfo
         * @return コンテンツid
         */
        public static String getContentsId(DisplayInfo displayInfo) {
            // Null when no item is bound.
            return (displayInfo.item == null) ? null : displayInfo.item.contentsId;
        }

        /**
         * 指定された商品が選択されているかどうかを返す
         * @param displayInfo 対象のDisplayInfo
         * @return 選択：true, 未選択・購入不可：false
         */
        public static boolean isSelectable(DisplayInfo displayInfo) {
            CheckBoxStatus checkBoxStatus = displayInfo.checkState;

            if (checkBoxStatus == CheckBoxStatus.IMPOSSIBLE_PURCHASE
                    || checkBoxStatus == CheckBoxStatus.NOT_CHECKED) {
                return false;
            } else if (checkBoxStatus == CheckBoxStatus.NOT_SET_CHECKED) {
                // Unset rows follow the outer adapter's allChecked, so changing it changes their
                // selection without touching them.
                return SelectedSubContentsListAdapter.isAllChecked(displayInfo.getAdapter());
            } else {
                return true;
            }
        }

        /**
         * 購入状態に応じてcheckStateの内容やpriceTextの表示内容を更新する
         * @param isAlreadyPurchased 購入済みかどうか
         */
        public final void applyPurchaseState(boolean isAlreadyPurchased) {
            if (isAlreadyPurchased) {
                // 購入済み商品は状態を更新
                checkState = CheckBoxStatus.IMPOSSIBLE_PURCHASE;
                // Writing the already-bought text marks the row for good: bindItem later sees it
                // and keeps IMPOSSIBLE_PURCHASE.
                priceText = context.getString(R.string.MGV_ALREADY_BOUGHT);
            } else {
                // 商品情報から価格を設定し直す
                bindItem(item);
            }
        }

        /**
         * アイテムを保持し、価格表示と購入可否を設定する
         * @param item 表示対象のアイテム
         */
        public final void bindItem(MGLightContentsListItem item) {
            this.item = item;

            // Compared with the current localized string, so a row marked bought stays bought
            // across rebinds, whatever the new item reports.
            if (this.priceText != null && this.priceText.equals(context.getString(R.string.MGV_ALREADY_BOUGHT))) {
                // 所有済みアイテムは変更しない
                checkState = CheckBoxStatus.IMPOSSIBLE_PURCHASE;
                return;
            } else {
                // デフォルトは購入不可の表示
                this.priceText = context.getString(R.string.coin_price_impossible_purchase);
                // Free takes precedence over a price, and a paid item with a price string shows
                // that string; anything else is not purchasable. The free and price branches leave
                // checkState as it was, so a row already in IMPOSSIBLE_PURCHASE does not become
                // selectable again.
                if(item.isAvailable()){
                    // 無料表示に変更する
                    this.priceText = context.getString(R.string.free_price);
                }else if(item.isPayable() && item.getIssueSafe() != null){
                    // 有償かつ価格がある場合はその価格を表示する
                    this.priceText = item.getIssueSafe();
                } else {
                    checkState = CheckBoxStatus.IMPOSSIBLE_PURCHASE;
                }
            }
        }

        /**
         * StoreProductListItemViewに選択状態・コイン表示価格を画面に表示する
         * @param itemView 表示先のview
         */
        public final void bindView(StoreProductListItemView itemView) {
            if (itemView == null) {
                return;
            }

            // Disabled so that taps reach productListArea's listener, which keeps checkState and
            // the box in step.
            itemView.checkBox.setEnabled(false);     // チェックボックスは直接操作させない

            if (this.checkState != CheckBoxStatus.IMPOSSIBLE_PURCHASE) {
                // 選択可能な続刊
                itemView.checkBox.setVisibility(View.VISIBLE);
                // In this branch priceText is either the free text or the item's price string, and
                // the price string is parsed as an integer before it is formatted.
                if (priceText.equals(context.getString(R.string.free_price))) {
                    itemView.coinPrice.setText(context.getString(R.string.free_price));
                } else {
                    itemView.coinPrice.setText(StringUtils.formatNumber(Integer.parseInt(priceText)));
                }

                itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
                itemView.coinImage.setVisibility(View.VISIBLE);

                // 選択可能な商品についてはview表示時に選択状態を設定する
                if (this.checkState == CheckBoxStatus.NOT_SET_CHECKED) {
                    // Unset rows show the adapter-wide choice.
                    itemView.checkBox.setChecked(SelectedSubContentsListAdapter.isAllChecked(SelectedSubContentsListAdapter.this));
                } else if (this.checkState == CheckBoxStatus.CHECKED) {
                    // 選択状態からviewをスクロールアウトした後に戻ってきた場合のためチェックボックスをセット
                    itemView.checkBox.setChecked(true);
                } else {
                    // 未選択
                    itemView.checkBox.setChecked(false);
                }

                // Raises productListArea above its siblings within its parent.
                itemView.productListArea.bringToFront();
                // A recycled row view gets a new listener on every bind, replacing the old one, so
                // a tap acts on the DisplayInfo last bound to it. The new state is the opposite of
                // what the box shows, so an unset row shown as checked becomes NOT_CHECKED. The
                // select-all listener and the buying button are then updated.
                itemView.productListArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // クリック受け付け不可なら何もしない
                        if (!SelectedSubContentsListAdapter.isClickEnabled(SelectedSubContentsListAdapter.this)) {
                            return;
                        }

                        // checkStateの切り替え
                        DisplayInfo.setCheckedState(DisplayInfo.this, !itemView.checkBox.isChecked());

                        // 状態に応じて画面表示をチェック or チェック外しに変更
                        itemView.checkBox.setChecked(DisplayInfo.isSelectable(DisplayInfo.this));

                        // 全選択テキストのリスナに通知
                        if (SelectedSubContentsListAdapter.this.hasCheckedItems()) {
                            SelectedSubContentsListAdapter.getSelectedAllTextListener(SelectedSubContentsListAdapter.this).onAllSelected();
                        } else {
                            SelectedSubContentsListAdapter.getSelectedAllTextListener(SelectedSubContentsListAdapter.this).onNoneSelected();
                        }

                        // 冊数・購入価格表示を変更する
                        SelectedSubContentsListAdapter.refreshBuyingButton(SelectedSubContentsListAdapter.this);
                    }
                });
            } else {
                // 購入不可の続刊
                itemView.productListArea.setOnClickListener(null);
                // Shows the impossible-purchase or already-bought text as it is, without number
                // formatting; the click listener was cleared above, so a recycled view stops
                // acting on the info it showed before.
                itemView.coinPrice.setText(priceText);
                itemView.setBackgroundColor(context.getResources().getColor(R.color.disable_button_color));
                itemView.coinImage.setVisibility(View.GONE);
                itemView.checkBox.setChecked(false);
                itemView.checkBox.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * 外側のSelectedSubContentsListAdapterを返す
         * @return SelectedSubContentsListAdapterオブジェクト
         */
        private SelectedSubContentsListAdapter getAdapter() {
            // Used by the static isSelectable, which has no outer instance of its own.
            return SelectedSubContentsListAdapter.this;
        }
    }

    /**
     * Static accessors like this one are called from DisplayInfo's static methods and its click
     * handler.
     */
    public static boolean isAllChecked(SelectedSubContentsListAdapter adapter) {
        return adapter.allChecked;
    }

    public static boolean isClickEnabled(SelectedSubContentsListAdapter adapter) {
        return adapter.clickEnabled;
    }

    /**
     * クリック受け付けの可否を設定する
     * @param enabled trueはクリック受け付け可、falseは受け付け不可
     */
    public void setClickEnabled(boolean enabled) {
        // The flag is read when a row is tapped, so the change also applies to rows already on
        // screen.
        clickEnabled = enabled;
    }

    // 全選択テキストのリスナのゲッター
    public static SelectedAllTextListener getSelectedAllTextListener(SelectedSubContentsListAdapter adapter) {
        return adapter.selectedAllTextListener;
    }

    public static void refreshBuyingButton(SelectedSubContentsListAdapter adapter) {
        adapter.updateBuyingButton();
    }
}
