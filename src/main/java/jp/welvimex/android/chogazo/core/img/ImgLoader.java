/*
 * Loads image bytes by treating each key as a file path.
 */
package jp.welvimex.android.chogazo.core.img;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;

public class ImgLoader extends AbstractBitmapLoader {
    @Override
    public void close() {
        clearCache();
    }

    @Nullable
    @Override
    public InputStream getInputStream(@NonNull String key) throws FileNotFoundException {
        // A missing file throws FileNotFoundException. Cached bitmaps from the base class are
        // emptied by close.
        return new FileInputStream(key);
    }
}
