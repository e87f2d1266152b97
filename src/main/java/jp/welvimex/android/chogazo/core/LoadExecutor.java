/*
 * Runs LoadRequest loads on a fixed pool of daemon threads and hands each result back through the
 * request's Handler. A request's volatile cancelled flag is shared by the worker thread and the
 * handler thread. Cancelling stops a load that has not started yet, and also drops a result
 * already posted but not yet delivered. A load that throws is logged, and its callback receives
 * null.
 */
package jp.welvimex.android.chogazo.core;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs loads off the main thread; each request delivers its result through its handler unless
 * it was cancelled.
 */
public class LoadExecutor {

    public final ExecutorService executor;

    public LoadExecutor(int threads) {
        executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "LoadExecutor");
                // Daemon threads do not keep the process alive while loads are pending.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void submit(@NonNull final LoadRequest<?> request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A request cancelled while still queued never calls load or deliver, so its
                // callback never runs.
                if (request.isCancelled()) {
                    return;
                }
                try {
                    request.load();
                } catch (Throwable e) {
                    // Loads may rethrow checked errors undeclared; the request gets null then.
                    jp.welvimex.android.chogazo.core.util.CgvLog.log(e);
                    request.deliver(null);
                }
            }
        });
    }

    public void shutdown() {
        // shutdownNow interrupts running loads and discards queued ones, and those queued requests
        // never deliver.
        executor.shutdownNow();
    }

    public interface ResultCallback<T> {
        void accept(@Nullable T result);
    }

    public abstract static class LoadRequest<T> {

        public final Handler deliveryHandler;

        public final ResultCallback<T> resultCallback;

        /**
         * Volatile, so that a cancel from the handler's thread is seen by the worker's check and
         * the other way round.
         */
        public volatile boolean cancelled;

        public LoadRequest(@NonNull Handler handler, @NonNull ResultCallback<T> resultCallback) {
            this.deliveryHandler = handler;
            this.resultCallback = resultCallback;
        }

        /** Runs on the executor's thread and ends with {@link #deliver}. */
        public abstract void load();

        public void deliver(@Nullable final T result) {
            deliveryHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the handler's thread, so a request cancelled after its load
                    // finished, but before this post ran, still gets no callback.
                    if (!cancelled) {
                        resultCallback.accept(result);
                    }
                }
            });
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
