/*
 * A centred sheet holding a placeholder page whose key, location and CFI string are all the given
 * key, with no clickable map; isEmpty reports true.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BlankSheetItem extends SheetItem {


    public BlankSheetItem(@NonNull String key, int index) {
        super(new BlankPageItem(key), SheetLayout.CENTER, index);
    }


    private static class BlankPageItem implements PageItem {


        public final String key;


        public final Cfi cfi;


        public BlankPageItem(@NonNull String key) {
            this.key = key;
            // The CFI reads its string from getLocation on each call instead of storing it.
            this.cfi = new SimpleCfi() {

                @NonNull
                @Override
                public String get() {
                    return BlankPageItem.this.getLocation();
                }

            };
        }


        @NonNull
        @Override
        public Cfi getCfi() {
            return cfi;
        }


        @NonNull
        @Override
        public String getKey() {
            return key;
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


    /**
     * Reports empty for every instance, because the page is only a placeholder.
     */
    @Override
    public boolean isEmpty() {
        return true;
    }


}
