/*
 * Writes error-level log lines that carry the calling thread's ID and the caller's class, method
 * and line number, taken from the stack trace of a Throwable created inside the logging call.
 * logThrowable forwards to logFormatted with an empty message. logFormatted builds one string and
 * prints it under the tag MarsLog, appending the given throwable's stack trace when there is one.
 */
package jp.welvimex.android.mars.core.util;

import android.util.Log;

/**
 * Android標準のログクラス{@link Log}のラッパークラス。<br>
 * 主な追加機能を以下に示す。
 * <ul>
 * <li>ログメッセージに加え、Javaレベルで出力が必要なスタックトレースが容易に出力できる。
 * <li>当ログクラスのメソットを呼び出した呼び出し元のスレッドIDとメソッド名と行番号が自動的に付与される。
 * </ul>
 */
public final class MarsLog {

    /**
     * JavaのThrowableオブジェクトのログ情報を出力する。
     * Throwableオブジェクトのスタックトレースが自動的に付加される。
     *
     * @param tr Throwableオブジェクト
     */
    public static void logThrowable(final Throwable tr) {
        logFormatted(tr, "");
    }

    /**
     * フォーマットされたメッセージのログ情報を出力する。
     * ログレベルはERRORである。
     * <p>
     * スレッドIDは自動的に付加される。
     *
     * @param tr   JavaのThrowableオブジェクト。Throwableオブジェクトのスタックトレースも同時に出力される。
     * @param format  フォーマットパターン
     * @param params  可変長引数
     */
    public static void logFormatted(final Throwable tr, final String format, final Object... params) {
        // String.format throws IllegalFormatException when the pattern does not match params, and
        // that happens before anything is logged.
        final String formattedMsg = String.format(format, params);

        final StringBuilder logMsgBuilder = new StringBuilder();
        // A new Throwable records the current call stack; the first frame that does not belong to
        // MarsLog is the caller.
        final Throwable throwable = new Throwable();
        final StackTraceElement[] callerStackTraceElements =
                throwable.fillInStackTrace().getStackTrace();
        String callerInfo = "<unknown>";
        // Starts at index 0; the loop skips every MarsLog frame, such as logFormatted and
        // logThrowable.
        for (int i = 0; i < callerStackTraceElements.length; i++) {
            String className = callerStackTraceElements[i].getClassName();

            // 当クラスメソッドの呼び出し元のクラス・メソッド名・行番号の抽出
            if (!className.equals(MarsLog.class.getName())) {
                // Example: frame class com.example.Outer$Inner becomes Outer$Inner, then Inner; a
                // name without '.' or '$' is kept whole because lastIndexOf returns -1 and
                // substring(0) is the full string.
                className = className.substring(className.lastIndexOf('.') + 1);
                // 内部クラスの場合は最後の'$'以降の名前を使用
                className = className.substring(className.lastIndexOf('$') + 1);
                final String methodName = callerStackTraceElements[i].getMethodName();
                final int line = callerStackTraceElements[i].getLineNumber();
                callerInfo = className + "." + methodName + "(" + line + ")";
                break;
            }
        }

        // Resulting layout is [threadId] Class.method(line): message, e.g. [12] Inner.run(42):
        // done.
        logMsgBuilder.append("[");
        logMsgBuilder.append(Thread.currentThread().getId());
        logMsgBuilder.append("] ");
        logMsgBuilder.append(callerInfo);
        logMsgBuilder.append(": ");
        logMsgBuilder.append(formattedMsg);

        // A null throwable leaves the message on a single line with no stack trace.
        if (tr != null) {
            logMsgBuilder.append("\n");
            logMsgBuilder.append(Log.getStackTraceString(tr));
        }

        Log.println(Log.ERROR, "MarsLog", logMsgBuilder.toString());
    }
}
