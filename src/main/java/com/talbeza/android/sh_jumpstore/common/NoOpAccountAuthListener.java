/*
 * Auth listener that ignores every result: the manager argument is discarded, onResult does
 * nothing and onError always returns false.
 */
package com.talbeza.android.sh_jumpstore.common;

/**
 * 何もしない AccountManagerAuthListener
 */
public class NoOpAccountAuthListener implements MGAccountManager.AccountManagerAuthListener {
  public NoOpAccountAuthListener(MGPurchaseContentsManager manager) {}

  @Override
  public void onResult(boolean isSuccess, int errorCode, String errorMsg) {}
  @Override
  public boolean onError(int requestCode, String errorMsg) {
    return false;
  }
}
