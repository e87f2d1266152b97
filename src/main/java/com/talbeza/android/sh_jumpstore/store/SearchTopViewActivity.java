/*
 * Hosts the search top screen: it builds a StoreSearchView, adds it to the base container while
 * hidden, and slides it in with AnimationUtils.slideViews. The animation listener makes the view
 * visible when the slide starts and again when it ends, and on the end sets
 * MainActivity.firstRunPending. The lifecycle methods pause and resume the shared purchase
 * manager, network connection and sync manager, and forward pause, restart and resume to the
 * search view. Back goes to the view's own child stack first.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.main.MainActivity;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.util.AnimationUtils;

/**
 * 検索トップ画面
 */
public class SearchTopViewActivity extends CustomActivity {

    /**
     * Assigned in onCreate. onPause, onRestart and onResume call it without a null check, so they
     * rely on that assignment having happened.
     */
    public StoreSearchView searchView = null;
    public MGPurchaseContentsManager purchaseManager;
    public NetworkConnection networkConnection;
    public SyncManager syncManager;

    /**
     * Back キーが押された時の処理。
     */
    @Override
    public void onBackPressed() {
        // Pops the search view's child view when it can handle Back; otherwise the activity
        // handles it.
        if (searchView != null && searchView.canHandleBack()) {
            searchView.popChildView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_activity_base_view);

        PBApplication app = (PBApplication) getApplication();
        purchaseManager = app.getPurchaseContentsManager();
        syncManager = app.getSyncManager();

        networkConnection = app.getNetworkConnection();

        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(this,
                app.getDownloadManager(), app.getFileManager(), app.getDatabaseManager(),
                app.getPurchaseContentsManager(), app.getDownloadServiceManager(), app.getTaskManager(), app.getNetworkConnection(),
                app.getAccountManager(), app.getSyncManager(), app.getCoinManager());
        // The cast requires buildView to return a StoreSearchView for NEW_STORE_SEARCH_TOP_VIEW.
        searchView = (StoreSearchView)StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.NEW_STORE_SEARCH_TOP_VIEW, buildViewInfo);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;

        // スライドイン再生のためにアニメーションの開始までは非表示にする。
        searchView.setVisibility(View.INVISIBLE);

        final ViewGroup viewContainer = (ViewGroup) findViewById(R.id.store_activity_base_view_container);
        viewContainer.addView(searchView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // スライド開始、終了の処理
        Animation.AnimationListener listener = new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Reads the field through the static accessor when the callback fires, and skips
                // the call if the field is null.
                if (getSearchView(SearchTopViewActivity.this) != null) {
                    getSearchView(SearchTopViewActivity.this).setVisibility(View.VISIBLE);
                }
                // スライドイン演出の終了を MainActivity に記録する
                MainActivity.firstRunPending = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Showing the view as soon as the slide begins keeps it from staying invisible
                // while it moves.
                if (getSearchView(SearchTopViewActivity.this) != null) {
                    getSearchView(SearchTopViewActivity.this).setVisibility(View.VISIBLE);
                }
            }
        };

        // The activity is set up before the slide is started.
        ActivitySettingUtils.setUpActivity(this);
        // Slides searchView within viewContainer, passing 300 and the listener above.
        AnimationUtils.slideViews(viewContainer, searchView, 300, listener);
    }

    @Override
    public void onPause() {
        super.onPause();
        purchaseManager.pause();
        networkConnection.suspendConnection();
        syncManager.pauseSync();

        // Forwarded after the shared managers are paused.
        searchView.onPause();

        if (isFinishing()) {
            ActivitySettingUtils.tearDownActivity(this);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        searchView.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        purchaseManager.setCurrentContentsInfo((ContentsInfo) null);
        purchaseManager.resume();
        networkConnection.resumeConnection();
        syncManager.resumeSync();
        // Forwarded last, after the shared managers are running again.
        searchView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        networkConnection.registerConnectivityReceiver();
        purchaseManager.resume();
    }

    /**
     * Static accessor that the animation listener uses to reach the current searchView field.
     */
    public static StoreSearchView getSearchView(SearchTopViewActivity activity) {
        return activity.searchView;
    }
}
