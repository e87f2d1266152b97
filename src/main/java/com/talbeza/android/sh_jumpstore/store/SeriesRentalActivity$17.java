/*
 * Looks up online content items for keyList, maps each key of keyMap to the item whose contents id
 * equals that key's value, and passes the map to the adapter's setVolumeContents. The lookup runs
 * on whatever thread executes this Runnable; only the adapter update is posted to the activity's
 * handler.
 */
package com.talbeza.android.sh_jumpstore.store;

import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SeriesRentalActivity$17 implements Runnable {
    public final SeriesRentalActivity activity;
    public final List keyList;
    public final Map keyMap;

    public SeriesRentalActivity$17(SeriesRentalActivity activity, List keyList, Map keyMap) {
        this.activity = activity;
        this.keyList = keyList;
        this.keyMap = keyMap;
    }

    @Override
    public void run() {
        List validItems = activity.purchaseManager.getOnlineContentsListItems(keyList);
        Map orderToItemMap = new HashMap();
        for (MGOnlineContentsListItem item : (List<MGOnlineContentsListItem>) validItems) {
            orderToItemMap.put(item.getContentsId(), item);
        }
        final Map responseMap = new HashMap();
        for (Map.Entry entry : (Set<Map.Entry>) keyMap.entrySet()) {
            Object key = entry.getKey();
            // A value with no matching item maps its key to null rather than dropping the key.
            responseMap.put(key, orderToItemMap.get(entry.getValue()));
        }
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.adapter.setVolumeContents(responseMap);
            }
        });
    }
}
