/*
 * Listener that sets StoreUtils.pendingFlag to true each time the subscription content map is
 * updated.
 */
package com.talbeza.android.sh_jumpstore.store;

/** 購読コンテンツマップの更新時にフラグを立てる。 */
public final class StoreUtils$20 implements StoreUtils.UpdateSubscriptionContentMapListener {

    @Override
    public void onUpdate() {
        StoreUtils.pendingFlag = true;
    }
}
