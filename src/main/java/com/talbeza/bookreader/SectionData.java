package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One section of the table of contents together with the page it starts on, as listed by
 * {@link BookPageView#listSectionInfoWithPageData()} for the reader's index.
 */
public class SectionData {
    @NonNull
    public final String mTitle;
    @Nullable
    public final String mUri;
    public final int mNestLevel;
    /** 1-origin page number the section starts on, or Integer.MIN_VALUE when it is not known. */
    public final int mPageNumber;

    /**
     * Nothing is checked. The title must not be null, and nestLevel and pageNumber are stored as
     * given.
     */
    public SectionData(@NonNull String title, @Nullable String uri, int nestLevel, int pageNumber) {
        mTitle = title;
        mUri = uri;
        mNestLevel = nestLevel;
        mPageNumber = pageNumber;
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return the reference of the section in the book, which can be handed to
     * {@link BookPageView#goPageAtReference}
     */
    @Nullable
    public String getUri() {
        return mUri;
    }

    public int getNestLevel() {
        return mNestLevel;
    }

    /**
     * Compare with Integer.MIN_VALUE before using this as a page.
     */
    public int getPageNumber() {
        return mPageNumber;
    }
}
