/*
 * Immutable notice that SyncManager posts to the observers of its type. Start notices carry
 * RESULT_OK or RESULT_NG_ALREADY_STARTED with a null detail; end notices carry the mapped result
 * with whatever response the target passed, possibly null.
 */
package com.talbeza.android.sh_jumpstore.sync;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;

/**
 * SyncManager がオブザーバへ渡す同期の開始・終了通知。
 */
public class SyncNotifyData {

    public enum State {
        SYNC_START,
        SYNC_END
    }

    /** Order matters: observers switch on the ordinal. */
    public enum Result {
        RESULT_OK,
        RESULT_OK_NOUPDATE,
        RESULT_NG,
        RESULT_NG_ALREADY_STARTED,
        RESULT_NG_BADCONDITION,
        RESULT_NG_WITH_NETWORK,
        RESULT_NG_WITH_DATABASE
    }

    /**
     * Selects which type's observers receive the notice.
     */
    public final SyncConfig.SyncType type;
    public final State state;
    public final Result result;
    /** The server answer of a failed sync, or null. */
    public final MGConnectionManager.MGResponse detail;

    public SyncNotifyData(SyncConfig.SyncType type, State state, Result result, MGConnectionManager.MGResponse detail) {
        this.type = type;
        this.state = state;
        this.result = result;
        this.detail = detail;
    }
}
