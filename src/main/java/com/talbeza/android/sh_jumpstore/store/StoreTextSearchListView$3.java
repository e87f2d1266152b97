package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.common.SerialsConnectTools;
import com.talbeza.android.sh_jumpstore.common.connect.SerialsConnect;

import java.util.List;

public class StoreTextSearchListView$3 implements SerialsConnect.GetSerialsListener {
    public final StoreTextSearchListView owner;
    public final String searchWord;

    public StoreTextSearchListView$3(final StoreTextSearchListView owner, final String searchWord) {
        this.owner = owner;
        this.searchWord = searchWord;
    }

    @Override
    public void onSuccess(final int n, final List<SerialsConnectTools.SerialsGetItemInfo> list, final int n2) {
        // Network callbacks are posted to the main handler; n is ignored and n2 becomes the loaded
        // count.
        StoreTextSearchListView.getHandler(this.owner).post(new StoreTextSearchListView$3$1(this, list, n2));
    }

    @Override
    public void onFailure(final int n) {
        // メンテ中だった場合はその旨を通知
        String maintenanceMessage = null;
        // Only error code -24 fetches a maintenance message; every other code falls back to the
        // generic error.
        if (n == -24) {
            maintenanceMessage = owner.getMaintenanceMessage();
        }
        StoreTextSearchListView.getHandler(owner).post(new StoreTextSearchListView$3$2(this, maintenanceMessage));
    }
}
