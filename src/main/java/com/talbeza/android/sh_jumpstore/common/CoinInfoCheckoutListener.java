/*
 * Continues a checkout once coin information arrives: a null coinInfo ends the flow silently.
 * Otherwise it builds the list of items to buy and starts the coin checkout with them. The list is
 * the manager's requested content ids when any are set, or else the single item given at
 * construction.
 */
package com.talbeza.android.sh_jumpstore.common;

import java.util.ArrayList;
import java.util.List;

public class CoinInfoCheckoutListener implements CoinManager.GetCoinInfoListener {
  public final MGPurchaseContentsManager manager;
  public final MGOnlineContentsListItem item;
  public CoinInfoCheckoutListener(MGPurchaseContentsManager manager,
      MGOnlineContentsListItem item) {
    this.manager = manager;
    this.item = item;
  }

  @Override
  public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
    // With no coin info, neither the checkout nor any callback runs.
    if(coinInfo == null){
      return;
    }
  List<MGOnlineContentsListItem> items = new ArrayList<MGOnlineContentsListItem>();
  // 個別リクエストの場合
  if (MGPurchaseContentsManager.getRequestedContentIds(manager) == null
      || MGPurchaseContentsManager.getRequestedContentIds(manager).size() <= 0) {
    items.add(item);
  } else {
    // 複数パターン
    for(String id : (List<String>) MGPurchaseContentsManager.getRequestedContentIds(manager)) {
      MGOnlineContentsListItem _item = MGContentsManager.findItem(id);
      // Ids that findItem cannot resolve are dropped, so the checkout list can be shorter than the
      // requested ids, or even empty.
      if(_item != null) {
        items.add(_item);
      }
    }
  }
  
    MGPurchaseContentsManager.startCoinCheckout(manager, items, coinInfo);
  }
}
