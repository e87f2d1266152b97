/*
 * Declares one getter per shared manager, so code holding a PBContext reaches all of them through
 * a single reference rather than creating its own. The interface fixes only the returned types.
 * Whether repeated calls give the same instance, or whether a getter may return null, is left to
 * the implementing class.
 */
package com.talbeza.android.sh_jumpstore;

import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.PpvManager;
import com.talbeza.android.sh_jumpstore.common.TakeoverManager;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

/**
 * The app's managers, as the Application hands them out.
 */
public interface PBContext {

    CoinManager getCoinManager();

    MGAccountManager getAccountManager();

    MGPurchaseContentsManager getPurchaseContentsManager();

    MGDatabaseManager getDatabaseManager();

    PpvManager getPpvManager();

    MGFileManager getFileManager();

    SyncManager getSyncManager();

    MGTaskManager getTaskManager();

    NetworkConnection getNetworkConnection();

    MGDownloadServiceManager getDownloadServiceManager();

    TakeoverManager getTakeoverManager();

    MGDownloadManager getDownloadManager();
}
