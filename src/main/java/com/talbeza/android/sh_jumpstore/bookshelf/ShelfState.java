/*
 * Process-wide static bookshelf state: the shelf type currently shown (NONE until set), saved
 * scroll positions keyed by integer, and an initialized flag. Only the flag's accessors are
 * synchronized; the other fields are read and written directly.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import java.util.HashMap;

/**
 * 選択中の本棚情報などを格納するクラス。
 */
public class ShelfState {
    public static Bookshelf.ShelfType currentShelfType = Bookshelf.ShelfType.NONE;
    public static HashMap<Integer, ShelfScrollPosition> scrollPositions = new HashMap<>();

    public static boolean initialized = false;

    public synchronized static boolean getInitialized() {
        return initialized;
    }

    public synchronized static void setInitialized(boolean isInitialized) {
        initialized = isInitialized;
    }
}
