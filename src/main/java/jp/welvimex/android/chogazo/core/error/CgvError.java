/*
 * Base checked exception carrying a numeric error code, which also forms its message as
 * "errorCode=N".
 */
package jp.welvimex.android.chogazo.core.error;

public class CgvError extends Exception {

    public static final int ERROR_CODE_UNKNOWN = 999999;

    public static final int ERROR_CODE_NETO_EXPIRED_OR_INCOMPLETE = 1501;

    public static final int ERROR_CODE_NETO_TEMPORARY = 5001;

    public final int errorCode;

    public CgvError(int errorCode, Throwable cause) {
        super("errorCode=" + errorCode, cause);
        this.errorCode = errorCode;
    }

    public boolean isRetryable() {
        return isRetryableErrorCode(errorCode);
    }

    /**
     * Only codes 1501 and 5001 count as retryable; every other code, including ERROR_CODE_UNKNOWN,
     * does not.
     */
    public static boolean isRetryableErrorCode(int errorCode) {
        return errorCode == ERROR_CODE_NETO_EXPIRED_OR_INCOMPLETE
                || errorCode == ERROR_CODE_NETO_TEMPORARY;
    }
}
