package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.aigent.AigentRecommendItem;
import com.talbeza.android.sh_jumpstore.aigent.AigentServerConnection;
import com.talbeza.android.sh_jumpstore.common.connect.PortalScreenConnect;
import com.talbeza.android.sh_jumpstore.store.topscreen.PortalScreenInfo;
import com.talbeza.android.sh_jumpstore.store.topscreen.RowItem;
import com.talbeza.android.sh_jumpstore.store.topscreen.SectionItem;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SearchBottomListView$7 implements PortalScreenConnect.GetPortalScreenListener {
    public final SearchBottomListView owner;

    public SearchBottomListView$7(SearchBottomListView owner) {
        this.owner = owner;
    }

    /**
     * Replaces any queued load with the fallback: apply the locally stored configuration, then
     * show a connection error toast. Code -39 suppresses the toast.
     */
    @Override
    public void onFailure(final int httpCode) {
        if (SearchBottomListView.getPendingRunnable(owner) != null) {
            SearchBottomListView.getHandler(owner).removeCallbacks(
                SearchBottomListView.getPendingRunnable(owner));
        }
        SearchBottomListView.setPendingRunnable(owner, new Runnable() {
            @Override
            public void run() {
                // Skips the update when the view has been destroyed before the post runs.
                if (owner.detached) {
                    return;
                }
                SearchBottomListView.setPortalConnect(owner, null);
                CustomProgressBarLayout progressBarLayout = SearchBottomListView.getProgressBar(owner);
                progressBarLayout.fadeOut();
                SearchBottomListView.applyPortalConfig(owner);
                if (httpCode != -39) {
                    final String NO_CONNECTION_MESSAGE = owner.getContext().getString(R.string.connect_error_msg);
                    SearchBottomListView.showToast(owner, NO_CONNECTION_MESSAGE);
                }
                SearchBottomListView.setPendingRunnable(owner, null);
            }
        });
        SearchBottomListView.getHandler(owner).post(SearchBottomListView.getPendingRunnable(owner));
    }
    @Override
    public void onSuccess(final int httpCode, final PortalScreenInfo info) {
        final ArrayList<RowItem> portalRow = info.getRows();
        List<SectionItem> aigentSections714 = new LinkedList<SectionItem>();
        List<SectionItem> aigentSections713 = new LinkedList<SectionItem>();
        Iterator<RowItem> rowIt = portalRow.iterator();
        boolean ap713Flag = false;
        boolean ap714Flag = false;

        while (rowIt.hasNext()) {
            RowItem row = rowIt.next();
            SectionItem section = row.getSection();
            if (section != null && section.getSectionType() != null && section.getSpecId() != null
                && (section.getSectionType().equals("recommend"))) {
                if (section.getSpecId().equals("ap713")) {
                    if (SearchBottomListView.checkSectionNew(owner, aigentSections713, section)) {
                        aigentSections713.add(section);
                    }
                    ap713Flag = true;
                } else if (section.getSpecId().equals("ap714")) {
                    if (SearchBottomListView.checkSectionNew(owner, aigentSections714, section)) {
                        aigentSections714.add(section);
                    }
                    ap714Flag = true;
                } else {
                    // Remove rows
                    rowIt.remove();
                    continue;
                }
                // Reset the section until its recommendations are filled in
                section.getContents().clear();
                section.setItemCount(0);
                section.setSelected(true);
            }
        }

        // Cached items are loaded now, so the first display can show them before the server
        // answers.
        final List<AigentRecommendItem> dbContentsList713 = new LinkedList<AigentRecommendItem>();
        final List<AigentRecommendItem> dbContentsList714 = new LinkedList<AigentRecommendItem>();
        if (owner.databaseManager != null && ap713Flag) {
            owner.databaseManager.loadRecommendItems("ap713",dbContentsList713);
        }
        if (owner.databaseManager != null && ap714Flag) {
            owner.databaseManager.loadRecommendItems("ap714",dbContentsList714);
        }
        // Copies are needed because the runnable empties them while merging, and the originals are
        // saved below.
        final List<SectionItem> aigentCopy714 = new LinkedList<SectionItem>(aigentSections714);
        final List<SectionItem> aigentCopy713 = new LinkedList<SectionItem>(aigentSections713);
        final boolean fetch713 = ap713Flag;
        final boolean fetch714 = ap714Flag;

        SearchBottomListView.setPendingRunnable(owner, new Runnable() {
            @Override
            public void run() {
                if (owner.detached) {
                    return;
                }
                SearchBottomListView.getAdapter(owner).setScrollSampleImagesBanners(info.getSampleBanners());
                SearchBottomListView.getAdapter(owner).setGridBannerElements(info.getGridBanners());

                if (fetch713) {
                    for (SectionItem item : aigentCopy713) {
                        AigentServerConnection.requestRecommendations(owner.context, "ap713", item.getCat(), item.getXcat(), owner.aigentListener713);
                    }
                }
                if (fetch714) {
                    for (SectionItem item : aigentCopy714) {
                        AigentServerConnection.requestRecommendations(owner.context, "ap714", item.getCat(), item.getXcat(), owner.aigentListener714);
                    }
                }
                SearchBottomListView.setPortalConnect(owner, null);
                CustomProgressBarLayout progressBarLayout = SearchBottomListView.getProgressBar(owner);
                progressBarLayout.fadeOut();

                List<RowItem> line = new ArrayList<RowItem>();
                // An empty portal result still replaces the rows, with an empty list, after a "no
                // item" toast.
                if (portalRow != null && !portalRow.isEmpty()) {
                    line = portalRow;
                } else {
                    final String NO_CONNECTION_MESSAGE = owner.getContext().getString(R.string.no_item_found);
                    SearchBottomListView.showToast(owner, NO_CONNECTION_MESSAGE);
                }

                // Every section of the spec receives the same cached list.
                if (dbContentsList713.size() != 0) {
                    Iterator<SectionItem> sectionIt = aigentCopy713.iterator();
                    while (sectionIt.hasNext()) {
                        SectionItem sectionI = sectionIt.next();
                        line = SearchBottomListView.mergeRecommendRows(
                            owner, dbContentsList713, line, "ap713",
                            sectionI.getCat(), sectionI.getXcat(), false);
                        sectionIt.remove();
                    }
                }
                if (dbContentsList714.size() != 0) {
                    Iterator<SectionItem> sectionIt = aigentCopy714.iterator();
                    while (sectionIt.hasNext()) {
                        SectionItem sectionI = sectionIt.next();
                        line = SearchBottomListView.mergeRecommendRows(owner, dbContentsList714, line, "ap714", sectionI.getCat(), sectionI.getXcat(), false);
                        sectionIt.remove();
                    }
                }

                SearchBottomListView.replaceRows(owner, line);
                SearchBottomListView.getListView(owner).setSelectionFromTop(0, 0);
                SearchBottomListView.setPendingRunnable(owner, null);
            }
        });

        // The 100 ms delay gives a later cancel or reset a window to drop this load.
        SearchBottomListView.getHandler(owner).postDelayed(SearchBottomListView.getPendingRunnable(owner), 100);

        // Sections are saved before the runnable runs; databaseManager is not null-checked here, unlike
        // above.
        owner.databaseManager.saveSectionItems("ap714", aigentSections714);
        owner.databaseManager.saveSectionItems("ap713", aigentSections713);
    }
}
