package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import jp.welvimex.android.mars.core.selection.SelectionBounds;
import jp.welvimex.android.mars.core.selection.SelectionBoundsFixBehavior;

/**
 * Callbacks fired by feedback messages from the core.
 */
public interface ViewerFeedbackListener {
    void onEvent();

    void onIndexedText(int index, @NonNull String text);

    void onStateChanged(int index, boolean flag);

    /**
     * The listener passed is the one found by the message's id; ids not found are never sent.
     */
    void onPageJump(@NonNull PageJumpListener pageJumpListener, boolean flag);

    void onMessage(String text);

    void onSelection(@NonNull String text, @NonNull SelectionBounds selectionBounds, @NonNull SelectionBoundsFixBehavior selectionBoundsFixBehavior);

    void onStatusChanged(int index, boolean flag);

    void onNotice(String text);

    void onReport(String text);

    void onRequest(String text);

    /** A link inside the book was tapped. */
    void onLinkClicked(@NonNull String href);

    /** The content was tapped at (x, y). */
    void onTapped(float x, float y);

    /** The content was long-pressed at (x, y). */
    void onLongPressed(float x, float y);

    void onSelectionStarted();

    void onSelectionEnded();

    /** An image was tapped. */
    void onImageClicked(@NonNull String path);

    /** A link to outside the book was tapped. */
    void onExternalLinkClicked(@NonNull String url);

    /** A footnote reference was tapped. */
    void onFootnoteClicked(@NonNull String id);

    void onMediaPlaybackStarted();

    void onMediaPlaybackStopped();
}
