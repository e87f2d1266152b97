/*
 * Error tied to a named source and the base for the size and tile errors; wrap turns any Throwable
 * into one.
 */
package jp.welvimex.android.chogazo.core.error;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LoadError extends CgvError {
    public final String source;

    public LoadError(int errorCode, @NonNull String source) {
        super(errorCode, null);
        this.source = source;
    }

    @NonNull
    public static LoadError wrap(@NonNull String source, @NonNull Throwable t) {
        // Any LoadError subtype, such as a GetSizeError, passes through unchanged; otherwise the
        // throwable becomes the cause, with code 1 for OutOfMemoryError and ERROR_CODE_UNKNOWN for
        // everything else.
        if (t instanceof LoadError) {
            return (LoadError) t;
        }
        if (t instanceof OutOfMemoryError) {
            return new LoadError(1, source, t);
        }
        return new LoadError(ERROR_CODE_UNKNOWN, source, t);
    }

    public LoadError(int errorCode, @NonNull String source, @Nullable Throwable cause) {
        super(errorCode, cause);
        this.source = source;
    }
}
