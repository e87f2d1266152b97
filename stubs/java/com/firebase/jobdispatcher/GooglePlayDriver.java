package com.firebase.jobdispatcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase JobDispatcher's Google Play driver (see Driver). There are no Google Play
 * services on this host, so it reports itself unavailable and schedules nothing.
 */
public class GooglePlayDriver implements Driver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public int schedule(Job job) {
        return 2; // SCHEDULE_RESULT_NO_DRIVER_AVAILABLE
    }

    @Override
    public JobValidator getValidator() {
        return new JobValidator() {
            @Override
            public List<String> validate(Job job) {
                // Checks service and tag only; the library also checks trigger and retry.
                List<String> errors = new ArrayList<>();
                if (job.getService() == null) {
                    errors.add("no service");
                }
                if (job.getTag() == null) {
                    errors.add("no tag");
                }
                return errors.isEmpty() ? null : errors;
            }
        };
    }
}
