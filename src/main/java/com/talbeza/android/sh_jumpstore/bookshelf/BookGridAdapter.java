/*
 * Feeds a list view whose rows are shelf lines of book covers: each row is a BookGridLineView
 * holding columnCount cells, and the book index is line * columnCount + cell. setBookshelf must
 * run before rows are drawn, since it derives the cell sizes, columnCount, rowCount, the cache
 * limit and the loading placeholder from the window and dimension resources. getView binds each
 * cell through a BookItemObserver kept per item container, showing a cached cover or the
 * placeholder while createCoverLoadRequest queues a load. Loaded covers go into GridCoverCache and
 * are bound on the handler's thread at spaced times, after isCoverValid confirms that the shelf,
 * row and visibility still match.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.util.CoverUtils;
import com.talbeza.android.util.BitmapUtils;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class BookGridAdapter extends BookBaseAdapter {
    
    /**
     * Receives the content id of a tapped book when the adapter is not in selection mode and this
     * listener is set.
     */
    public interface OnItemClickListener {
        public abstract void onContentsClick(String contentsId);
    }
    
    /**
     * Waits for a cover that an MGOnlineContentsListItem is fetching and, once it arrives, queues
     * the load again for the same cell. It records the shelf active at creation, so isCoverValid
     * can reject the result after setBookshelf swaps shelves.
     */
    class CoverLoadingObserver implements Observer {
        public final int row;
        public final BookGridLineView lineView;
        public final int cellIndex;
        public final MGOnlineContentsListItem item;
        public final BookItemObserver itemObserver;
        public final int position;
        public final Bookshelf bookshelf;

        public CoverLoadingObserver(MGOnlineContentsListItem item, BookGridLineView lineView,
                int row, BookItemObserver itemObserver, int cellIndex, int position) {
            this.bookshelf = BookGridAdapter.this.bookshelf;
            this.item = item;
            this.lineView = lineView;
            this.row = row;
            this.itemObserver = itemObserver;
            this.cellIndex = cellIndex;
            this.position = position;
        }

        @Override
        public void update(Observable observable, Object object) {
            // Notifications carry a content id; ones for other items are ignored.
            if(!((String) object).equals(this.item.getContentsId())) {
                return;
            }
            // Deregisters before queuing again, so a second notification cannot start another
            // load, and clears the adapter's per-content entry for this id.
            this.item.removeCoverObserver(this);
            removeContentObserver(this.item.contentsId);
                
            // By the time this runs on the handler's thread, the row may have scrolled away or the
            // line view may have been reused, so validity is checked again before queuing.
            handler.post(
                    new Runnable() {
                        public void run() {
                            if(!isCoverValid(row, lineView, bookshelf)) {
                                return;
                            }
                            loadCover(createCoverLoadRequest(
                                        lineView,
                                        itemObserver,
                                        row,
                                        cellIndex,
                                        item,
                                        position));
                        }
                    });
            
        }
    }
    
    class GridCoverCache extends ShelfUtils.CoverCache {
        
        /**
         * Cell position of each cached cover, with x as the cell index and y as the row; only
         * evictOne reads it.
         */
        public final HashMap<String, Point> coverPoints = new HashMap<String, Point>();
        
        /**
         * Synchronized so that the bitmap and its position are added together.
         */
        public synchronized void putCover(String contentsId, Bitmap bitmap, int row, int cellIndex) {
            super.put(contentsId, bitmap);
            coverPoints.put(contentsId, new Point(cellIndex, row));
        }
        
        // Evicts the cover whose line is farthest from the middle of the visible lines.
        @Override
        public void evictOne() {
            int firstLine = statusListener.getFirstVisiblePosition();
            int selectedLine = firstLine + statusListener.getVisibleCount()/2;
            // Starts at 0 and only a strictly larger distance wins, so a cover on the middle line
            // itself is never chosen, and if every cover sits there nothing is evicted; on ties
            // the first id met in map order stays chosen.
            int maxDiffLine = 0;
            String evictContentdId = null;
            for(String contentsId : coverPoints.keySet()) {
                Point coverPoint = coverPoints.get(contentsId);
                if(Math.abs(coverPoint.y - selectedLine) > maxDiffLine) {
                    maxDiffLine = Math.abs(coverPoint.y - selectedLine);
                    evictContentdId = contentsId;
                }
            }
            if(evictContentdId != null) {
                remove(evictContentdId);
                coverPoints.remove(evictContentdId);
            }
        }
    }

    public final Context context;
    public final LayoutInflater layoutInflater;
    public Bookshelf bookshelf;
    public final MGFileManager fileManager;
    public final MGPurchaseContentsManager purchaseManager;
    public final MGDownloadServiceManager downloadManager;
    public final GridCoverCache coverCache;

    /**
     * Cells per line; set by setBookshelf and then refreshed by getView from the line view's own
     * count.
     */
    public int columnCount;
    /**
     * Number of list rows reported by getCount, which is not the number of books.
     */
    public int rowCount;
    public int coverWidth;
    public int coverHeight;
    public float cellWidth;
    public float lineHeight;
    public float coverSpacing;
    public float coverTop;
    public BookGridStatusListener statusListener;
    public OnItemClickListener itemClickListener;
    public static final int SELECT_MODE_NONE = 0;
    /**
     * Any value other than SELECT_MODE_NONE makes a tap add the book to the shelf selection
     * instead of opening it.
     */
    public int selectionMode = SELECT_MODE_NONE;
    
    /**
     * Created on the constructing thread, so the posted cover binds run on that thread's looper.
     */
    public final Handler handler = new Handler();
    
    /**
     * Passed to Bookshelf.getBookInfo to choose between search results and the full shelf; also
     * decides whether the empty-search message can show.
     */
    public boolean searchActive = false;

    /**
     * Uptime in ms of the last scheduled cover bind; 0 means no spacing is pending, and
     * notifyDataSetChanged and destroy reset it to 0.
     */
    public long lastUpdateTime = 0;
    
    /**
     * Placeholder shown until a cover is cached; it is built in setBookshelf, so it is null before
     * that.
     */
    public Bitmap loadingBitmap = null;

    public BookGridAdapter(Context context, Bookshelf shelf, MGFileManager fileManager,
            MGPurchaseContentsManager purchaseManager,
            MGDownloadServiceManager downloadManager) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.bookshelf = shelf;
        this.fileManager = fileManager;
        this.purchaseManager = purchaseManager;
        this.downloadManager = downloadManager;
        coverCache = new GridCoverCache();
    }

    @Override
    public int getCount() {
        // One list item per shelf line; rowCount includes filler lines so that the grid fills the
        // screen.
        return rowCount;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public Object getItem(int position) {
        // Treats position as a book index, not a line index.
        return bookshelf.getBookInfo(position, searchActive);
    }
    
    @Override
    public View getView(int line, View view, ViewGroup parent) {
        
        BookGridLineView lineView;
        // A new line is sized to lineHeight, given the cell geometry and tracked by the base
        // adapter; a recycled view keeps that setup.
        if(view == null) {
            lineView = (BookGridLineView) layoutInflater.inflate(R.layout.shelf_book_gridline, null);
            lineView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)lineHeight));
            lineView.setup(cellWidth, coverTop, coverSpacing);
            trackView(lineView);
        } else {
            lineView = (BookGridLineView) view;
        }
        
        // The background depends on the line number and the shelf type, so it is set again on
        // every bind.
        lineView.setBackgroundResource(ShelfUtils.getShelfCoverColor(line, bookshelf.getShelfType()));
        
        lineView.setLine(line);
        // Temporary listener: while updateColumnCount removes cells, the observer tied to each
        // removed child is released and dropped. It is cleared right after, so later hierarchy
        // changes are not handled here.
        lineView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {}
            @Override
            public void onChildViewRemoved(View parent, View child) {
                BookItemObserver itemObserver = getItemObserver(child);
                if(itemObserver == null) {
                    return;
                }
                itemObserver.release();
                removeItemObserver(child);
            }});
        columnCount = lineView.updateColumnCount();
        lineView.setOnHierarchyChangeListener(null);
        
        // Every container without an observer gets one registered with the download manager, so
        // that cell can follow download progress.
        for(int i=0; i < columnCount; ++i) {
            View itemContainer = lineView.getItemContainer(i);
            
            if(this.getItemObserver(itemContainer) == null) {
                BookGridLineView.BookItemView itemView = lineView.getItemView(i);

                BookItemObserver itemObserver = new BookItemObserver(itemView, null, this.purchaseManager, this.downloadManager);
                this.downloadManager.addObserver(itemObserver);
                
                putItemObserver(itemContainer, itemObserver);
            }
        }
        
        final int bookCount = bookshelf.getSelectedCount();
        // The no-results message appears only on the first line of an empty search.
        lineView.setSearchResultNone(searchActive && line == 0 && bookCount == 0);
        for(int i=0; i < columnCount; ++i) {
            int position = line * columnCount + i;
            if(position >= bookCount) {
                lineView.setImageBitmap(i, null);
                lineView.setVisible(i, false);
                continue;
            }
            
            ShelfBookInfo shelfBookInfo = bookshelf.getBookInfo(position, searchActive);
            // A missing book info hides this cell and returns at once, so later cells of the line
            // keep whatever they showed before.
            if(shelfBookInfo == null) {
                lineView.setImageBitmap(i, null);
                lineView.setVisible(i, false);
                return lineView;
            }
            final String contentsId = shelfBookInfo.getContentId();

            ShelfBookInfo dbBookInfo = BookshelfDB.getShelfBookInfo(contentsId);
            // The title falls back to the series from ShelfUtils, which is written back to the DB
            // record so later binds find it; a single space is used when both are missing.
            String seriesTitle = dbBookInfo.getTitle();
            if(seriesTitle == null) {
                seriesTitle = ShelfUtils.getItemSeries(contentsId);
                dbBookInfo.setTitle(seriesTitle);
            }
            if(seriesTitle == null) {
                seriesTitle = " ";
            }
            final int stateFlag = ShelfUtils.getBookStateFlags(contentsId, bookshelf);
            // A missing or recycled cached bitmap is replaced by the placeholder, and a load is
            // queued only if the content manager knows the item. stateFlag goes in as the
            // request's position and is later handed to bind.
            Bitmap cover = coverCache.get(contentsId);
            BookItemObserver itemObserver = getItemObserver(lineView.getItemContainer(i));
            if(cover == null || cover.isRecycled()) {
                cover = loadingBitmap;
                final MGOnlineContentsListItem item = MGContentsManager.findItem(contentsId);
                if(item != null) {
                    loadCover(createCoverLoadRequest(lineView, itemObserver, line, i, item, stateFlag));
                }
            }
            lineView.setVisible(i, true);
            lineView.layoutItem(i);
            itemObserver.bind(contentsId, cover, BookshelfCoverViewRenderer.ViewType.GRID, stateFlag);
            lineView.setContentsId(i, contentsId);
            lineView.setSeriesTitle(i, seriesTitle);
            // Each bind sets a new listener. When not in selection mode and a listener is set, the
            // tap is forwarded; in every other case a book that canDownloadForShelf accepts is
            // added to the shelf and the whole grid is redrawn.
            lineView.setOnItemClickListener(i, new BookGridLineView.OnItemClickListener() {
                @Override
                public void onItemClick(String contentsId, View view) {
                    if(isSelectionMode() == false && itemClickListener != null) {
                        itemClickListener.onContentsClick(contentsId);
                    } else {
                        if (ShelfUtils.canDownloadForShelf(contentsId, getSelectionMode())) {
                            bookshelf.addBook(contentsId);
                            notifyDataSetChanged();
                        }
                    }
                }});
        }
        
        return lineView;
    }
    
    public int getSelectionMode() {
        return selectionMode;
    }
    
    public boolean isSelectionMode() {
        return selectionMode != SELECT_MODE_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        // Clears handler messages with code 0 and resets the bind spacing before the base adapter
        // redraws.
        resumeCoverLoads();
        handler.removeMessages(0);
        synchronized (this) {
            lastUpdateTime = 0;
        }
        pauseCoverLoads();
        super.notifyDataSetChanged();
    }

    public void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
        // Leaving selection mode empties the shelf's selection.
        if(isSelectionMode() == false) {
            bookshelf.clearBooks();
        }
    }
    
    @Override
    public void destroy() {
        // Same reset as in notifyDataSetChanged, done before the base class tears down.
        handler.removeMessages(0);
        synchronized (this) {
            lastUpdateTime = 0;
        }
        
        super.destroy();
    }
    
    public void setSearchActive(boolean activate) {
        this.searchActive = activate;
    }
    
    public void evictCover(String contentsId) {
        // Removes the cached bitmap, so the next bind of this id shows the placeholder and queues
        // a fresh load if the item is known.
        coverCache.remove(contentsId);
    }
    
    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setStatusListener(BookGridStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Must run before the grid is shown, since it sets every size field as well as columnCount and
     * rowCount.
     */
    public void setBookshelf(Bookshelf shelf) {
        this.bookshelf = shelf;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final int windowWidth = wm.getDefaultDisplay().getWidth();
        final int windowHeight = wm.getDefaultDisplay().getHeight();
        final Resources r = context.getResources();
        ShelfConfig.CoverParams coverParams = ShelfConfig.computeCoverParams(context);
        final int shadowSize = r.getDimensionPixelSize(R.dimen.cover_shadow_size);
        final int margin = r.getDimensionPixelSize(R.dimen.shelf_cover_grid_margin_left);

        coverHeight = coverParams.coverHeight;
        coverWidth = coverParams.coverWidth;
        coverSpacing = coverParams.gridSpacing;
        coverTop = coverHeight + shadowSize + r.getDimensionPixelSize(R.dimen.shelf_cover_grid_margin_top);
        // A cell is the left margin plus the cover plus the shadow on both sides.
        cellWidth = margin + coverWidth + shadowSize*2;
        lineHeight = ShelfUtils.calcCoverGridWidth(context, coverHeight, coverParams.heightDiff);
        // Example: width 1080, margin 20, cover 200 and shadow 10 give a cellWidth of 240, and
        // (1080 - 20) / 240 = 4.4, truncated to 4 columns.
        columnCount = (int) (((float)windowWidth - margin)/ cellWidth);
        final int cellCount = bookshelf.getSelectedCount();
        rowCount = Math.max(cellCount/columnCount, (int) Math.ceil(windowHeight / lineHeight));
        rowCount += cellCount % columnCount == 0 ? 0 : 1;

        // Cells that fit on screen, e.g. 1920 / 400 * 4 = 19.2, truncated to 19; queued loads are
        // capped at twice that (38) and the cache at three times (57).
        final int visibleCount = (int) ((windowHeight / lineHeight) * columnCount);
        cancelCoverLoad(visibleCount * 2);
        coverCache.setMaxSize(visibleCount * 3);
        // The placeholder is decoded at a sample size for twice the larger cover side, then scaled
        // to exactly the cover size.
        int size = (coverHeight > coverWidth) ? coverHeight * 2 : coverWidth * 2;
        Bitmap loading = BitmapUtils.decodeSampledStream(
                context.getResources().openRawResource(R.drawable.loading),
                context.getResources().openRawResource(R.drawable.loading), size);
        loadingBitmap = BitmapUtils.scaleBitmap(
                BitmapUtils.ScaleType.SCALE_MATCH,
                loading,
                coverWidth,
                coverHeight,
                true);
    }
    
    /**
     * Three checks, all needed because loads finish later: the shelf has not been swapped
     * (compared by UUID), the line view has not been reused for another row, and the row is still
     * visible.
     */
    public final boolean isCoverValid(int row, BookGridLineView lineView, Bookshelf bookshelf) {
        if(!bookshelf.getUuidString().equals(this.bookshelf.getUuidString())) {
            return false;
        }
        if(lineView.getLine() != row) {
            return false;
        }
        if(!statusListener.isPositionVisible(row)) {
            return false;
        }
        return true;
    }

    public final ShelfUtils.CoverLoadRequest createCoverLoadRequest(final BookGridLineView lineView,
            final BookItemObserver itemObserver, final int row,
            final int cellIndex, final MGOnlineContentsListItem item, final int position) {
        // Captures the shelf active now, so the delayed bind can detect a later swap.
        final Bookshelf bookshelf = this.bookshelf;
        return new ShelfUtils.CoverLoadRequest(item.contentsId, row, cellIndex, new Runnable() {
            public void run() {
                // Does nothing when isRunning() reports true.
                if(isRunning()) {
                    return;
                }
                // Only one observer per content id is kept; the earlier one is detached from its
                // item before the new one takes its place.
                CoverLoadingObserver previousObserver = (CoverLoadingObserver) getContentObserver(item.contentsId);
                if(previousObserver != null) {
                    previousObserver.item.removeCoverObserver(previousObserver);
                }

                final CoverLoadingObserver observer = new CoverLoadingObserver(item, lineView, row, itemObserver, cellIndex, position);
                // When addCoverObserver returns true, nothing more happens here and the observer
                // stays registered. Otherwise, if the cover file is absent, the item fetches it
                // and the observer's update queues this request again.
                boolean containCover = item.addCoverObserver(observer);
                putContentObserver(item.contentsId, observer);

                if(containCover) {
                } else {
                    if (CoverUtils.coverExists(item.contentsId, fileManager) == false) {
                        item.getCoverBitmap(true);
                    } else {
                        // The cover file is read directly here, so the observer is detached first
                        // and cannot start a second load.
                        item.removeCoverObserver(observer);
                        removeContentObserver(item.contentsId);
                        Bitmap origCover = CoverUtils.loadLargeBitmap(item.getContentsId(), fileManager);
                        // An unreadable file leaves the placeholder in place.
                        if(origCover == null) {
                            return;
                        }
                        final Bitmap scaledCover = BitmapUtils.scaleBitmap(BitmapUtils.ScaleType.SCALE_MATCH, origCover, coverWidth, coverHeight, true);
                        // The cover is cached before the validity check, so it is reused when the
                        // row comes back even if the bind below is skipped.
                        coverCache.putCover(item.getContentsId(), scaledCover, row, cellIndex);
                        // Space cover updates at least 200 ms apart on the UI thread.
                        synchronized (BookGridAdapter.this) {
                            // Each bind gets its own slot 200 ms after the previous one and never
                            // earlier than now + 200. For example, at uptime 5000 with
                            // lastUpdateTime 0, the slots are 5200, 5400 and 5600.
                            lastUpdateTime += 200;
                            if(lastUpdateTime < SystemClock.uptimeMillis()) {
                                lastUpdateTime = SystemClock.uptimeMillis() + 200;
                            }
                            // postAtTime uses the uptime clock, which matches
                            // SystemClock.uptimeMillis above.
                            handler.postAtTime(
                                    new Runnable() {
                                        public void run() {
                                            if(isRunning()) {
                                                return;
                                            }
                                            if(!isCoverValid(row, lineView, bookshelf)) {
                                                synchronized (BookGridAdapter.this) {
                                                    // A skipped bind gives back its slot, so later binds
                                                    // are pulled 200 ms earlier.
                                                    lastUpdateTime -= 200;
                                                }
                                                return;
                                            }

                                            itemObserver.bind(item.contentsId, scaledCover, BookshelfCoverViewRenderer.ViewType.GRID, position);
                                        }},
                                    lastUpdateTime
                              );
                        }
                    }
                }
                
            }});
    }

    @Override
    public boolean shouldLoadCover(int position) {
        // Limits loading to cells that the status listener reports as visible.
        return statusListener.isPositionVisible(position);
    }

    @Override
    public void recycleData() {
        // Drops all cached covers; visible cells show the placeholder and load again when their
        // rows are next bound.
        coverCache.clear();
    }
}
