/*
 * Runs a ContentsAcquiringExecutor on a fresh background HandlerThread and blocks the caller until
 * the executor signals completion. Each call posts a task that binds the executor to the new
 * thread's Looper and hooks its completion callback to a CountDownLatch. The task then starts the
 * executor, while the caller waits on the latch. After the wait, the caller quits the thread,
 * reads the executor's LightContentsList and clears the shared mExecutor. The whole run happens
 * under lock, so concurrent callers run one after another.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.debug_window.DebugWindow;

import java.util.concurrent.CountDownLatch;

/**
 * ContentsAcquiringExecutorを実行するクラス。
 *
 * JSON取得専用スレッドを作成し、スレッド上でJSON取得処理を実行する。
 * また、ContentsAcquiringExecutorの結果をLightContentsListで返す機能もある。
 *
 */
public class AcquiringExecutorThreadManager {
    public static String logPrefix = "AcquiringExecutorThreadManager:";

    /**
     * Guards mExecutor; every access to it in execute3 happens inside this lock, directly or
     * through the posted task while the caller holds it.
     */
    public final Object lock = new Object();
    public ContentsAcquiringExecutor mExecutor;

    /**
     * ContentsAcquiringExecutorを実行する。
     * 複数のスレッドから同時に呼ばれる場合はLightContentsListが混ざったりしないようにlockをかける必要がある。
     * @return ContentsAcquiringExecutorの結果のLightContentsList
     */
    public MGContentsManager.LightContentsList execute3(final ContentsAcquiringExecutor executor) {
        // The debug flag is raised for the whole fetch and lowered only after the lock is
        // released.
        DebugWindow.setListFetched(true);
        //同期を取りながらJSONを取得するためCountDownLatchを生成する。
        HandlerThread handlerThread = new HandlerThread("UpdateLightContentsListExecutorThread", Process.THREAD_PRIORITY_BACKGROUND);
        // A new thread is created per call and quit at the end, so no Looper outlives a single
        // execute3 call.
        handlerThread.setPriority(Thread.MIN_PRIORITY);
        handlerThread.start();

        // There is one count, released by the executor's completion callback, so await returns
        // after exactly one completion.
        final CountDownLatch latch = new CountDownLatch(1);

        // Threadを作る
        Handler handler = new Handler(handlerThread.getLooper());

        MGContentsManager.LightContentsList result;
        // Holding the lock across post, await and the result read keeps a second caller from
        // overwriting mExecutor before the first result is taken.
        synchronized (lock) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // This runs on the HandlerThread, so initHandler binds the executor's handler
                    // to that thread's Looper and onAcquire later runs there.
                    mExecutor = executor;

                    //ContentsAcquiringExecutorの処理はHandlerThreadのラッパを参照
                    mExecutor.initHandler(Looper.myLooper());

                    mExecutor.setCompletionCallback(new Runnable() {
                        @Override
                        public void run() {
                            // countDown gives the waiting caller a happens-before view of
                            // mExecutor and the parsed list.
                            latch.countDown();
                        }
                    });

                    mExecutor.run();
                }
            });

            try {
                // Blocks until the completion callback fires; an interrupt ends the wait early and
                // the code falls through to read whatever result exists.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e("PUBLIS", logPrefix+"execute() The failed in await()");
            } finally {
                // Quitting in finally stops the Looper even when the wait was interrupted.
                handlerThread.quit();
            }

            //Json⇒LightContentList取得
            if (mExecutor == null) {
                // mExecutor can still be null here if the wait was interrupted before the posted
                // task ran.
                Log.e("PUBLIS", logPrefix+"getResultLightContentsList() mExecutor is null");
                result = null;
            } else {
                result = mExecutor.getLightContentsList();
            }

            // The field is cleared so the next call starts without the previous executor.
            mExecutor = null;
        }
        DebugWindow.setListFetched(false);

        return result;
    }
}
