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
    public ArrayList<String> bookIds;
    public final ArrayList<String> selectedIds;
    public ArrayList<String> savedIds;
    public ArrayList<String> searchResultIds;
    public final ArrayList<String> addedIds;
    
    /**
     * Copy constructor that gives each list its own copy, so changes to the copy never reach the
     * source. A null list stays null.
     */
    public ShelfBookInfoArray(ShelfBookInfoArray shelfbookinfoarray) {
        ArrayList arraylist;
        if (shelfbookinfoarray.bookIds != null) {
            arraylist = new ArrayList(shelfbookinfoarray.bookIds);
        } else {
            arraylist = null;
        }
        bookIds = arraylist;
        if (shelfbookinfoarray.searchResultIds != null) {
            arraylist = new ArrayList(shelfbookinfoarray.searchResultIds);
        } else {
            arraylist = null;
        }
        searchResultIds = arraylist;
        if (shelfbookinfoarray.selectedIds != null) {
            arraylist = new ArrayList(shelfbookinfoarray.selectedIds);
        } else {
            arraylist = null;
        }
        selectedIds = arraylist;
        if (shelfbookinfoarray.savedIds != null) {
            arraylist = new ArrayList(shelfbookinfoarray.savedIds);
        } else {
            arraylist = null;
        }
        savedIds = arraylist;
        if (shelfbookinfoarray.addedIds != null) {
            arraylist = new ArrayList(shelfbookinfoarray.addedIds);
        } else {
            arraylist = null;
        }
        addedIds = arraylist;
    }
    
    /**
     * The given list is kept as is, not copied, so the caller and this object share it.
     */
    public ShelfBookInfoArray(ArrayList<String> arraylist) {
        bookIds = arraylist;
        selectedIds = new ArrayList();
        savedIds = new ArrayList();
        addedIds = new ArrayList();
    }
    
    public ShelfBookInfo getBookInfo(int i) {
        // An index at or past the end gives null, but a negative index still throws.
        if (bookIds != null && bookIds.size() > i) {
            return BookshelfDB.getShelfBookInfo((String)bookIds.get(i));
        } else {
            return null;
        }
    }
    
    public ShelfBookInfo getSearchBookInfo(int i) {
        if (searchResultIds != null && searchResultIds.size() > i) {
            return BookshelfDB.getShelfBookInfo((String)searchResultIds.get(i));
        } else {
            return null;
        }
    }
    
    public int getSelectedCount() {
        // Counts selections even when the selected ids are no longer in bookIds.
        return selectedIds.size();
    }
    
    public List<String> getAddedIds() {
        return addedIds;
    }
    
    public int getBookCount() {
        return bookIds.size();
    }
    
    /**
     * While a search is active, only the matching items are counted.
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
    
    public boolean isSelected(String s) {
        return selectedIds.contains(s);
    }
    
    public boolean isEmptyShelf() {
        // Empty only when nothing is hidden in savedIds either, because switchContent may have
        // moved every id there.
        return bookIds.isEmpty() && savedIds.isEmpty();
    }
    
    /**
     * Removes one matching entry per selected id, then drops the selection. The result is always
     * true.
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

    public void toggleSelection(String s) {
        if (selectedIds.contains(s)) {
        	selectedIds.remove(s);
        } else {
        	selectedIds.add(s);
        }
    }
    
    public ArrayList<String> getSelectedIds() {
        return selectedIds;
    }
    
    public void selectBook(String s) {
        if (!selectedIds.contains(s)) {
        	selectedIds.add(s);
        }
    }
    
    /**
     * When flag is false, the id is kept only while a filter is active, meaning savedIds is not
     * empty, so it comes back when the filter is undone.
     */
    public void addBook(String s, boolean flag) {
        if (flag) {
        	bookIds.add(s);
        } else if (!savedIds.isEmpty()) {
            savedIds.add(s);
        }
    }
    
    public void addBooks(List<String> list) {
        // Newly added books also become selected. Nothing here stops duplicates.
        addedIds.addAll(list);
        selectedIds.addAll(list);
    }
    
    public void replaceIds(ArrayList<String> arraylist, boolean flag) {
        // The old selection is copied first, because the list is cleared on the next lines.
        ArrayList arraylist1 = (ArrayList)selectedIds.clone();
        // The old list is cleared before it is replaced, so anyone still holding it sees it empty.
        bookIds.clear();
        bookIds = arraylist;
        selectedIds.clear();
        savedIds.clear();
        // Old ids are selected again even if they are missing from the new list.
        if (flag) {
            // keep the previous selection
            String s;
            for (Iterator iterator = arraylist1.iterator(); iterator.hasNext(); selectBook(s)) {
                s = (String)iterator.next();
            }

        }
        // Old search results refer to the old ids, so they are dropped.
        if (searchResultIds != null) {
            searchResultIds.clear();
            searchResultIds = null;
        }
    }
    
    public void search(String s, Object obj) {
    	
    	// Any earlier result is cleared first, so an empty query brings back the unfiltered view.
    	if (searchResultIds != null) {
            searchResultIds.clear();
            searchResultIds = null;
        }
    	
        if (s == null || s.length() == 0)
            return;

        searchResultIds = new ArrayList();
    	String s1 = s.toLowerCase();
        Iterator iterator = bookIds.iterator();
        while (iterator.hasNext()) {
            String s2;
            
            // obj is the running search task; stop once it is cancelled
            if (obj == null || !((AsyncTask)obj).isCancelled()) {
                s2 = (String)iterator.next();
            }
            else {
            	return;
            }
                  
            MGOnlineContentsListItem contentslistitem = BookshelfDB.getContentsItem(s2);
            // The query is lower-cased once here and not again for each item.
            if (SearchUtils.matchesSearch(10, s1, contentslistitem)) {
                searchResultIds.add(s2);
            }
        }
    }
    
    public void sortBooks(Bookshelf.SortType sorttype, Bookshelf.SortOrder sortorder) {
    	
    	// Sort types with no case here leave the order unchanged, and they still count as DESC
    	// below.
    	switch (sorttype) {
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
    	Bookshelf.SortOrder default_sortorder;    	
        switch (sorttype) {
        case SERIES:
        case SERIES_SHELF_TITLE_HURIGANA:
        	default_sortorder = Bookshelf.SortOrder.ASC;
        	break;
    	default:
    		default_sortorder = Bookshelf.SortOrder.DESC;
    		break;
        }

        // The reversed list is a new object, so any reference held to the old bookIds list becomes
        // stale.
        if (sortorder != default_sortorder) {
            bookIds = new ArrayList(Lists.reverse(bookIds));
        }
            
    }
    
    public void switchContent(boolean flag, boolean flag1, ArrayList<ContentsInfo> arraylist) {
        // flag turns the filter on, but only if it is not already on. flag1 swaps the shown and
        // saved lists back.
        if (flag && savedIds.isEmpty()) {
            // keep all ids aside and show only the matching ones
        	savedIds = new ArrayList(bookIds);
            bookIds.clear();
            // Without series shelf info, only content that is downloaded or still downloading is
            // kept.
            if ((ShelfState.currentShelfType != Bookshelf.ShelfType.SERIES_SHELF) || arraylist == null) {
                for (String s : savedIds) {
                    MGOnlineContentsListItem contentslistitem = BookshelfDB.getContentsItem(s);
                    if (contentslistitem == null) {
                        LogHelper.logWithValue("ShelfBookInfoArray:switchContent() item is null : cid = ", s, "PUBLIS");
                    } else if (contentslistitem.isPurchasedAndDownloaded() || contentslistitem.isProgressiveDownloading()) {
                        bookIds.add(s);
                    }
                }

            } else {
                // On the series shelf, an id is kept when its book key matches the artist of some
                // listed content. The break stops it being added twice.
                for (String s1 : savedIds) {
                    for (ContentsInfo contentsinfo : arraylist) {
                        MGOnlineContentsListItem contentslistitem1 = BookshelfDB.getContentsItem(contentsinfo.contentId);
                        if (contentslistitem1 == null) {
                            LogHelper.logWithValue("ShelfBookInfoArray:switchContent() item is null : cid = ", s1, "PUBLIS");
                        } else if (BookshelfDB.getBookKey(s1).equals(contentslistitem1.getArtist())) {
                            bookIds.add(s1);
                            break;
                        }
                    }
                }
            }
        } else if (flag1) {
            // Swaps the two lists. After filtering, this brings back the full list and keeps the
            // filtered one in savedIds.
            ArrayList arraylist1 = new ArrayList(bookIds);
            bookIds.clear();
            bookIds.addAll(savedIds);
            savedIds.clear();
            savedIds.addAll(arraylist1);
        }
    }
}
