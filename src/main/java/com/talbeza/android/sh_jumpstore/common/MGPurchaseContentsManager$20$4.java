/*
 * Requests the contents list in batches of at most 200 ids. Each successful batch counts the latch
 * down, and any failure interrupts the worker thread. For example, total 450 with batchCount 3
 * requests ids 0–199, 200–399 and 400–449. All fields must be set before run.
 */
package com.talbeza.android.sh_jumpstore.common;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MGPurchaseContentsManager$20$4 implements Runnable {
    public int batchCount;
    public CountDownLatch latch;
    public List items;
    public int total;
    public Thread worker;
    public MGPurchaseContentsManager$20 outer;
    public boolean forceUpdate;

    @Override
    public void run() {
        for (int i = 0; i < batchCount; i++) {
            List batch = items.subList(i * 200, Math.min((i + 1) * 200, total));
            MGPurchaseContentsManager.requestContentsList(outer.this$0, batch, new MGTaskManager.GetContentsListConnectionListener() {
                @Override
                public void onContentsList(int code, String msg) {
                    if (code != 0) {
                        worker.interrupt(); // Stop the task.
                    } else {
                        // Counts down only when successful.
                        latch.countDown();
                    }
                }
            }, forceUpdate, false);
        }
    }
}
