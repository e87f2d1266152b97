/*
 * Subclass of ShelfActivity$32; its only code hands the ShelfActivity to the superclass
 * constructor.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

/**
 * 一括ダウンロードの同期通知を受け取る。
 */
public class BatchDownloadSyncListener extends ShelfActivity$32 {
    public BatchDownloadSyncListener(final ShelfActivity activity) {
        super(activity);
    }
}
