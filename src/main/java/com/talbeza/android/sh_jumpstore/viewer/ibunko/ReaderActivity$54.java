/*
 * Listener for PPV rights deletion. The constructor and the callback both have empty bodies, so a
 * deletion result leads to no further action from this object.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.PpvManager;

public class ReaderActivity$54 implements PpvManager.DeletePpvRightsListener {
    public ReaderActivity$54(ReaderActivity activity) {
    }

    @Override
    public void onPpvRightsDeleted(MGConnectionManager.MGResponse response) {
    }
}
