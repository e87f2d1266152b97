/*
 * Base for one contents-list fetch, driven by a Looper thread. A caller sets the managers, params,
 * handler and completion callback, then calls run. run posts message 1 to the handler, which calls
 * the subclass's onAcquire on that Looper's thread. The subclass performs the request and reports
 * through the listener. On result 0 the listener parses the JSON into lightContentsList, and in
 * every case it fires the completion callback. FutureTask is used mainly for its cancelled state,
 * which the parser polls through a Cancellable.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.FutureTask;

/**
 * コンテンツの取得処理を行います。
 * 基本的にはリクエストを送信して受け取ったJSONをContentsAcquiringListenerで読み取るだけのものです。
 *
 */
public abstract class ContentsAcquiringExecutor extends FutureTask<Void> {
    public static String logPrefix = "ContentsAcquiringExecutor:";

    /**
     * Subclasses pass this listener to the request they perform in onAcquire; on a non-zero result
     * lightContentsList keeps its previous value.
     */
    public final MGTaskManager.ContentsAcquiringListener listener =  new MGTaskManager.ContentsAcquiringListener() {
        @Override
        public void onContentsAcquired(int result, byte[] contentsJsonData) {
            if (result == 0)  {
                parseLightContentsList2(contentsJsonData);
            }
            // Completion is signalled whether or not the fetch succeeded, so a caller waiting on
            // the callback is always released once the listener is invoked.
            notifyCompletion();
        }
    };

    //取得方法
    public String order;       // ソート順
    /**
     * offset, limit and order are set together through setParams.
     */
    public int offset;         // 取得位置
    public int limit;          // 取得件数

    //取得結果
    public MGContentsManager.LightContentsList lightContentsList;

    //↓移植メモ：実装の都合上外部から指定される
    public MGContentsManager contentsManager;
    public MGAccountManager accountManager;

    //Runnable実行用のHandler
    public ContentsAcquringExecutorHandler handler;
    //処理終了時のCallback
    public Runnable completionCallback;

    //↓移植メモ：futureTaskのコンストラクタ用
    public ContentsAcquiringExecutor(Void result) {
        // The wrapped Runnable does nothing; run is overridden and never calls super.run, so
        // FutureTask serves only for its cancelled flag.
        super(
            //↓移植メモ：run()を実行する事が目的なので、Runnableの中身は不要(←多分)
            new Runnable() {
                @Override
                public void run() {

                }
            }, result);
    }

    //↓移植メモ：futureTaskからの実行の都合上、外部から指定される
    public void setManagers(MGContentsManager contentsManager, MGAccountManager accountManager) {
        this.contentsManager = contentsManager;
        this.accountManager = accountManager;
    }

    public MGTaskManager.ContentsAcquiringListener getListener() {
        return listener;
    }

    /**
     * Returns null for a null order; otherwise it URL-encodes with UTF-8, so "a b" becomes "a+b".
     */
    public String encodeOrder2() {
        if (order == null) {
            return null;
        }

        String encodeOrder = null;
        try {
            encodeOrder = URLEncoder.encode(order, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("PUBLIS", logPrefix+"encodeOrder() The conversion failed");
        }

        return encodeOrder;
    }

    /**
     * キャンセル処理はとくに行わない
     *
     * @param mayInterruptIfRunning
     * @return
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Always passes false, so cancel only marks the task cancelled and never interrupts a
        // running thread; the parser sees the flag through createCancellable.
        return super.cancel(false);
    }

    /**
     * JSON取得処理を実装する。
     * JSON取得処理を行い、結果が成功の場合には処理を実装する。
     *
     * @return 実行結果
     */
    public abstract int onAcquire();

    //呼び出し元からのロケールクラスアクセス用
    public MGContentsManager.LightContentsList getLightContentsList() {
        return lightContentsList;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }


    @Override
    public void run() {
        // Requires setManagers and initHandler to have been called first; with no contents manager
        // the fetch is not started.
        if (contentsManager == null) {
            Log.e("PUBLIS", logPrefix+"run() mContentsManager is null");
            return;
        }

        // Only a message is queued here; onAcquire runs later on the handler's Looper thread, not
        // on the thread calling run.
        handler.requestRun();
    }

    //呼び出し元から呼び出される
    //runがよばれる可能性のあるスレッドで実行
    public void initHandler(Looper looper) {
        // The Looper passed in decides which thread runs onAcquire.
        handler = new ContentsAcquringExecutorHandler(looper);
    }

    public void setCompletionCallback(Runnable value) {
        this.completionCallback = value;
    }

    /**
     * A null callback is skipped silently.
     */
    public void notifyCompletion() {
        if (completionCallback != null) {
            completionCallback.run();
        }
    }


    /**
     * ライトコンテンツリストのデータを解析する。
     */
    public void parseLightContentsList2(byte[] data) {
        if (contentsManager == null) {
            Log.e("PUBLIS", logPrefix+"parseLightContentsList() mContentsManager is null");
            lightContentsList = null;
            return;
        }

        // The task itself is handed to the parser, so a cancel() made during parsing can be
        // observed.
        final FutureTask<Void> future = this;

        lightContentsList = contentsManager.parseLightContentsList(data,
                createCancellable(future));
    }

    /**
     * キャンセル判定に使うCancellableを作成する。
     * @param future
     * @return
     */
    public MGTaskManager.Cancellable createCancellable(final FutureTask<Void> future) {
        return new MGTaskManager.Cancellable() {
            @Override
            public boolean isCancelRequested() {
                // The parser polls this during parsing; it turns true once cancel has been called
                // on the task.
                return future.isCancelled();
            }
        };
    }

    /**
     * offset and limit are stored as given, with no range check.
     */
    public void setParams(String order, int offset, int limit) {
        this.order = order;
        this.offset = offset;
        this.limit = limit;
    }

    class ContentsAcquringExecutorHandler extends Handler {
        public ContentsAcquringExecutorHandler(Looper looper) {
            super(looper);
        }

        /**
         * Sends message 1 to this handler's Looper, so the work runs on that thread no matter
         * which thread calls this.
         */
        public void requestRun() {
            //あるスレッドが、別スレッドのLooperにexecを渡す処理.
            //スレッドAがList持っている。スレッドBのLooperがいる。Looperに仕事を渡す。
            sendMessage(obtainMessage(1));
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 1 is the only code handled; any other message is logged and ignored.
                case 1:
                    onAcquire();
                    break;
                default:
                    Log.e("PUBLIS", logPrefix+"handleMessage() receive unknown message =" + msg);
                    return;
            }
        }
    };
}
