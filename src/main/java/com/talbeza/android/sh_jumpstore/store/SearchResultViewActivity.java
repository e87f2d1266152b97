/*
 * Hosts the extended search result screen for a query passed in as "search", with "wording" as the
 * displayed title. onCreate reads the two strings, closes the screen when there is no query, and
 * otherwise builds the result view through StoreViewBuilder using the application-wide managers
 * and adds it to the base container. The lifecycle methods pause and resume the shared purchase
 * manager, network connection and sync manager, and forward the events to the result view. Back
 * first pops the view's own child stack and leaves the activity only when the view declines.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

/**
 * 総合検索結果画面
 * キーワードの入ったintentを受け取り、そのキーワードで拡張検索を行う。
 */
public class SearchResultViewActivity extends CustomActivity {

    /**
     * Null until onCreate builds it, and it stays null when onCreate finishes early, which is why
     * every use checks for null.
     */
    public StoreExtendedSearchResultView resultView = null;
    public MGPurchaseContentsManager purchaseManager;
    public NetworkConnection networkConnection;
    public SyncManager syncManager;

    public String searchQuery; // intent から読み出した search に入っている文字列
    public String wording;     // intent から読み出した wording に入っている文字列(画面に表示する文字列)

    /**
     * Back キーが押された時の処理。
     */
    @Override
    public void onBackPressed() {
        // Gives the result view's own navigation stack first claim on Back.
        if (resultView != null && resultView.canHandleBack()) {
            resultView.popChildView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_activity_base_view);

        // The managers are fetched before the query check because onPause and onResume use them
        // without null checks, and onPause still runs after the early finish below.
        PBApplication app = (PBApplication) getApplication();
        purchaseManager = app.getPurchaseContentsManager();
        syncManager = app.getSyncManager();
        networkConnection = app.getNetworkConnection();

        Intent intent = getIntent();
        // The saved bundle is read only when getIntent returns null. Otherwise the intent extras
        // are used, even on recreation.
        if (intent != null) {
            searchQuery = intent.getStringExtra("search");
            wording = intent.getStringExtra("wording");
        }
        else if (savedInstanceState != null)
        {
            searchQuery     = savedInstanceState.getString("search");
            wording         = savedInstanceState.getString("wording");
        }

        // 検索対象がなければ画面を閉じる
        if (searchQuery == null)
        {
            Log.e("PUBLIS", "SearchResultViewActivity::onCreate() search target is null");
            // Returning right after finish skips building the view, so resultView stays null for
            // the remaining lifecycle calls.
            finish();
            return;
        }

        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(this,
                app.getDownloadManager(), app.getFileManager(), app.getDatabaseManager(),
                app.getPurchaseContentsManager(), app.getDownloadServiceManager(), app.getTaskManager(), app.getNetworkConnection(),
                app.getAccountManager(), app.getSyncManager(), app.getCoinManager());
        // The query is handed to the view as its data object, and wording becomes the page title.
        buildViewInfo.setDataObject((Object) searchQuery);
        buildViewInfo.setPageTitle(wording);
        resultView = (StoreExtendedSearchResultView)StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW, buildViewInfo);

        ViewGroup viewContainer = (ViewGroup) findViewById(R.id.store_activity_base_view_container);
        viewContainer.addView(resultView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Paired with tearDownActivity in onPause, which runs only when the activity is finishing.
        ActivitySettingUtils.setUpActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Shared managers are paused on every pause and resumed in onResume, so no other screen
        // finds them left running by this one.
        purchaseManager.pause();
        networkConnection.suspendConnection();
        syncManager.pauseSync();

        if (resultView != null) {
            resultView.onPause();
        }

        // Tears down only on a real exit, not when another screen merely covers this one.
        if (isFinishing()) {
            ActivitySettingUtils.tearDownActivity(this);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (resultView != null) {
            resultView.onRestart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any current contents info left over from a previous screen before the purchase
        // manager resumes.
        purchaseManager.setCurrentContentsInfo((ContentsInfo) null);
        purchaseManager.resume();
        networkConnection.resumeConnection();
        syncManager.resumeSync();

        if (resultView != null) {
            resultView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore them when it has no intent to read.
        outState.putString("search",        searchQuery);
        outState.putString("wording",       wording);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers the connectivity receiver at each start. The purchase manager's resume is
        // called here and again in onResume.
        networkConnection.registerConnectivityReceiver();
        purchaseManager.resume();
    }

}
