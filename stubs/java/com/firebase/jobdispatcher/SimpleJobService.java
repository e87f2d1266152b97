package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase JobDispatcher's SimpleJobService (see Driver): the subclass does a job's
 * work in onRunJob and answers 0 (done) or 1 (retry).
 */
public abstract class SimpleJobService extends Service {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL_RETRY = 1;

    public abstract int onRunJob(JobParameters parameters);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
