/*
 * Keeps content list items in several maps that can stand in for one another: a total map, an
 * optional saved snapshot, an optional temp copy of that snapshot, pending and prefetched maps,
 * and a 12-entry LRU cache. All the Map interface methods go through getActiveItems, which picks
 * temp when both saved and temp exist, saved when only saved exists, and total otherwise. So
 * backupTotalToSaved or reloadTotalFromSaved switches every Map call onto the snapshot, and
 * clearSavedItems or restoreTotalFromSaved switches it back to total. Single items can be copied
 * or moved into the snapshot from the LRU cache, the prefetched map or the pending map.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.util.Log;

import androidx.collection.LruCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OnlineContentsItemCache implements Map<String, MGOnlineContentsListItem> {
    /**
     * Callback given direct access to the total map and the saved map; the saved argument is null
     * whenever no snapshot exists.
     */
    public interface CacheOperator {
        void apply(Map<String, MGOnlineContentsListItem> totalOnlineContentsItemList,
                   Map<String, MGOnlineContentsListItem> savedOnlineContentsItemList);
    }

    /**
     * LruCache counts each entry as size 1 by default, so at most 12 items stay cached and the
     * least recently used one is evicted first.
     */
    private static final int CACHE_SIZE = 12;

    public final Map<String, MGOnlineContentsListItem> mTotalOnlineContentsItemList;
    public final LruCache<String, MGOnlineContentsListItem> mCachedOnlineContents;
    public final Map<String, MGOnlineContentsListItem> mPendingOnlineContentsItemList;
    public final Map<String, MGOnlineContentsListItem> mPrefetchedOnlineContentsItemList;
    /**
     * A null reference means there is no temp copy; volatile makes a reassignment visible to other
     * threads, but the HashMap it points to has no locking of its own.
     */
    public volatile Map<String, MGOnlineContentsListItem> mTempOnlineContentsItemList = null;
    /**
     * A null reference means there is no snapshot, and getActiveItems then falls back to the total
     * map.
     */
    public volatile Map<String, MGOnlineContentsListItem> mSavedOnlineContentsItemList = null;


    public OnlineContentsItemCache() {
        mTotalOnlineContentsItemList = new HashMap<>();
        mCachedOnlineContents = new LruCache<>(CACHE_SIZE);
        mPendingOnlineContentsItemList = new HashMap<>();
        mPrefetchedOnlineContentsItemList = new HashMap<>();
    }

    public void applyToMaps(CacheOperator cacheOperator) {
        // The saved map is passed as it is, so an operator must expect null.
        cacheOperator.apply(mTotalOnlineContentsItemList, mSavedOnlineContentsItemList);
    }

    //キーにはitemのcontentsIdを使う
    public MGOnlineContentsListItem putTotalItem(String key, MGOnlineContentsListItem item, boolean needBackup) {
        // Returns the item that was stored under the same contentsId before, or null if there was
        // none.
        MGOnlineContentsListItem copyItem = mTotalOnlineContentsItemList.put(item.contentsId, item);
        // The snapshot only gains ids it does not already have, so an entry taken at backup time
        // is never overwritten here.
        if(needBackup && mSavedOnlineContentsItemList != null && !mSavedOnlineContentsItemList.containsKey(item.contentsId)){
            mSavedOnlineContentsItemList.put(item.contentsId, item);
        }
        return copyItem;
    }

    /**
     * Copies references only, so the snapshot and the total map share the same item objects.
     */
    public void backupTotalToSaved() {
        if (mSavedOnlineContentsItemList == null) {
            mSavedOnlineContentsItemList = new HashMap<>();
        } else {
            mSavedOnlineContentsItemList.clear();
        }
        mSavedOnlineContentsItemList.putAll(mTotalOnlineContentsItemList);
    }

    public void reloadTotalFromSaved() {
        // Snapshots the current totals first, so the loop below rebuilds total from the latest
        // state.
        backupTotalToSaved();
        mTotalOnlineContentsItemList.clear();

        // Total gets a copy of each item while saved keeps the originals, so later edits to total
        // leave the snapshot alone. For example, total {A→a} ends as saved {A→a} and total {A→copy
        // of a}.
        for (String key : mSavedOnlineContentsItemList.keySet()) {
            MGOnlineContentsListItem item = mSavedOnlineContentsItemList.get(key);
            mTotalOnlineContentsItemList.put(key, new MGOnlineContentsListItem(item));
        }
    }

    public void clearTotalItems(){
        mTotalOnlineContentsItemList.clear();
    }

    public void clearSavedItems(){
        // Dropping the snapshot makes getActiveItems return total again, even if a temp map is
        // still set.
        mSavedOnlineContentsItemList = null;
    }


    public Set<String> getPrefetchedKeys() {
        return mPrefetchedOnlineContentsItemList.keySet();
    }

    public void prepareTempCache() {
        if (mSavedOnlineContentsItemList == null) {
            Log.e("PUBLIS", "OnlineContentsItemCache:prepareTempCacheFromSavedList mSavedOnlineContentsItemList is null");
            return ;
        }
        // Temp is a shallow copy: adding or removing keys leaves saved unchanged, but the item
        // objects are shared.
        mTempOnlineContentsItemList = new HashMap<>(mSavedOnlineContentsItemList);
    }

    public void clearTempItems() {
        mTempOnlineContentsItemList = null;
    }

    public MGOnlineContentsListItem putTempItem(String key, MGOnlineContentsListItem item) {
        if (mTempOnlineContentsItemList == null) {
            Log.e("PUBLIS", "OnlineContentsItemCache:putTempCacheItem mTempOnlineContentsItemList is null");
            return null;
        }
        // Returns null both when there is no temp map and when the key was new.
        return mTempOnlineContentsItemList.put(key, item);
    }

    public void restoreTotalFromSaved(){
        try {
            // With a null or empty snapshot, total keeps its contents; the finally block still
            // drops the snapshot.
            if (mSavedOnlineContentsItemList == null || mSavedOnlineContentsItemList.isEmpty()) {
                // 保存したデータが無ければtotalはクリアしない
                return;
            }

            mTotalOnlineContentsItemList.clear();
            mTotalOnlineContentsItemList.putAll(mSavedOnlineContentsItemList);
        }finally {
            // Runs on every path, so after this call the active map is always total.
            clearSavedItems();
        }
    }

    public void copyCachedToSaved(String key) {
        MGOnlineContentsListItem item = mCachedOnlineContents.get(key);
        // Growth stops at 10000 entries, but an existing key can still be replaced because that
        // adds nothing. The item stays in the LRU cache, and get marks it as recently used.
        if (item != null && mSavedOnlineContentsItemList != null && (mSavedOnlineContentsItemList.size() < 10000 || mSavedOnlineContentsItemList.containsKey(key))) {
            mSavedOnlineContentsItemList.put(key, item);
        }
    }

    public void moveCachedToSaved(String key) {
        MGOnlineContentsListItem item = mPrefetchedOnlineContentsItemList.get(key);
        // Reads from the prefetched map and removes the item there only after it has gone into the
        // snapshot. With no snapshot, or a full snapshot, the item stays where it is.
        if (item != null && mSavedOnlineContentsItemList != null && (mSavedOnlineContentsItemList.size() < 10000 || mSavedOnlineContentsItemList.containsKey(key))) {
            mSavedOnlineContentsItemList.put(key, item);
            mPrefetchedOnlineContentsItemList.remove(key);
        }
    }

    public void movePendingToSaved(String key) {
        MGOnlineContentsListItem item = mPendingOnlineContentsItemList.get(key);
        // Same rule as above for the pending map: the item leaves pending only when the put into
        // saved happens.
        if (item != null && mSavedOnlineContentsItemList != null && (mSavedOnlineContentsItemList.size() < 10000 || mSavedOnlineContentsItemList.containsKey(key))) {
            mSavedOnlineContentsItemList.put(key, item);
            mPendingOnlineContentsItemList.remove(key);
        }
    }

    public MGOnlineContentsListItem putPendingItem(String key, MGOnlineContentsListItem item) {
        return mPendingOnlineContentsItemList.put(key, item);
    }

    public boolean hasSavedItems() {
        return mSavedOnlineContentsItemList != null;
    }

    public MGOnlineContentsListItem getTotalItem(Object key) {
        return mTotalOnlineContentsItemList.get(key);
    }

    public MGOnlineContentsListItem getPrefetchedItem(String key) {
        return mPrefetchedOnlineContentsItemList.get(key);
    }

    public MGOnlineContentsListItem getPendingItem(String key) {
        return mPendingOnlineContentsItemList.get(key);
    }

    public MGOnlineContentsListItem removePendingItem(String key) {
        return mPendingOnlineContentsItemList.remove(key);
    }

    public void clearPrefetchedItems() {
        mPrefetchedOnlineContentsItemList.clear();
    }

    public void clearPendingItems() {
        mPendingOnlineContentsItemList.clear();
    }

    /**
     * Keeps only items that have a number and a preview, and re-keys them by contentsId. For
     * example, {k1→item(contentsId "c1", number 3, preview)} becomes {c1→item}, and an item whose
     * number is null is dropped.
     */
    public void filterPrefetchedItems() {
        Map<String, MGOnlineContentsListItem> filteredItems = new HashMap<>();

        for (MGOnlineContentsListItem item : mPrefetchedOnlineContentsItemList.values()) {
            if (item.getNumber() != null && item.hasPreview()) {
                filteredItems.put(item.contentsId, item);
            }
        }

        // Clearing and refilling the same map object keeps the key set view returned by
        // getPrefetchedKeys pointing at the filtered contents.
        mPrefetchedOnlineContentsItemList.clear();
        mPrefetchedOnlineContentsItemList.putAll(filteredItems);
    }

    public void addPrefetchedItems(Map<String, MGOnlineContentsListItem> items) {
        mPrefetchedOnlineContentsItemList.putAll(items);
    }

    public MGOnlineContentsListItem putPrefetchedItem(String key, MGOnlineContentsListItem item) {
        return mPrefetchedOnlineContentsItemList.put(key, item);
    }

    @Override
    public MGOnlineContentsListItem get(Object key) {
        // Each Map method looks up the active map on every call, so results depend on the snapshot
        // state at that moment.
        return getActiveItems().get(key);
    }
    @Override
    public MGOnlineContentsListItem put(String key, MGOnlineContentsListItem value) {
        return getActiveItems().put(key, value);
    }
    @Override
    public MGOnlineContentsListItem remove(Object key) {
        return getActiveItems().remove(key);
    }
    @Override
    public void putAll(Map<? extends String, ? extends MGOnlineContentsListItem> map) {
        getActiveItems().putAll(map);
    }
    @Override
    public void clear() {
        getActiveItems().clear();
    }
    @Override
    public Set<String> keySet() {
        // The view belongs to the map that was active when this was called; if the state changes
        // later, the view does not follow.
        return getActiveItems().keySet();
    }
    @Override
    public Collection<MGOnlineContentsListItem> values() {
        return getActiveItems().values();
    }
    @Override
    public Set<Entry<String, MGOnlineContentsListItem>> entrySet() {
        return getActiveItems().entrySet();
    }
    @Override
    public boolean isEmpty() {
        return getActiveItems().isEmpty();
    }
    @Override
    public boolean containsValue(Object value) {
        return getActiveItems().containsValue(value);
    }
    @Override
    public boolean containsKey(Object key) {
        return getActiveItems().containsKey(key);
    }
    @Override
    public int size() {
        return getActiveItems().size();
    }

    public int getTotalItemCount() {
        return mTotalOnlineContentsItemList.size();
    }

    public int getCachedCount() {
        return mCachedOnlineContents.size();
    }

    public MGOnlineContentsListItem getCachedItem(String key) {
        return mCachedOnlineContents.get(key);
    }

    public void putCachedItem(String key, MGOnlineContentsListItem item) {
        mCachedOnlineContents.put(key, item);
    }

    public void replaceCachedItem(String key, MGOnlineContentsListItem item) {
        mCachedOnlineContents.remove(key);
        mCachedOnlineContents.put(key, item);
    }

    public void evictAllCached() {
        mCachedOnlineContents.evictAll();
    }

    public MGOnlineContentsListItem removeCachedItem(String key) {
        return mCachedOnlineContents.remove(key);
    }

    //保存リストがあれば一時リスト(無ければ保存リスト)、なければtotalを使う
    public final Map<String, MGOnlineContentsListItem> getActiveItems() {
        // With a snapshot and no temp map, for example after backupTotalToSaved alone, reads and
        // writes go to saved.
        if (!hasSavedItems()) {
            return mTotalOnlineContentsItemList;
        }
        if (mTempOnlineContentsItemList == null) {
            return mSavedOnlineContentsItemList;
        }
        return mTempOnlineContentsItemList;
    }

    @Override
    public String toString() {
        // Shows only the keys of total and saved; temp, pending, prefetched and cached entries are
        // not included.
        StringBuilder builder = new StringBuilder();

        builder.append("mTotalOnlineContentsItemList: ");
        builder.append(mTotalOnlineContentsItemList.keySet().toString());
        builder.append("\n");
        if (mSavedOnlineContentsItemList != null) {
            builder.append("mSavedOnlineContentsItemList: ");
            builder.append(mSavedOnlineContentsItemList.keySet().toString());
            builder.append("\n");
        } else {
            builder.append("mSavedOnlineContentsItemList: null\n");
        }

        return builder.toString();
    }
}
