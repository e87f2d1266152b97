package com.talbeza.android.sh_jumpstore.viewer.magazine;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

// 2ボタン確認ダイアログのリスナー
public class MgvGLSurfaceView$GLHandler$10 implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    /**
     * The handler whose pending position and item this dialog confirms; it must be set before the
     * dialog can answer.
     */
    public MgvGLSurfaceView.GLHandler val$a;

    @Override
    public void onResult(boolean purchaseClicked) {
        if (purchaseClicked) {
            MgvGLSurfaceView.GLHandler.confirmPendingAction(val$a, MgvGLSurfaceView.GLHandler.getPendingPosition(val$a), MgvGLSurfaceView.GLHandler.getPendingItem(val$a));
        } else {
            val$a.outer.viewerListener.onDialogDeclined();
        }
        // Cleared after either answer, so a later dialog never acts on a stale entry; -1 means no
        // position.
        MgvGLSurfaceView.GLHandler.setPendingPosition(val$a, -1);
        MgvGLSurfaceView.GLHandler.setPendingItem(val$a, null);
    }

    // ダイアログがキャンセルされたとき呼ばれる
    @Override
    public void onCancel() {
        // Cancelling counts as declining.
        this.onResult(false);
    }
}
