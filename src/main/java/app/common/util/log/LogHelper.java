package app.common.util.log;

import android.os.Bundle;
import android.util.Log;

/**
 * Small string, log and bundle helpers shared by the app and its engines.
 */
public final class LogHelper {

    /**
     * No instances; every helper here is static.
     */
    private LogHelper() {
    }

    /** Logs the message followed by the value, as a warning under the tag. */
    public static void logWithValue(String message, Object value, String tag) {
        // String concatenation turns a null value into the text "null" instead of throwing.
        Log.w(tag, message + value);
    }

    /** Logs the message followed by the value, as an error under the tag. */
    public static void logError(String message, Object value, String tag) {
        Log.e(tag, message + value);
    }

    /** A new builder holding the parts, in order. */
    public static StringBuilder newBuilder(Object... parts) {
        return appendAll(new StringBuilder(), parts);
    }

    /** The parts joined together, in order, with nothing between them. */
    public static String concat(Object... parts) {
        return newBuilder(parts).toString();
    }

    /** Appends the parts to the builder, in order, and returns it. */
    public static StringBuilder appendAll(StringBuilder builder, Object... parts) {
        // Null parts are appended as "null", so the output never drops a position.
        for (Object part : parts) {
            builder.append(part);
        }
        return builder;
    }

    /** Maps value in [0, max] onto [base, base + range]. */
    public static int scale(int value, int range, int max, int base) {
        // Multiplies before dividing so that integer division truncates only once, e.g. scale(50,
        // 200, 100, 10) = 10 + 10000 / 100 = 110. A max of 0 throws ArithmeticException, and value
        // * range must fit in an int.
        return base + value * range / max;
    }

    /** A bundle holding one string. */
    public static Bundle createStringBundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }
}
