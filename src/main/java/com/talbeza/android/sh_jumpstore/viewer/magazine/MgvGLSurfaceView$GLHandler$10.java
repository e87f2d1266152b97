/*
 * Answers a two-button confirmation dialog for a GLHandler's pending store action. Confirming runs
 * confirmPendingAction with the pending store type and parameter; declining or cancelling calls
 * onDialogDeclined.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

// 2ボタン確認ダイアログのリスナー
public class MgvGLSurfaceView$GLHandler$10 implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    public MgvGLSurfaceView.GLHandler handler;

    @Override
    public void onResult(boolean confirmed) {
        if (confirmed) {
            MgvGLSurfaceView.GLHandler.confirmPendingAction(handler, MgvGLSurfaceView.GLHandler.getPendingStoreType(handler), MgvGLSurfaceView.GLHandler.getPendingStoreParam(handler));
        } else {
            handler.outer.viewerListener.onDialogDeclined();
        }
        // Both pending values are reset after either answer, so a later dialog cannot reuse them.
        MgvGLSurfaceView.GLHandler.setPendingStoreType(handler, -1);
        MgvGLSurfaceView.GLHandler.setPendingStoreParam(handler, null);
    }

    // ダイアログがキャンセルされたとき呼ばれる
    @Override
    public void onCancel() {
        this.onResult(false);
    }
}
