package com.talbeza.android.sh_jumpstore.common;

import android.content.Context;

import java.util.List;

/**
 * 一時アイテム用の ListByCidExecutor。
 */
public class TempItemCIDExecutor extends ListByCidExecutor {

  /**
   * All arguments pass straight to ListByCidExecutor unchanged.
   */
  public TempItemCIDExecutor(Void task, Context context, List<String> idsToGetEntitlement
    , MGTaskManager.GetContentsListConnectionListener connectionListener, boolean hasIapLibraryServiceConnection
    , boolean modeIsBooks2, boolean anyFreeOnBooks2, String transactionIdOfStore) {
    super(task, context, idsToGetEntitlement, connectionListener, hasIapLibraryServiceConnection
      , modeIsBooks2, anyFreeOnBooks2, transactionIdOfStore);

  }

  @Override
  public boolean requestDbUpdate(String cid, MGPurchaseContentsManager.DbUpdatedListener listener) {
      // Uses the temporary-item update instead of the normal per-CID update.
      return getPurchaseManager().updateTempItemByCid(cid, listener, this);
  }

}
