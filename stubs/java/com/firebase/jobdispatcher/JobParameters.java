package com.firebase.jobdispatcher;

import android.os.Bundle;

/** Stand-in for Firebase JobDispatcher (see Driver): what a job service is run with. */
public interface JobParameters {
    Bundle getExtras();
}
