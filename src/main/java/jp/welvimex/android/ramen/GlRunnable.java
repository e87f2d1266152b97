package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

/**
 * Work posted to the GL thread; it runs there with the thread's GL.
 */
public abstract class GlRunnable {

    /**
     * Called only on the GL thread, with its context current.
     */
    public abstract void draw(@NonNull GL10 gl);
}
