/*
 * Lists every episode of one work, a page at a time. onCreate reads the work token from the intent
 * and requests the work data. WorkDataListener then asks for page 1 of the episodes.
 * EpisodeListListener turns each page into adapter items, records currentPage and maxPage, and on
 * page 1 installs a load-more hook on the ProgressListView that fetches currentPage + 1. Both
 * listeners compare their token with the activity's and check that seriesCommon is still set, so
 * responses that arrive after onDestroy or for another work are dropped. The lifecycle methods
 * pause and resume the shared managers and register the ExtendUriAction only between onStart and
 * onStop.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.ExtendUriAction;
import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.UriAction;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.WorksInfo;
import com.talbeza.android.sh_jumpstore.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_jumpstore.store.model.EpisodeItem;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the list of all episodes that belong to one work.
 */
public class SeriesListActivity
        extends CustomActivity
        implements SeriesCommon.SeriesCommonInterface, SeriesBaseAdapter.OnItemClickListener {
    public MGDatabaseManager          databaseManager;
    public MGDownloadManager          downloadManager;
    public MGDownloadServiceManager   downloadServiceManager;
    public MGPurchaseContentsManager  purchaseContentsManager;
    public MGFileManager              fileManager;
    public MGAccountManager           accountManager;
    public CoinManager                coinManager;
    public NetworkConnection          networkConnection;
    public SyncManager                syncManager;
    public ExtendUriAction            extendUriAction;

    public SeriesCommon seriesCommon;

    public TextView titleView;

    public View progressBar;

    public ProgressListView listView;

    public SeriesBaseAdapter adapter;

    /**
     * Set once in onCreate. Every listener compares the token it captured against this value to
     * tell whether its response still belongs to this screen.
     */
    public String workIdToken = null;

    /**
     * When true, tapping an episode hands the choice back to the calling screen instead of leaving
     * it to the default handling.
     */
    public boolean fromViewer = false;

    /**
     * Last page whose items were added. It only advances on a successful, non-empty response, so a
     * failed page is requested again with the same number.
     */
    public int currentPage = 1;

    /**
     * Taken from the first item of each page. It stays 0 until a page arrives, so canLoadMore is
     * false until then.
     */
    public int maxPage = 0;

    /**
     * One-shot callback that loadMore stores. notifyAddResult reports to it once and then clears
     * it.
     */
    public ProgressListView.NotifyAddListItemResultListener addItemResultListener = null;

    public final void showProgressBar() {
        if (progressBar == null) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        if (progressBar == null) {
            return;
        }

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the progress bar and requests one page of 50 episodes. Each request gets its own
     * EpisodeListListener bound to this token, page number and force flag, so the response is
     * applied to the right page.
     */
    public void loadEpisodes(final String workIdToken, final int page, final boolean isForceGetAllEpisodes) {
        showProgressBar();

        WorksInfoConnect.instance.getWorksEpisodeList(isForceGetAllEpisodes,
                             workIdToken,
                             page,
                             50,
                             false,
                             new EpisodeListListener(this, workIdToken, page, isForceGetAllEpisodes));
    }

    /**
     * Appends items in the order the server returned them. The adapter is never cleared here, so
     * each page extends the list.
     */
    public final void addEpisodes(List<WorksInfo.EpisodeData> episodeList) {
        for (WorksInfo.EpisodeData episodeData : episodeList) {
            // Falls back to the plain name when there is no display name, so the subtitle is only
            // null when both are null.
            String subtitle = episodeData.getDisplayName() == null ? episodeData.getName() : episodeData.getDisplayName();
            EpisodeItem item = new EpisodeItem(episodeData.getContentsId(),
                                               episodeData.getTitle(),
                                               subtitle,
                                               episodeData.getThumbnailUrl(),
                                               episodeData.getCoinPrice(),
                                               episodeData.getReleaseDate(),
                                               episodeData.getVolumeNumber(),
                                               episodeData.getStatus(),
                                               episodeData.getRentalPeriod(),
                                               episodeData.getDescription(),
                                               episodeData.getVersion());

            adapter.addEpisode(item);
        }
    }

    /**
     * The setup order matters. The managers must exist before SeriesCommon and ExtendUriAction are
     * built. The adapter and list view must exist before any response can arrive and call back
     * into them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_series_list);

        PBApplication application = (PBApplication)getApplication();
        databaseManager           = application.getDatabaseManager();
        downloadServiceManager    = application.getDownloadServiceManager();
        downloadManager           = application.getDownloadManager();
        purchaseContentsManager   = application.getPurchaseContentsManager();
        fileManager               = application.getFileManager();
        accountManager            = application.getAccountManager();
        coinManager               = application.getCoinManager();
        networkConnection         = application.getNetworkConnection();
        syncManager               = application.getSyncManager();

        Intent intent = getIntent();

        workIdToken = intent.getStringExtra("KEY_WORK_ID_TOKEN");
        // Without a token, nothing can be loaded. Finishing inside onCreate skips onStart,
        // onResume and onPause, so the managers and extensions that are never set up are never
        // touched.
        if (workIdToken == null) {
            Log.e("PUBLIS", "SeriesListActivity::onCreate() work id token is null");
            finish();
            return;
        }

        seriesCommon = new SeriesCommon(this, databaseManager, purchaseContentsManager, syncManager, downloadServiceManager, downloadManager, fileManager, coinManager, workIdToken);

        extendUriAction = new ExtendUriAction(this);
        extendUriAction.setManagers(
            purchaseContentsManager, databaseManager, downloadManager,
            downloadServiceManager, fileManager, accountManager, syncManager, coinManager);

        extendUriAction.setExtendActionInterface(new ImplExtendActionInterfaceForActivity(this, purchaseContentsManager, coinManager));

        // Defaults to false, so a normal launch keeps the usual episode click behaviour.
        fromViewer = intent.getBooleanExtra("from_viewer", false);

        titleView = (TextView) findViewById(android.R.id.title);
        titleView.setText(intent.getStringExtra("title"));

        progressBar = findViewById(R.id.progress_bar);

        adapter = new SeriesBaseAdapter(this, this, seriesCommon);

        listView = (ProgressListView)findViewById(R.id.series_list);
        listView.setErrorMessageForFailToAddItem(getString(R.string.connect_error_msg));
        listView.setAdapter(adapter);
        listView.setUseFooterProgressBar(false);

        // The work data is fetched first; the episode list is loaded once it arrives
        showProgressBar();
        // The listener captures the token now. If the response arrives after the activity has
        // changed or finished, the guard in the listener drops it.
        WorksInfoConnect.instance.getWorkData(workIdToken, new WorkDataListener(this, workIdToken));

        String title = intent.getStringExtra("title");
        // Uses the same title extra as the title bar; the event is sent even when the title is
        // null.
        AnalyticsConfig.analyticsAction.sendEvent("ppv_all_episode_list", title, null);
    }

    /**
     * Clearing seriesCommon is the signal the listeners check. Any request still in flight then
     * returns without touching the destroyed views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        seriesCommon = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        purchaseContentsManager.pause();
        networkConnection.suspendConnection();
        syncManager.pauseSync();
    }

    /**
     * Resets any busy state left by an action started before the activity was left. It then
     * reloads the read-episode ids from the database and redraws, so episodes read elsewhere show
     * as read on return.
     */
    @Override
    public void onResume() {
        super.onResume();

        purchaseContentsManager.resume();
        networkConnection.resumeConnection();
        syncManager.resumeSync();

        seriesCommon.setLoading(false);
        if (seriesCommon.getDatabaseManager() != null) {
            ArrayList<String> readEpisodeIds = seriesCommon.getDatabaseManager().getReadEpisodeIds();
            adapter.setReadEpisodeIds(readEpisodeIds);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The extension is added here and removed in onStop, so UriAction can reach this activity only
     * while it is visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        purchaseContentsManager.resume();
        networkConnection.registerConnectivityReceiver();
        // Register the UriAction that depends on this activity
        UriAction.addExtension(extendUriAction);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Remove the UriAction registered in onStart
        UriAction.uriActionExtensions.remove(extendUriAction);
    }

    /**
     * seriesCommon is null after onDestroy, so the guard keeps late busy notifications from
     * failing.
     */
    @Override
    public void setBusy(boolean isBusy) {
        if (seriesCommon != null) {
            seriesCommon.setLoading(isBusy);
        }
    }

    /**
     * From the viewer, it returns the selected id with result code 4, finishes, and reports the
     * click as handled. Otherwise it returns false and leaves handling to the caller.
     */
    @Override
    public boolean onEpisodeClick(String workIdCrypt, String episodeId) {
        if (fromViewer) {
            Intent intent = new Intent();
            intent.putExtra("selected_content_id", workIdCrypt);
            setResult(4, intent);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onRentalFinished() {
    }

    /**
     * Replaces the list content with an error view built from the given string resource. Every
     * caller here passes -1 as the action.
     */
    public void refreshItemRange(int resId, int resAction) {
        if (adapter != null) {
            adapter.setErrorViewFromResource(resId, resAction);
        }
    }

    /**
     * Removes any error view that is showing, before new data is displayed.
     */
    public void reloadAdapter() {
        if (adapter != null) {
            adapter.removeErrorView();
        }
    }

    public void setAddItemResultListener(ProgressListView.NotifyAddListItemResultListener listener) {
        addItemResultListener = listener;
    }

    /**
     * Reports the outcome of a load-more request, then drops the listener so one request gets
     * exactly one report. For page 1 no listener is set, so the call does nothing.
     */
    public void notifyAddResult(boolean isSuccess) {
        if (addItemResultListener != null) {
            addItemResultListener.onAddResult(isSuccess);
            addItemResultListener = null;
        }
    }

    public void setMaxPage(int maxPage) {
        this.maxPage = maxPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public SeriesCommon getSeriesCommon() {
        return seriesCommon;
    }

    public String getWorkIdToken() {
        return workIdToken;
    }

    public ProgressListView getListView() {
        return listView;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getMaxPage() {
        return maxPage;
    }

    /** Receives the work data and then starts loading the first page of episodes. */
    public static class WorkDataListener implements WorksInfoConnect.GetWorkDataShowListListener {
        public final SeriesListActivity   activity;
        public final String                workIdToken;

        public WorkDataListener(SeriesListActivity seriesListActivity, String workIdToken) {
            super();
            this.activity = seriesListActivity;
            this.workIdToken = workIdToken;
        }

        /**
         * Guards against stale delivery, hides the progress bar, and either shows "no item found"
         * or starts page 1.
         */
        @Override
        public void onSuccess(int actualStatusCode, WorksInfo.WorkData workData) {
            if (this.activity.isFinishing()  ||
                this.activity.getSeriesCommon() == null  ||
                this.activity.getWorkIdToken() == null  ||
                !this.activity.getWorkIdToken().equals(this.workIdToken)) {
                return;
            }

            this.activity.hideProgressBar();

            if (workData == null) {
                this.activity.refreshItemRange(R.string.no_item_found, -1);
                return;
            }
            this.activity.reloadAdapter();
            // The force flag is the inverse of hasAllEpisodes. For example, when hasAllEpisodes is
            // false, every page, including later load-more pages, is requested with true.
            this.activity.loadEpisodes(this.workIdToken, 1, !workData.hasAllEpisodes());
        }

        @Override
        public void onFailure(WorksInfoConnect.WorksInfoConnectResult worksInfoConnectResult, int actualStatusCode) {
            if (this.activity.isFinishing()  ||
                this.activity.getSeriesCommon() == null  ||
                this.activity.getWorkIdToken() == null  ||
                !this.activity.getWorkIdToken().equals(this.workIdToken)) {
                return;
            }

            this.activity.hideProgressBar();

            // Results at ordinal 0 and 3 show "no item found", every other result a connection error
            int ordinal = worksInfoConnectResult.ordinal();
            if (ordinal != 0 && ordinal != 3) {
                this.activity.refreshItemRange(R.string.connect_error_msg, -1);
            } else {
                this.activity.refreshItemRange(R.string.no_item_found, -1);
            }
        }
    }

    /** Receives one page of episodes and sets up loading of the following pages. */
    public static class EpisodeListListener implements WorksInfoConnect.GetWorksEpisodeListListener {
        public final String                workIdToken;
        public final int                   page;
        public final SeriesListActivity   activity;
        public final boolean               isForceGetAllEpisodes;

        public EpisodeListListener(SeriesListActivity seriesListActivity, String workIdToken, int page, boolean isForceGetAllEpisodes) {
            super();
            this.activity = seriesListActivity;
            this.workIdToken = workIdToken;
            this.page = page;
            this.isForceGetAllEpisodes = isForceGetAllEpisodes;
        }

        /**
         * An empty page 1 shows "no item found". An empty later page only reports failure to the
         * list view. A non-empty page clears any error view, updates paging state and appends the
         * items.
         */
        @Override
        public void onSuccess(int actualStatusCode, List<WorksInfo.EpisodeData> list) {
            if (this.activity.isFinishing()  ||
                this.activity.getSeriesCommon() == null  ||
                this.activity.getWorkIdToken() == null  ||
                !this.activity.getWorkIdToken().equals(this.workIdToken)) {
                return;
            }

            this.activity.hideProgressBar();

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
            // Every item is assumed to carry the same total. For example, with 3 total pages,
            // canLoadMore is true after page 1 (1 < 3) and false after page 3.
            this.activity.setMaxPage(list.get(0).getTotalPages());

            // Episode numbers are updated before the items are built, so the adapter receives the
            // updated data.
            this.activity.getSeriesCommon().updateEpisodeNumbers(list);
            this.activity.addEpisodes(list);

            // Only page 1 installs the hook. Later pages reuse it, because it reads the current
            // page from the activity each time.
            if (this.page == 1) {
                ProgressListView.AddListItemListener addListItemListener = new ProgressListView.AddListItemListener() {

                    @Override
                    public boolean canLoadMore() {
                        return EpisodeListListener.this.activity.getCurrentPage() < EpisodeListListener.this.activity.getMaxPage();
                    }

                    @Override
                    public void loadMore(ProgressListView.NotifyAddListItemResultListener notifyAddListItemResultListener) {
                        EpisodeListListener.this.activity.setAddItemResultListener(notifyAddListItemResultListener);
                        // Stores the list view's callback first, so that the response for the next
                        // page can report back to it.
                        EpisodeListListener.this.activity.loadEpisodes(EpisodeListListener.this.workIdToken, EpisodeListListener.this.activity.getCurrentPage() + 1, EpisodeListListener.this.isForceGetAllEpisodes);
                    }
                };

                this.activity.getListView().setAddListItemListener(addListItemListener);
            }

        }

        @Override
        public void onFailure(int actualStatusCode) {
            // Unlike onSuccess, a failure only shows a toast and leaves the list as it is. For
            // page 1 there is no pending callback, so notifyAddResult does nothing.
            if (this.activity.isFinishing()  ||  this.activity.getSeriesCommon() == null  ||  this.activity.getWorkIdToken() == null  ||  !this.activity.getWorkIdToken().equals(this.workIdToken)) {
                return;
            }
            Toast.makeText(this.activity.getApplicationContext(), R.string.connect_error_msg, Toast.LENGTH_SHORT).show();

            this.activity.hideProgressBar();

            this.activity.notifyAddResult(false);
        }
    }
}
