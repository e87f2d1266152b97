/*
 * Fetches the newly delivered content list through a request that takes no tag, keyword, sort or
 * paging arguments, so the stored sort clause, offset 0 and limit 200 are not sent.
 */
package com.talbeza.android.sh_jumpstore.store.screen;

import android.content.Context;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

import java.util.List;

public class ServerNewlyContentsListLoader extends ServerContentListLoader {

    public ServerNewlyContentsListLoader(Context context, MGPurchaseContentsManager manager,
                                         OnLoadContentListListener listener) {
        super(context, manager, listener, null, 0, 200);
    }

    @Override
    public MGContentsManager.LightContentsList loadContentsList() {
        // サーバーから取得し、コンテンツ一覧をリクエスト
        return contentManager.getNewlyLightContentsList();
    }

    /**
     * Runs the request synchronously on the calling thread and returns its items unfiltered,
     * because unavailable items are removed only inside the load task.
     */
    public List<MGLightContentsListItem> getItems() {
        final MGContentsManager.LightContentsList cl = loadContentsList();
        return cl.getItems();
    }
}
