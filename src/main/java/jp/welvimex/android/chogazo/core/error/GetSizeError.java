/*
 * Size-lookup error that wrap can build from any Throwable.
 */
package jp.welvimex.android.chogazo.core.error;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GetSizeError extends LoadError {

    public GetSizeError(int errorCode, @NonNull String source) {
        super(errorCode, source, null);
    }

    public GetSizeError(@NonNull LoadError error) {
        super(error.errorCode, error.source, error.getCause());
    }

    @NonNull
    public static GetSizeError wrap(@NonNull String source, @NonNull Throwable t) {
        // An existing GetSizeError is returned as is, and any other LoadError keeps its own code,
        // source and cause, so the source argument is used only in the last two cases. An
        // OutOfMemoryError maps to code 1 and anything else to ERROR_CODE_UNKNOWN, with the
        // throwable kept as the cause.
        if (t instanceof GetSizeError) {
            return (GetSizeError) t;
        }
        if (t instanceof LoadError) {
            return new GetSizeError((LoadError) t);
        }
        if (t instanceof OutOfMemoryError) {
            return new GetSizeError(1, source, t);
        }
        return new GetSizeError(ERROR_CODE_UNKNOWN, source, t);
    }

    public GetSizeError(int errorCode, @NonNull String source, @Nullable Throwable cause) {
        super(errorCode, source, cause);
    }
}
