/*
 * Passes all arguments through to ListByCidExecutor and changes only the per-CID database update,
 * which goes to the purchase manager's temporary-item update.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.Context;

import java.util.List;

/**
 * 一時アイテム用の ListByCidExecutor。
 */
public class TempItemCIDExecutor extends ListByCidExecutor {

  public TempItemCIDExecutor(Void dummy, Context context, List<String> cids
    , MGTaskManager.GetContentsListConnectionListener listener, boolean includeAll
    , boolean useTempDir, boolean refreshDownloaded, String prefix) {
    super(dummy, context, cids, listener, includeAll
      , useTempDir, refreshDownloaded, prefix);

  }

  @Override
  public boolean requestDbUpdate(String cid, MGPurchaseContentsManager.DbUpdatedListener listener) {
      // Passes itself along with the listener and returns the purchase manager's boolean
      // unchanged.
      return getPurchaseManager().updateTempItemByCid(cid, listener, this);
  }

}
