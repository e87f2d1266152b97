/*
 * Wraps a ContentsAdditionProcess call to processContentsList so that MGContentsManager can run it
 * as a contents-list operation, and turns the boolean outcome into an UpdateDbResult integer code.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapts processContentsList to a list operation; needToDoRemainingTask is the first-batch flag.
 */
public class ContentsV1Tool$ContentsListRunner implements MGContentsManager.ContentsListOperationRunner {

    public final ContentsV1Tool.ContentsAdditionProcess process;
    public final boolean isMorePagesAvailable;
    public final int interestNumber;
    /**
     * Captured at construction and forwarded unchanged; the caller sets it true only for the first
     * batch read from a contents array.
     */
    public final boolean needToDoRemainingTask;
    public final List contentsList;
    public final Map contentsMap;
    public final ArrayList idList;

    public ContentsV1Tool$ContentsListRunner(ContentsV1Tool tool, ContentsV1Tool.ContentsAdditionProcess process, boolean isMorePagesAvailable, int interestNumber, boolean needToDoRemainingTask, List list, Map map, ArrayList idList) {
        this.process = process;
        this.isMorePagesAvailable = isMorePagesAvailable;
        this.interestNumber = interestNumber;
        this.needToDoRemainingTask = needToDoRemainingTask;
        this.contentsList = list;
        this.contentsMap = map;
        this.idList = idList;
    }

    @Override
    public int run(List<MGOnlineContentsListItem> list) {
        boolean result;
        // Any exception from the process is caught, not only SQL errors, and is reported as
        // RESULT_NG, so a failing batch stops the import instead of propagating.
        try {
            if (!this.process.processContentsList(this.isMorePagesAvailable, this.interestNumber, this.needToDoRemainingTask, this.contentsList, this.contentsMap, this.idList)) {
                result = false;
            } else {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PUBLIS", "ContentsV1Tool : addContentToListOperation exception received" + e);
            result = false;
        }
        // RESULT_OK when the process returned true and RESULT_NG otherwise; toCode turns it into
        // the integer that runOnContentsListLocked hands back to saveContentsToDb.
        MGContentsManager.UpdateDbResult updateDbResult = result ? MGContentsManager.UpdateDbResult.RESULT_OK : MGContentsManager.UpdateDbResult.RESULT_NG;
        return MGContentsManager.UpdateDbResult.toCode(updateDbResult);
    }
}
