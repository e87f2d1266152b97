/*
 * Runnable that clears the viewer-starting flag by calling StoreUtils.setViewerStarting(false).
 */
package com.talbeza.android.sh_jumpstore.store;

/** viewer_startingフラグをクリアする。 */
public final class StoreUtils$6 implements Runnable {

    @Override
    public void run() {
        StoreUtils.setViewerStarting(false);
    }
}
