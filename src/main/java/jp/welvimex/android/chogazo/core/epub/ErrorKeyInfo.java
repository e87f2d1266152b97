/*
 * Parses an error segment "code,level,message" into its integer code. It needs three
 * comma-separated parts and a numeric first part.
 */
package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;

public class ErrorKeyInfo {
    public final int errorCode;

    public ErrorKeyInfo(@NonNull String errorKey) {
        // カンマ区切りで3要素、先頭がエラーコード。残りの要素は保持しない
        String[] parts = errorKey.split(",", 3);
        errorCode = Integer.parseInt(parts[0]);
        String message = parts[2];
        String errorLevel = parts[1];
    }
}
