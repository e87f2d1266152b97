package com.talbeza.android.sh_jumpstore.browsefile;

/**
 * URLダウンロードダイアログの結果を受け取るリスナー。
 */
public interface DownloaderDlgListener {
    /**
     * @param success ダウンロードが完了した場合はtrue
     * @param message 完了時は保存したファイルのパス、エラー時はエラーメッセージ
     */
    void onDialogResult(boolean success, String message);
}
