package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (play-services-analytics is not served here). Trackers keep the
 * hits they are sent in memory; nothing leaves the device.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;
    private final Logger logger = new Logger();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /** @param configResId the tracker's XML configuration (not read by this stand-in) */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** The log level holder that getLogger() returns. */
    public static class Logger {
        private int logLevel;

        public void setLogLevel(int level) {
            logLevel = level;
        }

        public int getLogLevel() {
            return logLevel;
        }
    }
}
