/*
 * Filters connection results to the content currently handled by the owning ContentBuyDlg and
 * turns cancels and errors into queued dialog messages. It returns true only when it has acted on
 * the notification. Success results and other contents are left to other listeners. The public
 * field dlg must be set before any notification arrives.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;

import java.util.List;

/**
 * 対象コンテンツの通信結果を受け取り、キャンセルまたはエラーの場合にダイアログへ通知するリスナです.
 */
public class ContentBuyDlgConnectionListener implements MGTaskManager.ConnectionNotifyListener {

    /** 本クラスの所有クラス自体の参照 */
    public ContentBuyDlg dlg;

    @Override
    public boolean onNotify(int notifyType, int errorCode, String contentsID, MGLightContentsListItem contentsListItem, List<SubContent> subContentList) {
        // A null contentId means the flow has already ended, so nothing is handled.
        if (dlg.contentId != null && dlg.contentId.equals(contentsID)) {
            // A -7 is treated as handled only after the user cancelled the progress dialog;
            // otherwise it is passed on with false.
            if (errorCode == -7) {
                // ユーザーキャンセル
                if (dlg.cancelled) {
                    dlg.sendUserCanceled();
                    return true;
                } else {
                    return false;
                }
            } else if (errorCode != 0) {
                //ダウンロード監視の購読を解除
                dlg.downloadServiceManager.deleteObserver(dlg.downloadObserver);
                dlg.sendErrorCode(errorCode);
                return true;
            }
        }
        return false;
    }


}
