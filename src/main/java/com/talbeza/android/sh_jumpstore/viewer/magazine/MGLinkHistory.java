package com.talbeza.android.sh_jumpstore.viewer.magazine;

/**
 * type is always 0 for entries from createPageLink; page is the page index to return to.
 */
public class MGLinkHistory {
    public int type;
    public int page;
    public static MGLinkHistory createPageLink(int pPageIndex){
        MGLinkHistory history = new MGLinkHistory();
        history.type = 0;
        history.page = pPageIndex;
        return history;
    }
}
