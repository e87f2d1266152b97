/*
 * A pager page that hosts one store screen. FRAGMENT_BUILDER copies the managers, page name,
 * container and page data into a new fragment. onCreateView needs that data to be a
 * StoreFragmentInfo: it turns it into build info, adds the keyword, container and reload flag, and
 * builds the screen through StoreViewBuilder.instance. Pause, resume, view destruction and state
 * restore are passed on to the view only when it is a StoreScreenBaseView. The pager's back
 * handling asks the same view whether it is busy.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.main.MainPagerFragmentBuilder;
import com.talbeza.android.sh_jumpstore.main.MainPagerFragmentConfig;
import com.talbeza.android.sh_jumpstore.pagerview.PagerFragment;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

public class StoreFragment extends PagerFragment {
    /**
     * Each dependency goes straight into the new fragment's fields. onCreateView later reads them
     * to build the store screen.
     */
    public static final MainPagerFragmentBuilder.FragmentBuilder FRAGMENT_BUILDER
            = new MainPagerFragmentBuilder.FragmentBuilder() {
        @Override
        public PagerFragment buildFragment(MGDownloadManager downloadManager,
                                           MGDownloadServiceManager downloadServiceManager,
                                           MGDatabaseManager databaseManager,
                                           MGFileManager fileManager,
                                           MGPurchaseContentsManager purchaseContentsManager,
                                           MGTaskManager taskManager,
                                           MGAccountManager accountManager,
                                           SyncManager syncManager,
                                           CoinManager coinManager,
                                           NetworkConnection networkConnection,
                                           String pageName,
                                           ViewGroup container,
                                           Object data) {
            StoreFragment fragment = new StoreFragment();
            fragment.downloadManager = downloadManager;
            fragment.downloadServiceManager = downloadServiceManager;
            fragment.databaseManager = databaseManager;
            fragment.fileManager = fileManager;
            fragment.purchaseContentsManager = purchaseContentsManager;
            fragment.taskManager = taskManager;
            fragment.accountManager = accountManager;
            fragment.syncManager = syncManager;
            fragment.coinManager = coinManager;
            fragment.networkConnection = networkConnection;
            fragment.pageName = pageName;
            fragment.container = container;
            fragment.pageData = data;
            return fragment;
        }

        @Override
        public MainPagerFragmentConfig.FragmentType getFragmentType() {
            // The type this builder answers to in the main pager.
            return MainPagerFragmentConfig.FragmentType.STORE_FRAGMENT;
        }
    };

    @Override
    public boolean hasPendingPage() {
        // A page is pending only while the hosted store screen says it is busy. No view, or a view
        // of another type, means false.
        if (mView == null || !(mView instanceof StoreScreenBaseView)) {
            return false;
        }
        return ((StoreScreenBaseView)mView).isBusy();
    }

    @Override
    public boolean showNextPage() {
        // When nothing is pending, returns false without calling handleBackPress. Otherwise
        // returns whatever the view's back handling returns.
        if (!hasPendingPage()) {
            return false;
        }
        return ((StoreScreenBaseView)mView).handleBackPress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        // Without a StoreFragmentInfo, no screen is built and the current mView comes back as it
        // is (null on a first creation).
        if (pageData == null || !(pageData instanceof StoreFragmentInfo)) {
            Log.e("PUBLIS", "StoreFragment:onCreateView() FragmentInfo is not set.");
            return mView;
        }
        StoreFragmentInfo info = (StoreFragmentInfo)pageData;
        StoreViewBuilder.BuildViewInfo builfViewInfo = info.createBuildViewInfo(getActivity(),
                downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager,
                taskManager, networkConnection, accountManager, syncManager, coinManager);
        // The page name becomes the build keyword. The container is passed on so the screen can
        // use it.
        builfViewInfo.setKeyword(pageName);
        builfViewInfo.setContainer(container);
        // 画面回転などによる強制的なキルからの復帰か否かを判定
        boolean isReload = (savedInstanceState != null);
        builfViewInfo.setReloadFlag(isReload);
        // The screen type comes from the info, not from the build info, because applyTo does not
        // copy it.
        mView = StoreViewBuilder.instance.buildView(info.getScreenType(), builfViewInfo);
        return mView;
    }

    @Override
    public void onDestroyView() {
        // The store screen is released before the base fragment tears the view down.
        if (mView != null && mView instanceof StoreScreenBaseView) {
            ((StoreScreenBaseView)mView).release();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The base fragment pauses first, then the store screen. onResume below uses the same
        // order.
        super.onPause();
        if (mView != null && mView instanceof StoreScreenBaseView) {
            ((StoreScreenBaseView)mView).onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mView != null && mView instanceof StoreScreenBaseView) {
            ((StoreScreenBaseView)mView).onResume();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Gives the pager view a fixed ID, turns on paging and attaches the scroll listener. It
        // reselects selectedPage unless that is -1.
        if (mView != null) {
            mView.setId(R.id.pager_view_id);
            mView.setPagingEnabled(true);
            mView.setPagerScrollListener(scrollListener);
            if (selectedPage != -1) {
                mView.selectPage(selectedPage);
            }
        }
        // The store screen restores its own state only after the pager setup above is done.
        if (mView != null && mView instanceof StoreScreenBaseView) {
            ((StoreScreenBaseView)mView).onRestoreState(view, savedInstanceState);
        }
    }
}
