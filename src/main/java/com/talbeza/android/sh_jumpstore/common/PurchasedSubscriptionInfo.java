package com.talbeza.android.sh_jumpstore.common;

import java.util.Date;

/**
 * A subscription the user holds, as the database keeps it: its first purchase, its expiry and
 * whether it is locked (no longer listed by the server).
 */
public class PurchasedSubscriptionInfo {
    public final String contentsId;
    public final Date originalPurchaseDate;
    public final Date expiresDate;
    /**
     * True when the server no longer lists this subscription.
     */
    public final boolean locked;

    /**
     * Stores the given Date objects as they are, without copying, so changing one of them later
     * also changes this record.
     */
    public PurchasedSubscriptionInfo(String contentsId, Date originalPurchaseDate, Date expiresDate, boolean locked) {
        this.contentsId = contentsId;
        this.originalPurchaseDate = originalPurchaseDate;
        this.expiresDate = expiresDate;
        this.locked = locked;
    }

    public String getContentsId() {
        return contentsId;
    }
}
