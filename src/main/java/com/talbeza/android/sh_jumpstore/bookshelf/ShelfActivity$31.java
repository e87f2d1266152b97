/*
 * Confirmation-dialog listener for batch download. On confirm it checks disk space for contentList
 * and starts downloading all contents only for condition ordinals 0 to 2; any other condition is
 * logged.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import app.common.util.log.LogHelper;

import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

import java.util.List;

public class ShelfActivity$31 implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel
{
    /**
     * onResult reads both fields, so they must be set before a confirmed result arrives.
     */
    public ShelfActivity activity;
    public List contentList;
    
    @Override
    public void onCancel() {
    }
    
    @Override
    public void onResult(final boolean confirmed) {
        if (!confirmed) {
            return;
        }
        final BookshelfBatchDownload.ConditionType conditionType = ShelfActivity.accessBatchDownload(this.activity).checkDiskSpace(this.contentList);
        final int ordinal = conditionType.ordinal();
        // For example, a condition with ordinal 3 is only logged, and no download starts.
        if (ordinal != 0 && ordinal != 1 && ordinal != 2) {
            LogHelper.logWithValue("ShelfActivity:requestBatchDownload() batch download condition is invalid. :  ", conditionType, "PUBLIS");
        }
        else {
            ShelfActivity.startBatchDownloadAll(this.activity);
        }
    }
}
