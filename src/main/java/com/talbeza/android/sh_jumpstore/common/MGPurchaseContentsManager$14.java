/*
 * Clears stored contents status on a background thread, then finishes the reset on the UI thread.
 * doInBackground clears the status in the database, and onPostExecute then notifies listeners and
 * passes the saved status to finishStatusReset.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.os.AsyncTask;

public class MGPurchaseContentsManager$14 extends AsyncTask<Void, Void, Void> {
    public final MGPurchaseContentsManager manager;
    public final int status;

    public MGPurchaseContentsManager$14(MGPurchaseContentsManager manager, int status) {
        super();
        this.manager = manager;
        this.status = status;
    }

    @Override
    public Void doInBackground(Void... arg0) {
        // Clears the status of all contents in the database.
        MGPurchaseContentsManager.getDatabaseManager(manager).clearContentsStatus();
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        // This runs only after the database clear has returned, and it clears the updating flag
        // before listeners are notified.
        MGPurchaseContentsManager.setStatusUpdating(manager, false);
        manager.notifyStatusReset();
        MGPurchaseContentsManager.finishStatusReset(manager, status);
    }
}
