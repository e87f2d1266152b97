/*
 * Applies the result of a pay-per-view rental-rights lookup for one page of episodes, using the
 * episode list, medal info, page number, reference episode and work id captured when the lookup
 * started. It stores the rights on the activity, then resolves the rental range, refreshes the
 * episode list, and schedules and updates alarms in that order. Only for page 1 does it set the
 * header rental notice and install the list's load-more listener, which requests page pageIndex +
 * 1 while the same work is still shown.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.view.View;

import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.PpvManager;
import com.talbeza.android.sh_jumpstore.common.PpvRentalRight;
import com.talbeza.android.sh_jumpstore.common.WorksInfo;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;

import java.util.List;

public class SeriesRentalActivity$16 implements PpvManager.GetPpvRentalRightListener {
    public final SeriesRentalActivity activity;
    public final List episodes;
    public final CoinInfo.WorkMedalInfo workMedalInfo;
    public final int page;
    public final WorksInfo.EpisodeData episode;
    public final String workId;

    public SeriesRentalActivity$16(SeriesRentalActivity activity, List episodes, CoinInfo.WorkMedalInfo workMedalInfo,
            int page, WorksInfo.EpisodeData episode, String workId) {
        this.activity = activity;
        this.episodes = episodes;
        this.workMedalInfo = workMedalInfo;
        this.page = page;
        this.episode = episode;
        this.workId = workId;
    }

    @Override
    public void onPpvRentalRightsReceived(final int result, final List<PpvRentalRight> rights) {
        // All work runs in a Runnable posted to activity.handler, so the activity fields and views
        // below are touched only from that handler's thread.
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                // rentalRights is stored before the updates, so later readers of
                // activity.rentalRights, such as the coin-info callback that redraws it, see this
                // page's rights.
                activity.rentalRights = rights;
                activity.resolveRentalRange(episodes, result, rights, workMedalInfo.getProgress());
                activity.updateEpisodeList(episodes, rights, workMedalInfo, true);
                activity.scheduleAlarm(workMedalInfo);
                activity.updateAlarm(episodes);
                if (page == 1) {
                    // Volume 3 with an episode count of 10 shows the notice, and volume 10 of 10
                    // hides it; a null workData also hides it.
                    if (activity.workData != null
                            && episode.getVolumeNumber() < activity.workData.getEpisodeCount()) {
                        activity.headerHolder.rentalNotice.setVisibility(View.VISIBLE);
                    } else {
                        activity.headerHolder.rentalNotice.setVisibility(View.GONE);
                    }
                    activity.listView.setAddListItemListener(new ProgressListView.AddListItemListener() {
                        @Override
                        public boolean canLoadMore() {
                            // pageIndex and episodeCount are compared as page numbers: with
                            // pageIndex 3 and episodeCount 3, no further page is requested.
                            if (activity.pageIndex >= activity.episodeCount) {
                                return false;
                            }
                            return true;
                        }

                        @Override
                        public void loadMore(ProgressListView.NotifyAddListItemResultListener notifyAddListItemResultListener) {
                            // The result listener is kept on the activity even when no request
                            // follows, replacing any earlier one.
                            activity.pendingListener = notifyAddListItemResultListener;
                            if (activity.adapter.getCount() > 0) {
                                // Only load the next page while the same work is still shown
                                if (!workId.equals(activity.workId)) {
                                    return;
                                }
                                // workMedalInfo is the one captured for page 1, so every later
                                // page reuses it.
                                activity.loadEpisodeList(workId, activity.pageIndex + 1, workMedalInfo);
                            }
                        }
                    });
                }
                int count = activity.episodeCount;
                // When the count is at or below this page number every page is already loaded, so
                // the list ends with the footer spacing.
                if (count <= page) {
                    activity.adapter.addFooterSpacing();
                }
            }
        });
    }
}
