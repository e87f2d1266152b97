/*
 * Lists the sub-contents of one content item in a progress list with a fixed title. BUILDER lays
 * out the screen, copies contentsId, sortMode and listCreateType from a
 * SubContentsListViewBuildInfo made by newBuildViewInfo, and then requests the first load. From
 * then on, createLoader turns those fields into a SubContentsLoader for each requested index.
 * Screen views are reported through KarteConfig.action when the build info is applied and each
 * time the window regains focus, and back-key events are reported from dispatchKeyEvent.
 */
package com.talbeza.android.sh_jumpstore.store.screen;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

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
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;
import com.talbeza.android.sh_jumpstore.store.ContentsListBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreScreenBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;

public class SubContentsListView extends ContentsListBaseView {
    /**
     * Adds the parent content ID and sort mode to the shared managers; applyViewInfo casts to this
     * type, so info for this screen has to come from newBuildViewInfo.
     */
    private static class SubContentsListViewBuildInfo extends StoreViewBuilder.BuildViewInfo {
        public final String contentsId;
        public final int sortMode;

        public SubContentsListViewBuildInfo(Context context,
                                             MGDownloadManager mgDownloadManager, MGFileManager mgFileManager,
                                             MGDatabaseManager mgDatabaseManager,
                                             MGPurchaseContentsManager mgPurchaseMGContentsManager,
                                             MGDownloadServiceManager mgDownloadServiceManager,
                                             MGTaskManager mgTaskManager, NetworkConnection networkConnection,
                                             MGAccountManager mgAccountManager, SyncManager syncManager,
                                             CoinManager coinManager,
                                             String contentsId, int sortMode) {
            super(context, mgDownloadManager, mgFileManager, mgDatabaseManager,
                mgPurchaseMGContentsManager, mgDownloadServiceManager, mgTaskManager,
                networkConnection, mgAccountManager, syncManager, coinManager);
            this.contentsId = contentsId;
            this.sortMode = sortMode;
        }

        public String getContentsId() {
            return contentsId;
        }

        public int getSortMode() {
            return sortMode;
        }
    }

    /**
     * The only way for code outside this class to create the private info type.
     */
    public static StoreViewBuilder.BuildViewInfo newBuildViewInfo(Context context,
                                                           MGDownloadManager mgDownloadManager, MGFileManager mgFileManager,
                                                           MGDatabaseManager mgDatabaseManager,
                                                           MGPurchaseContentsManager mgPurchaseContentsManager,
                                                           MGDownloadServiceManager mgDownloadServiceManager,
                                                           MGTaskManager mgTaskManager, NetworkConnection networkConnection,
                                                           MGAccountManager mgAccountManager, SyncManager syncManager,
                                                           CoinManager coinManager,
                                                           String contentsId, int sortMode){
        return new SubContentsListViewBuildInfo(context, mgDownloadManager, mgFileManager,
            mgDatabaseManager, mgPurchaseContentsManager, mgDownloadServiceManager,
            mgTaskManager, networkConnection, mgAccountManager, syncManager, coinManager,
            contentsId, sortMode);
    }

    public static final StoreViewBuilder.ViewBuilder BUILDER =
        new StoreViewBuilder.ViewBuilder() {
            @Override
            public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
                // The order matters: initLayout sets listView and progressBarLayout, and
                // applyViewInfo sets contentsId, sortMode and listCreateType. Without those fields
                // createLoader returns null, and all of them are in place before the first
                // loadContents request.
                SubContentsListView screenView = new SubContentsListView(buildViewInfo.getContext());
                // 画面UI生成
                screenView.initLayout();
                // BuildViewInfoを適用
                screenView.applyViewInfo(buildViewInfo);
                // 最初のデータ更新
                screenView.loadContents(screenView.defaultLoadingListener);
                return screenView;
            }

            @Override
            public StoreConfig.StoreScreenType getScreenType() {
                return StoreConfig.StoreScreenType.SUBCONTENTS_LIST_VIEW;
            }
        };

    public SubContentsListView(Context context) {
        super(context);
    }

    /**
     * Inflates without a parent and adds the result as this view's child; the title comes from the
     * same string resource that forms the analytics screen name.
     */
    @Override
    public void initLayout(){
        LayoutInflater inflater = (LayoutInflater) context.
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.subcontents_list_view, null);

        super.listView = (ProgressListView) view.findViewById(R.id.productList);
        super.progressBarLayout = (CustomProgressBarLayout) view.findViewById(R.id.progressBar);

        TextView title = (TextView) view.findViewById(R.id.subcontents_title);
        title.setText(context.getString(R.string.sub_contents_list_title));

        addView(view);
    }

    // バックキー押下ごとに一度だけ通知するためのフラグ
    public boolean backKeyHandled = false;
    /**
     * For a DOWN then UP pair only the DOWN is reported: the DOWN clears the flag, gets tracked
     * and sets it, and the UP finds it set, skips tracking and clears it. Each DOWN clears the
     * flag first, so repeated DOWNs are each reported. An UP with no DOWN before it is reported on
     * its own. The event always continues to the base class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                backKeyHandled = false;
            }
            if (!backKeyHandled) {
                String screenName = "コンテンツリスト" + "_" + context.getString(R.string.sub_contents_list_title);
                KarteConfig.action.trackKeyEvent(context, "content_list", screenName, true, keyEvent.getAction());
                backKeyHandled = true;
            }
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                backKeyHandled = false;
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Logs and returns null while listCreateType or contentsId is unset, which is the case until
     * applyViewInfo runs. The index becomes the loader's start offset, and the six-argument
     * constructor gives a loader with no keyword, sorted by serial volume ascending.
     */
    @Override
    public ServerContentListLoader createLoader(int index) {
        if (listCreateType == null) {
            Log.e("PUBLIS", "SubContentsListView:createServerContentListLoader()"
                + " ListCreateType is not set");
            return null;
        }
        if (contentsId == null) {
            Log.e("PUBLIS", "SubContentsListView:createServerContentListLoader()"
                + " Contents ID is not set");
            return null;
        }
        return new SubContentsLoader(super.context,
            super.purchaseContentsManager, this, contentsId,
            index,
            sortMode);
    }


    /**
     * Only gaining focus is reported, so returning from another window counts as a new view;
     * losing focus does nothing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus){
        if (!hasWindowFocus) {
            return;
        }

        String screenName = "コンテンツリスト" + "_" + context.getString(R.string.sub_contents_list_title);
        KarteConfig.action.trackView(context, "content_list", screenName);
    }

    /**
     * Base fields are applied first, then the subtype fields are read; info of any other class
     * fails the cast with ClassCastException. This also sends the first view report for the
     * screen.
     */
    @Override
    public void applyViewInfo(StoreViewBuilder.BuildViewInfo buildViewInfo){
        super.applyViewInfo(buildViewInfo);
        listCreateType = buildViewInfo.getListCreateType();
        this.contentsId = ((SubContentsListViewBuildInfo)buildViewInfo).getContentsId();
        sortMode = ((SubContentsListViewBuildInfo)buildViewInfo).getSortMode();

        String screenName = "コンテンツリスト" + "_" + context.getString(R.string.sub_contents_list_title);
        KarteConfig.action.trackView(context, "content_list", screenName);
    }

    /**
     * Set only by applyViewInfo; createLoader builds no loader while this is null.
     */
    public String contentsId;
    public int sortMode;
}
