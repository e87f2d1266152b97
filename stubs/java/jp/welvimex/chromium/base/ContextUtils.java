package jp.welvimex.chromium.base;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the Chromium base library's ContextUtils that the mars renderer is built on: it
 * keeps the application context and tells the process name. Only the members the app calls.
 */
public final class ContextUtils {

    public static Context sApplicationContext;

    private ContextUtils() {
    }

    public static void initApplicationContext(Context context) {
        sApplicationContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    public static String getProcessName() {
        return Application.getProcessName();
    }
}
