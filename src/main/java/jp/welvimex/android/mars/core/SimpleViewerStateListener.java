/*
 * Gives each ViewerStateListener callback an empty body, so a subclass overrides only the events
 * it cares about and the rest are ignored.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import java.util.List;

public class SimpleViewerStateListener implements ViewerStateListener {
    @Override
    public void onChangeViewerStates() {
    }

    @Override
    public void onLoadBook() {
    }

    @Override
    public void onProfileChanged() {
    }

    @Override
    public void onSearchReachedToEnd() {
    }

    @Override
    public void onSearchFinished() {
    }

    @Override
    public void onCriticalFailure() {
    }

    @Override
    public void onChangeSearchMatchCount() {
    }

    @Override
    public void onChangeSearchMatchFocus() {
    }

    /**
     * The spine index and the identifier list are ignored here.
     */
    @Override
    public void onReceiveReadingPositionIds(int spineIndex, @NonNull List<ReadingPositionIdentifier> elementId) {
    }
}
