package com.talbeza.android.sh_jumpstore.content;

import android.os.SystemClock;

/**
 * 画面が前面に戻ったことを記録する。{@link CustomEventReceiver} は前面の Activity ごとに
 * 登録し直されるため、最後に前面に戻った時刻だけを保持する。
 */
public class CustomEventReceiverService {

    /** 最後に Activity が前面に戻った時刻 (SystemClock.elapsedRealtime)。未記録は 0 */
    public static volatile long lastResumedAt = 0;

    /** Activity が前面に戻ったことを記録する */
    public static void notifyActivityResumed() {
        // elapsedRealtime counts from boot, including deep sleep, and ignores wall-clock changes,
        // so intervals measured from this stay valid.
        lastResumedAt = SystemClock.elapsedRealtime();
    }
}
