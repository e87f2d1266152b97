/*
 * Answers a two-button confirmation dialog for a GLHandler's pending target. Confirming passes it
 * to openPendingTarget; declining or cancelling calls onDialogDeclined.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

// 2ボタン確認ダイアログのリスナー
public class MgvGLSurfaceView$GLHandler$6 implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    public MgvGLSurfaceView.GLHandler handler;

    @Override
    public void onResult(boolean confirmed) {
        if (confirmed) {
            MgvGLSurfaceView.GLHandler.openPendingTarget(handler, MgvGLSurfaceView.GLHandler.getPendingTarget(handler));
        } else {
            handler.outer.viewerListener.onDialogDeclined();
        }
        // Cleared after either answer, so the target is acted on at most once.
        MgvGLSurfaceView.GLHandler.setPendingTarget(handler, null);
    }

    // ダイアログがキャンセルされたとき呼ばれる
    @Override
    public void onCancel() {
        this.onResult(false);
    }
}
