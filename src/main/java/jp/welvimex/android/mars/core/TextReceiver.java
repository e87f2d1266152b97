/*
 * Callback pair: one method delivers the retrieved text, the other reports failure.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

public interface TextReceiver {

    void onGotText(@NonNull String text);
    void onFailGettingText();
}
