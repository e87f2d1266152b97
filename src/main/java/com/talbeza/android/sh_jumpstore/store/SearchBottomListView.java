/*
 * Shows the bottom part of the store search screen as a list of section and item rows fed by a
 * portal request, with recommendation sections filled in per section. The constructor shows a
 * progress bar and starts the portal request; PortalScreenListener turns the result, or on failure
 * the stored configuration, into a runnable held in pendingRunnable and posted on the main
 * handler, which onPause cancels and onResume reposts. That runnable merges cached recommendations
 * into the rows, asks the recommendation server for fresh ones, and passes the rows to
 * setRowItems. The two recommendation listeners later rebuild or drop the matching sections
 * through refreshRecommendRows or removeRecommendRows. sourceRows keeps the full row list, and
 * displayItems keeps the filtered rows the adapter shows.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.aigent.AigentRecommendItem;
import com.talbeza.android.sh_jumpstore.aigent.AigentServerConnection;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.connect.PortalScreenConnect;
import com.talbeza.android.sh_jumpstore.main.MainActivity;
import com.talbeza.android.sh_jumpstore.store.topscreen.PortalScreenInfo;
import com.talbeza.android.sh_jumpstore.store.topscreen.RowItem;
import com.talbeza.android.sh_jumpstore.store.topscreen.SectionItem;
import com.talbeza.android.sh_jumpstore.store.topscreen.StoreItem;
import com.talbeza.android.sh_jumpstore.store.topscreen.StoreTopAdapter;
import com.talbeza.android.sh_jumpstore.store.topscreen.TopUtils;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SearchBottomListView extends StoreScreenBaseView {
    /**
     * Filtered rows actually shown; this same list object is handed to the adapter in the
     * constructor, so setRowItems refills it in place and then notifies the adapter.
     */
    public ArrayList<RowItem> displayItems = new ArrayList<RowItem>();
    /**
     * Factory that lets the view builder create this view for the SEARCH_BOTTOM_LIST_VIEW screen
     * type.
     */
    public static final StoreViewBuilder.ViewBuilder BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo i) {
            return new SearchBottomListView(i);
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.SEARCH_BOTTOM_LIST_VIEW;
        }
    };
    /**
     * Full row list from the last setRowItems call, including rows hidden from display; it stays
     * null until the first call, and the refresh and remove paths return early while it is null.
     */
    public List<RowItem> sourceRows = null;
    /**
     * The single queued portal-result runnable; each such runnable sets this back to null when it
     * finishes, so onResume reposts only work that has not run yet.
     */
    public Runnable pendingRunnable;
    public PortalScreenConnect portalConnect = null;
    public ListView listView;
    public StoreTopAdapter adapter;
    /**
     * Bound to the main looper so every row and adapter update posted here runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public CustomProgressBarLayout progressBar;
    /**
     * Last toast shown, kept so showToast can cancel it before showing a new one.
     */
    public Toast toast = null;

    /**
     * Handles results for the "ap713" recommendation sections: fresh items are saved and then
     * applied.
     */
    public AigentServerConnection.AigentServerListener aigentListener713 = new AigentServerConnection.AigentServerListener() {
        @Override
        public void onRecommendationsLoaded(
                final List<AigentRecommendItem> items, String adZoneId, String channelId) {
            // Saving before applying keeps the stored copy current, so a later failed request can
            // fall back to it in onRequestFailed.
            databaseManager.saveRecommendItems(items, adZoneId, channelId);
            applyRecommendsToView(SearchBottomListView.this, items, "ap713", adZoneId, channelId);
        }

        @Override
        public void onRequestFailed(String adZoneId, String channelId) {
            // On failure the items last saved for this zone and channel are used; if none exist,
            // the section rows are removed instead of staying empty.
            List<AigentRecommendItem> list = new ArrayList<AigentRecommendItem>();
            boolean hasContents = databaseManager.queryRecommendItems("ap713", list, adZoneId, channelId);
            if (hasContents && list.size() > 0) {
                applyRecommendsToView(SearchBottomListView.this, list, "ap713", adZoneId, channelId);
            } else {
                removeRecommendRows(SearchBottomListView.this, "ap713", adZoneId, channelId);
            }
        }
    };

    /**
     * Same flow as aigentListener713, for the "ap714" sections.
     */
    public AigentServerConnection.AigentServerListener aigentListener714 = new AigentServerConnection.AigentServerListener() {
        @Override
        public void onRecommendationsLoaded(
                final List<AigentRecommendItem> items, String adZoneId, String channelId) {
            databaseManager.saveRecommendItems(items, adZoneId, channelId);
            applyRecommendsToView(SearchBottomListView.this, items, "ap714", adZoneId, channelId);
        }

        @Override
        public void onRequestFailed(String adZoneId, String channelId) {
            // Falls back to stored "ap714" items for this zone and channel, or removes the section
            // when there are none.
            List<AigentRecommendItem> list = new ArrayList<AigentRecommendItem>();
            boolean hasContents = databaseManager.queryRecommendItems("ap714", list, adZoneId, channelId);
            if (hasContents && list.size() > 0) {
                applyRecommendsToView(SearchBottomListView.this, list, "ap714", adZoneId, channelId);
            } else {
                removeRecommendRows(SearchBottomListView.this, "ap714", adZoneId, channelId);
            }
        }
    };

    /**
     * Needs the manager set from BuildViewInfo before anything else, because the adapter and the
     * portal request both use managers stored by setManager.
     */
    public SearchBottomListView(StoreViewBuilder.BuildViewInfo i) {
        super(i.getContext());
        setManager(i.getDownloadManager(),
                i.getFileManager(),
                i.getDatabaseManager(),
                i.getPurchaseContentsManager(),
                i.getDownloadServiceManager(),
                i.getTaskManager(),
                i.getNetworkConnection(),
                i.getAccountManager(),
                i.getSyncManager(),
                i.getCoinManager());

        // The inflated layout is added as this view's only content; the list and progress bar are
        // looked up inside it.
        View view = ((LayoutInflater) i.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
            R.layout.list_store_top_view, null);
        addView(view);
        listView = (ListView) view.findViewById(R.id.lv_top_screen);
        progressBar = (CustomProgressBarLayout) view.findViewById(R.id.progressBar);

        // No middle banners are configured for this screen, so an empty list is passed.
        LinkedList<StoreTopAdapter.MiddleBannerBuildViewInfo> middleBannerInfos = new LinkedList<StoreTopAdapter.MiddleBannerBuildViewInfo>();

        // The adapter starts with the empty displayItems list; rows appear only once setRowItems
        // fills it.
        adapter = new StoreTopAdapter(getContext(), R.layout.item_list_top_screen, displayItems, null, middleBannerInfos, purchaseContentsManager);
        adapter.setScreenType(StoreConfig.StoreScreenType.SEARCH_BOTTOM_LIST_VIEW);
        listView.setAdapter(adapter);
        // The progress bar stays visible until one of the PortalScreenListener runnables fades it
        // out.
        progressBar.fadeIn();

        portalConnect = new PortalScreenConnect();
        // The portal result arrives in PortalScreenListener, which posts the row build onto the
        // main handler.
        portalConnect.getSearchBottomPortalScreen(this.context, databaseManager, new PortalScreenListener(this));

        // The title badge is refreshed only when the host context is MainActivity; any other
        // context only logs an error.
        Context context = this.context;
        if (context instanceof MainActivity) {
            ((MainActivity)context).createNewTitleBadgeListener().update();
        } else {
            Log.e("PUBLIS", "loadDataServer MainActivity not found.");
        }

        // Requests child focus on move gestures; see MoveFocusTouchListener.
        listView.setOnTouchListener(new MoveFocusTouchListener(this));
    }

    /**
     * Static entry that the listeners use to rebuild one recommendation section from the given
     * items.
     */
    public static void applyRecommendsToView(SearchBottomListView view, List<AigentRecommendItem> items, String specId, String adZoneId, String channelId) {
        view.refreshRecommendRows(items, specId, adZoneId, channelId);
    }

    /**
     * Static accessors and setters that the nested listener classes use to reach this view's state
     * through an explicit instance.
     */
    public static ListView getListView(SearchBottomListView view) {
        return view.listView;
    }

    public static List<RowItem> getSourceRows(SearchBottomListView view) {
        return view.sourceRows;
    }

    public static Runnable getPendingRunnable(SearchBottomListView view) {
        return view.pendingRunnable;
    }

    public static Handler getHandler(SearchBottomListView view) {
        return view.mainHandler;
    }

    public static CustomProgressBarLayout getProgressBar(SearchBottomListView view) {
        return view.progressBar;
    }

    /**
     * Applies the locally stored banner and row configuration.
     */
    public static void applyPortalConfig(SearchBottomListView view) {
        // Banner restore needs the adapter; the row rebuild at the end runs even when the adapter
        // is null.
        if (view.adapter != null) {
            int idx = 0;
            // A missing count leaves idx at 0 and skips the scroll banners; a present value must
            // be a decimal integer string, since Integer.parseInt throws on anything else.
            String tempStr = view.databaseManager.getSettingValue("search_bottom_content_images_count");
            if (tempStr != null) {
                idx = Integer.parseInt(tempStr);
            }
            if (idx != 0) {
                view.adapter.setScrollSampleImagesBanners(TopUtils.restoreScrollBannerData(view.getContext(), idx, SLIM_CONFIG.searchBottomKey));
            }
            // Grid banners are restored only for a non-empty count greater than zero, for example
            // "3" restores three stored grid banners and "0" restores none.
            String s = view.databaseManager.getSettingValue("search_bottom_grid_banners_count");
            if (!TextUtils.isEmpty(s)) {
                int banner = Integer.parseInt(s);
                if (banner > 0) {
                    view.adapter.setGridBannerElements(TopUtils.restoreGridBannersData(view.getContext(), banner, SLIM_CONFIG.searchBottomKey));
                }
            }
        }
        // Rows are rebuilt from the stored search-bottom configuration, so a failed portal request
        // still shows the last saved layout.
        view.setRowItems(PortalScreenConnect.buildRowItems(view.getContext(), view.databaseManager, SLIM_CONFIG.searchBottomKey));
    }

    @Override
    public void onPause() {
        // Drops the queued portal-result runnable while paused; the field keeps its value, so
        // onResume can post it again.
        mainHandler.removeCallbacks(pendingRunnable);
    }

    public void setItemListener(StoreTopAdapter.IListenerItem listener) {
        adapter.setListener(listener);
    }

    @Override
    public void onResume() {
        // Reposts only work that has not run yet, because the runnable clears pendingRunnable when
        // it finishes.
        if (pendingRunnable != null) {
            mainHandler.post(pendingRunnable);
        }
    }

    /**
     * Static wrapper used by PortalScreenListener to skip duplicate recommendation sections.
     */
    public static boolean checkSectionNew(SearchBottomListView view, List<SectionItem> sections, SectionItem item) {
        return view.isSectionNew(sections, item);
    }

    /**
     * Null-safe equality: two nulls match, one null never matches, otherwise equals decides, so
     * (null, null) is true and ("a", null) is false.
     */
    public final boolean isSameValue(String ph, String mpx) {
        return ph == null && mpx == null || ph != null && ph.equals(mpx);
    }

    public static StoreTopAdapter getAdapter(SearchBottomListView view) {
        return view.adapter;
    }

    /**
     * Static wrapper used when cached recommendations are merged into the portal rows.
     */
    public static List<RowItem> mergeRecommendRows(SearchBottomListView view, List<AigentRecommendItem> recommendItems, List<RowItem> line, String specId, String adZoneId, String channelId, boolean isFirst) {
        return view.buildRecommendRows(recommendItems, line, specId, adZoneId, channelId, isFirst);
    }

    public static void replaceRows(SearchBottomListView view, List<RowItem> rows) {
        view.setRowItems(rows);
    }

    /**
     * Returns the runnable it stores so callers can post it in the same expression.
     */
    public static Runnable setPendingRunnable(SearchBottomListView view, Runnable runnable) {
        view.pendingRunnable = runnable;
        return runnable;
    }

    public static PortalScreenConnect setPortalConnect(SearchBottomListView view, PortalScreenConnect connect) {
        view.portalConnect = connect;
        return connect;
    }

    public void addHeaderView(View view) {
        listView.addHeaderView(view);
    }

    /**
     * Fills the matching recommend sections with up to 9 items, 3 per row.
     */
    public final List<RowItem> buildRecommendRows(List<AigentRecommendItem> recommendItems, List<RowItem> line, String specId, String adZoneId, String channelId, boolean isFirst) {
        List<RowItem> result = new ArrayList<RowItem>(line);
        // At most 9 items are placed; with 12 items only the first 9 are used, and with 4 items
        // itemCount is 4.
        int itemCount = 9;
        if (recommendItems.size() < itemCount) {
            itemCount = recommendItems.size();
        }

        // The bound is re-read each pass because rows inserted after a matching section grow
        // result during the loop.
        for (int i = 0; result.size() > i; i++) {
            RowItem originRow = result.get(i);
            SectionItem originSection = originRow.getSection();
            // A section matches on spec id, zone (cat) and channel (xcat); unlike the refresh and
            // remove paths, the section type is not checked here.
            if (originSection != null && originSection.getSectionType() != null && originSection.getSpecId() != null &&
                originSection.getSpecId().equals(specId) &&
                isSameString(originSection.getCat(), adZoneId) && isSameValue(originSection.getXcat(), channelId)) {

                // Setting the count and clearing selected marks the section as filled, undoing the
                // placeholder state set in onSuccess.
                originSection.setItemCount(itemCount);
                originSection.setSelected(false);

                // Rounds up to whole rows of three: 7 items give 7/3 = 2 with remainder 1, so 3
                // rows holding 3, 3 and 1 items.
                int stepCount = itemCount / 3;
                if (itemCount % 3 > 0) {
                    stepCount++;
                }

                // The section's own content list is cleared because the items are placed in new
                // rows after it rather than inside the section.
                RowItem thirdRow = originRow;
                thirdRow.getSection().getContents().clear();

                for (int j = 0; j < stepCount; ++j) {
                    RowItem row = new RowItem();
                    // With isFirst true only the first new row is selected; with isFirst false no
                    // row is selected.
                    row.setSelected(isFirst ? j == 0 : isFirst);
                    int cnt;
                    // Takes items j*3 up to j*3+2, stopping at itemCount; for 7 items row j=2
                    // takes only item 6.
                    for (cnt = 0; cnt + j * 3 < itemCount && cnt < 3; cnt++) {
                        AigentRecommendItem item;
                        String imgUrl;
                        try {
                            item = recommendItems.get(cnt + j * 3);
                            imgUrl = item.imageUrl;
                        } catch (IndexOutOfBoundsException e) {
                            break;
                        }
                        String title;
                        String resUrl;
                        int isBottom;

                        try {
                            title = item.title;
                            resUrl = item.alias;
                            // Only the last row of the section is flagged as bottom: with 3 rows,
                            // j=2 gives 3-2 = 1, so isBottom is 1 there and 0 elsewhere.
                            isBottom = stepCount - j == 1 ? 1 : 0;
                        } catch (IndexOutOfBoundsException e) {
                            break;
                        }
                        StoreItem storeItem;
                        try {
                            // Every item carries the section's order, the row count and whether it
                            // is in the first row, plus the recommendation it came from.
                            storeItem = new StoreItem(resUrl, title, imgUrl, "", isBottom, originRow.getSection().getOrder(), stepCount, j == 0);
                            storeItem.setRecommendation(item);
                            row.addItem(storeItem, this.context);
                        }
                        catch (IndexOutOfBoundsException e) {
                            break;
                        }
                    }

                    row.setLabel(originSection.getBgcolor());
                    // Each new row goes directly after the section row and the rows already
                    // inserted for it, so i+j+1 keeps them in order.
                    result.add(i+j+1, row);
                }
            }
        }
        return result;
    }

    /**
     * Refresh the recommend section.
     */
    public final void refreshRecommendRows(final List<AigentRecommendItem> items, final String specId, final String adZoneId, final String channelId) {
        // found records whether any section matched, so a rebuild is posted only when something
        // will change.
        boolean found = false;
        List<AigentRecommendItem> recommendItems = items;
        // Without items or before the first setRowItems there is nothing to refresh, so the call
        // is a no-op.
        if (recommendItems == null || sourceRows == null) {
            return;
        }
        // Walks sourceRows directly, so the removals below change the list that the next build
        // starts from.
        Iterator<RowItem> rowIt = sourceRows.iterator();
        RowItem row = null;
        // needNext is cleared when the inner loop has already read the next section row, so that
        // row is checked on the next pass without advancing the iterator.
        boolean needNext = true;
        while (rowIt.hasNext()) {
            if(needNext) {
                row = rowIt.next();
            }
            needNext = true;
            SectionItem originSection = row.getSection();
            // Unlike buildRecommendRows, this match also requires the section type "recommend".
            if (originSection != null && originSection.getSectionType() != null && originSection.getSpecId() != null &&
                originSection.getSectionType().equals("recommend") && originSection.getSpecId().equals(specId) &&
                isSameString(originSection.getCat(), adZoneId) && isSameValue(originSection.getXcat(), channelId)) {
                originSection.setSelected(false);
                found = true;
                // Removes the old item rows, which have no section, up to the next section row;
                // for rows [S, a, b, T] matching S, a and b are removed and T is examined next.
                while (rowIt.hasNext()) {
                    RowItem thirdRow = rowIt.next();
                    if (thirdRow.getSection() != null) {
                        // Exit this loop when the next section starts.
                        row = thirdRow;
                        needNext = false;
                        break;
                    }
                    rowIt.remove();
                }
            }
        }

        // The rebuild runs on the main handler, so buildRecommendRows reads sourceRows as it is
        // when the runnable runs, not when it was posted.
        if(found) {
            final List<AigentRecommendItem> list = items;
            final String sid = specId;
            final String aid = adZoneId;
            final String cid = channelId;
            Runnable runnable;
            runnable = new Runnable() {
                @Override
                public void run() {
                    // Builds a new list from the trimmed rows and the new items, then shows it;
                    // setRowItems also makes it the new sourceRows.
                    List<RowItem> resultRows = buildRecommendRows(list, sourceRows, sid, aid, cid, false);
                    setRowItems(resultRows);
                }
            };
            mainHandler.post(runnable);
        }
    }

    /**
    * Remove the Recommend of section.
    */
    public static void removeRecommendRows(SearchBottomListView view, String specId, String originAdZoneId, String channelId) {
        // Before the first setRowItems there are no rows to remove from.
        if (view.sourceRows == null) {
            return;
        }
        // Removes only rows whose own section is the matching recommendation section; the match
        // needs the type "recommend", the spec id and the same zone and channel.
        Iterator<RowItem> it = view.sourceRows.iterator();
        while (it.hasNext()) {
            RowItem rowItem = it.next();
            SectionItem originSection = rowItem.getSection();
            if (originSection != null && originSection.getSectionType() != null && originSection.getSpecId() != null &&
                originSection.getSectionType().equals("recommend") && originSection.getSpecId().equals(specId) &&
                view.isSameString(originSection.getCat(), originAdZoneId) && view.isSameValue(originSection.getXcat(), channelId)) {
                it.remove();
            }
        }
        // sourceRows changes immediately on the calling thread, but the display is replaced from a
        // copy on the main handler.
        List<RowItem> line = new ArrayList<RowItem>(view.sourceRows);
        view.mainHandler.post(new ReplaceRowsRunnable(view, line));
    }

    /**
     * Same null-safe comparison as isSameValue, used for the zone (cat) values.
     */
    public final boolean isSameString(String ph, String mpx) {
        return ph == null && mpx == null || ph != null && ph.equals(mpx);
    }

    /**
     * Returns false as soon as a listed section has the same cat and xcat, so two "ap713" sections
     * with equal zone and channel lead to a single server request.
     */
    public final boolean isSectionNew(List<SectionItem> sections, SectionItem item) {
        Iterator<SectionItem> it = sections.iterator();
        while (it.hasNext()) {
            SectionItem section = it.next();
            if (isSameString(item.getCat(), section.getCat()) && isSameValue(item.getXcat(), section.getXcat())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cancelling the previous toast first keeps messages from queueing up one after another.
     */
    public static void showToast(SearchBottomListView view, String message) {
        if (view.toast != null) {
            view.toast.cancel();
        }
        // Each message shows for the long duration, and the new toast replaces the stored one.
        view.toast = Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG);
        view.toast.show();
    }

   /**
    * Updates the displayed rows from the given rows.
    */
   public final void setRowItems(List<RowItem> rows) {

       // check null
       if (rows == null) {
           return;
       }

       // Keeps the given list itself, not a copy, as the full row list that later refresh and
       // remove calls edit.
       sourceRows = rows;
       // Cleared before refilling; for an empty rows list the adapter ends up showing nothing.
       displayItems.clear();

       if (rows.size() != 0) {
           // Checked contents are read once per call and reused for each "recently_check" section
           // in the loop.
           List<MGLightContentsListItem> contentsItem = databaseManager.getCheckedContents();
           for (int i = 0; i < rows.size(); i++) {
               RowItem row = rows.get(i);
               if (row.getSection() != null) {
                   String rxlfTagGroup = row.getSection().getTagGroup();
                   String rxlfTagName = row.getSection().getTagName();
                   String screenType = row.getSection().getSectionType();

                   // A "storetop_special"/"recently_check" section is expanded from the checked
                   // contents instead of being shown as given, and it is hidden when there are
                   // none.
                   if (rxlfTagGroup != null && rxlfTagGroup.equals("storetop_special") && rxlfTagName != null && rxlfTagName.equals("recently_check")) {
                       int row_size = 3;
                       int size = contentsItem.size();
                       if (size == 0) {
                           continue;
                       }
                       row.getSection().setItemCount(size);
                       displayItems.add(row);

                       // Rows of three, rounded up: 7 contents give 7/3 = 2 plus 1 for the
                       // remainder, so 3 rows.
                       int contents_row = size/row_size;
                       if (size%row_size != 0) {
                           contents_row++;
                       }

                       RowItem newRow = new RowItem();

                       for (int j = 0; j < size; ++j) {
                           MGLightContentsListItem items = contentsItem.get(j);
                           boolean isLeft = (j < row_size);
                           // Bottom is set for items in the last row: with 7 contents and 3 rows,
                           // item 6 has 6/3 = 2 >= 2 and gets 1, and items 0 to 5 get 0.
                           int isBottom = (j / row_size >= contents_row - 1) ? 1 : 0;
                           StoreItem storeItem = new StoreItem(items.getContentsId(),items.getTitle(),items.getCoverUrl(),null,isBottom,0,contents_row,isLeft);
                           storeItem.setSequence(row.getSection().getOrder());
                           // Row is full: start a new one
                           if (!newRow.addItem(storeItem, context)) {
                               displayItems.add(newRow);
                               newRow = new RowItem();
                               newRow.addItem(storeItem, context);
                           }
                       }
                       // The last, possibly partial, row is added after the loop because the
                       // overflow check above only adds rows once they are full.
                       displayItems.add(newRow);
                       continue;
                   }

                   // Recommendation sections without a spec id are hidden but stay in sourceRows.
                   if ((screenType != null && screenType.equals("recommend") && row.getSection().getSpecId() == null)) {
                       continue;
                   }
                   // "top_sections"/"personal" sections are also hidden here.
                   if (rxlfTagGroup != null && rxlfTagGroup.equals("top_sections") && rxlfTagName != null && rxlfTagName.equals("personal")) {
                       continue;
                   }
               }
               // Add row
               displayItems.add(row);
           }
       }

       // Cancels a queued portal-result runnable so it cannot replace these rows later; a runnable
       // that is already running still finishes.
       if (pendingRunnable != null) {
           mainHandler.removeCallbacks(pendingRunnable);
       }
       // displayItems is the adapter's list, so this redraw shows the refilled rows.
       adapter.notifyDataSetChanged();
   }

    @Override
    public void onReset() {
        // Nothing.
    }

    /**
     * Requests child focus for the touched view while the touch moves.
     */
    public static class MoveFocusTouchListener implements View.OnTouchListener {
        public final SearchBottomListView owner;

        public MoveFocusTouchListener (SearchBottomListView owner) {
            this.owner = owner;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only move events request focus; the action is masked first so pointer-index bits do
            // not affect the comparison.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
                owner.requestChildFocus(v, v);
            }
            // Returning false lets the list keep handling the touch, so scrolling still works.
            return false;
        }
    }

    /**
     * Posted by removeRecommendRows so the row replacement runs on the main handler.
     */
    public static class ReplaceRowsRunnable implements Runnable {
        public final SearchBottomListView view;
        public final List line;

        public ReplaceRowsRunnable(SearchBottomListView view, List line) {
            this.view = view;
            this.line = line;
        }

        @Override
        public void run() {
            SearchBottomListView.replaceRows(view, line);
        }
    }

    /**
     * Receives the portal request result and turns it into a runnable stored in pendingRunnable,
     * which the owner's onPause and onResume then control.
     */
    public static class PortalScreenListener implements PortalScreenConnect.GetPortalScreenListener {
        public final SearchBottomListView owner;

        public PortalScreenListener(SearchBottomListView owner) {
            this.owner = owner;
        }

        @Override
        public void onFailure(final int httpCode) {
            // Any earlier queued result is cancelled so only one result runnable is pending at a
            // time.
            if (SearchBottomListView.getPendingRunnable(owner) != null) {
                SearchBottomListView.getHandler(owner).removeCallbacks(
                    SearchBottomListView.getPendingRunnable(owner));
            }
            // The failure runnable hides the progress bar, falls back to the stored configuration
            // and clears pendingRunnable when done.
            SearchBottomListView.setPendingRunnable(owner, new Runnable() {
                @Override
                public void run() {
                    if (owner.detached) {
                        return;
                    }
                    SearchBottomListView.setPortalConnect(owner, null);
                    CustomProgressBarLayout progressBarLayout = SearchBottomListView.getProgressBar(owner);
                    progressBarLayout.fadeOut();
                    SearchBottomListView.applyPortalConfig(owner);
                    // The connection error toast is skipped only for code -39; the fallback rows
                    // are shown either way.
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
            // Scans the portal rows once to collect the recommendation sections to fetch, and it
            // edits portalRow in place.
            final ArrayList<RowItem> portalRow = info.getRows();
            List<SectionItem> aigentSections714 = new LinkedList<SectionItem>();
            List<SectionItem> aigentSections713 = new LinkedList<SectionItem>();
            Iterator<RowItem> rowIt = portalRow.iterator();
            boolean ap713Flag = false;
            boolean ap714Flag = false;

            // Each "ap713" or "ap714" section is listed once per zone and channel; a
            // recommendation section with any other spec id has its row removed.
            while (rowIt.hasNext()) {
                RowItem row = rowIt.next();
                SectionItem section = row.getSection();
                // Rows without a section, type or spec id, and non-recommend sections, are left as
                // they are.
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

            // Stored items are loaded only for spec ids present in this result, and only when a
            // database manager exists.
            final List<AigentRecommendItem> dbContentsList713 = new LinkedList<AigentRecommendItem>();
            final List<AigentRecommendItem> dbContentsList714 = new LinkedList<AigentRecommendItem>();
            if (owner.databaseManager != null && ap713Flag) {
                owner.databaseManager.loadRecommendItems("ap713",dbContentsList713);
            }
            if (owner.databaseManager != null && ap714Flag) {
                owner.databaseManager.loadRecommendItems("ap714",dbContentsList714);
            }
            // The runnable works on copies, since it removes entries while merging, whereas the
            // original lists are saved below.
            final List<SectionItem> aigentCopy714 = new LinkedList<SectionItem>(aigentSections714);
            final List<SectionItem> aigentCopy713 = new LinkedList<SectionItem>(aigentSections713);
            final boolean fetch713 = ap713Flag;
            final boolean fetch714 = ap714Flag;

            // The success runnable applies banners, starts fresh recommendation requests, merges
            // cached items and shows the rows; it returns early if the owner has been detached.
            SearchBottomListView.setPendingRunnable(owner, new Runnable() {
                @Override
                public void run() {
                    if (owner.detached) {
                        return;
                    }
                    // The banners come straight from the portal result, replacing any stored
                    // banners applied earlier.
                    SearchBottomListView.getAdapter(owner).setScrollSampleImagesBanners(info.getSampleBanners());
                    SearchBottomListView.getAdapter(owner).setGridBannerElements(info.getGridBanners());

                    // Each distinct section gets its own server request; the replies arrive in the
                    // owner's listener and rebuild that section later.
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

                    // An empty or null portal row list shows an empty screen with a "no item
                    // found" toast.
                    List<RowItem> line = new ArrayList<RowItem>();
                    if (portalRow != null && !portalRow.isEmpty()) {
                        line = portalRow;
                    } else {
                        final String NO_CONNECTION_MESSAGE = owner.getContext().getString(R.string.no_item_found);
                        SearchBottomListView.showToast(owner, NO_CONNECTION_MESSAGE);
                    }

                    // Cached items fill each matching section right away, so content shows before
                    // the server replies; every section of one spec id gets the same cached list.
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

                    // Makes the merged list the new sourceRows, so later recommendation refreshes
                    // edit these rows.
                    SearchBottomListView.replaceRows(owner, line);
                    // The list scrolls back to the top after new portal content is shown.
                    SearchBottomListView.getListView(owner).setSelectionFromTop(0, 0);
                    SearchBottomListView.setPendingRunnable(owner, null);
                }
            });

            // Posted with a 100 ms delay instead of running at once; onPause can still cancel it
            // during that time.
            SearchBottomListView.getHandler(owner).postDelayed(SearchBottomListView.getPendingRunnable(owner), 100);

            // Sections are saved before the runnable runs; databaseManager is not null-checked here, unlike
            // above.
            owner.databaseManager.saveSectionItems("ap714", aigentSections714);
            // Saves the distinct recommendation sections found for each spec id, in their reset
            // state.
            owner.databaseManager.saveSectionItems("ap713", aigentSections713);
        }
    }
}
