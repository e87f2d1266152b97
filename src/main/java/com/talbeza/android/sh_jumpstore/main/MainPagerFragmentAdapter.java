/*
 * Feeds the main screen's pager with PagerFragment pages, one per entry of a PagerInfo list, and
 * tracks which page is selected. getItem hands each entry's build info and the shared managers to
 * MainPagerFragmentBuilder, then caches the result by position in pagerFragments. destroyItem
 * saves the page's state and drops it from that cache. selectFragment moves the scroll listener
 * and the page callbacks from the old page to the new one; if the new page is not built yet,
 * getItem applies the selection once it is. restoreState removes every fragment held by the
 * FragmentManager instead of reading the saved state, so pages come back through getItem.
 */
package com.talbeza.android.sh_jumpstore.main;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.pagerview.PagerFragment;
import com.talbeza.android.sh_jumpstore.pagerview.PagerView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.uphyca.android.loopviewpager.FragmentStatePagerAdapter;

import java.util.List;

/**
 * メイン画面のフラグメン差し替え用
 */
public class MainPagerFragmentAdapter extends FragmentStatePagerAdapter {
    /** ページタイトルを取得する為のContext */
    public final Context context;

    /**
     * The adapter itself does not use the managers and baseUrl below; getItem passes them
     * unchanged to every page it builds.
     */
    public final MGDownloadManager downloadManager;
    public final MGDownloadServiceManager downloadServiceManager;
    public final MGDatabaseManager databaseManager;
    public final MGFileManager fileManager;
    public final MGPurchaseContentsManager purchaseContentsManager;
    public final MGTaskManager taskManager;
    public final MGAccountManager accountManager;
    public final SyncManager syncManager;
    public final CoinManager coinManager;
    public final NetworkConnection networkConnection;
    public final String baseUrl;

    public final FragmentManager fragmentManager;

    /**
     * An entry's index in this list is its page position. getCount, getItem and getPageTitle all
     * read it, and a null list counts as zero pages.
     */
    public final List<MainConfig.PagerInfo> pagerInfos;

    public final ViewGroup parentView;
    public final PagerView.PagerScrollListener scrollListener;

    /**
     * Holds the pages built by getItem, keyed by position. An entry exists only between getItem
     * and destroyItem for that position, so a lookup returns null for a page that is not currently
     * built.
     */
    public final SparseArray<PagerFragment> pagerFragments = new SparseArray<>();

    /**
     * -1 means no page is selected yet. Only selectFragment writes this, and getItem compares
     * against it so that a page built after selection is still selected.
     */
    public int selectedPosition = -1;

    /**
     * コンストラクタ
     * @param context Context
     * @param fm FragmentManager
     * @param parentView 親になる View
     * @param pagerInfos Pagerに表示する Fragment 一覧
     * @param scrollListener スクロール時のコールバック
     */
    public MainPagerFragmentAdapter(Context context, FragmentManager fm,
                                    MGDownloadManager downloadManager,
                                    MGDownloadServiceManager downloadServiceManager,
                                    MGDatabaseManager databaseManager,
                                    MGFileManager fileManager,
                                    MGPurchaseContentsManager purchaseContentsManager,
                                    MGTaskManager taskManager,
                                    MGAccountManager accountManager,
                                    SyncManager syncManager,
                                    CoinManager coinManager,
                                    NetworkConnection networkConnection,
                                    String baseUrl, ViewGroup parentView,
                                    List<MainConfig.PagerInfo> pagerInfos, PagerView.PagerScrollListener scrollListener)
    {
        super(fm);

        this.context = context;
        this.fragmentManager = fm;

        this.downloadManager = downloadManager;
        this.downloadServiceManager = downloadServiceManager;
        this.databaseManager = databaseManager;
        this.fileManager = fileManager;
        this.purchaseContentsManager = purchaseContentsManager;
        this.taskManager = taskManager;
        this.accountManager = accountManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
        this.networkConnection = networkConnection;
        this.baseUrl = baseUrl;

        this.parentView =  parentView;
        this.pagerInfos = pagerInfos;
        this.scrollListener = scrollListener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Works on the parent adapter's protected transaction, saved-state list and fragment list.
        // The removal is only queued here and takes effect when that transaction is committed.
        Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        // Pads the saved-state list with nulls so that set(position) is in range. For example,
        // with size 1 and position 3, three nulls are added, giving indices 0 to 3.
        while (mSavedState.size() <= position) {
            mSavedState.add(null);
        }
        mSavedState.set(position, mFragmentManager.saveFragmentInstanceState(fragment));
        mFragments.set(position, null);

        mCurTransaction.remove(fragment);

        // Keeps pagerFragments in step with what is attached, so getFragment returns null for a
        // destroyed page rather than a removed fragment.
        pagerFragments.remove(position);
    }

    /**
     * 指定した position の PagerFragment を返却する
     * @param position 対象 position
     * @return 取得したフラグメント
     */
    public final PagerFragment getFragment(int position) {
        // An out-of-range position is logged and gives null instead of throwing.
        if (position < 0 || position >= getCount()) {
            LogHelper.logWithValue("MainPagerFragmentAdapter:getFragment invalid position : ", position, "PUBLIS");
            return null;
        }

        return pagerFragments.get(position);
    }

    /**
     * 指定positionのフラグメントを選択する
     * @param position 選択位置
     */
    public void selectFragment(int position) {
        if (position < 0 || position >= getCount()) {
            LogHelper.logWithValue("MainPagerFragmentAdapter:setSelectFragments invalid position : ", position, "PUBLIS");
            return;
        }

        // Selecting the current position again does nothing, so the page does not get leavePage
        // and then selectPage a second time.
        if (selectedPosition == position) {
            return;
        }

        // Detaches the old page before switching: it stops getting scroll callbacks, is flushed
        // and is told it has been left. If that page is not built, this step is skipped.
        if (selectedPosition >= 0 && selectedPosition < getCount()) {
            PagerFragment previousFragment = getFragment(selectedPosition);
            if (previousFragment != null) {
                previousFragment.setScrollListener(null);
                previousFragment.flushPages();
                previousFragment.leavePage();
            }
        }

        // The position is stored before the lookup so that, if the page is not built yet, getItem
        // sees the match and selects it once built. For example, selecting 2 while only pages 0
        // and 1 exist leaves the work to getItem(2).
        selectedPosition = position;

        PagerFragment fragment = getFragment(position);
        if (fragment != null) {
            fragment.setScrollListener(scrollListener);
            fragment.selectPage(position);
        }
    }

    /**
     * 最後に選択したPagerFragmentを返却する
     * @return {@link PagerFragment} 正常に取得できない場合はnull
     */
    public PagerFragment getCurrentFragment() {
        // With nothing selected (-1), this falls into getFragment's range check, which logs and
        // returns null.
        return getFragment(selectedPosition);
    }

    @Override
    public PagerFragment getItem(int position) {
        if (position < 0 || position >= getCount()) {
            LogHelper.logWithValue("MainPagerFragmentAdapter:getItem invalid position : ", position, "PUBLIS");
            return null;
        }

        // 対象のフラグメントのデータ生成
        MainConfig.PagerInfo info = pagerInfos.get(position);
        // The builder returns null when this entry's fragment type has no registered builder; null
        // is then returned from here as well.
        MainPagerFragmentBuilder.BuildFragmentInfo buildFragmentInfo = info.fragmentInfo;

        PagerFragment fragment =
                MainPagerFragmentBuilder.buildPagerViewFragment(
                        downloadManager,
                        downloadServiceManager,
                        databaseManager,
                        fileManager,
                        purchaseContentsManager,
                        taskManager,
                        accountManager,
                        syncManager,
                        coinManager,
                        networkConnection,
                        baseUrl,
                        parentView,
                        buildFragmentInfo
                );
        if (fragment == null) {
            LogHelper.logWithValue("MainPagerFragmentAdapter:getItem fail to create PagerViewFragment instance. position : ", position, "PUBLIS");
            return null;
        }

        // Replaces any page cached earlier at this position.
        pagerFragments.put(position, fragment);

        // Covers the case where selectFragment ran before this page existed.
        if (selectedPosition == position) {
            fragment.setScrollListener(scrollListener);
            fragment.selectPage(position);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        if (pagerInfos == null) {
            return 0;
        }

        return pagerInfos.size();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

        // 保持している Fragment をすべて解除する
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null && !fragments.isEmpty()) {
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            for (Fragment fragment : fragments) {
                // Null entries in the list are logged and skipped.
                if (fragment == null) {
                    Log.w("PUBLIS", "MainPagerFragmentAdapter:restoreState skip call remove. fragment is null.");
                } else {
                    ft.remove(fragment);
                }
            }
            // commit schedules the removals to run later rather than running them at once.
            ft.commit();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position < 0 || position >= getCount()) {
            LogHelper.logWithValue("MainPagerFragmentAdapter:getPageTitle invalid position : ", position, "PUBLIS");
            return null;
        }

        MainConfig.PagerInfo pagerInfo = pagerInfos.get(position);

        // titleResId is a string resource id, resolved against the stored context.
        return context.getString(pagerInfo.titleResId);
    }
}
