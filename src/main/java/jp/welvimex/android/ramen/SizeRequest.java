package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

import jp.welvimex.android.mars.core.util.Size;

/**
 * Asks the size of the image named {@code name}; answered on a size dispatcher's thread.
 */
public abstract class SizeRequest extends Request {

    public final String name;

    public SizeRequest(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public String getName() {
        return name;
    }

    /**
     * Reached only with a non-null size on a request that was not cancelled; a missing size goes
     * to onError instead.
     */
    public abstract void onSizeLoaded(@NonNull Size size);
}
