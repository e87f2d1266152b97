/*
 * Builds a book from an ordered array of image keys, turning each key into an ImageListItem so
 * that page index n refers to keys[n]. The loader passed to the constructor serves every page. The
 * item list drives both the page count and the default sheet layout.
 */
package jp.welvimex.android.chogazo.core.imagelist;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;
import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.chogazo.core.error.CgvError;

public class ImageListBook extends Book {
    public final AbstractBitmapLoader loader;
    public final ArrayList<PageItem> items = new ArrayList<>();

    public ImageListBook(@NonNull AbstractBitmapLoader loader, @NonNull String[] keys) throws CgvError {
        this.loader = loader;

        // Duplicate keys are kept as separate pages. An empty array leaves items empty, and the
        // constructor then throws CgvError with code 1007 after the loop.
        for (String key : keys) {
            this.items.add(new ImageListItem(key));
        }

        if (this.items.isEmpty()) {
            throw new CgvError(1007, null);
        }
    }

    @NonNull
    @Override
    public List<SheetItem> createSheetItems() {
        return createDefaultSheetItems(this.items);
    }

    @Nullable
    @Override
    public String getKey(int pageNo) {
        // Out-of-range page numbers, including negative ones, return null instead of throwing.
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
}
