/*
 * Of its nine callbacks, the message handlers here call onCriticalFailure, onLoadBook and
 * onReceiveReadingPositionIds; the last always receives a two-element list.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import java.util.List;

public interface ViewerStateListener {
    void onChangeSearchMatchCount();

    void onChangeSearchMatchFocus();

    void onChangeViewerStates();

    void onCriticalFailure();

    void onLoadBook();

    void onProfileChanged();

    void onReceiveReadingPositionIds(int id, @NonNull List<ReadingPositionIdentifier> list);

    void onSearchFinished();

    void onSearchReachedToEnd();
}
