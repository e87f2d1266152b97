package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher (not served here; the app only uses it below Android 6):
 * a driver that schedules jobs with a scheduling backend.
 */
public interface Driver {
    boolean isAvailable();

    int schedule(Job job);

    JobValidator getValidator();
}
