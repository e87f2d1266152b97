/*
 * Handles purchase results that carry a non-empty purchase list with error code 6 or 12: each
 * purchase is processed off the main thread at the lowest thread priority. The restore step is
 * finished afterwards in onPostExecute, which AsyncTask runs on the main thread.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.os.AsyncTask;

import com.talbeza.android.sh_jumpstore.inapp_billing.BillingPurchaseResult;

public class MGPurchaseContentsManager$22$1 extends AsyncTask<Void, Void, Void> {
    public final BillingPurchaseResult result;
    public final MGPurchaseContentsManager$22 outer;

    public MGPurchaseContentsManager$22$1(MGPurchaseContentsManager$22 outer, BillingPurchaseResult result) {
        this.outer = outer;
        this.result = result;
    }

    @Override
    public Void doInBackground(Void... params) {
        Thread.currentThread().setPriority(1);
        MGPurchaseContentsManager$22.dispatchPurchaseResult(this.outer, this.result);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        MGPurchaseContentsManager$22.dispatchResultCode(this.outer, result.errorCode);
    }
}
