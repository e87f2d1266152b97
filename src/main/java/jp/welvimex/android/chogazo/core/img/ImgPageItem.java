/*
 * Represents the page of a single-image book and reads its key from the owning ImgBook, so both
 * key and location follow book.key. book must be set before getKey or getLocation is called, and
 * the clickable map is always null.
 */
package jp.welvimex.android.chogazo.core.img;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;

public class ImgPageItem implements PageItem {
    public ImgBook book;
    public Cfi cfi;

    @NonNull
    @Override
    public Cfi getCfi() {
        return cfi;
    }

    @NonNull
    @Override
    public String getKey() {
        return book.key;
    }

    @NonNull
    @Override
    public String getLocation() {
        return getKey();
    }

    @Nullable
    @Override
    public ClickableMap getClickableMap() {
        return null;
    }
}
