package com.talbeza.android.sh_jumpstore.viewer.magazine;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

// 2ボタン確認ダイアログのリスナー
public class MgvGLSurfaceView$GLHandler$6 implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    /**
     * The handler whose pending target this dialog confirms.
     */
    public MgvGLSurfaceView.GLHandler val$a;

    @Override
    public void onResult(boolean purchaseClicked) {
        if (purchaseClicked) {
            MgvGLSurfaceView.GLHandler.openPendingTarget(val$a, MgvGLSurfaceView.GLHandler.getPendingTarget(val$a));
        } else {
            val$a.outer.viewerListener.onDialogDeclined();
        }
        // Cleared after either answer, so a later dialog never opens a stale target.
        MgvGLSurfaceView.GLHandler.setPendingTarget(val$a, (String) null);
    }

    // ダイアログがキャンセルされたとき呼ばれる
    @Override
    public void onCancel() {
        // Cancelling counts as declining.
        this.onResult(false);
    }
}
