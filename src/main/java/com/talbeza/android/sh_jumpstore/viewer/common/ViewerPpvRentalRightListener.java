/*
 * Callback for PpvManager rental-rights requests: on each result it calls
 * ViewerUtil.beforeRentalRightUpdate and then afterRentalRightUpdate, in that order, whatever the
 * result code or rights list.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.PpvManager;
import com.talbeza.android.sh_jumpstore.common.PpvRentalRight;

import java.util.List;

public final class ViewerPpvRentalRightListener implements PpvManager.GetPpvRentalRightListener {
    public MGPurchaseContentsManager contentsManager;

    public MGDatabaseManager manager;

    @Override
    public void onPpvRentalRightsReceived(int result, List<PpvRentalRight> rentalRights) {
        ViewerUtil.beforeRentalRightUpdate();
        ViewerUtil.afterRentalRightUpdate();
    }
}
