package com.talbeza.android.sh_jumpstore.store;

import android.os.Bundle;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.common.SerialsConnectTools;
import com.talbeza.android.sh_jumpstore.facebook_analytics.FacebookAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;

import java.util.List;

public class StoreTextSearchListView$3$1 implements Runnable {
    public final StoreTextSearchListView$3 this$1;
    public final List val$items;
    public final int val$loadedCount;

    public StoreTextSearchListView$3$1(final StoreTextSearchListView$3 this$1, final List val$items, final int val$loadedCount) {
        this.this$1 = this$1;
        this.val$items = val$items;
        this.val$loadedCount = val$loadedCount;
    }

    @Override
    public void run() {
        // Clears the connection before any early return so a later runSearch is never blocked.
        StoreTextSearchListView.setConnection(this.this$1.owner, null);
        if (this.this$1.owner.detached) {
            return;
        }
        // このリクエストを発行したキーワードと現在のキーワードが異なれば無視
        if (StoreTextSearchListView.getSearchText(this.this$1.owner) == null || !StoreTextSearchListView.getSearchText(this.this$1.owner).equals(this.this$1.searchWord)) {
            return;
        }
        this.this$1.owner.hideProgress2();
        // A null list means the request failed; the error is shown only if nothing was loaded
        // earlier.
        if (this.val$items == null) {
            this.this$1.owner.notifyAddItemResult(false);
            // リストが空のままならエラー表示
            if (StoreTextSearchListView.getAdapter(this.this$1.owner).getCount() == 0) {
                this.this$1.owner.showErrorMessage(R.string.search_result_get_error, R.drawable.search_korosensei);
            }
        } else {
            final AdjustAnalyticsAction adjustAction = (AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction;
            final AdjustEventParameter parametersForEvent = new AdjustEventParameter();
            parametersForEvent.setCallbackParam3(this.this$1.searchWord);
            adjustAction.trackAdjustEvent("kw_search_action_complete", parametersForEvent);
            final KarteConfig.KarteActionInterface action = KarteConfig.action;
            action.sendNotificationEvent(this.this$1.owner.context, "kw_search_action_complete", this.this$1.searchWord);
            final Bundle parameters = new Bundle();
            parameters.putString("fb_content_type", "product");
            final StringBuilder sb = new StringBuilder();
            if (val$items != null) {
                // At most the first three content names go into the search event, joined by
                // commas, for example "A,B,C".
                final int min = Math.min(3, val$items.size());
                for (int i = 0; i < min; ++i) {
                    sb.append(((SerialsConnectTools.SerialsGetItemInfo)val$items.get(i)).contentName).append(",");
                }
                if (sb.length() != 0) {
                    // Drops the trailing comma; skipped when no names were added, so an empty list
                    // gives an empty id.
                    sb.setLength(sb.length() - 1);
                }
            }
            parameters.putString("fb_content_id", sb.toString());
            FacebookAnalyticsConfig.action.logEvent("fb_mobile_search", parameters);

            // totalItemCount grows by one per successful page, not by the item count, and feeds
            // the next request's start offset.
            ++this.this$1.owner.totalItemCount;
            this.this$1.owner.loadedItemCount = val$loadedCount;
            StoreTextSearchListView.getAdapter(this.this$1.owner).addItems((List<SerialsConnectTools.SerialsGetItemInfo>)val$items);
            this.this$1.owner.notifyAddItemResult(true);
            // リストが空のままならエラー表示
            if (StoreTextSearchListView.getAdapter(this.this$1.owner).getCount() == 0) {
                // A successful reply that leaves the list empty shows the no-results message
                // instead of the fetch error.
                this.this$1.owner.showErrorMessage(R.string.search_result_none, R.drawable.search_chopper);
            }
        }
    }
}
