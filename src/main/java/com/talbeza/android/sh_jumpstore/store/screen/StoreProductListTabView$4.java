package com.talbeza.android.sh_jumpstore.store.screen;

import com.talbeza.android.sh_jumpstore.aigent.AigentRecommendItem;
import com.talbeza.android.sh_jumpstore.aigent.AigentServerConnection;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.store.StoreListViewAdapter;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;

/**
 * Click listener for recommendation tabs; it reports clicks on recommended items, then always
 * passes the click on to the wrapped listener.
 */
public final class StoreProductListTabView$4 implements StoreListViewAdapter.OnListSelectedListener {
    public final StoreProductListTabView tabView;
    public final StoreViewBuilder.BuildViewInfo info;
    public final StoreListViewAdapter.OnListSelectedListener listener;

    public StoreProductListTabView$4(StoreProductListTabView view, StoreViewBuilder.BuildViewInfo buildViewInfo, StoreListViewAdapter.OnListSelectedListener cb) {
        tabView = view;
        info = buildViewInfo;
        listener = cb;
    }

    @Override
    public void onItemSelected(MGOnlineContentsListItem item) {
        AigentRecommendItem aigentItem = tabView.getAigentItem(item.contentsId);
        // Only items found in recommendMap are reported, so a click before recommendations load is
        // passed on without a report.
        if (aigentItem != null) {
            // レコメンド クリックログ (タイトル)
            AigentServerConnection.reportClick(
                    info.getContext(), aigentItem.itemId, aigentItem.requestId, aigentItem.spec);
        }
        // listener must be non-null, because it is called without a check.
        listener.onItemSelected(item);
    }
}
