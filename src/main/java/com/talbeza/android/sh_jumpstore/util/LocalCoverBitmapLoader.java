/*
 * Loads the covers of saved contents into bitmaps on one low-priority worker thread, always taking
 * next the queued position nearest the caller's current position. requestCover queues positions,
 * skipping ones already loaded, found missing or queued; startLoading starts the worker if needed
 * and wakes it; reset retires the worker and drops every bitmap and request. The worker posts each
 * LOADED or NOT_FOUND result, and END_TASK once the queue drains, to the main thread. The map,
 * set, queue and worker field are only touched while holding this object's monitor.
 */
package com.talbeza.android.sh_jumpstore.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * 端末に保存済みのカバー画像をバックグラウンドで読み込むLoader。
 * 要求された位置のうち、現在位置に近いものから順に読み込み、結果をUIスレッドで通知する。
 * 保持するBitmapの数はgetCapacity()、待ち行列の長さはsetQueueLimit()で制限する。
 */
public class LocalCoverBitmapLoader {

    /**
     * 読み込み結果。
     */
    public enum CoverLoadResult {
        /** カバー画像を読み込んだ */
        LOADED,
        /** 端末にカバー画像がない */
        NOT_FOUND,
        /** 待ち行列が空になりTaskが終わった */
        END_TASK,
    }

    /**
     * 呼び出し元が実装するインターフェース。
     */
    public interface LocalCoverBitmapLoaderInterface {
        /** 指定位置のコンテンツ。ない場合はnull */
        MGOnlineContentsListItem getItem(int position);

        /** 現在表示の中心となっている位置 */
        int getCurrentPosition();

        /** 保持するカバー画像の最大数 */
        int getCapacity();

        /** 読み込み結果の通知 (UIスレッド) */
        void onLoadResult(int position, CoverLoadResult result);
    }

    public final MGFileManager fileManager;
    public final LocalCoverBitmapLoaderInterface callback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Map<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
    /**
     * Positions that had no cover; they are not requested again until reset.
     */
    public final Set<Integer> missing = new HashSet<Integer>();
    public final LinkedList<Integer> requests = new LinkedList<Integer>();
    public volatile CoverUtils.ScaleType scaleType = CoverUtils.ScaleType.NORMAL;
    public volatile int queueLimit = 0;
    /**
     * The current worker; loadLoop returns as soon as this no longer refers to its own thread, so
     * a thread left over from a reset ends quietly.
     */
    public Thread worker = null;
    public boolean running = false;

    public LocalCoverBitmapLoader(MGFileManager fileManager, LocalCoverBitmapLoaderInterface callback) {
        this.fileManager = fileManager;
        this.callback = callback;
    }

    public void setScaleType(CoverUtils.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * 待ち行列の上限。0は上限なし。
     */
    public void setQueueLimit(int limit) {
        this.queueLimit = limit;
    }

    /**
     * 読み込みを開始する。
     */
    public synchronized void startLoading() {
        running = true;
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadLoop();
                }
            }, "LocalCoverBitmapLoader");
            worker.setPriority(Thread.MIN_PRIORITY);
            worker.start();
        }
        // Wakes a worker waiting in loadLoop because it was stopped or had nothing queued.
        notifyAll();
    }

    /**
     * 読み込みを止め、保持しているカバー画像と要求を破棄する。
     */
    public synchronized void reset() {
        running = false;
        if (worker != null) {
            // Interrupting breaks the old worker out of wait(); if it is loading, its result is
            // dropped by the identity check after the load.
            worker.interrupt();
            worker = null;
        }
        requests.clear();
        bitmaps.clear();
        missing.clear();
        notifyAll();
    }

    /**
     * 読み込み済みのカバー画像。まだない場合はnull。
     */
    public synchronized Bitmap getBitmap(int position) {
        return bitmaps.get(position);
    }

    /**
     * 指定位置のカバー画像の読み込みを要求する。
     */
    public synchronized void requestCover(int position) {
        if (bitmaps.containsKey(position) || missing.contains(position) || requests.contains(position)) {
            return;
        }
        requests.add(position);
        // 上限を超えた場合は現在位置から最も遠い要求を捨てる
        int limit = queueLimit;
        if (limit > 0) {
            int current = callback.getCurrentPosition();
            while (requests.size() > limit) {
                // Removes by value, not index. Example: limit 2, current 5, queue [3, 9, 6]: 9 is
                // farthest (distance 4), leaving [3, 6].
                requests.remove(Integer.valueOf(farthest(requests, current)));
            }
        }
        notifyAll();
    }

    /**
     * Returns the position at the greatest distance from current; on a tie the first one found
     * wins, and an empty input gives -1.
     */
    public static int farthest(Iterable<Integer> positions, int current) {
        int result = -1;
        int distance = -1;
        for (int position : positions) {
            int d = Math.abs(position - current);
            if (d > distance) {
                distance = d;
                result = position;
            }
        }
        return result;
    }

    /**
     * Returns the position at the smallest distance; ties keep the first found, so with current 5
     * and [4, 6] the result is 4. Empty input gives -1.
     */
    public static int nearest(Iterable<Integer> positions, int current) {
        int result = -1;
        int distance = Integer.MAX_VALUE;
        for (int position : positions) {
            int d = Math.abs(position - current);
            if (d < distance) {
                distance = d;
                result = position;
            }
        }
        return result;
    }

    public void loadLoop() {
        Thread self = Thread.currentThread();
        // Set after each taken request so END_TASK is posted once per drained queue, not on every
        // wake-up.
        boolean notifyEnd = false;
        while (true) {
            int position;
            synchronized (this) {
                if (worker != self) {
                    return;
                }
                if (!running || requests.isEmpty()) {
                    if (notifyEnd) {
                        notifyEnd = false;
                        post(-1, CoverLoadResult.END_TASK);
                    }
                    try {
                        // wait() releases the monitor, letting requestCover, startLoading or reset
                        // run and wake this thread.
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                position = nearest(requests, callback.getCurrentPosition());
                requests.remove(Integer.valueOf(position));
            }
            notifyEnd = true;
            // The item lookup and disk load run outside the lock so getBitmap and requestCover do
            // not block on them.
            MGOnlineContentsListItem item = callback.getItem(position);
            Bitmap bitmap = null;
            if (item != null) {
                bitmap = CoverUtils.loadScaledBitmap(item.getContentsId(), fileManager, scaleType);
            }
            synchronized (this) {
                // A reset during the load has replaced the worker; returning here keeps a stale
                // bitmap out of the cleared map.
                if (worker != self) {
                    return;
                }
                if (bitmap == null) {
                    missing.add(position);
                } else {
                    bitmaps.put(position, bitmap);
                    // The new bitmap is itself dropped if it is the farthest, so LOADED can be
                    // posted while getBitmap still returns null.
                    trim(callback.getCurrentPosition(), callback.getCapacity());
                }
            }
            post(position, bitmap == null ? CoverLoadResult.NOT_FOUND : CoverLoadResult.LOADED);
        }
    }

    /**
     * 保持数が上限を超えた分を現在位置から遠い順に捨てる。
     */
    public void trim(int current, int capacity) {
        // A capacity of zero or less keeps every bitmap. Runs with the monitor held. Example:
        // capacity 2, current 5, keys {1, 5, 6}: 1 is removed.
        if (capacity <= 0) {
            return;
        }
        while (bitmaps.size() > capacity) {
            bitmaps.remove(farthest(new ArrayList<Integer>(bitmaps.keySet()), current));
        }
    }

    /**
     * Runs the callback on the main looper, outside the monitor.
     */
    public void post(final int position, final CoverLoadResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLoadResult(position, result);
            }
        });
    }
}
