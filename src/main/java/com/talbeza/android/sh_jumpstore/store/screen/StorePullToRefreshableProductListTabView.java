/*
 * Shows a product list tab inside a pull-to-refresh container whose pull gesture is only switched
 * on once loading has settled. buildStoreScreen7 builds the view, lays it out and starts the first
 * load. The constructor swaps in loading listeners that set the refresh mode to pull-from-start,
 * scroll the list or clear cover images. A pull calls onRefresh, which either completes the
 * refresh at once or reloads page one and leaves completion to that reload's cancel or complete
 * callback. Mode changes and completions from callbacks are posted through mainHandler.
 */
package com.talbeza.android.sh_jumpstore.store.screen;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.store.ContentsListBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreConfig;
import com.talbeza.android.sh_jumpstore.store.StoreScreenBaseView;
import com.talbeza.android.sh_jumpstore.store.StoreViewBuilder;
import com.talbeza.android.sh_jumpstore.util.CoverImageCache;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_jumpstore.widget.ProgressListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshCustomView;

/**
 * <pre>
 * 商品一覧を表示するタブ画面クラス。
 * Pull To Refresh機能付き。
 * </pre>
 */
public class StorePullToRefreshableProductListTabView extends StoreProductListTabView {
    /** StoreViewBuilderクラスに登録するのに使用する ViewBuilder */
    public static final  StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder(){
        // Used when the view is registered with StoreViewBuilder; it delegates to
        // buildStoreScreen7, which returns null for a refused create type.
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildInfo) {
            return buildStoreScreen7(buildInfo, StoreConfig.StoreScreenType.PULL_TO_REFRESHABLE_PRODUCT_LIST_TAB_VIEW);
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.PULL_TO_REFRESHABLE_PRODUCT_LIST_TAB_VIEW;
        }
    };

    // Pull To Refresh関連
    public PullToRefreshCustomView pullToRefreshView = null;

    /**
     * <pre>
     * コンストラクタ。
     * </pre>
     * @param buildInfo 画面の生成に必要な情報
     */
    public StorePullToRefreshableProductListTabView(StoreViewBuilder.BuildViewInfo buildInfo) {
        // The superclass constructor runs before the listeners below are assigned, so anything it
        // triggers still sees the inherited defaultLoadingListener and contentsLoadingListener.
        super(buildInfo);

        // 商品一覧の読み込み完了有無にかかわらず、更新ボタンのモードを更新にする
        defaultLoadingListener = new ContentsListBaseView.ContentsLoadingListener(){
            @Override
            public void onLoadStart() {
            }
            // Cancel and completion both re-enable the pull, while start, prepared and end do
            // nothing, so an aborted default load still leaves refresh available.
            @Override
            public void onLoadCanceled() {
                setRefreshMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            @Override
            public void onLoadPrepared() {
            }
            @Override
            public void onLoadComplete() {
                setRefreshMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            @Override
            public void onLoadEnd() {
            }
        };

        // 一番上にスクロールして、更新ボタンを出すように
        contentsLoadingListener = new ContentsListBaseView.ContentsLoadingListener(){
            // Unlike the default listener, this one opens the pull as soon as the load starts.
            @Override
            public void onLoadStart() {
                setRefreshMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            @Override
            public void onLoadCanceled() {
                setRefreshMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            @Override
            public void onLoadPrepared() {
                // When the contents are prepared, the default load is chained after them.
                loadDefault();
            }
            @Override
            public void onLoadComplete() {
                // Position 0 with offset 0 puts the first row flush with the top, so a new list
                // does not open at the previous scroll position.
                listView.setSelectionFromTop(0, 0); // リストを一番上までスクロール
            }
            @Override
            public void onLoadEnd() {
                // The cover image cache is the shared INSTANCE, so clearing it at load end drops
                // cached covers for every user of that cache.
                CoverImageCache.INSTANCE.clear();
            }
        };
    }

    /**
     * PullToRefreshCustomViewに縦方向のスクロール情報を通知するリスナ。
     */
    public final PullToRefreshCustomView.OnScrollInfoListener scrollInfoListener =
        new PullToRefreshCustomView.OnScrollInfoListener(){
            /**
             * 先頭の子Viewのうち、表示領域に収まらない高さを返す。
             * @return 表示領域からはみ出している高さ
             */
            @Override
            public int getScrollRange(View refreshableView){
                // The range is how far the first row overflows the padded viewport. With a 1200 px
                // first row, a 1000 px view and 50 px top and bottom padding, it is 1200 - (1000 -
                // 50 - 50) = 300. A row that fits gives 0 through Math.max, and an empty list
                // gives 0.
                if(listView.getChildCount() <= 0){
                    return 0;
                }
                View firstChild = listView.getChildAt(0);
                if(firstChild == null){ return 0; }
                // 先頭の子Viewの高さと表示領域の高さの差
                return Math.max(0, firstChild.getHeight() - (refreshableView.getHeight() - refreshableView.getPaddingTop() - refreshableView.getPaddingBottom()));
            }
        
            @Override
            public int getCurrentScrollPositionY() {
                // The guard checks this view's own getChildCount(), then reads the first row of
                // listView. Its top is 0 when flush and negative once scrolled down, and a null
                // row yields 0.
                if (getChildCount() <= 0) {
                    return 0;
                }
                View firstChild = listView.getChildAt(0);
                if (firstChild == null) {
                    return 0;
                }
                return firstChild.getTop();
            }
            
        };

    /**
     * Pull To Refresh更新時のリスナ。
     */
    public final PullToRefreshBase.OnRefreshListener<LinearLayout> refreshListener = new PullToRefreshBase.OnRefreshListener<LinearLayout>(){
        /**
         * 更新処理。
         * @param refreshView
         */
        @Override
        public void onRefresh(PullToRefreshBase<LinearLayout> refreshView) {

            // When offline, a short toast is shown and the refresh is completed at once, so the
            // pull header does not stay in its refreshing state with no request behind it.
            if (MGConnectionManager.isNetworkOffline()) {
                String message = context.getString(R.string.refresh_offline_message);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                pullToRefreshView.onRefreshComplete();
                return;
            }

            // 読み込みタスクが完了していない場合は、処理せずに終了
            if (getLoaderStatus() != AsyncTask.Status.FINISHED) {
                // A pending or running loader refuses the pull, but the refresh is still completed
                // so the header closes.
                pullToRefreshView.onRefreshComplete();
                return;
            }

            // 1ページ目を読み込み直す
            int state = 1;
            // Page 1 is reloaded with its own listener. Cancel and completion close the refresh
            // through finishRefreshLater, prepared chains loadDefault, and end clears cover images
            // as contentsLoadingListener does.
            loadPage(state, new ContentsListBaseView.ContentsLoadingListener(){
                @Override
                public void onLoadStart() {
                }
                @Override
                public void onLoadCanceled() {
                    finishRefreshLater();
                }
                @Override
                public void onLoadPrepared() {
                    loadDefault();
                }
                @Override
                public void onLoadComplete() {
                    finishRefreshLater();
                }
                @Override
                public void onLoadEnd() {
                    CoverImageCache.INSTANCE.clear();
                }
            });

            // 次回更新時刻は10分後
            nextUpdateTime = System.currentTimeMillis() + 600000L;
        }
    };

    /**
     * UIスレッドでPull To Refreshの更新完了を通知する。
     */
    private void finishRefreshLater() {
        // Completion is posted through mainHandler so it runs on that handler's thread whichever
        // thread invoked the loader callback. The null check covers a post made before initLayout
        // assigned pullToRefreshView.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pullToRefreshView != null){
                    pullToRefreshView.onRefreshComplete();
                }
            }
        });
    }

    @Override
    public void initLayout(){
        // This must run before any load or lifecycle call. It assigns pullToRefreshView, listView,
        // progressBarLayout and errorView, and onResume and onRestoreInstanceState use
        // pullToRefreshView without a null check.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 画面レイアウト構築
        View inflatedView = inflater.inflate(R.layout.store_pull_to_refreshable_product_list_tab_view, null);
        pullToRefreshView = (PullToRefreshCustomView) inflatedView.findViewById(R.id.pullToRefreshView);
        listView = (ProgressListView) inflatedView.findViewById(R.id.productList);
        progressBarLayout = (CustomProgressBarLayout) inflatedView.findViewById(R.id.progressBar);

        // リフレッシュ関連
        pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        // From here the pull stays disabled until a loading listener, onRestoreInstanceState or
        // onResume switches it to PULL_FROM_START.
        pullToRefreshView.setOnScrollInfoListener(scrollInfoListener);
        pullToRefreshView.setOnRefreshListener(refreshListener);
        listView.setOnScrollListenerForTitlebar(titleBarScrollListener);

        errorView = inflatedView.findViewById(R.id.error_view);

        // ボタン本体の高さ
        int buttonHeight = context.getResources().getDimensionPixelSize(
                R.dimen.bookshelf_button_height);
        // ボタンの下マージン
        int buttonBottomMargin = context.getResources().getDimensionPixelSize(
                R.dimen.bookshelf_button_margin_bottom);
        ListView list = listView;
        // A 0 px default bottom padding, a 48 px button and an 8 px margin give 0 + 48 + 2 * 8 =
        // 64 px of bottom padding.
        int defaultBottomPadding = list.getPaddingBottom();
        // ボタン本体の高さと下マージン2つ分だけ下Paddingを増やす
        list.setPadding(list.getPaddingLeft(),
                list.getPaddingTop(),
                list.getPaddingRight(),
                defaultBottomPadding + buttonHeight + buttonBottomMargin * 2);
        // 画面にViewを追加
        addView(inflatedView);
    }

    /**
     * This follows the same posting pattern as finishRefreshLater. Each Runnable captures its own
     * mode and the handler runs plain posts in order, so the last requested mode is the one left
     * applied.
     */
    private void setRefreshMode(final PullToRefreshBase.Mode mode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pullToRefreshView != null) {
                    pullToRefreshView.setMode(mode);
                }
            }
        });
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // After a restore, the pull is opened only when the loader status is FINISHED; a pending
        // or running load keeps it disabled.
        super.onRestoreInstanceState(state);
        if (getLoaderStatus() == AsyncTask.Status.FINISHED) {
            pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    @Override
    public void onResume() {
        // The pull is disabled before super.onResume so everything that call does runs with it
        // off. Afterwards it is reopened at once only when canLoadMore() is false; otherwise the
        // loading listeners reopen it.
        pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        super.onResume();
        if (!canLoadMore()) {
            pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    public static StoreScreenBaseView buildStoreScreen7(StoreViewBuilder.BuildViewInfo buildInfo, StoreConfig.StoreScreenType type) {
        // A create type refused by isAcceptableType4 is logged and yields null, so callers of the
        // builder must handle a null view.
        if (!StoreProductListView.isAcceptableType4(buildInfo.getListCreateType())) {
            Log.e("PUBLIS", "StorePullToRefreshableProductListTabView::buildStoreScreen() unacceptable create type");
            return null;
        }

        // initLayout runs before loadDefault so that listView and pullToRefreshView exist when the
        // loading listeners touch them.
        StorePullToRefreshableProductListTabView result = new StorePullToRefreshableProductListTabView(buildInfo);

        // 画面フレーム作成
        result.initLayout();

        // 共通情報設定
        result.applyViewInfo(buildInfo);

        result.loadDefault();
        
        return result;
    }


}
