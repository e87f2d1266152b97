/*
 * Builds the list of contents ids to request. The returned size also counts any entries missingIds
 * held before run. All three fields must be set before run is called.
 */
package com.talbeza.android.sh_jumpstore.common;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class MGPurchaseContentsManager$20$3 implements MGContentsManager.ContentsListOperationRunner {
    public Map allIds;
    public List missingIds;
    public boolean force;

    @Override
    public int run(List<MGOnlineContentsListItem> contentsList) {
        for (String contentsId : (Set<String>) allIds.keySet()) {
            if (!force && MGContentsManager.onlineItemCache.get(contentsId) != null) {
                continue;
            }
            // Collects the ids not cached yet, or all of them when forced.
            missingIds.add(contentsId);
        }

        return missingIds.size();
    }
}
