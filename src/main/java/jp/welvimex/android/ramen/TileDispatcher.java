/*
 * Turns each TileRequest into a square bitmap whose edge is the tile's size, filled by the
 * listener's decodeRegion. Bitmaps are taken from a shared map of pools keyed by that size and
 * return to it in one of two ways: at once if the request was cancelled, or later when the
 * receiver signals release.
 */
package jp.welvimex.android.ramen;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Decodes tiles into square bitmaps of the tile's size and hands them to the request. Bitmaps
 * come from, and go back to, a pool per tile size once the receiver releases them.
 */
public class TileDispatcher extends Dispatcher<TileRequest> {

    public final TileLoader.TileLoadListener listener;

    /**
     * Passed in by the creator, so other dispatchers given the same map share its pools; a
     * 256-pixel tile only draws from the queue under key 256.
     */
    public final ConcurrentHashMap<Integer, Queue<Bitmap>> bitmapPools;

    public TileDispatcher(@NonNull TileLoader.TileLoadListener listener,
                          @NonNull BlockingQueue<TileRequest> queue,
                          @NonNull ConcurrentHashMap<Integer, Queue<Bitmap>> bitmapPools,
                          int threadPriority) {
        super(queue, threadPriority);
        this.listener = listener;
        this.bitmapPools = bitmapPools;
    }

    @Override
    public void execute(@NonNull TileRequest request) {
        final TileInfo tileInfo = request.getTileInfo();
        final Queue<Bitmap> pool = getPool(tileInfo.size);
        Bitmap bitmap = pool.poll();
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(tileInfo.size, tileInfo.size, Bitmap.Config.ARGB_8888);
        } else {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        listener.decodeRegion(tileInfo.documentKey, tileInfo.pageRect, tileInfo.viewRect, bitmap,
                tileInfo.edgeExtend, request);
        // Cancelled work is never delivered, so the bitmap goes straight back for reuse.
        if (request.isCancelled()) {
            pool.offer(bitmap);
            return;
        }
        final Bitmap delivered = bitmap;
        // The receiver owns the bitmap until it calls the listener; only then is it offered back
        // to the pool for its size.
        request.deliverBitmap(delivered, new TileRequest.OnBitmapReleaseListener() {
            @Override
            public void onBitmapReleased() {
                getPool(tileInfo.size).offer(delivered);
            }
        });
    }

    @NonNull
    private Queue<Bitmap> getPool(int size) {
        Queue<Bitmap> pool = bitmapPools.get(size);
        // Two threads can miss together; putIfAbsent keeps the first queue, and both then read
        // that same one back.
        if (pool == null) {
            bitmapPools.putIfAbsent(size, new ConcurrentLinkedQueue<Bitmap>());
            pool = bitmapPools.get(size);
        }
        return pool;
    }
}
