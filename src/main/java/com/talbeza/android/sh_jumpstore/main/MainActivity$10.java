/*
 * Bridges pager scroll events to the held activity: each scroll start calls its static
 * bookshelf-button show helper, and each scroll end calls the hide helper.
 */
package com.talbeza.android.sh_jumpstore.main;

import com.talbeza.android.sh_jumpstore.pagerview.PagerView;

/** PagerViewのスクロール開始・終了時に、本棚ボタンの表示・非表示を切り替えるためのリスナ。 */
public class MainActivity$10 implements PagerView.PagerScrollListener {
    public final MainActivity activity;

    public MainActivity$10(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStart() {
        MainActivity.showBookshelfButtonIfNecessary(activity);
    }

    @Override
    public void onScrollEnd() {
        MainActivity.hideBookshelfButtonIfNecessary(activity);
    }
}
