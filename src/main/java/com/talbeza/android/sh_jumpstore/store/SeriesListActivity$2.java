package com.talbeza.android.sh_jumpstore.store;

import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.WorksInfo;
import com.talbeza.android.sh_jumpstore.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;

import java.util.List;

/** Receives one page of episodes and sets up loading of the following pages. */
public class SeriesListActivity$2 implements WorksInfoConnect.GetWorksEpisodeListListener {
    public final String                workIdToken;
    public final int                   page;
    public final SeriesListActivity   activity;
    public final boolean               isForceGetAllEpisodes;

    public SeriesListActivity$2(SeriesListActivity seriesListActivity, String s, int i, boolean bl) {
        super();
        this.activity = seriesListActivity;
        this.workIdToken = s;
        this.page = i;
        this.isForceGetAllEpisodes = bl;
    }

    @Override
    public void onSuccess(int i, List<WorksInfo.EpisodeData> list) {
        if (this.activity.isFinishing()  ||
            this.activity.getSeriesCommon() == null  ||
            this.activity.getWorkIdToken() == null  ||
            !this.activity.getWorkIdToken().equals(this.workIdToken)) {
            return;
        }

        this.activity.hideProgressBar();

        // An empty first page means the work has no episodes. For later pages the list only gets a
        // failure result, so paging stops showing progress.
        if (list == null  ||  list.size() == 0) {
            if (this.page == 1) {
                this.activity.refreshItemRange(R.string.no_item_found, -1);
            }
            this.activity.notifyAddResult(false);
            return;
        }

        this.activity.reloadAdapter();
        this.activity.notifyAddResult(true);

        this.activity.setCurrentPage(this.page);
        // The page count is read from the first episode only, on the premise that every episode in
        // a page carries the same total.
        this.activity.setMaxPage(list.get(0).getTotalPages());

        // Episode numbers are updated before the items are added, so the rows are built with the
        // new values.
        this.activity.getSeriesCommon().updateEpisodeNumbers(list);
        this.activity.addEpisodes(list);

        // The paging listener is installed once, on the first page. Later pages reuse it and read
        // currentPage and maxPage live, for example page 2 of 3 asks for page 3.
        if (this.page == 1) {
            ProgressListView.AddListItemListener addListItemListener = new ProgressListView.AddListItemListener() {

                @Override
                public boolean canLoadMore() {
                    return SeriesListActivity$2.this.activity.getCurrentPage() < SeriesListActivity$2.this.activity.getMaxPage();
                }

                @Override
                public void loadMore(ProgressListView.NotifyAddListItemResultListener notifyAddListItemResultListener) {
                    SeriesListActivity$2.this.activity.setAddItemResultListener(notifyAddListItemResultListener);
                    SeriesListActivity$2.this.activity.loadEpisodes(SeriesListActivity$2.this.workIdToken, SeriesListActivity$2.this.activity.getCurrentPage() + 1, SeriesListActivity$2.this.isForceGetAllEpisodes);
                }
            };

            this.activity.getListView().setAddListItemListener(addListItemListener);
        }

    }

    @Override
    public void onFailure(int i) {
        if (this.activity.isFinishing()  ||  this.activity.getSeriesCommon() == null  ||  this.activity.getWorkIdToken() == null  ||  !this.activity.getWorkIdToken().equals(this.workIdToken)) {
            return;
        }
        // A failed page shows a toast but keeps the episodes already listed.
        Toast.makeText(this.activity.getApplicationContext(), R.string.connect_error_msg, Toast.LENGTH_SHORT).show();

        this.activity.hideProgressBar();

        this.activity.notifyAddResult(false);
    }
}
