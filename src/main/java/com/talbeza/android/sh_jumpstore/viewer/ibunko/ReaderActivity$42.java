/*
 * Fills the index dialog's list from the opened EPUB's first navigation list. Each top-level entry
 * becomes a BookMarkListItem that holds the entry's caption and its URI as a string.
 */
package com.talbeza.android.sh_jumpstore.viewer.ibunko;

import com.talbeza.android.sh_jumpstore.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_jumpstore.viewer.common.IndexDialog;
import com.talbeza.bookreader.container.EpubNavigationItem;
import com.talbeza.bookreader.container.EpubNavigationList;
import com.talbeza.bookreader.container.EpubPublication;
import com.talbeza.bookreader.container.NavigationItem;

import java.util.List;

public class ReaderActivity$42 implements IndexDialog.IndexListCreater {
    public final ReaderActivity activity;

    public ReaderActivity$42(ReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void populateList(IndexDialog dialog, List<BookMarkListItem> list) {
        // The publication is cast to EpubPublication, so a publication of any other type throws
        // ClassCastException here.
        EpubNavigationList[] tocs = ((EpubPublication) ReaderActivity.getBookPageView(this.activity).mOpenedContainer.getPublication())
                .getEpubNavigationLists();
        // With no navigation lists, the list is left unchanged. With several, only the first is
        // used.
        if (tocs.length != 0) {
            EpubNavigationItem[] topItems = tocs[0].getItems();
            int i = 0;
            int l = topItems.length;
            // Items are added in the order getItems returns them. This loop does not walk into any
            // child entries.
            while (i < l) {
                NavigationItem navigationItem = topItems[i];
                BookMarkListItem item = new BookMarkListItem();
                item.setTitle(navigationItem.getCaption());
                item.setUri(navigationItem.getUri().toString());
                list.add(item);
                i++;
            }
        }
    }
}
