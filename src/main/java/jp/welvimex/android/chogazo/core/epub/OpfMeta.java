package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;

import jp.welvimex.android.chogazo.core.AccessOrientation;
import jp.welvimex.android.chogazo.core.AccessScroll;

/**
 * The book-level layout metadata of an OPF package, which spine items fall back to.
 */
public class OpfMeta {

    /** True when the package declares the "access" prefix, so access properties count. */
    public boolean accessEnabled;

    /**
     * Each layout field starts at a default and stays non-null. The defaults hold when the package
     * sets no value, so readers need no null check.
     */
    @NonNull
    public AccessOrientation accessOrientation = AccessOrientation.BOTH;

    @NonNull
    public AccessScroll accessScroll = AccessScroll.NONE;

    @NonNull
    public RenditionSpread renditionSpread = RenditionSpread.AUTO;

    @NonNull
    public PageDirection pageDirection = PageDirection.DEFAULT;

    public boolean isAccessEnabled() {
        return accessEnabled;
    }

    @NonNull
    public AccessOrientation getAccessOrientation() {
        return accessOrientation;
    }

    @NonNull
    public AccessScroll getAccessScroll() {
        return accessScroll;
    }

    @NonNull
    public RenditionSpread getRenditionSpread() {
        return renditionSpread;
    }

    @NonNull
    public PageDirection getPageDirection() {
        return pageDirection;
    }
}
