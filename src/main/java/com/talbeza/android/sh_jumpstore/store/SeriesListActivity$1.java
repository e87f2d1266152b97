package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.WorksInfo;
import com.talbeza.android.sh_jumpstore.common.connect.WorksInfoConnect;

/** Receives the work data and then starts loading the first page of episodes. */
public class SeriesListActivity$1 implements WorksInfoConnect.GetWorkDataShowListListener {
    public final SeriesListActivity   activity;
    public final String                workIdToken;

    public SeriesListActivity$1(SeriesListActivity seriesListActivity, String s) {
        super();
        this.activity = seriesListActivity;
        this.workIdToken = s;
    }

    @Override
    public void onSuccess(int i, WorksInfo.WorkData workData) {
        // Drops the answer if the activity is closing or has been destroyed, or if the token no
        // longer matches the work that was requested.
        if (this.activity.isFinishing()  ||
            this.activity.getSeriesCommon() == null  ||
            this.activity.getWorkIdToken() == null  ||
            !this.activity.getWorkIdToken().equals(this.workIdToken)) {
            return;
        }

        this.activity.hideProgressBar();

        // A null work is treated as "no item found" and no episode request follows.
        if (workData == null) {
            this.activity.refreshItemRange(R.string.no_item_found, -1);
            return;
        }
        this.activity.reloadAdapter();
        // Always starts at page 1. The "force all" flag is set when the work data says it does not
        // hold every episode.
        this.activity.loadEpisodes(this.workIdToken, 1, !workData.hasAllEpisodes());
    }

    @Override
    public void onFailure(WorksInfoConnect.WorksInfoConnectResult worksInfoConnectResult, int i) {
        if (this.activity.isFinishing()  ||
            this.activity.getSeriesCommon() == null  ||
            this.activity.getWorkIdToken() == null  ||
            !this.activity.getWorkIdToken().equals(this.workIdToken)) {
            return;
        }

        this.activity.hideProgressBar();

        // Results at ordinal 0 and 3 show "no item found", every other result a connection error
        int ordinal = worksInfoConnectResult.ordinal();
        // Results at ordinal 0 and 3 show "no item found"; every other result shows a connection
        // error. This depends on the declaration order of WorksInfoConnect's result enum, so
        // reordering its constants changes the message shown.
        if (ordinal != 0 && ordinal != 3) {
            this.activity.refreshItemRange(R.string.connect_error_msg, -1);
        } else {
            this.activity.refreshItemRange(R.string.no_item_found, -1);
        }
    }
}
