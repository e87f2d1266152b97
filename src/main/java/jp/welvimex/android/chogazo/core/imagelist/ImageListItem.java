/*
 * Wraps one image key as a page whose location is the key itself and which has no clickable
 * regions.
 */
package jp.welvimex.android.chogazo.core.imagelist;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.SimpleCfi;

public class ImageListItem implements PageItem {
    public final String key;
    public final Cfi cfi;

    public ImageListItem(@NonNull String key) {
        this.key = key;
        // The anonymous SimpleCfi calls getLocation each time get is called, so the cfi string
        // always equals this item's key.
        this.cfi = new SimpleCfi() {
            @NonNull
            @Override
            public String get() {
                return ImageListItem.this.getLocation();
            }
        };
    }

    @NonNull
    @Override
    public Cfi getCfi() {
        return this.cfi;
    }

    @NonNull
    @Override
    public String getKey() {
        return this.key;
    }

    @NonNull
    @Override
    public String getLocation() {
        return getKey();
    }

    @Nullable
    @Override
    public ClickableMap getClickableMap() {
        // Plain images have no link areas, so callers get null here rather than an empty map.
        return null;
    }
}
