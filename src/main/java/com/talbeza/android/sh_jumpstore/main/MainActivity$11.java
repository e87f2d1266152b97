/*
 * Reacts to a page change in the looping pager in a fixed order: refresh the bookshelf button,
 * select the page's fragment, realign the main views with the header, set up the current fragment,
 * then trigger the screen event for the page unless a URI is pending.
 */
package com.talbeza.android.sh_jumpstore.main;

import com.talbeza.android.sh_jumpstore.pagerview.PagerFragment;
import com.uphyca.android.loopviewpager.LoopViewPager;

/** LoopViewPagerのページ変更後に呼び出されるリスナ。 */
public class MainActivity$11 extends LoopViewPager.SimpleOnPageChangeListener {
    public final MainActivity activity;

    public MainActivity$11(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int page) {
        MainActivity.showBookshelfButtonIfNecessary(activity);
        MainActivity.getPagerAdapter(activity).selectFragment(page);

        // headerViewが展開状態か、格納状態かに応じて、mainViewItemsのアニメーションを行う
        if (MainActivity.getHeaderView(activity).getY() > -MainActivity.getTitlebarHeight(activity) / 2) {
            MainActivity.animateMainViews(activity, 0);
        } else {
            MainActivity.animateMainViews(activity, -MainActivity.getTitlebarHeight(activity));
        }

        PagerFragment fragment = MainActivity.getPagerAdapter(activity).getCurrentFragment();
        if (fragment != null) {
            MainActivity.triggerPagerSetup(activity, fragment);
        }

        // 保留中のURIがある場合は、karteに画面表示を送信しない
        if (MainActivity.getPendingUri(activity) != null) {
            return;
        }

        MainActivity.triggerKarteEvent(activity, page, false);
    }
}
