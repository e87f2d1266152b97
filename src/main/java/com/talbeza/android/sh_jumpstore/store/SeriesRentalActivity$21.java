/*
 * Turns an episode-list response into the activity's read notification. A null or empty list
 * returns early and onFailure does nothing, so in both cases no notification is shown and no error
 * is reported.
 */
package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.common.WorksInfo;
import com.talbeza.android.sh_jumpstore.common.connect.WorksInfoConnect;

import java.util.List;

public class SeriesRentalActivity$21 implements WorksInfoConnect.GetWorksEpisodeListListener {
    public final SeriesRentalActivity activity;

    public SeriesRentalActivity$21(SeriesRentalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(int result, List<WorksInfo.EpisodeData> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        WorksInfo.EpisodeData info = (WorksInfo.EpisodeData) list.get(0);
        // Only the first episode in the list is offered to read, with the title reduced by
        // extractBracketText.
        activity.showNotification(info.getContentsId(), StoreUtils.extractBracketText(info.getTitle()));
    }

    @Override
    public void onFailure(int i) {
    }
}
