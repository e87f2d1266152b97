/*
 * Checked exception that carries one ErrorCodeType. Its message is "errorCodeType = " followed by
 * the constant's name, and its cause is null. ErrorCodeType maps numeric codes to constants:
 * fromCode scans values() in declaration order and returns the first constant whose code is equal.
 */
package jp.welvimex.android.mars.core;

import app.common.util.log.LogHelper;

import androidx.annotation.NonNull;

public class ViewerError extends Exception {
    public final ErrorCodeType errorCodeType;

    public enum ErrorCodeType {
        OUT_OF_MEMORY(1),
        INTERNAL_ERROR(999),
        OPEN_FAILED(1000),
        FRAME_TERMINATED(2100),
        EPUB_BROKEN_FILE(3000),
        EPUB_BROKEN_CONTAINER(3001),
        EPUB_BROKEN_OPF(3002),
        EPUB_BROKEN_NAV(3003),
        JNI_IO_EXCEPTION(5000),
        INVALID_CFI(9000),
        NO_PAGE_EXISTS(9001),
        GUARDIAN_BROKEN_FILE(9250),
        GUARDIAN_LICENSE_NOT_PROVIDED(9251),
        GUARDIAN_INVALID_KEY(9252),
        UNKNOWN_FILE_FORMAT(9999),
        /**
         * OTHER_ERROR has code -1, so fromCode(-1) returns it by direct match as well as by
         * fallback.
         */
        OTHER_ERROR(-1);
        
        public final int code;

        ErrorCodeType(int code) {
            this.code = code;
        }

        @NonNull
        public static ErrorCodeType fromCode(int code) {
            // Zero is rejected with IllegalArgumentException instead of being mapped, while any
            // other unlisted code, for example 42, falls back to OTHER_ERROR.
            if (code != 0) {
                for (ErrorCodeType errorCodeType : values()) {
                    if (errorCodeType.code == code) {
                        return errorCodeType;
                    }
                }
                return OTHER_ERROR;
            }
            throw new IllegalArgumentException();
        }
    }

    public ViewerError(@NonNull ErrorCodeType errorCodeType) {
        super(LogHelper.newBuilder("errorCodeType = ").append(errorCodeType.name()).toString(), null);
        this.errorCodeType = errorCodeType;
    }
}
