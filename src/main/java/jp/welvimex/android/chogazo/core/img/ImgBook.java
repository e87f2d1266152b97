/*
 * Holds a book for a single image file, with its key, loader and sheet list assigned from outside
 * before use.
 */
package jp.welvimex.android.chogazo.core.img;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.SheetItem;

public class ImgBook extends Book {
    public String key;
    public ImgLoader loader;
    public ArrayList<SheetItem> sheetItems;

    @NonNull
    @Override
    public List<SheetItem> createSheetItems() {
        // Returns a copy, so callers can change the returned list without touching sheetItems.
        return new ArrayList<>(sheetItems);
    }

    @Nullable
    @Override
    public String getKey(int pageNo) {
        // Only page 0 has a key; any other number returns null, whatever the size of sheetItems.
        if (pageNo != 0) {
            return null;
        }
        return sheetItems.get(pageNo).pageItem.getKey();
    }

    @NonNull
    @Override
    public BitmapLoader getLoader() {
        return loader;
    }

    @Override
    public int getPageCount() {
        return sheetItems.size();
    }
}
