package com.talbeza.android.sh_jumpstore.common;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Adapts onDatabaseOpen to a write-transaction runner; index is the interest number and flag is
 * needToDoRemainingTask.
 */
public class ContentsV1Tool$DatabaseOpenRunner implements MGDatabaseManager.WriteTransactinableRunner {

    public final ContentsV1Tool.ContentsAdditionProcess process;
    public final int index;
    public final boolean flag;

    public ContentsV1Tool$DatabaseOpenRunner(ContentsV1Tool tool, ContentsV1Tool.ContentsAdditionProcess process, int index, boolean flag) {
        this.process = process;
        this.index = index;
        this.flag = flag;
    }

    @Override
    public int runTransaction(SQLiteDatabase db) {
        boolean result;
        try {
            if (!this.process.onDatabaseOpen(db, this.index, this.flag)) {
                result = false;
            } else {
                result = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "ContentsV1Tool : addContentToDbOperation from copyContentItem SQLException received" + e);
            result = false;
        }
        MGContentsManager.UpdateDbResult updateDbResult = result ? MGContentsManager.UpdateDbResult.RESULT_OK : MGContentsManager.UpdateDbResult.RESULT_NG;
        return MGContentsManager.UpdateDbResult.toCode(updateDbResult);
    }
}
