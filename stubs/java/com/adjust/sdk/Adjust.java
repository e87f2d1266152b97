package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

/**
 * Stand-in for the Adjust attribution SDK (not served here): it keeps the config handed to
 * onCreate and the events tracked since, and sends nothing anywhere.
 */
public class Adjust {
    static AdjustConfig config;
    static boolean resumed;
    static final java.util.List<AdjustEvent> trackedEvents = new java.util.ArrayList<>();

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.w("Adjust", "trackEvent before onCreate");
            return;
        }
        synchronized (trackedEvents) {
            trackedEvents.add(event);
        }
    }

    /**
     * The device id that Adjust's server hands out after the first session; with no server here
     * none has been handed out, so it is null as it is before that answer.
     */
    public static String getAdid() {
        return null;
    }

    public static void appWillOpenUrl(Uri url, Context context) {
        // Only logs; Adjust itself reports the link for attribution.
        Log.d("Adjust", "appWillOpenUrl " + url);
    }
}
