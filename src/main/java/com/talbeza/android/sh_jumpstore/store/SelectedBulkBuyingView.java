/*
 * Hosts a single store child list for the bulk-buying screen. At build time it shows either the
 * newly-released titles or the volume list of one work. VIEW_BUILDER inflates the view and calls
 * setManager, which registers it as storeCommon's listener, then calls showNewlyTitles or
 * loadItem. loadItem finds the work locally or fetches it from the server, then builds the
 * sub-contents child through showDetailItem. isPageLeft is guarded by lock, and every list
 * notification is posted to handler as a ChildListUpdateRunnable that forwards it to whichever
 * child listener is set.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.ContentsListStatus;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.util.ImageViewUtil;

/**
 * 選択した作品の「まとめ買い」周り作品/巻 一覧表示Viewクラス
 */
public class SelectedBulkBuyingView extends StoreScreenBaseUseDownloadView implements StoreCommon.NotifyUpdateListListener {

    //画面を離れたか否か
	public boolean isPageLeft = false;
    //シリーズ書籍Viewクラスのインターフェース
	public SelectedSubContentsListView.UpdateListListener subContentsListener = null;
    //新刊画面Viewクラスのインターフェース
	public SelectedNewlyTitlesView.UpdateListListener newlyTitlesListener = null;
    //同期用
	public final Object lock = new Object();
	/**
	 * Written only inside loadItem, under lock, and cleared on detach. The pending-action queries
	 * read it without the lock, and volatile makes the latest write visible to them.
	 */
	public volatile String currentContentId;

    /**
     * Assigned only when loadItem misses the local cache and starts a server fetch.
     */
    public GetItemFromServerTask getItemTask;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this view, so
     * every posted ChildListUpdateRunnable runs on that thread.
     */
    public final Handler handler = new Handler();

	/**
	 * The child most recently built by showNewlyTitles or showSubContentsList; each call
	 * overwrites it.
	 */
	public StoreScreenBaseView childView = null;

    /**
     * StoreViewBuilder.BuildViewInfoを使用してViewを生成するViewBuilderオブジェクト
     * Managerを設定した後、新刊一覧の表示または作品の読み込みを行います。
     */
    public static final StoreViewBuilder.ViewBuilder VIEW_BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo info) {
            Context context = info.getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            SelectedBulkBuyingView selectedBulkBuyingView = (SelectedBulkBuyingView) inflater.inflate(R.layout.selected_bulk_buying_view, null);
			// Managers must be set before showNewlyTitles or loadItem, because both copy these
			// manager fields into the child's build info.
			selectedBulkBuyingView.setManager(
                    info.getDownloadManager(),
					info.getFileManager(),
					info.getDatabaseManager(),
					info.getPurchaseContentsManager(),
					info.getDownloadServiceManager(),
					info.getTaskManager(),
                    info.getNetworkConnection(),
					info.getAccountManager(),
                    info.getSyncManager(),
                    info.getCoinManager());

            //新刊一覧の場合、AutoLoad
			if (info.isAutoLoad()) {
				// Auto-load takes priority. With autoLoad true and tertiary text "X", only the
				// newly-titles list is shown and "X" is ignored.
				selectedBulkBuyingView.showNewlyTitles();
			} else if (info.getTertiaryText() != null) {
				// The tertiary text is used as the content id of the work whose volumes are
				// listed.
				selectedBulkBuyingView.loadItem(info.getTertiaryText());
			}

            return selectedBulkBuyingView;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.SELECTED_BULK_BUYING;
        }
    };


    public SelectedBulkBuyingView(Context context, AttributeSet attributeSet) {
    	super(context, attributeSet);
    	
    	// Adds the inner layout holding the selected_bulk_buing_view container, which addChild
    	// requires before it accepts any child.
    	initLayout();
    }
    
    public SelectedBulkBuyingView(Context context) {
		super(context);
		
    	initLayout();
	}
    
    /**
     * 表示中の作品に対する保留中の処理を実行します。
     */
	@Override
	public void performPendingAction() {
		// Only the flag check is locked; the lookup and download start run outside the lock.
		synchronized(lock){
			if (isPageLeft) {
				return;
			}
		}
		MGOnlineContentsListItem item = MGContentsManager.findItem(currentContentId);
		if (item == null) {
			return;
		}
		// Starts the downloads still waiting for the displayed work, using this view's purchase
		// manager.
		StoreUtils.startWaitingDownloads(item, purchaseContentsManager);
	}
    /**
     * 表示中の作品がダウンロード待ちの状態かどうかを返します。
     */
    @Override
    public boolean hasPendingAction() {
		synchronized(lock){
			if (isPageLeft) {
				return false;
			}
		}
		boolean res = false;
		MGOnlineContentsListItem item = null;
		item = MGContentsManager.findItem(currentContentId);
		if (item != null) {
			// True only for DOWNLOAD_WAITING; a work missing from MGContentsManager gives false.
			res = (item.getContentsStatusSafe() == ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING);
		}
		return res;
    }

    
    /**
     * ダウンロード画面を更新する必要があるかを判断します。
     */
	@Override
	public boolean shouldObserveDownloads() {
		boolean res = false;
		synchronized(lock){
			if (isPageLeft) {
				return false;
			}
		}
		MGOnlineContentsListItem item = MGContentsManager.findItem(currentContentId);
		if (item != null) {
			// Whether downloads are observed depends entirely on StoreUtils judging the displayed
			// work busy.
			res = StoreUtils.isContentsBusy(item);
        }
		return res;
	}

    /**
     * 画面を離れた状態にし、View内の画像を解放します。
     */
	public final void markDestroyed() {
		// Once set, loadItem, showDetailItem, addChild and the pending-action checks all return
		// early, and a second detach is skipped.
		synchronized(lock){
			isPageLeft = true;
		}
		ImageViewUtil.releaseImageViews(this);
    }

    public void showNewlyTitles() {
        // The listener comes from a separately constructed SelectedNewlyTitlesView, not from the
        // child built below; ChildListUpdateRunnable forwards refreshes to it.
        newlyTitlesListener = new SelectedNewlyTitlesView(context).getUpdateListener();

		StoreViewBuilder.BuildViewInfo info  = ((SelectedNewlyTitlesView.SelectedNewlyTitlesViewFragmentInfo_V2) SelectedNewlyTitlesView.createFragmentInfo(StoreConfig.StoreScreenType.STORE_NEWLY_TITLES_LIST_VIEW)).createBuildViewInfo(
                context,
                downloadManager,
                fileManager,
                databaseManager,
                purchaseContentsManager,
                downloadServiceManager,
                taskManager,
                networkConnection,
                accountManager,
                syncManager,
                coinManager);
		// The list type must be set on the info before buildView reads it.
		info.setListCreateType(StoreContentsArrayListCreater.ListCreateType.NEWLY_TITLES);
        // ここでBuildを行い、addChildView()に渡す。
		childView = StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.SELECTED_NEWLY_TITLES_VIEW, info);

		// The child is made visible only if addChild accepted it; a rejected child is still kept
		// in childView.
		if (addChild(childView)) {
			childView.setVisibility(View.VISIBLE);
		}
	}
	
	public final void initLayout(){

		RelativeLayout relativeLayout = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        /*
         * Viewを動的に追加するレイアウト
         */
        relativeLayout = (RelativeLayout)inflater.inflate(R.layout.inside_selected_bulk_buying_view, null);
        // The container starts hidden in the layout; addChild adds children into it.
        relativeLayout.findViewById(R.id.selected_bulk_buing_view).setVisibility(View.VISIBLE);
        this.addView(relativeLayout);
	}
	
    /**
     * アイテム選択処理
     * 画面を離れていなければ、作品の巻一覧を表示します。
     */
	public final void showDetailItem(MGOnlineContentsListItem item) {
        synchronized (lock) {
            // Guards late callers such as the server-fetch callback, which may arrive after the
            // page was left.
            if(isPageLeft)return;
        }
		showSubContentsList(item);
	}

	public void showSubContentsList(MGOnlineContentsListItem item) {
        // The refresh listener comes from a separate SelectedSubContentsListView instance;
        // ChildListUpdateRunnable uses it.
        subContentsListener = new SelectedSubContentsListView(context).getUpdateListListener();

		// These fields are static, so each call overwrites the title and managers seen by every
		// SelectedSubContentsListView.
		SelectedSubContentsListView.contentsTitle = item.getArtist();
		SelectedSubContentsListView.purchaseManager = purchaseContentsManager;
		SelectedSubContentsListView.accountManager = accountManager;
		StoreViewBuilder.BuildViewInfo buildInfo =
			new SelectedSubContentsListView.SubContentsListViewBuildInfo(context, downloadManager, fileManager, databaseManager,
				purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager,
				item.getContentsId(), 200);
		buildInfo.setListCreateType(StoreContentsArrayListCreater.ListCreateType.SUB_CONTENTS);
		buildInfo.setListType(SeriesAuthorListView.ListType.SUBCONTENTS_LIST);
        // ここでBuildを行い、addChildView()に渡す。
		childView = StoreViewBuilder.instance.buildView(StoreConfig.StoreScreenType.SELECTED_SUBCONTENTS_LIST_VIEW, buildInfo);
		if (addChild(childView)) {
			childView.setVisibility(View.VISIBLE);
		}
	}
    /**
     * 一覧の変更を子Viewに通知します。
	 */
	@Override
	public void onContentsStatusChanged(String listBaseId) {
		// Every notification posts rather than calling the listeners directly, so child updates
		// run on the handler's thread after the current callback returns.
		handler.post(new ChildListUpdateRunnable(this));
	}

	/**
	 * 一覧の更新を子Viewに通知します。
	 */
	@Override
	public void onRefreshRequested() {
		handler.post(new ChildListUpdateRunnable(this));
	}
	
	@Override
	public void onItemUpdated(MGLightContentsListItem item) {
	}

	@Override
	public void onDetachedFromWindow() {
		// markDestroyed sets isPageLeft, so a repeated detach stops here and skips all of the
		// cleanup below.
		synchronized(lock){
			if (isPageLeft) {
				return;
			}
		}
        
        if (storeCommon != null) {
        	// Unregisters this view so storeCommon stops delivering notifications, then drops the
        	// reference.
        	storeCommon.setListener((StoreCommon.NotifyUpdateListListener) null);
        	
        	storeCommon = null;
        }
  
        //表示中の作品がStoreUtilsに設定されている場合は解放
        MGOnlineContentsListItem item = StoreUtils.getCurrentItem();
        // Clears the shared current item only if it is this view's work. With current item "A" and
        // currentContentId "B", it is left as is; a null currentContentId never matches.
        if (item != null && item.contentsId.equals(currentContentId)) {
			StoreUtils.setCurrentItem(null);
		}
		markDestroyed();

		MGContentsManager.findItem(currentContentId);

		// Cleared after markDestroyed, so the pending-action queries, which already return early,
		// no longer refer to the work.
		currentContentId = null;
		super.onDetachedFromWindow();
	}

    /**
     * After the base class stores the managers, this view registers as storeCommon's listener so
     * notifications start arriving; onDetachedFromWindow undoes the registration.
     */
    @Override
	public void setManager(MGDownloadManager downloadManager,
						   MGFileManager fileManager,
						   MGDatabaseManager databaseManager,
						   MGPurchaseContentsManager purchaseContentsManager,
						   MGDownloadServiceManager downloadServiceManager,
						   MGTaskManager taskManager,
						   NetworkConnection networkConnection,
						   MGAccountManager accountManager,
						   SyncManager syncManager,
                           CoinManager coinManager){
        //各マネージャーの取得,保持
        super.setManager(downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
        //NotifyUpdateListListenerの設定
        storeCommon.setListener((StoreCommon.NotifyUpdateListListener) this);

    }

    public void loadItem(String contentID) {
		// The whole body holds lock, including showDetailItem. That method takes the same lock
		// again, which works because Java monitors are reentrant.
		synchronized(lock) {
			if (contentID == null || isPageLeft) {
				return;
			}
			currentContentId = contentID;

	        MGOnlineContentsListItem item = MGContentsManager.findItem(contentID);
	        // On a local miss, context must be an Activity for the cast below to succeed.
	        if(item == null) {
	            //端末に無い場合はサーバーから取得する
	            getItemTask = new GetItemFromServerTask((Activity) context, contentID,
	                    purchaseContentsManager,
	                    new GetItemFromServerListener() {
	                        @Override
	                        public void onContentsItemLoaded(MGOnlineContentsListItem loadedItem) {
	                            // A failed fetch only logs; the screen stays without a child.
	                            if (loadedItem == null) {
	                                Log.e("PUBLIS", "SelectedBulkBuyingView:generateDetailScreen() item is null.");
	                                return;
	                            }
	                            // Goes through showDetailItem, so a result that arrives after the
	                            // page was left is dropped.
	                            showItem(SelectedBulkBuyingView.this, loadedItem);
	                        }
	                    });

	            getItemTask.execute();
	        } else {
	           showDetailItem(item);
	        }
		}
    }

    /**
     * A static entry point that forwards to showDetailItem on the given view.
     */
    public static void showItem(final SelectedBulkBuyingView selectedBulkBuyingView, final MGOnlineContentsListItem item) {
        selectedBulkBuyingView.showDetailItem(item);
    }

    @Override
    public void onListChanged() {
        handler.post(new ChildListUpdateRunnable(this));
    }

    @Override
    public void onResume() {
        handler.post(new ChildListUpdateRunnable(this));
    }

    /**
     * 子Viewをこの画面のレイアウトに追加します。
     */
    @Override
    public boolean addChild(StoreScreenBaseView view) {
        // Reads the flag without the lock; after markDestroyed the child is neither added nor
        // released.
        if (isPageLeft) {
            Log.w("PUBLIS", "SelectedBulkBuyingView:addChildViewInfo page is left");
            return false;
        }
        // If the container is missing, the child is released here and false tells the caller not
        // to make it visible.
        if (findViewById(R.id.selected_bulk_buing_view) == null) {
            Log.e("PUBLIS", "SelectedBulkBuyingView:addChildViewInfo error end");
            view.release();
            return false;
        }
        // The target group is chosen in order: the child container, then the parent if it is a
        // StoreScreenBaseView, otherwise this view. For example, a plain FrameLayout parent makes
        // this view the group.
        ViewGroup group = getChildContainer();
        if (group == null) {
            group = (ViewGroup) getParent();
            if (!(group instanceof StoreScreenBaseView)) {
                group = this;
            }
        }
        ((RelativeLayout) group.findViewById(R.id.selected_bulk_buing_view)).addView(view);
        return true;
    }

    @Override
    public void onContentsUpdated(String contentId) {
        handler.post(new ChildListUpdateRunnable(this));
    }

    @Override
    public boolean shouldSkipUpdate() {
        // Mirrors the base class's detached flag, so updates stop once the view leaves the window.
        return detached;
    }

    @Override
    public void release() {
    }

    @Override
    public void onUpdateComplete() {
    }

    @Override
    public void onRestart() {
    }

    // 子Viewに一覧の更新を通知する
    public static class ChildListUpdateRunnable implements Runnable {
        public final SelectedBulkBuyingView view;

        public ChildListUpdateRunnable(SelectedBulkBuyingView view) {
            this.view = view;
        }

        @Override
        public void run() {
            // Checked at run time, because the post may execute after the view was detached.
            if (view.detached) {
                return;
            }
            // Both listeners can be set if both screens were shown; each non-null one is notified.
            SelectedNewlyTitlesView.UpdateListListener newlyTitlesListener = view.newlyTitlesListener;
            if (newlyTitlesListener != null) {
                newlyTitlesListener.onUpdateList();
            }
            SelectedSubContentsListView.UpdateListListener subContentsListener = view.subContentsListener;
            if (subContentsListener != null) {
                subContentsListener.onListUpdated();
            }
        }
    }
}
