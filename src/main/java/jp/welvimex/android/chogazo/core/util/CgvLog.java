/*
 * Writes error-level log entries under one tag, each headed by the current thread id and the
 * calling class, method and line, then the throwable's stack trace when one is given; reset and
 * logSuppressed do nothing.
 */
package jp.welvimex.android.chogazo.core.util;

import android.util.Log;

public final class CgvLog {

    public static void reset() {
        // Do nothing at this time.
    }

    public static void log(Throwable e) {
        String tag = "CgvLog";
        String log = String.format("");
        StringBuilder buf = new StringBuilder(256);
        StackTraceElement[] stackTraceArray = new Throwable().fillInStackTrace().getStackTrace();
        // Stays as <unknown> when no frame from index 2 onward belongs to another class.
        String logHead = "<unknown>";
        // Label the log with the first frame outside this class
        for (int i = 2; i < stackTraceArray.length; ++i) {
            String className = stackTraceArray[i].getClassName();
            if (!className.equals(CgvLog.class.getName())) {
                String logLabel = className.substring(className.lastIndexOf('.') + 1);
                // Drops the package and any outer-class part, so a.b.Outer$Inner becomes Inner.
                logLabel = logLabel.substring(logLabel.lastIndexOf('$') + 1);
                logHead = logLabel + "." + stackTraceArray[i].getMethodName() + "(" + stackTraceArray[i].getLineNumber() + ")";
                break;
            }
        }
        buf.append("[");
        buf.append(Thread.currentThread().getId());
        buf.append("] ");
        buf.append(logHead);
        buf.append(": ");
        buf.append(log);
        // With null, only the header line is written.
        if (e != null) {
            buf.append("\n");
            buf.append(Log.getStackTraceString(e));
        }
        Log.println(Log.ERROR, tag, buf.toString());
    }

    public static void logSuppressed(Throwable e) {
        // Do nothing at this time.
    }

}
