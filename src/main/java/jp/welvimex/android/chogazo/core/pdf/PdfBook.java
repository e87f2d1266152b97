/*
 * Presents a PDF as a book whose pages are the PageItem entries of items, with each page index
 * mapping to the item at that position. Its fields are public and filled in from outside. items
 * must be set before any page method is called, and navItems before getNavItems, which returns the
 * list itself. Both cover layout changes and direction changes are reported as supported.
 */
package jp.welvimex.android.chogazo.core.pdf;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.NavItem;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.SheetItem;

public class PdfBook extends Book {
    public ArrayList<PageItem> items;
    public ArrayList<NavItem> navItems;
    public PdfLoader loader;

    @NonNull
    @Override
    public List<SheetItem> createSheetItems() {
        return createDefaultSheetItems(this.items);
    }

    @Nullable
    @Override
    public String getKey(int pageNo) {
        // Out-of-range indexes, including negative ones, give null instead of throwing.
        if (0 <= pageNo && pageNo < getPageCount()) {
            return this.items.get(pageNo).getKey();

        } else {
            return null;
        }
    }

    @NonNull
    @Override
    public BitmapLoader getLoader() {
        return this.loader;
    }

    @NonNull
    @Override
    public List<NavItem> getNavItems() {
        return this.navItems;
    }

    @Override
    public int getPageCount() {
        return this.items.size();
    }

    @Override
    public boolean coverLayoutChangeSupported() {
        return true;
    }

    @Override
    public boolean directionChangeSupported() {
        return true;
    }

    private static class NavPoint implements NavItem {
    }
}
