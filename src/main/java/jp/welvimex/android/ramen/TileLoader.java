/*
 * Runs worker dispatchers that each take requests from a queue and are given the TileLoadListener.
 * requestSize feeds one FIFO queue, and requestTile splits tiles between a primary and a secondary
 * priority queue. start() builds the dispatchers over these queues, with all tile dispatchers
 * sharing one map of bitmap pools; stop() quits them and clears the pools, but requests already
 * queued stay queued.
 */
package jp.welvimex.android.ramen;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.mars.core.util.Size;

import java.util.Comparator;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

public class TileLoader {

    /**
     * Handed to every dispatcher that start() creates; getTileSize may return null.
     */
    public interface TileLoadListener {
        @Nullable
        Size getTileSize(@NonNull String name, @NonNull CancelChecker cancelChecker);

        void decodeRegion(@NonNull String name, @NonNull Rect rect, @NonNull Rect scissor,
                          @NonNull Bitmap bitmap, boolean tileScale, @NonNull CancelChecker cancelChecker);
    }

    public final TileLoadListener listener;
    public final BlockingQueue<SizeRequest> sizeQueue;
    public final BlockingQueue<TileRequest> primaryTileQueue;
    public final BlockingQueue<TileRequest> secondaryTileQueue;
    public final Dispatcher[] dispatchers;
    public final ConcurrentHashMap<Integer, Queue<Bitmap>> bitmapPools;
    public final TileLoaderParams params;

    public TileLoader(@NonNull TileLoadListener listener, @NonNull TileLoaderParams params) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        this.listener = listener;
        this.params = params;

        sizeQueue = new LinkedBlockingQueue<>();
        // Both tile queues are unbounded, since 32 and 512 are only initial capacities, and the
        // comparator puts the lowest priority value at the head.
        primaryTileQueue = new PriorityBlockingQueue<>(32, new TileRequestComparator());
        secondaryTileQueue = new PriorityBlockingQueue<>(512, new TileRequestComparator());

        // Sized once from params, so the three loops in start() fill exactly these slots.
        dispatchers = new Dispatcher[params.getTotalThreads()];
        bitmapPools = new ConcurrentHashMap<>();
    }

    public void start() {
        // Quitting any earlier dispatchers first lets start() be called again without leaving old
        // threads on the same queues.
        stop();

        int count = 0;
        final int sizeThreads = params.getSizeThreads();
        for (; count < sizeThreads; count++) {
            dispatchers[count] = new SizeDispatcher(listener, sizeQueue);
            dispatchers[count].start();
        }

        // Loop bounds are running totals: with the Builder defaults of 2, 2 and 2, slots 0-1 get
        // size dispatchers, 2-3 primary and 4-5 secondary.
        final int primaryThreads = params.getPrimaryThreads() + sizeThreads;
        for (; count < primaryThreads; count++) {
            dispatchers[count] = new TileDispatcher(listener, primaryTileQueue, bitmapPools, 8);
            dispatchers[count].start();
        }

        final int secondaryThreads = params.getSecondaryThreads() + primaryThreads;
        for (; count < secondaryThreads; count++) {
            // Secondary tile work runs at the Android background thread priority.
            dispatchers[count] = new TileDispatcher(listener, secondaryTileQueue, bitmapPools, Process.THREAD_PRIORITY_BACKGROUND);
            dispatchers[count].start();
        }
    }

    public void stop() {
        for (Dispatcher dispatcher : dispatchers) {
            if (dispatcher != null) {
                dispatcher.quit();
            }
        }
        bitmapPools.clear();
    }

    public void requestSize(@NonNull SizeRequest request) {
        sizeQueue.add(request);
    }

    public void requestTile(@NonNull TileRequest request) {
        // Tiles whose TileInfo has edgeExtend set go to the primary queue; all others wait on the
        // secondary one.
        if (request.getTileInfo().edgeExtend) {
            primaryTileQueue.add(request);
        } else {
            secondaryTileQueue.add(request);
        }
    }

    // Orders requests by priority, then by sequence number.
    private static class TileRequestComparator implements Comparator<TileRequest> {
        public TileRequestComparator() {
        }

        @Override
        public int compare(TileRequest lhs, TileRequest rhs) {
            // Smaller priority values sort first, and equal priorities fall back to the smaller
            // sequence number, e.g. (1, 9) before (3, 2) and (2, 5) before (2, 9).
            final int priorityDiff = lhs.getPriority() - rhs.getPriority();
            if (priorityDiff != 0) {
                return priorityDiff;
            } else {
                return (int) (lhs.getSequenceNumber() - rhs.getSequenceNumber());
            }
        }
    }
}
