/*
 * Handles the SUBS SKU-details reply requested by querySubscriptionDetails. Each returned SKU is
 * looked up in the SKU-to-content map built there, and each match is stored in
 * StoreUtils.subscriptionItems under its content ID, paired with a BillingSkuDetail wrapper. After
 * that, the parent handler gets message what=1 whether the reply held details or not. This is the
 * same completion signal querySubscriptionDetails sends when it has nothing to query.
 */
package com.talbeza.android.sh_jumpstore.inapp_billing;

import android.os.Handler;
import android.os.Message;

import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.store.StoreSubscriptionItem;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;
import java.util.Map;

public class BillingManager$4 implements SkuDetailsResponseListener {
    public final Map skuItemMap;
    public final Handler handler;

    public BillingManager$4(BillingManager billingManager, Map map, Handler parentHandler) {
        skuItemMap = map;
        handler = parentHandler;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult br, List<SkuDetails> skuDetailsList) {
        // 返ってきた商品情報に対応するコンテンツをsubscriptionItemsにputする
        if (skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                // SKUs that Play returns but that are not in the request map give null and are
                // skipped.
                MGOnlineContentsListItem item = (MGOnlineContentsListItem) skuItemMap.get(skuDetails.getSku());

                // 定期購読のSKUに対応するコンテンツがあるか
                if (item != null) {
                    final String productId = item.contentsId;
                    final StoreSubscriptionItem storeSubscriptionItem = new StoreSubscriptionItem(
                        item,
                        new BillingSkuDetail(skuDetails)
                    );
                    // Entries are keyed by contentsId rather than SKU, so a later SKU for the same
                    // content overwrites the earlier entry.
                    StoreUtils.subscriptionItems.put(productId, storeSubscriptionItem);
                }
            }
        }

        // ハンドラがある場合は完了を通知する
        if (handler != null) {
            Message message = Message.obtain();
            message.what = 1;
            handler.sendMessage(message);
        }
    }
}
