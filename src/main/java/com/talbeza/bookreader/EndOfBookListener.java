package com.talbeza.bookreader;

import java.util.EventListener;

/**
 * ユーザが本の先頭 (現在表示中のページがSpineで最後のSpineに属していない場合) または末尾 (現在表示中のページがSpineで最後のSpineに 属している場合) へのページ送りを要求する操作をしたとき にコールバックされるEventListener.
 */
public interface EndOfBookListener extends EventListener {
    /**
     * ユーザが本の末尾へのページ送りを要求する操作をしたときに コールバックされる.
     *
     * <p>この関数がコールされるのは、ユーザが本の末尾へのページ送りを要求する操作をした後も ページ送りが発生(ページ表示内容が変化する)する場合のみである. 本の末尾へのページ送りによって、表示しているページが本の末尾になった場合や、本の末尾 のページを表示したままの状態で、ユーザが本の末尾へのページ送りを要求する操作を行った 場合などは、この関数の代わりにPageChangeListenerのonContentDisplayed(int, int, int, 
     * boolean) が呼ばれることに注意すること。
     *
     * @param isSinglePage 単ページ送りモード (ページめくり方向が記述されていない本を開いて いる場合にページ送りモードがこのモードになる) の場合はtrue.
     */
    void onEndOfBook(boolean isSinglePage);

    /**
     * ユーザが本の先頭へのページ送りを要求する操作をしたときに コールバックされる.
     *
     * <p>この関数がコールされるのは、ユーザが本の先頭へのページ送りを要求する操作をした後も ページ送りが発生(ページ表示内容が変化する)する場合のみである. 本の先頭へのページ送りによって、表示しているページが本の先頭になった場合や、本の先頭 のページを表示したままの状態で、ユーザが本の先頭へのページ送りを要求する操作を行った 場合などは、この関数の代わりにPageChangeListenerのonContentDisplayed(int, int, int, 
     * boolean) が呼ばれることに注意すること。
     *
     * @param isSinglePage 単ページ送りモード (ページめくり方向が記述されていない本を開いて いる場合にページ送りモードがこのモードになる) の場合はtrue.
     */
    void onStartOfBook(boolean isSinglePage);
}
