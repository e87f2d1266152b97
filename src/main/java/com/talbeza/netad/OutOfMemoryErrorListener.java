package com.talbeza.netad;

/**
 * Stored in Config under "OutOfMemoryErrorListener". NetAdRestClient calls it when run or
 * handleMessage catches an OutOfMemoryError.
 */
public interface OutOfMemoryErrorListener {
    /**
     * Called when there was an OutOfMemoryError.
     */
    public void onOutOfMemory();
}
