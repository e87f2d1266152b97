/*
 * Handles the episode-list response used to open the first episode of a series. On success it
 * dismisses the dialog, refreshes the episode numbers and takes the first entry. With no link URL
 * it starts a purchase; otherwise it opens the link and records that episode as last read. An
 * empty list and a failure both show the no-content error, and nothing runs once the activity is
 * finishing or seriesCommon is null.
 */
package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.BrowserStarter;
import com.talbeza.android.sh_jumpstore.common.WorksInfo;
import com.talbeza.android.sh_jumpstore.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;

import java.util.List;

public class SeriesRentalActivity$25 implements WorksInfoConnect.GetWorksEpisodeListListener {
    /**
     * Assigned from outside before either callback runs; both callbacks dereference it at once.
     */
    public SeriesRentalActivity activity;

    @Override
    public void onSuccess(int result, List<WorksInfo.EpisodeData> episodeList) {
        WorksInfo.EpisodeData info;
        if (!this.activity.isFinishing() && this.activity.seriesCommon != null) {
            this.activity.dismissDialog();
            if (episodeList == null || 0 >= episodeList.size()) {
                this.activity.seriesCommon.showNoContentInfoError();
                return;
            }
            this.activity.seriesCommon.updateEpisodeNumbers(episodeList);
            info = (WorksInfo.EpisodeData) episodeList.get(0);
            this.activity.trackDetailAction(this.activity.workData, "episode1", info.getContentsId());
            if (info.getLinkUrl() == null || info.getLinkUrl().length() == 0) {
                this.activity.seriesCommon.verifyPpvRights();
                this.activity.seriesCommon.startPurchase(null, info);
                return;
            }
            // Web links open in the browser, other schemes go to the app's own handler
            if (!info.getLinkUrl().startsWith("http://") && !info.getLinkUrl().startsWith("https://")) {
                ExtensionSchemeUtils.handleUri(this.activity, info.getLinkUrl());
            } else {
                BrowserStarter.openBrowser(this.activity, info.getLinkUrl(), BrowserStarter.BrowserType.DEFAULT, null);
            }
            // The last-read record is saved only for linked episodes, because the purchase path
            // returns before this line.
            this.activity.databaseManager.saveLastReadEpisode(info.getContentsId(), this.activity.seriesCommon.getSeriesId());
        }
    }

    @Override
    public void onFailure(int result) {
        if (!this.activity.isFinishing() && this.activity.seriesCommon != null) {
            this.activity.dismissDialog();
            this.activity.seriesCommon.showNoContentInfoError();
        }
    }
}
