package com.talbeza.android.sh_jumpstore.store.screen;

import com.talbeza.android.sh_jumpstore.aigent.AigentRecommendItem;
import com.talbeza.android.sh_jumpstore.aigent.AigentServerConnection;
import com.talbeza.android.sh_jumpstore.aigent.AigentServerConnection$2;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.store.StoreCommon;
import com.talbeza.android.sh_jumpstore.store.StoreUtils;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;

/**
 * Price button listener for recommendation tabs; it reports the purchase or download, then always
 * passes the click on to the tab's own listener.
 */
public final class StoreProductListTabView$5 implements StoreCommon.OnPriceButtonClickedListener {
    public final StoreProductListTabView tabView;
    public final StoreViewBuilder.BuildViewInfo info;

    public StoreProductListTabView$5(StoreProductListTabView view, StoreViewBuilder.BuildViewInfo buildViewInfo) {
        tabView = view;
        info = buildViewInfo;
    }

    @Override
    public void onClick(MGOnlineContentsListItem item, StoreUtils.ScreenType screenType) {
        AigentRecommendItem aigentItem = tabView.getAigentItem(item.contentsId);
        // Reports only recommended items that are available and not free, so free downloads send
        // no report.
        if (aigentItem != null && item.isAvailable() && !item.isFreeSafe()) {
            // レコメンド クリックログ (購入・ダウンロード)
            AigentServerConnection.reportClick(
                    info.getContext(), aigentItem.itemId, aigentItem.requestId, aigentItem.spec);

            // レコメンド POST
            new AigentServerConnection$2(
                    item.getContentsId(), info.getContext(), "0").execute();
        }
        // getPriceButtonClickedListener must return a non-null listener, because its result is
        // called without a check.
        tabView.getPriceButtonClickedListener().onClick(item, screenType);
    }
}
