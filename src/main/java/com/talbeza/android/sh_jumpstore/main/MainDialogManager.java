/*
 * Sequences the main screen's dialogs so that at most one is showing and they appear in the order
 * of MainDialogConfig.dialogItems. Each DialogItem in that shared list carries a status. Callers
 * move an item to RECEIVED_REQUEST with requestShowDialog, or to DONE_REQUEST with
 * requestSkipDialog or setDialogRequestable(false). After such a change these calls run
 * showNextDialogIfNecessary2, which shows the first requested item only when no item before it is
 * still waiting. All state lives on the items themselves, so every caller of the single instance
 * shares it.
 */
package com.talbeza.android.sh_jumpstore.main;

import android.util.Log;

/**
 * メイン画面で表示するダイアログの表示順序を管理します。
 * 表示させたいダイアログ側でShowDialogInterfaceを実装して、MainDialogManagerからのshow()呼び出しによって、
 * Dialogの表示をしてください。
 */
public class MainDialogManager {
    /**
     * ダイアログを表示できる状態になったことをListenerに通知します。
     */
    public interface ShowDialogInterface{
        // 表示順が回ってきた時にMainDialogManagerから呼び出されます。
        public void show();
    }

    /**
     * Lifecycle of one dialog slot: normally WAITING_REQUEST to RECEIVED_REQUEST to
     * SHOWING_DIALOG, or WAITING_REQUEST to DONE_REQUEST when skipped.
     */
    enum DialogStatus{
        WAITING_REQUEST, // デフォルト値 (リクエスト待ちの状態)
        RECEIVED_REQUEST, // requestShowDialog() が呼ばれた状態
        SHOWING_DIALOG, // ダイアログを表示中の状態
        DONE_REQUEST, // requestSkipDialog() または setDialogRequestable(false) によって処理済みとなった状態
    }
    public static class DialogItem{
        public final MainDialogConfig.MainDialogType type;
        public ShowDialogInterface listener;
        public DialogStatus status;

        public DialogItem(MainDialogConfig.MainDialogType type){
            this.type = type;
            this.listener = null;
            this.status = DialogStatus.WAITING_REQUEST;
        }
        public void setShowDialogListener(ShowDialogInterface listener){
            this.listener = listener;
        }
        public DialogStatus getStatus(){ return status; }
        public MainDialogConfig.MainDialogType getType(){ return type; }
        public ShowDialogInterface getShowDialogListener(){
             return listener;
        }
        public void setStatus(DialogStatus status){
            this.status = status;
        }
    }

    /**
     * Shared entry point; the statuses themselves are held in MainDialogConfig.dialogItems, not in
     * this object.
     */
    public static final MainDialogManager instance = new MainDialogManager();

    /**
     * 全てのダイアログの状態をリクエスト待ちに戻します。
     */
    public void resetAllDialogs(){
        // Only statuses are reset; each item keeps its last listener until the next
        // requestShowDialog replaces it.
        for (DialogItem item : MainDialogConfig.dialogItems) {
            item.setStatus(DialogStatus.WAITING_REQUEST);
        }
    }

    /**
     * まだダイアログ表示実行されていないものを実行させてみる。
     * 登録順が先のものから実行されます。
     */
    public void refreshDialogs(){
        showNextDialogIfNecessary2();
    }

    /**
     * Scans items in list order and stops at the first one that is neither requested nor done.
     * Example with items A, B, C: A DONE, B RECEIVED, C WAITING picks B and shows it; A WAITING, B
     * RECEIVED returns at A and shows nothing. Reaching an item in SHOWING_DIALOG ends the scan
     * with nothing shown, even after a target was picked.
     */
    public final void showNextDialogIfNecessary2(){
        DialogItem targetItem = null;
        for (DialogItem item : MainDialogConfig.dialogItems) {
            switch(item.getStatus()){
                case SHOWING_DIALOG:
                    return; // 1回に1個だけのダイアログ表示

                case RECEIVED_REQUEST:
                    if (targetItem == null) {
                        targetItem = item;
                    }
                    break;
                case DONE_REQUEST:
                    break;
                case WAITING_REQUEST:
                    if (targetItem == null) {
                        return; // 設定順序を飛び越えることは不可、未設定のリクエストが来るかもしれない
                    }
                    break;
                default:
                    // Not reached with the four current constants; it only logs, so an added
                    // status would be passed over like DONE_REQUEST.
                    Log.e("PUBLIS", "MainDialogManager:showNextDialogIfNecessary() invalid status for dialog with type : " + item.getType());
            }
        }

        if (targetItem != null) { // 未設定やSHOWING_DIALOGがなく、表示可能(RECEIVED_REQUEST)なダイアログがあった場合
            // Status is set before show() so that a request made from inside show() finds
            // SHOWING_DIALOG and cannot start a second dialog. Within this class only
            // requestShowDialog sets RECEIVED_REQUEST, and it rejects a null listener, so the
            // listener is non-null here.
            targetItem.setStatus(DialogStatus.SHOWING_DIALOG);
            targetItem.getShowDialogListener().show();
        }
    }

    /**
     * ダイアログの表示リクエストを登録します。
     * @param dialogType ダイアログのタイプ
     * @param showDialogListener ダイアログ表示を行う場合に呼び出されるリスナー
     */
    public void requestShowDialog(MainDialogConfig.MainDialogType dialogType, ShowDialogInterface showDialogListener){
        if ((dialogType == null) || (showDialogListener == null)) {
            Log.e("PUBLIS", "MainDialogManager:requestShowDialog some parameters are null");
            return;
        }
        DialogItem dialogItem = MainDialogConfig.findDialogItem(dialogType);
        if (dialogItem == null) {
            Log.e("PUBLIS", "MainDialogManager:requestShowDialog non supported dialog type : " + dialogType);
            return;
        }
        // Only a dialog already on screen is refused; a DONE_REQUEST or RECEIVED_REQUEST item is
        // accepted again, and its old listener is replaced.
        if (dialogItem.getStatus() == DialogStatus.SHOWING_DIALOG) {
            Log.e("PUBLIS", "MainDialogManager:requestShowDialog dialog with type : " + dialogType + " has been already shown");
            return;
        }
        dialogItem.setStatus(DialogStatus.RECEIVED_REQUEST);
        dialogItem.setShowDialogListener(showDialogListener);
        // 表示可能なダイアログがあれば表示する
        showNextDialogIfNecessary2();
    }

    /**
     * ダイアログの表示をせずに処理を進めるためのリクエストを登録します。
     * @param dialogType ダイアログのタイプ
     */
    public void requestSkipDialog(MainDialogConfig.MainDialogType dialogType){
        if (dialogType == null) {
            Log.e("PUBLIS", "MainDialogManager:requestSkipDialog type is null");
            return;
        }
        DialogItem dialogItem = MainDialogConfig.findDialogItem(dialogType);
        if (dialogItem == null) {
            Log.e("PUBLIS", "MainDialogManager:requestSkipDialog non supported dialog type : " + dialogType);
            return;
        }
        switch(dialogItem.getStatus()){
            case WAITING_REQUEST: // 未処理のダイアログでRECEIVED_REQUEST以外のものをDONEに変更する。
                // Only this case reruns the scan, because moving a waiting item to done is the
                // only change here that can unblock later items.
                dialogItem.setStatus(DialogStatus.DONE_REQUEST);
                showNextDialogIfNecessary2();
                break;
            case DONE_REQUEST:
                // 処理済みのため何もしない
                break;
            case RECEIVED_REQUEST:
            case SHOWING_DIALOG: // 表示リクエスト済みのダイアログはスキップできない
                Log.e("PUBLIS", "MainDialogManager:requestSkipDialog dialog with type : " + dialogType + " has already been requested to show.");
                break;
            default:
                Log.e("PUBLIS", "MainDialogManager:requestSkipDialog dialog. Status of dialog : " + dialogItem.getType() +
                        " is invalid. Status = " + dialogItem.getStatus());
                break;
        }
    }

    /**
     * ダイアログのリクエスト受付可否を設定します。
     * falseの場合は処理済みとして扱い、後続のダイアログの表示を試みます。
     * @param clsType ダイアログのタイプ
     * @param requestable リクエスト受付を可能にする場合はtrue、受付禁止にする場合はfalse
     */
    public void setDialogRequestable(MainDialogConfig.MainDialogType clsType, boolean requestable){
        // Overwrites any current status, SHOWING_DIALOG included, so false frees the slot of a
        // dialog on screen and the scan below can show the next requested one. The scan runs even
        // when the type is not found.
        DialogItem item = MainDialogConfig.findDialogItem(clsType);
        if (item != null) {
            item.setStatus(requestable ? DialogStatus.WAITING_REQUEST : DialogStatus.DONE_REQUEST);
        }
        showNextDialogIfNecessary2();
    }
}
