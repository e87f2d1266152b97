package jp.welvimex.chromium.base.library_loader;

/**
 * Stand-in for the Chromium base library's error when the native library cannot be loaded.
 */
public class ProcessInitException extends Exception {

    public final int errorCode;

    public ProcessInitException(int errorCode, Throwable cause) {
        super("error " + errorCode, cause);
        this.errorCode = errorCode;
    }
}
