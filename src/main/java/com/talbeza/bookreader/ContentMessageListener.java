package com.talbeza.bookreader;

import androidx.annotation.NonNull;

/**
 * This interface receives information of the user operation to the
 * content pages.
 * <p>
 * コンテンツページへのユーザーの操作などに関する情報を受け取る。
 * </p>
 *
 */

public interface ContentMessageListener {

    /**
     * <p>
     * Called when some messages from content pages are received.
     * </p>
     *
     * @param message Message String received from contents.
     */
    void onContentMessageCallback(@NonNull String message);
}
