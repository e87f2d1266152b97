/*
 * Callback through which viewer errors are delivered, one ViewerError per call.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

public interface ViewerErrorListener {
    void onError(@NonNull ViewerError viewerError);
}
