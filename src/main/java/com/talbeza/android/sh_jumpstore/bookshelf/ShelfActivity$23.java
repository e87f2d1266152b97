/*
 * Menu action that runs a two-stage bookshelf sync test and reports progress with toasts. It
 * builds a BookShelfSync from the activity's managers and the application's services and starts
 * its sync function test. When the test reports back, it reloads the shelf on the UI thread and
 * pushes the bookshelf. The push result is also handled on the UI thread and shown in a toast with
 * the result, plus the response codes for network failures. Toolbar mode 0 is set as soon as
 * runSyncFunctionTest returns, and the method returns true.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.sync.contents.SyncTargetContents;
import com.talbeza.android.sh_jumpstore.sync.contents.bookshelf.BookShelfSync;

public class ShelfActivity$23 implements MenuData.OnActionListener
{
    public final ShelfActivity activity;
    
    public ShelfActivity$23(final ShelfActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onAction() {
        Toast.makeText(this.activity, "\u30d5\u30a1\u30f3\u30af\u30b7\u30e7\u30f3\u30c6\u30b9\u30c8\u3092\u958b\u59cb\u3057\u307e\u3059", Toast.LENGTH_LONG).show();
        final PBApplication pbApplication = (PBApplication)this.activity.getApplication();
        final MGAccountManager accountManager = pbApplication.getAccountManager();
        final BookShelfSync syncContents = new BookShelfSync();
        // The file, purchase, database and sync managers and the network connection come from the
        // activity. The account, download and download-service managers and getDid() come from the
        // application. They are followed by the product code and a fixed string.
        syncContents.initialize(ShelfActivity.accessFileManager(this.activity), ShelfActivity.accessPurchaseManager(this.activity), ShelfActivity.accessDatabaseManager(this.activity), accountManager, ShelfActivity.accessNetworkConnection(this.activity), pbApplication.getDownloadManager(), pbApplication.getDownloadServiceManager(), ShelfActivity.accessSyncManager(this.activity), pbApplication.getDid(), SLIM_CONFIG.productCode, "3.5.5");
        syncContents.runSyncFunctionTest(new BookShelfSync.SyncFunctionTestListener() {
            @Override
            public void onResult(final boolean success) {
                // The success flag is ignored, so the reload and push run whether the function
                // test passed or failed. The work is posted with runOnUiThread so it runs on the
                // UI thread.
                ShelfActivity$23.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reload comes before the isFinishing check, so it runs even while the
                        // activity is closing; only the toast and the push are skipped.
                        ShelfActivity.accessReloadShelf(ShelfActivity$23.this.activity, true, false, true);
                        if (ShelfActivity$23.this.activity.isFinishing()) {
                            return;
                        }
                        Toast.makeText(ShelfActivity$23.this.activity, "\u30d5\u30a1\u30f3\u30af\u30b7\u30e7\u30f3\u30c6\u30b9\u30c8\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002\n\u7dcf\u5408\u30c6\u30b9\u30c8\u3092\u958b\u59cb\u3057\u307e\u3059\u3002push\u304a\u3088\u3073pull\u3092\u5b9f\u884c\u3057\u307e\u3059\u3002", Toast.LENGTH_LONG).show();
                        // The push starts inside the function test's callback, so it always
                        // follows the first stage.
                        syncContents.pushBookshelf(new SyncTargetContents.SyncListener() {
                            @Override
                            public void onSyncResult(final SyncTargetContents.SyncListener listener, final SyncTargetContents.SyncListener.Result result, final MGConnectionManager.MGResponse mgResponse) {
                                ShelfActivity$23.this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the activity is finishing, no toast is shown for the
                                        // push result.
                                        if (ShelfActivity$23.this.activity.isFinishing()) {
                                            return;
                                        }
                                        final StringBuilder sb = new StringBuilder();
                                        sb.append("\u7dcf\u5408\u30c6\u30b9\u30c8\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f");
                                        sb.append(" ret=");
                                        sb.append(result);
                                        // Codes are appended only for RESULT_NG_WITH_NETWORK. Any
                                        // other result shows only " ret=" and the result's string
                                        // form.
                                        if (result == SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK) {
                                            sb.append(" code=");
                                            sb.append(mgResponse.resultCode);
                                            sb.append(" httpResCode=");
                                            sb.append(mgResponse.statusCode);
                                        }
                                        Toast.makeText(ShelfActivity$23.this.activity, sb.toString(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
        // This runs without waiting for either listener.
        ShelfActivity.accessSetToolbarMode(this.activity, 0);
        return true;
    }
}
