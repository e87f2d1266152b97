package jp.welvimex.android.ramen;

/**
 * Lets a long load ask whether its request has been cancelled.
 */
public interface CancelChecker {

    /**
     * True once the request is cancelled, so the load can stop early.
     */
    boolean isCancelled();
}
