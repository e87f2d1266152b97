/*
 * Keeps the ordered content ids a shelf shows, along with the selected ids, the ids a filter sets
 * aside, the ids of a search result and ids added in bulk. Book details are looked up in
 * BookshelfDB by id only when asked for, so the lists hold only strings. Filtering moves every
 * shown id into savedIds and puts the matching ones back in bookIds, and a restore swaps the two
 * lists. A search builds searchResultIds from bookIds, which getDisplayCount then prefers, and
 * replaceIds drops both the search and the filter state.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import app.common.util.log.LogHelper;

import android.os.AsyncTask;

import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.util.SearchUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ShelfBookInfoArray {
    /**
     * Ids shown on the shelf in display order; replaceIds and a reversing sortBooks assign a new
     * list here, so a reference taken earlier stops tracking later changes.
     */
    public ArrayList<String> bookIds;
    public final ArrayList<String> selectedIds;
    /**
     * switchContent fills this with every shown id when filtering starts, a restore swaps its
     * contents with bookIds, and replaceIds empties it.
     */
    public ArrayList<String> savedIds;
    /**
     * Null when no search is in effect; otherwise the ids from bookIds that matched the last
     * query, kept in bookIds order.
     */
    public ArrayList<String> searchResultIds;
    /**
     * Within this class only addBooks appends to this list, and nothing here clears it.
     */
    public final ArrayList<String> addedIds;
    
    /**
     * Each list is copied, so this object and the source can change their lists independently
     * while sharing the id strings; a null list in the source stays null here.
     */
    public ShelfBookInfoArray(ShelfBookInfoArray source) {
        ArrayList copy;
        if (source.bookIds != null) {
            copy = new ArrayList(source.bookIds);
        } else {
            copy = null;
        }
        bookIds = copy;
        if (source.searchResultIds != null) {
            copy = new ArrayList(source.searchResultIds);
        } else {
            copy = null;
        }
        searchResultIds = copy;
        if (source.selectedIds != null) {
            copy = new ArrayList(source.selectedIds);
        } else {
            copy = null;
        }
        selectedIds = copy;
        if (source.savedIds != null) {
            copy = new ArrayList(source.savedIds);
        } else {
            copy = null;
        }
        savedIds = copy;
        if (source.addedIds != null) {
            copy = new ArrayList(source.addedIds);
        } else {
            copy = null;
        }
        addedIds = copy;
    }
    
    /**
     * The given list itself becomes bookIds, not a copy, so changes made through this object show
     * in the caller's list until it is replaced; the other lists start empty and searchResultIds
     * stays null.
     */
    public ShelfBookInfoArray(ArrayList<String> ids) {
        bookIds = ids;
        selectedIds = new ArrayList();
        savedIds = new ArrayList();
        addedIds = new ArrayList();
    }
    
    /**
     * For an index at or past the end, or a null list, this returns null without a database
     * lookup.
     */
    public ShelfBookInfo getBookInfo(int index) {
        if (bookIds != null && bookIds.size() > index) {
            return BookshelfDB.getShelfBookInfo((String)bookIds.get(index));
        } else {
            return null;
        }
    }
    
    /**
     * Same as getBookInfo but indexes the search result, so it returns null whenever no search is
     * in effect.
     */
    public ShelfBookInfo getSearchBookInfo(int index) {
        if (searchResultIds != null && searchResultIds.size() > index) {
            return BookshelfDB.getShelfBookInfo((String)searchResultIds.get(index));
        } else {
            return null;
        }
    }
    
    public int getSelectedCount() {
        return selectedIds.size();
    }
    
    public List<String> getAddedIds() {
        return addedIds;
    }
    
    public int getBookCount() {
        return bookIds.size();
    }
    
    /**
     * While a search is in effect its size counts even if it matched nothing, giving 0; otherwise
     * this is the full shown list size.
     */
    public int getDisplayCount() {
        if (searchResultIds == null) {
            return bookIds.size();
        } else {
            return searchResultIds.size();
        }
    }
    
    public ArrayList<String> getBookIds() {
        return bookIds;
    }
    
    public boolean isSelected(String id) {
        return selectedIds.contains(id);
    }
    
    /**
     * A filter that hides every book leaves savedIds non-empty, so that shelf does not count as
     * empty.
     */
    public boolean isEmptyShelf() {
        return bookIds.isEmpty() && savedIds.isEmpty();
    }
    
    /**
     * Removes each selected id from the shown list and then clears the selection; savedIds and
     * searchResultIds are left unchanged, and the result is always true.
     */
    public boolean removeSelectedBooks()
    {
    	Iterator iterator = selectedIds.iterator();
    	
    	while (iterator.hasNext()) {
    		bookIds.remove((String)iterator.next());
    	}
        selectedIds.clear();
       	return true;
    }
  
    public void clearSelection()
    {
    	selectedIds.clear();
    }

    /**
     * Flips whether id is selected, so calling it twice with the same id leaves the selection as
     * it was.
     */
    public void toggleSelection(String id) {
        if (selectedIds.contains(id)) {
        	selectedIds.remove(id);
        } else {
        	selectedIds.add(id);
        }
    }
    
    public ArrayList<String> getSelectedIds() {
        return selectedIds;
    }
    
    /**
     * Adding only when absent keeps the selection free of duplicates; addBooks appends without
     * this check.
     */
    public void selectBook(String id) {
        if (!selectedIds.contains(id)) {
        	selectedIds.add(id);
        }
    }
    
    /**
     * When shown is false, the id is kept only while a filter is active, meaning savedIds is not
     * empty, so it comes back when the filter is undone.
     */
    public void addBook(String id, boolean shown) {
        if (shown) {
        	bookIds.add(id);
        } else if (!savedIds.isEmpty()) {
            savedIds.add(id);
        }
    }
    
    /**
     * Every id goes into both the added list and the selection; nothing here puts them in bookIds.
     */
    public void addBooks(List<String> list) {
        addedIds.addAll(list);
        selectedIds.addAll(list);
    }
    
    public void replaceIds(ArrayList<String> ids, boolean keepSelection) {
        // The selection is cloned first because it is cleared below and then rebuilt from this
        // copy.
        ArrayList previousSelection = (ArrayList)selectedIds.clone();
        // The old list object is emptied before the reference moves to ids, so a list handed in
        // earlier through the constructor ends up empty too.
        bookIds.clear();
        bookIds = ids;
        selectedIds.clear();
        savedIds.clear();
        // Restored ids go back through selectBook even when they are not in the new list, so they
        // stay selected.
        if (keepSelection) {
            // keep the previous selection
            String id;
            for (Iterator iterator = previousSelection.iterator(); iterator.hasNext(); selectBook(id)) {
                id = (String)iterator.next();
            }

        }
        // An existing search result was built from the old list, so it is dropped and
        // getDisplayCount falls back to bookIds.
        if (searchResultIds != null) {
            searchResultIds.clear();
            searchResultIds = null;
        }
    }
    
    /**
     * Rebuilds searchResultIds from the ids in bookIds whose contents item matches the lowercased
     * query. A null or empty query leaves searchResultIds null, which means no search is in effect
     * and the full shelf is displayed.
     */
    public void search(String query, Object task) {
    	
    	if (searchResultIds != null) {
            searchResultIds.clear();
            searchResultIds = null;
        }
    	
        if (query == null || query.length() == 0)
            return;

        searchResultIds = new ArrayList();
    	String lowerQuery = query.toLowerCase();
        Iterator iterator = bookIds.iterator();
        while (iterator.hasNext()) {
            String id;
            
            // task is the running search task; stop once it is cancelled
            if (task == null || !((AsyncTask)task).isCancelled()) {
                id = (String)iterator.next();
            }
            else {
            	// Returning here leaves searchResultIds holding only the matches found before
            	// cancellation.
            	return;
            }
                  
            MGOnlineContentsListItem item = BookshelfDB.getContentsItem(id);
            if (SearchUtils.matchesSearch(10, lowerQuery, item)) {
                searchResultIds.add(id);
            }
        }
    }
    
    /**
     * Sorts bookIds in place with a comparator chosen by sortType, then reverses it when sortOrder
     * differs from that comparator's order. For example, AUTHOR with ASC sorts with
     * orderByGenreAndTitle, whose order counts as DESC, so the list is reversed. A sort type not
     * listed keeps its order but can still be reversed.
     */
    public void sortBooks(Bookshelf.SortType sortType, Bookshelf.SortOrder sortOrder) {
    	
    	switch (sortType) {
    	case LAST_OPEN_DATE:
    		Collections.sort(bookIds, ShelfUtils.orderByDateAndTitle);
    		break;
    	case SERIES_SHELF_LAST_OPEN_DATE:
    	case PURCHASED_DATE:
    	case SERIES_SHELF_PURCHASED_DATE:
            // the purchase date the user's contents list gives (newest first), then the title
            Collections.sort(bookIds, ShelfUtils.orderByAltDateAndTitle);
    		break;
    	case SERIES:
            // series reading, then volume, then title reading
    		Collections.sort(bookIds, ShelfUtils.orderByContentStatus);
    		break;
    	case SERIES_SHELF_TITLE_HURIGANA:
    		Collections.sort(bookIds, ShelfUtils.orderByItemAuthor);
    		break;
    	case SERIAL_VOLUME:
    		Collections.sort(bookIds, ShelfUtils.orderByDateEAndAuthor);
    		break;
    	case GENRE:
    		Collections.sort(bookIds, ShelfUtils.orderByDateFAndAuthor);
    		break;
    	case AUTHOR:
    		Collections.sort(bookIds, ShelfUtils.orderByGenreAndTitle);
    		break;
    	case SERIES_SHELF_AUTHOR:
    		Collections.sort(bookIds, ShelfUtils.orderByGenreAndAuthor);
    		break;
    	default:
    		break;
    	}
    	 
    	// order the comparators above produce; the list is reversed when another order is requested
    	Bookshelf.SortOrder defaultSortOrder;    	
        switch (sortType) {
        case SERIES:
        case SERIES_SHELF_TITLE_HURIGANA:
        	defaultSortOrder = Bookshelf.SortOrder.ASC;
        	break;
    	default:
    		defaultSortOrder = Bookshelf.SortOrder.DESC;
    		break;
        }

        if (sortOrder != defaultSortOrder) {
            // Lists.reverse returns a view of the original list, so it is copied into a new
            // ArrayList that no longer shares storage with the old bookIds.
            bookIds = new ArrayList(Lists.reverse(bookIds));
        }
            
    }
    
    /**
     * When filter is true but savedIds already holds ids, the first branch is skipped and the call
     * falls through to the restore check.
     */
    public void switchContent(boolean filter, boolean restore, ArrayList<ContentsInfo> seriesContents) {
        // filter turns the filter on, but only if it is not already on. restore swaps the shown and
        // saved lists back.
        if (filter && savedIds.isEmpty()) {
            // keep all ids aside and show only the matching ones
        	savedIds = new ArrayList(bookIds);
            // Cleared in place, so bookIds keeps the same object and the matching ids go back into
            // it in their saved order.
            bookIds.clear();
            // Outside a series shelf, or without series contents, an id is kept when its item is
            // purchased and downloaded or is still downloading progressively; ids with no item are
            // logged and dropped.
            if ((ShelfState.currentShelfType != Bookshelf.ShelfType.SERIES_SHELF) || seriesContents == null) {
                for (String id : savedIds) {
                    MGOnlineContentsListItem item = BookshelfDB.getContentsItem(id);
                    if (item == null) {
                        LogHelper.logWithValue("ShelfBookInfoArray:switchContent() item is null : cid = ", id, "PUBLIS");
                    } else if (item.isPurchasedAndDownloaded() || item.isProgressiveDownloading()) {
                        bookIds.add(id);
                    }
                }

            } else {
                // On a series shelf, an id is kept when its book key equals the artist of any
                // series content item, and the break ensures each id is added at most once. Every
                // id looks up all series items again.
                for (String id : savedIds) {
                    for (ContentsInfo contentsinfo : seriesContents) {
                        MGOnlineContentsListItem item = BookshelfDB.getContentsItem(contentsinfo.contentId);
                        if (item == null) {
                            LogHelper.logWithValue("ShelfBookInfoArray:switchContent() item is null : cid = ", id, "PUBLIS");
                        } else if (BookshelfDB.getBookKey(id).equals(item.getArtist())) {
                            bookIds.add(id);
                            break;
                        }
                    }
                }
            }
        } else if (restore) {
            // The shown ids are copied first because both lists are swapped through clear and
            // addAll on the same objects. Example: shown [a] with saved [a, b] become shown [a, b]
            // with saved [a].
            ArrayList shownIds = new ArrayList(bookIds);
            bookIds.clear();
            bookIds.addAll(savedIds);
            savedIds.clear();
            savedIds.addAll(shownIds);
        }
    }
}
