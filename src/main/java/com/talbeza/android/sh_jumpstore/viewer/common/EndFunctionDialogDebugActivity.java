package com.talbeza.android.sh_jumpstore.viewer.common;

import android.app.Activity;

/**
 * Debug hook of the end-of-book screen: when forceUpdatePrContent is set, the reader shows the
 * PR content prContentId instead of the one its content names.
 */
public class EndFunctionDialogDebugActivity extends Activity {
    /**
     * Static, so the override holds for every reader opened in this process until it is cleared.
     */
    public static boolean forceUpdatePrContent = false;
    public static String prContentId = null;
}
