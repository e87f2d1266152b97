/*
 * Single-method callback handed a bitmap once one is created.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Bitmap;

@UsedByNative
public interface BitmapReceiver {
    void onBitmapCreated(Bitmap ret);
}
