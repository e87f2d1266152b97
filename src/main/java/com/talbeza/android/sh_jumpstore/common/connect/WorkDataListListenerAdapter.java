/*
 * Adapts a list-result listener to a single-work listener. On success it forwards only the first
 * element of the list, and failures pass through unchanged.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import com.talbeza.android.sh_jumpstore.common.WorksInfo;

import java.util.List;

/**
 * WorksInfoConnect.GetWorkDataListListenerの結果をGetWorkDataListenerに渡すアダプタークラス
 */
public class WorkDataListListenerAdapter implements WorksInfoConnect.GetWorkDataListListener {
    public WorksInfoConnect.GetWorkDataListener listener;

    @Override
    public void onSuccess(int actualStatusCode, List<WorksInfo.WorkData> workDataList) {
        // Needs a non-empty list, since get(0) throws on an empty one; the list callers in
        // WorksInfoConnect call onSuccess only with a non-empty list.
        listener.onSuccess(actualStatusCode, workDataList.get(0));
    }

    @Override
    public void onFailure(WorksInfoConnect.WorksInfoConnectResult result, int actualStatusCode) {
        listener.onFailure(result, actualStatusCode);
    }
}
