package com.talbeza.android.sh_jumpstore.common;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * Adapts saveToDatabase to a write transaction; checkFlag is the caller's flag and
 * checkSubContents is the first-batch flag.
 */
public class ContentsV1Tool$DatabaseSaveRunner implements MGDatabaseManager.WriteTransactinableRunner {

    public final ContentsV1Tool.ContentsAdditionProcess process;
    public final boolean overwrite;
    public final boolean checkFlag;
    public final boolean checkSubContents;
    public final Map contentsMap;
    public final ArrayList idList;

    public ContentsV1Tool$DatabaseSaveRunner(ContentsV1Tool tool, ContentsV1Tool.ContentsAdditionProcess process, boolean overwrite, boolean checkFlag, boolean checkSubContents, Map map, ArrayList idList) {
        this.process = process;
        this.overwrite = overwrite;
        this.checkFlag = checkFlag;
        this.checkSubContents = checkSubContents;
        this.contentsMap = map;
        this.idList = idList;
    }

    @Override
    public int runTransaction(SQLiteDatabase db) {
        boolean result;
        try {
            if (!this.process.saveToDatabase(db, this.overwrite, this.checkFlag, this.checkSubContents, this.contentsMap, this.idList)) {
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
