/*
 * Answers each queued SizeRequest on a dispatcher thread at default priority: the listener looks
 * up the named image's size with the request passed along, then the request gets the size through
 * onSizeLoaded, or onError when none came back.
 */
package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;

import jp.welvimex.android.mars.core.util.Size;

/**
 * Answers size requests through the loader's listener.
 */
public class SizeDispatcher extends Dispatcher<SizeRequest> {

    public final TileLoader.TileLoadListener listener;

    public SizeDispatcher(@NonNull TileLoader.TileLoadListener listener,
                          @NonNull BlockingQueue<SizeRequest> queue) {
        super(queue, android.os.Process.THREAD_PRIORITY_DEFAULT);
        this.listener = listener;
    }

    @Override
    public void execute(@NonNull SizeRequest request) {
        Size size = listener.getTileSize(request.getName(), request);
        // Checked after the lookup, so a request cancelled meanwhile gets neither callback.
        if (request.isCancelled()) {
            return;
        }
        if (size == null) {
            request.onError(new IllegalStateException("no size: " + request.getName()));
        } else {
            request.onSizeLoaded(size);
        }
    }
}
