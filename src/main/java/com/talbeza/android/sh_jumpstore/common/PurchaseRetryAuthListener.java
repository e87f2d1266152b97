/*
 * Receives the outcome of the re-authentication started by PurchaseRetryRunnable. On success it
 * reruns the coin checkout with the same ids and listener and a retry count one higher, so the
 * runnable's limit eventually stops the loop. On failure it reports to the checkout listener, if
 * any, a new response built from the auth error.
 */
package com.talbeza.android.sh_jumpstore.common;

public class PurchaseRetryAuthListener implements
    MGAccountManager.AccountManagerAuthListener {

  public final PurchaseRetryRunnable runnable;

  public PurchaseRetryAuthListener(PurchaseRetryRunnable runnable) {
    this.runnable = runnable;
  }

  @Override
  public void onResult(boolean isSuccess, int errorCode, String errorMsg) {
    if(isSuccess) {
      // 購入処理を再実行
      MGPurchaseContentsManager.connectCoinCheckouts(runnable.manager, runnable.retryCount + 1,
          runnable.contentsIds, runnable.customerIds, runnable.listener);
    } else {
      if (runnable.listener != null) {
        MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
        // The auth error code is placed in statusCode and the error message in resultCode, and the
        // item list passed along is null.
        response.statusCode = errorCode;
        response.resultCode = errorMsg;
        runnable.listener.onCoinCheckoutsCompleted(response, null);
      }
    }
  }
  @Override
  public boolean onError(int requestCode, String errorMsg) {
    return false;
  }
}
