/*
 * Hosts the series list screen described by a URI passed in as "uri_tag", with an optional
 * "list_create_type". onCreate parses the URI, splits its author parameter into the view's extra
 * data, uses its wording parameter as the page title, and switches the view to the AUTHOR list
 * type when asked. The list view is built through StoreViewBuilder and placed in the base
 * container. The lifecycle methods pause and resume the shared managers without forwarding to the
 * list view, and each resume records a screen view with KarteConfig.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.talbeza.android.sh_jumpstore.PBApplication;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.app.CustomActivity;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

import java.util.Arrays;
import java.util.List;

/**
 * 作品リスト画面
 * intent の uri_tag に含まれる作家名と表示文字列で一覧を表示する。
 */
public class SearchSeriesListActivity extends CustomActivity {
    /**
     * Built in onCreate. Back is the only event forwarded to it here.
     */
    public StoreSearchSeriesListView seriesListView = null;
    public MGPurchaseContentsManager purchaseManager;
    public NetworkConnection networkConnection;
    public SyncManager syncManager;

    public String uriTag;
    public String listCreateType;   // リスト生成タイプ用

    /**
     * Back キーが押された時の処理。
     */
    @Override
    public void onBackPressed() {
        // Lets the list view pop its own child view before Back leaves the activity.
        if (seriesListView != null && seriesListView.canHandleBack()) {
            seriesListView.popChildView();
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

        // The saved bundle is read only when getIntent returns null.
        Intent intent = getIntent();
        if (intent != null) {
            uriTag = intent.getStringExtra("uri_tag");
            listCreateType = intent.getStringExtra("list_create_type");
        }
        else if (savedInstanceState != null) {
            uriTag = savedInstanceState.getString("uri_tag");
            listCreateType = savedInstanceState.getString("list_create_type");
        }
        // Requires uri_tag to hold a URI with an author query parameter. There is no fallback when
        // it or the parameter is missing.
        Uri uri = Uri.parse(uriTag);

        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(this,
                app.getDownloadManager(), app.getFileManager(), app.getDatabaseManager(),
                app.getPurchaseContentsManager(), app.getDownloadServiceManager(), app.getTaskManager(), app.getNetworkConnection(),
                app.getAccountManager(), app.getSyncManager(), app.getCoinManager());
        // Splits the decoded author value on "/": "a/b" gives ["a", "b"], and because String.split
        // drops trailing empty strings, "a/" gives ["a"]. Arrays.asList returns a fixed-size list.
        List<String> extraData = Arrays.asList(uri.getQueryParameter("author").split("/"));

        // 作家の個別一覧の場合は、listCreateTypeをセットする必要あり
        if(listCreateType != null && !listCreateType.isEmpty() && listCreateType.equals("AUTHOR")){
            buildViewInfo.setListCreateType(StoreContentsArrayListCreater.ListCreateType.AUTHOR);
        }

        buildViewInfo.setExtraData(extraData);
        // The page title comes from the URI's wording parameter, not from a separate extra.
        buildViewInfo.setPageTitle(uri.getQueryParameter("wording"));
        seriesListView = (StoreSearchSeriesListView)StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW, buildViewInfo);

        ViewGroup viewContainer = (ViewGroup) findViewById(R.id.store_activity_base_view_container);
        viewContainer.addView(seriesListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ActivitySettingUtils.setUpActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        purchaseManager.pause();
        networkConnection.suspendConnection();
        syncManager.pauseSync();

        // Tears down only when the activity is finishing, matching setUpActivity in onCreate.
        if (isFinishing()) {
            ActivitySettingUtils.tearDownActivity(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the purchase manager's current contents info before resuming it, as the other
        // search screens do.
        purchaseManager.setCurrentContentsInfo((ContentsInfo) null);
        purchaseManager.resume();
        networkConnection.resumeConnection();
        syncManager.resumeSync();

        // Records the view on every resume, so returning from another screen counts again.
        KarteConfig.action.trackView(this, "search", "検索画面");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("uri_tag", uriTag);
        // Both strings are saved so onCreate can rebuild the same list when no intent is
        // available.
        outState.putString("list_create_type",listCreateType);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers the connectivity receiver at each start and resumes the purchase manager,
        // which onResume resumes again.
        networkConnection.registerConnectivityReceiver();
        purchaseManager.resume();
    }
}
