/*
 * Callback for the latest-subscription-content lookup that forwards a found content ID to
 * openContentsDetail of the enclosing action object.
 */
package com.talbeza.android.sh_jumpstore.main;

import com.talbeza.android.sh_jumpstore.store.StoreUtils;

public class MainActivity$2$1 implements StoreUtils.RequestCheckLatestSubContentsListener {
    public final MainActivity$2 actionInterface;

    public MainActivity$2$1(MainActivity$2 actionInterface) {
       this.actionInterface = actionInterface;
    }

    /**
     * 通信失敗時には、nullが渡される
     * @param latestContentId 最新のコンテンツのcontentIDが渡される
     */
    @Override
    public void onLatestContentId(String latestContentId) {
        // Nothing is opened and no message is shown in that case.
        if (latestContentId == null) {
            return;
        }

        actionInterface.openContentsDetail(latestContentId);
    }
}
