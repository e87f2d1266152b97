/*
 * Checks whether a content's stored data file can be read by calling
 * MGFileManager.decryptStoredFile under a per-instance lock. The viewer subclass adds error
 * handling. When the check fails, it posts a message to its own Handler, which shows a dialog that
 * cannot be canceled. That dialog's single button starts an AsyncTask that deletes all downloaded
 * data for the content, shows a progress dialog meanwhile, and then notifies the listener. The
 * Handler is bound to the looper of the thread that builds the object, so the dialog appears on
 * that thread.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;

import java.io.IOException;

public class ContentCheckUtil {
    /**
     * Serializes checks made through this instance only; separate instances can call the file
     * manager at the same time.
     */
    public final Object lock = new Object();
    public final MGFileManager fileManager;
    
    // コンストラクタ
    public ContentCheckUtil(MGFileManager fileManager) {
        this.fileManager = fileManager;
    }
    
    /**
     * コンテンツのデータファイルをストレージから読み出し可能かを調べる。
     * @param contentId 調べるコンテンツのコンテンツID
     * @return データファイルが存在する場合はtrue、しない場合はfalse
     * @throws IOException I/Oエラー発生
     */
    public boolean hasContentFile(String contentId) throws IOException {
        synchronized (lock) {
            // An IOException passes straight to the caller, and the lock is released either way.
            return fileManager.decryptStoredFile(contentId);
        }
    }
    
    public static class ContentCheckUtilForViewer extends ContentCheckUtil {
        public final Context context;
        public final MGContentsManager contentsManager;
        public final String contentId;
        // ダイアログ
        public Dialog dialog;
        public final ChkHandler chkHandler;
        
        /**
         * Optional; checked for null before use.
         */
        public ContentCheckUtilListener listener;
        
        public ContentCheckUtilForViewer(Context context, MGFileManager fileManager, MGContentsManager contentManager, String contentId) {
            super(fileManager);
            this.context = context;
            this.contentId = contentId;
            this.contentsManager = contentManager;
            // チェック用のHandler
            this.chkHandler = new ChkHandler();
        }
    
        /**
         * Deletes the contentId given to the constructor, not the id passed to isContentValid.
         */
        public final DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeleteContent deleteContent = new DeleteContent(context, contentId);
                // The single null argument is ignored by doInBackground.
                deleteContent.execute(new Void[]{null});
            }
        };
    
        /**
         * 指定されたメッセージのダイアログを表示する。
         * @param message 表示するメッセージのリソースID
         */
        public void showMessageDialog(int message){
            // ダイアログが表示されている場合
            if(dialog != null && dialog.isShowing()){
                // 重複して表示しない
                return;
            }
            // The only button is a negative button labeled "Yes" that starts the deletion, and the
            // dialog has no cancel option.
            dialog = new AlertDialog.Builder(context).setMessage(message).setCancelable(false).setNegativeButton("Yes", deleteClickListener).create();
            MGDialogManager.attachBackKeyListener(dialog);
            MGDialogManager.registerDialogContext(dialog, context);
            // Kept in the field so a second request while it is showing is ignored.
            dialog.show();
        }

        /**
         * コンテンツのデータファイルをストレージから読み出し可能かを調べる。
         * 読み出せない場合はエラーダイアログを表示し、ダイアログのボタン押下時に作品データの削除が行われる。
         * @param contentId 調べるコンテンツのコンテンツID
         * @return データファイルが存在する場合はtrue、しない場合はfalse
         * @throws IOException I/Oエラー発生
         */
        public boolean isContentValid(String contentId) throws IOException {
            // A true result from the file manager means the content is valid.
            if (hasContentFile(contentId)) {
                // データファイルが存在(問題なし)  
                return true;
            }
            // データファイルが存在しない(エラーダイアログ表示)
            chkHandler.postWhat(ChkHandler.MSG_WHAT_CHECK_INVALID_CONTENT);
            // Returns at once; the dialog appears later, when the Handler processes the message.
            return false;
        }
        
        /********************************************************************************/
        /* Handler */
        /********************************************************************************/
        private class ChkHandler extends Handler {
            // データファイルが存在しない場合
            private static final int MSG_WHAT_CHECK_INVALID_CONTENT = 0;
            // ファイルがストレージに存在しない場合の表示
            private static final int MSG_WHAT_CHECK_NO_SUCH_FILE = 1;

            public void postWhat(int what) {
                // Removes pending messages of the same kind so a burst of failed checks leads to
                // one dialog.
                cancelMessages(what);
                Message msg = new Message();
                msg.what = what;
                sendMessage(msg);
            }
            
            public void cancelMessages(int what) {
                // すでに動いているものを削除する
                if (hasMessages(what)) {
                    removeMessages(what);
                }
            }

            @Override
            public void handleMessage(Message msg) {
                // Both message kinds show the same dialog with its delete button, differing only
                // in the message text.
                switch (msg.what) {
                // コンテンツのデータファイルが存在しない場合
                case MSG_WHAT_CHECK_INVALID_CONTENT:
                    showMessageDialog(R.string.find_dishonest_content);
                    break;
                // ファイルが無い場合
                case MSG_WHAT_CHECK_NO_SUCH_FILE:
                    showMessageDialog(R.string.reader_no_such_file_error);
                    break;
                default:
                    break;
                }
            }
        }
        
        /**
         * 指定したコンテンツのデータを削除する
         */
        private class DeleteContent extends AsyncTask<Void, Void, Void> {
            public final Context context;
            public final String contentId;
            public ProgressDialog p_dialog;

            public DeleteContent(Context context, String contentId) {
                this.context = context;
                this.contentId = contentId;
            }

            @Override
            public Void doInBackground(Void... params) {
                // Runs off the main thread and removes every downloaded part of the content
                // (DELETE_ALL).
                contentsManager.deleteDownloadedContents(contentId, MGContentsManager.DeletionTarget.DELETE_ALL);
                return null;
            }

            @Override
            public void onPreExecute() {
                // Runs on the main thread before the deletion starts; the spinner cannot be
                // canceled, so it blocks the screen until the deletion finishes.
                p_dialog = MGDialogManager.createProgressDialog(context);
                p_dialog.setMessage(context.getString(R.string.deleting_content));
                p_dialog.setCancelable(false);
                p_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                p_dialog.show();
            }

            @Override
            public void onPostExecute(Void result) {
                // The progress dialog is closed before the listener hears of the deletion.
                p_dialog.dismiss();
                if (null != listener) {
                    listener.onContentDeleted();
                }
            }
        }

        /**
         * コンテンツが削除された事を通知するリスナー。
         */
        public interface ContentCheckUtilListener {
            /**
             * コンテンツデータが削除された
             */
            void onContentDeleted();
        }
        
        public void setListener(ContentCheckUtilListener listener) {
            this.listener = listener;
        }
    }

}
