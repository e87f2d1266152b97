/*
 * Fetches a work list from the works server and trims it into recommendation candidates. The
 * request runs through WorksInfoConnect with a callback. On success, each work is checked against
 * the locally stored rental status map, and the list is filtered in place before going to the
 * caller's listener. On failure the listener receives null, so callers must treat null as a failed
 * load, not as an empty result.
 */
package com.talbeza.android.sh_jumpstore.viewer.recommend;

import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.WorksInfo;
import com.talbeza.android.sh_jumpstore.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_jumpstore.store.model.RentalWorkStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DanDanFreeRecommendLoader {

    public MGDatabaseManager databaseManager;

    public DanDanFreeRecommendLoader(MGDatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public void loadRecommendations(final GetWorkDataListListener listener, final String excludeId) {
        WorksInfoConnect.instance.getWorkDataList(false, 1, 200, new WorksInfoConnect.GetWorkDataListListener() {
            @Override
            public void onSuccess(int resultCode, List<WorksInfo.WorkData> workDataList) {
                // The rental map is read once per response and looked up by each work's id token.
                Map<String, RentalWorkStatus> rentalWorkStatusMap = databaseManager.getRentalWorkStatusMap();
                Iterator<WorksInfo.WorkData> iter = workDataList.iterator();
                while (iter.hasNext()) {
                    WorksInfo.WorkData workData = iter.next();
                    RentalWorkStatus w = rentalWorkStatusMap.get(workData.getWorkIdToken());
                    // 除外対象の作品とレンタル情報のある作品を取り除く
                    if (!(!workData.getWorkIdToken().equals(excludeId) && (w == null || w.getContentsId() == null || w.getContentsId().isEmpty()))) {
                        // Removal goes through the iterator because removing from the list while
                        // iterating over it can throw ConcurrentModificationException.
                        iter.remove();
                    }
                }
                listener.onWorkDataListLoaded(workDataList);
            }

            @Override
            public void onFailure(WorksInfoConnect.WorksInfoConnectResult result, int httpStatusCode) {
                listener.onWorkDataListLoaded(null);
            }
        });
    }

    /**
     * Callback for loadRecommendations; it receives the filtered list, or null when the request
     * failed.
     */
    public interface GetWorkDataListListener {
        void onWorkDataListLoaded(List<WorksInfo.WorkData> workDataList);
    }
}
