/*
 * Runs a process's saveToDatabase for one parsed batch inside a write transaction, and maps the
 * boolean outcome or a caught SQLException to an UpdateDbResult code for runDbTransaction.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * Adapts saveToDatabase to a write transaction; needToDoRemainingTask is the first-batch flag.
 */
public class ContentsV1Tool$DatabaseSaveRunner implements MGDatabaseManager.WriteTransactinableRunner {

    public final ContentsV1Tool.ContentsAdditionProcess process;
    public final boolean isMorePagesAvailable;
    /**
     * The import caller's flag; the shown processes clear stored online contents only when both
     * this and needToDoRemainingTask are true, so the wipe happens once, before the first batch is
     * inserted.
     */
    public final boolean flag;
    public final boolean needToDoRemainingTask;
    /**
     * Store records for this batch, keyed by content id.
     */
    public final Map contentsMap;
    public final ArrayList idList;

    public ContentsV1Tool$DatabaseSaveRunner(ContentsV1Tool tool, ContentsV1Tool.ContentsAdditionProcess process, boolean isMorePagesAvailable, boolean flag, boolean needToDoRemainingTask, Map map, ArrayList idList) {
        this.process = process;
        this.isMorePagesAvailable = isMorePagesAvailable;
        this.flag = flag;
        this.needToDoRemainingTask = needToDoRemainingTask;
        this.contentsMap = map;
        this.idList = idList;
    }

    @Override
    public int runTransaction(SQLiteDatabase db) {
        boolean result;
        // SQLException becomes RESULT_NG; other exceptions propagate to the transaction caller.
        try {
            if (!this.process.saveToDatabase(db, this.isMorePagesAvailable, this.flag, this.needToDoRemainingTask, this.contentsMap, this.idList)) {
                result = false;
            } else {
                result = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "ContentsV1Tool : addContentToDbOperation SQLException received" + e);
            result = false;
        }
        MGContentsManager.UpdateDbResult updateDbResult = result ? MGContentsManager.UpdateDbResult.RESULT_OK : MGContentsManager.UpdateDbResult.RESULT_NG;
        return MGContentsManager.UpdateDbResult.toCode(updateDbResult);
    }
}
