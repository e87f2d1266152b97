package com.facebook;

/**
 * Stand-in for the Facebook SDK's entry point (the analytics service is not rebuilt here): it
 * keeps the auto-logging switch the app sets and sends nothing anywhere. Nothing needs starting
 * first (the served SDK's init provider, app id and servers are left out on purpose).
 */
public final class FacebookSdk {
    private static volatile boolean autoLogAppEventsEnabled;

    private FacebookSdk() {
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }
}
