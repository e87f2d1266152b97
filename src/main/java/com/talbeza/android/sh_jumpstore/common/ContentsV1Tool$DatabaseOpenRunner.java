/*
 * Runs a process's onDatabaseOpen inside a database write transaction, which the import uses when
 * the response carries no contents, and reports the boolean result as an UpdateDbResult code.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Adapts onDatabaseOpen to a write-transaction runner.
 */
public class ContentsV1Tool$DatabaseOpenRunner implements MGDatabaseManager.WriteTransactinableRunner {

    public final ContentsV1Tool.ContentsAdditionProcess process;
    public final int interestNumber;
    /**
     * Filled from the import's flag argument; the shown processes clear stored online contents
     * when it is true.
     */
    public final boolean needToDoRemainingTask;

    public ContentsV1Tool$DatabaseOpenRunner(ContentsV1Tool tool, ContentsV1Tool.ContentsAdditionProcess process, int interestNumber, boolean needToDoRemainingTask) {
        this.process = process;
        this.interestNumber = interestNumber;
        this.needToDoRemainingTask = needToDoRemainingTask;
    }

    @Override
    public int runTransaction(SQLiteDatabase db) {
        boolean result;
        // Only SQLException is caught and turned into RESULT_NG; other runtime exceptions leave
        // this method.
        try {
            if (!this.process.onDatabaseOpen(db, this.interestNumber, this.needToDoRemainingTask)) {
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
