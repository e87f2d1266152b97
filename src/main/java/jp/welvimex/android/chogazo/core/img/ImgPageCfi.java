/*
 * Reports the location of the linked page item; item must be set before get is called.
 */
package jp.welvimex.android.chogazo.core.img;

import androidx.annotation.NonNull;

import jp.welvimex.android.chogazo.core.SimpleCfi;

public class ImgPageCfi extends SimpleCfi {
    public ImgPageItem item;

    @NonNull
    @Override
    public String get() {
        return item.getLocation();
    }
}
