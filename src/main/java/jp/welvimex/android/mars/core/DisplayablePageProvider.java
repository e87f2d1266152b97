package jp.welvimex.android.mars.core;

/**
 * Limits the pages the viewer may show, as for a preview.
 */
public interface DisplayablePageProvider {

    /** The last page that may be shown, or a negative value for no limit. */
    int getDisplayableLimitPage();

    /** The page shown instead when a page past the limit is asked for. */
    int getFallbackPage();
}
