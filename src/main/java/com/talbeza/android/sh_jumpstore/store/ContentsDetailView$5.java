package com.talbeza.android.sh_jumpstore.store;

/**
 * Holds the detail view for the reload dialogs (ContentsDetailView$5$1, $5$2): closing either
 * dialog loads the shown content again.
 */
public class ContentsDetailView$5 {
    /**
     * Set once in the constructor and final, so every dialog made from this holder sees the same
     * detail view.
     */
    public final ContentsDetailView outer;

    public ContentsDetailView$5(ContentsDetailView outer) {
        this.outer = outer;
    }
}
