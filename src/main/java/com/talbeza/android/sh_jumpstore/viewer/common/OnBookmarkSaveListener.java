package com.talbeza.android.sh_jumpstore.viewer.common;

/**
 * Called by the bookmark memo editor when the user saves a bookmark. A listener returns false
 * when it does not take the save (the editor then keeps the dialog open).
 */
public interface OnBookmarkSaveListener {
    /** A new bookmark is saved. */
    boolean onBookmarkSave(BookMarkListItem item);

    /** The bookmark at the given position of the list is replaced. */
    boolean onBookmarkSaveAtIndex(BookMarkListItem item, int position);
}
