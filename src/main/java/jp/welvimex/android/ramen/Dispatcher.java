package jp.welvimex.android.ramen;

import android.os.Process;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;

/**
 * A worker thread that takes requests from a queue and executes them one at a time until
 * {@link #quit()}. Cancelled requests are skipped; a failure goes to the request's onError.
 */
public abstract class Dispatcher<T extends Request> extends Thread {

    public final BlockingQueue<T> queue;

    /** The thread priority, in {@link Process} terms. */
    public final int threadPriority;

    /**
     * Volatile, so a quit() from another thread is seen by the loop.
     */
    public volatile boolean quit;

    public Dispatcher(@NonNull BlockingQueue<T> queue, int threadPriority) {
        this.queue = queue;
        this.threadPriority = threadPriority;
        // A daemon thread does not keep the process alive.
        setDaemon(true);
    }

    public void quit() {
        quit = true;
        // The interrupt wakes a take() blocked on an empty queue; without it the thread would wait
        // for one more request.
        interrupt();
    }

    @Override
    public void run() {
        try {
            Process.setThreadPriority(threadPriority);
        } catch (RuntimeException e) {
            // The host may refuse the priority; the dispatcher runs at the default one then.
        }
        while (!quit) {
            final T request;
            try {
                request = queue.take();
            } catch (InterruptedException e) {
                // An interrupt without quit is ignored, and the loop keeps taking.
                if (quit) {
                    return;
                }
                continue;
            }
            // A request cancelled while queued is dropped without execute or onError.
            if (request.isCancelled()) {
                continue;
            }
            try {
                execute(request);
            } catch (Throwable t) {
                request.onError(t);
            }
        }
    }

    public abstract void execute(@NonNull T request);
}
