/*
 * Single-method callback handed a bookmark of type T, possibly null.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.Nullable;

public interface BookmarkReceiver<T> {
    void onBookmarkReturned(@Nullable T bookmark);
}
