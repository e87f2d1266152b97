package com.talbeza.android.sh_jumpstore.viewer.common;

/**
 * One entry of the book reader's index (table of contents).
 */
public interface IIndexListItem {
    /** Position string the reader jumps to (a resume position of the book). */
    String value();

    /** Page number of the section, or Integer.MIN_VALUE when it has none. */
    int sectionPageNumber();
}
