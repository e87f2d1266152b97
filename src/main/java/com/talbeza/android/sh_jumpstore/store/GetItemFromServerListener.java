package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

/**
 * サーバからコンテンツアイテムを取得したことを通知するリスナ
 */
public interface GetItemFromServerListener {

    /**
     * コンテンツアイテムを取得できたことを通知する
     * @param item 取得したコンテンツアイテム
     */
    void onContentsItemLoaded(MGOnlineContentsListItem item);

}
