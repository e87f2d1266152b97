package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

/**
 * A unit of work taken by a {@link Dispatcher}; it can be cancelled from any thread.
 */
public abstract class Request implements CancelChecker {

    /**
     * Volatile so a cancel() made on another thread is seen by the dispatcher's thread without
     * locking.
     */
    public volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Called on the dispatcher's thread when executing the request failed.
     */
    public abstract void onError(@NonNull Throwable throwable);
}
