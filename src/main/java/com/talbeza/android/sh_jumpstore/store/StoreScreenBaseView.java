/*
 * Base for store screens that stack child screens on top of themselves and pass Back presses down
 * that stack. childViews is the stack, with the newest entry at index 0. addChildView places a
 * child in a container, slides it in and records it. popChildView removes the top entry or
 * forwards the pop to a nested screen. findParentScreen and findTopView follow parentGroup links
 * and the stacks to find the screen shown now. MainActivity.firstRunPending is shared by all
 * screens as an idle flag, so only one add runs at a time, and scrollListener turns vertical drags
 * into title bar offsets that are posted to handler.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.main.MainActivity;
import com.talbeza.android.sh_jumpstore.pagerview.PagerView;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.widget.ControllableScrollView;

import java.util.ArrayList;

public abstract class StoreScreenBaseView extends PagerView {

    /**
     * Receives title bar offsets from dispatchScroll in Message.what; while it is null, no offset
     * is sent.
     */
    public Handler handler = null;
    public MGDownloadManager downloadManager;
    /** ファイルマネージャ. */
    public MGFileManager fileManager;
    /** DBマネージャ. */
    public MGDatabaseManager databaseManager;
    public MGPurchaseContentsManager purchaseContentsManager;
    /** ダウンロードサービスマネージャ. */
    public MGDownloadServiceManager downloadServiceManager;
    /** タスクマネージャ. */
    public MGTaskManager taskManager;
    /** ネットワークコネクション. */
    public NetworkConnection networkConnection;
    /** アカウントマネージャ. */
    public MGAccountManager accountManager;
    /** 同期マネージャ. */
    public SyncManager syncManager;
    /** コインマネージャ */
    public CoinManager coinManager;

    /**
     * Stack of added children with the newest at index 0: addChildView inserts there, popChildView
     * removes element 0, and every lookup of the top child reads element 0.
     */
    public final ArrayList<ChildViewInfo> childViews = new ArrayList<ChildViewInfo>();
    /** 親ビューのコンテナ. */
    public ViewGroup parentGroup;
    /** このビューのContext. */
    public final Context context;
    /** 子ビューの追加先となるコンテナ. */
    public ViewGroup childContainer;
    /**
     * Set by onAttachedToWindow and onDetachedFromWindow; canPopChild and popChildView do nothing
     * while it is true, and subclasses check it in posted callbacks before touching views.
     */
    public volatile boolean detached = false;

    public int titlebarHeight = 0;
    /** スクロール時にメイン画面側のタイトルバーが閉じてないかどうか */
    public boolean titlebarVisible   = true;
    /** スクロール状態の初期化が済んでいるかどうか */
    public Boolean fain = false;
    public Integer storedValue = null;

    /**
     * 表示中の子ビュー.
     */
    protected static class ChildViewInfo {

        /**
         * コンストラクタ.
         * @param animated アニメーションするかどうか.
         * @param view this.viewの初期値を設定する.
         * @param parent this.parentの初期値を設定する.
         */
        public ChildViewInfo(final boolean animated, final StoreScreenBaseView view, final ViewGroup parent) {
            this.animated = animated;
            this.view = view;
            this.parent = parent;
        }

        /**
         * 追加された子ビュー.
         */
        public final StoreScreenBaseView view;

        /**
         * Viewの親ViewGroup.
         */
        public final ViewGroup parent;

        /**
         * 子ビューを表示をアニメーションさせるかどうかのフラグ.
         */
        public final boolean animated;

        /**
         * 子ビューを返す.
         *
         * @return 子ビュー
         */
        public StoreScreenBaseView getView() {
            return this.view;
        }

        /**
         * Viewの親ViewGroupを返す.
         *
         * @return Viewの親ViewGroup
         */
        public ViewGroup getParent() {
            return this.parent;
        }

        /**
         * 子ビューを表示をアニメーションさせるかどうかを返す.
         *
         * @return 子ビューを表示をアニメーションさせるかどうか
         */
        public boolean isAnimated() {
            return this.animated;
        }
    }

    public StoreScreenBaseView(Context context) {
        super(context);
        this.context = context;
    }

    public StoreScreenBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * The last child of a ViewGroup is drawn on top, so that child is the one changed; getChildAt
     * returns null for index -1, so an empty group is left untouched.
     */
    public void setTopChildVisibility(ViewGroup parentView, int visibility) {
        // 最新の子ビューを取得し、設定する.
        View topChild = parentView.getChildAt(parentView.getChildCount() - 1);
        if (topChild != null) {
            topChild.setVisibility(visibility);
        }
    }

    /**
     * Overridable hook. popChildView and isBusy both go through it, so an override changes whether
     * a pop is attempted and whether Back counts as handled.
     */
    public boolean canHandleBack() {
        return canPopChild();
    }

    /**
     * 親画面を返す.
     *
     * @return 親画面
     */
    public StoreScreenBaseView findParentScreen() {
        // Climbs parentGroup links while each one is a screen and returns the outermost. Example:
        // C is added to B and B to root A. C's parent is B, B's search returns A because A has no
        // screen parentGroup, so C gets A, and A itself gets null.
        ViewGroup parent = this.parentGroup;
        if (parent == null || !(parent instanceof StoreScreenBaseView)) {
            return null;
        }

        StoreScreenBaseView parentScreen = (StoreScreenBaseView) parent;
        // 再帰的に最上位の親を取得する
        StoreScreenBaseView topParentScreen = parentScreen.findParentScreen();
        if (topParentScreen == null) {
            return parentScreen;
        } else {
            return topParentScreen;
        }
    }

    public ViewGroup getChildContainer() {
        return childContainer;
    }

    @Override
    public void onAttachedToWindow() {
        this.detached = false;
        // 親クラスのメソッドを呼び出す.
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        this.detached = true;
        // 親クラスのメソッドを呼び出す.
        super.onDetachedFromWindow();
    }

    /**
     * 現在最上位のViewを返す.
     * 子ビューを持っている場合は、その子ビューを最上位のビューとする.
     *
     * @return 現在最上位のView
     */
    public StoreScreenBaseView findTopView() {
        // 子ビューを持っている場合
        if (!this.childViews.isEmpty()) {
            // Follows element 0 of each nested stack down to a screen with no children, so the
            // result is the deepest and newest screen.
            StoreScreenBaseView topChild = childViews.get(0).getView();
            return topChild.findTopView();
        }
        return this;
    }

    /**
     *　現在最上位のViewを返す.
     * @return 現在よりひとつしたのView
     */
    public StoreScreenBaseView findPreviousTop() {
        // removeTopChildView calls this before the new child is recorded, so it returns the screen
        // shown right now: the top of the outermost ancestor's stack, or of this screen's own
        // stack when it has no screen ancestor.
        StoreScreenBaseView parentScreen = findParentScreen();
        if (parentScreen == null) {
            return findTopView();
        }
        return parentScreen.findTopView();
    }

    /**
     * 子ビューを消すことができるかを返す.
     *
     * @return 子ビューを消すことができるかを返す
     */
    public boolean canPopChild() {
        // Detached or an empty stack gives false, and an animated top child can be popped here
        // directly. A top child added without animation is never removed itself; it counts only
        // when it can handle Back on its own, so the pop is forwarded to it.
        if (this.detached) {
            return false;
        }

        // 表示すべきビューを持っているかどうかを確認する.
        boolean hasChild = false;
        if (!this.childViews.isEmpty()) {
            hasChild = true;
        }

        // 子ビュー数が０の場合はfalseを返す.
        if (!hasChild) {
            return false;
        }

        // 表示済みの子ビューがあるかどうかを確認する.
        boolean hasVisibilityChild = false;
        if (!this.childViews.isEmpty()) {
            ChildViewInfo topChildView = this.childViews.get(0);
            if (topChildView.isAnimated()) {
                hasVisibilityChild = true;
            }
        }

        if (hasVisibilityChild) {
            return true;
        }

        // 最上位の子ビューの状態を確認する.
        boolean canHandle = false;
        if (!this.childViews.isEmpty()) {
            ChildViewInfo topChildView = this.childViews.get(0);
            StoreScreenBaseView topChildStoreScreenBaseView = topChildView.getView();

            // アニメーションなしで追加され、子ビューが戻る処理をできる場合.
            if (!topChildView.isAnimated() && topChildStoreScreenBaseView.canHandleBack()) {
                canHandle = true;
            }
        }
        if (canHandle) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 子ビューをすべて消す.
     */
    @Override
    public void removeAllViews() {
        // The stack is cleared together with the views, so no entry keeps pointing at a view that
        // has left the tree.
        super.removeAllViews();
        this.childViews.clear();
    }

    public void releaseResources() {
        // Children are released first, depth first through their own releaseResources, and then
        // this view is passed to ImageViewUtil. The entries stay in childViews.
        releaseChildren();
        ImageViewUtil.releaseImageViews(this);
    }

    public void releaseChildren() {
        if (this.childViews.isEmpty()) {
            return;
        }
        for (ChildViewInfo cvi : this.childViews) {
            StoreScreenBaseView view = cvi.getView();
            view.releaseResources();
        }
    }

    /**
     * Only the newest child gets the event; deeper children get it only if that child's override
     * passes it on. showTopChild and resumeTopChild work the same way.
     */
    public void hideTopChild() {
        if (this.childViews.isEmpty()) {
            return;
        }
        ChildViewInfo cvi = childViews.get(0);
        StoreScreenBaseView view = cvi.getView();
        view.onPageHidden();
    }

    public void showTopChild() {
        if (this.childViews.isEmpty()) {
            return;
        }
        ChildViewInfo cvi = childViews.get(0);
        StoreScreenBaseView view = cvi.getView();
        view.onPageShown();
    }

    public void resumeTopChild() {
        if (this.childViews.isEmpty()) {
            return;
        }
        ChildViewInfo cvi = childViews.get(0);
        StoreScreenBaseView view = cvi.getView();
        view.onPageResumed();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setChildContainer(ViewGroup viewGrop) {
        childContainer = viewGrop;
    }

    /**
     * The manager fields stay null until this runs, so builders call it right after construction
     * and before anything loads data.
     */
    public void setManager(MGDownloadManager downloadManager,
                               MGFileManager fileManager,
                               MGDatabaseManager databaseManager,
                               MGPurchaseContentsManager purchaseContentsManager,
                               MGDownloadServiceManager downloadServiceManager,
                               MGTaskManager taskManager,
                               NetworkConnection networkConnection,
                               MGAccountManager accountManager,
                               SyncManager syncManager,
                               CoinManager coinManager) {
        this.downloadManager = downloadManager;
        this.fileManager = fileManager;
        this.databaseManager = databaseManager;
        this.purchaseContentsManager = purchaseContentsManager;
        this.downloadServiceManager = downloadServiceManager;
        this.taskManager = taskManager;
        this.networkConnection = networkConnection;
        this.accountManager = accountManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
    }

    interface StoreScreenProgressWidgetInterface {
        void setProgressVisibility(int visibility);
    }

    /**
     * Pops one level and returns true when Back was consumed. Example: A holds animated B, and B
     * holds animated C. A.popChildView sees that B can handle Back and calls B.popChildView, which
     * removes C and shows B again; A's stack is unchanged and true is returned.
     */
    public boolean popChildView() {
        if (this.detached) {
            return false;
        }

        if (!canHandleBack()) {
            return false;
        }
        // 子ビューを消すことができるかを確認する.
        if (!canPopChild()) {
            return false;
        }

        if (!this.childViews.isEmpty()) {
            ChildViewInfo cvi = this.childViews.get(0);
            StoreScreenBaseView currentChild = cvi.getView();
            // A nested screen that can still pop takes the Back first; its own return value is not
            // checked, so true is reported either way.
            if (currentChild.canHandleBack()) {
                currentChild.popChildView();
                return true;
            }
        }

        if (!this.childViews.isEmpty()) {
            ChildViewInfo cvi = this.childViews.get(0);

            // アニメーションなしで追加された子ビューは処理を行わない.
            if (!cvi.isAnimated()) {
                return false;
            }
            StoreScreenBaseView child = cvi.getView();
            // ContentsDetailViewの場合、戻る操作を通知する
            if (child instanceof ContentsDetailView && child.getVisibility() == View.VISIBLE) {
                ContentsDetailView detailView = (ContentsDetailView) child;
                if (!detailView.isSendEventOther()) {
                    MGContentsManager.findItem(detailView.getContentId());
                    detailView.sendActionEvent(AdjustAnalyticsAction.ActionType.RETURN);
                }
                detailView.setSendEventOther(false);
            }
            ViewGroup childParentView = cvi.getParent();
            // The child is removed from the group recorded when it was added, which may not be
            // childContainer if addChildView was given another parent.
            childParentView.removeView(cvi.getView());
            this.childViews.remove(cvi);

            // 子ビューがない場合は、親ビューの表示状態を変更する.
            if (this.childViews.isEmpty()) {
                childParentView.setVisibility(View.VISIBLE);
                setTopChildVisibility(childParentView, View.VISIBLE);
                setVisibility(View.VISIBLE);
            } else {
                ChildViewInfo topChildInfo = this.childViews.get(0);
                topChildInfo.getView().setVisibility(View.VISIBLE);
            }
        }
        return true;
    }
    @Override
    public void selectPage(int page) {
        // pageSelected is set before onPageShown runs, and clearSelected calls onPageHidden before
        // clearing it, so both callbacks see the page as selected.
        pageSelected = true;
        onPageShown();
    }
    
	@Override
	public void clearSelected() {
		onPageHidden();
		pageSelected = false;
	}

    /**
     * 指定されたViewがトップ画面にあるかどうかを確認する.
     * @return trueの場合のみ処理を継続
     */
    public boolean checkTopVisible() {
        // A nested screen passes only when it is the top of its outermost ancestor's stack; a
        // screen with no screen ancestor passes only when it is VISIBLE.
        StoreScreenBaseView parentScreen = findParentScreen();
        if (parentScreen != null) {
            if (!parentScreen.findTopView().equals(this)) {
                Log.e("PUBLIS", "StoreScreenBaseView:##### this view is not top child!!");
                return false;
            }
        } else if (this.getVisibility() != View.VISIBLE) {
            Log.e("PUBLIS", "StoreScreenBaseView:#### this view is not visible!!");
            return false;
        }
        return true;
    }

    /**
     * 子ビューを追加する.
     *
     * @param view 追加する子ビュー
     */
    public boolean addChild(StoreScreenBaseView view) {
        return addChild(view, true, null);
    }

    /**
     * 子ビューを追加する.
     *
     * @param view 追加する子ビュー
     * @param animation 表示する際にアニメーションを表示する
     */
    public boolean addChild(StoreScreenBaseView view, boolean animation, ViewGroup newParent) {
        // animation is also passed as addedAnimation, so only animated adds close a same-class
        // screen first; the one-argument overload is such an add into the default container.
        return addChildView(view, animation, newParent, animation);
    }

    /**
     * 子ビューを追加する.
     * @param child 追加する子ビュー
     * @param animated アニメーションするかどうか
     * @param parent 　親のグループ　nullの場合は、子ビューのコンテナへ追加
     * @param addedAnimation 同じ種類の既存の子ビューを取り除くかどうか
     */
    public boolean addChildView(final StoreScreenBaseView child, final boolean animated, final ViewGroup parent, boolean addedAnimation) {

        // The add is refused while paging is available, when this screen is not on top (the child
        // then gets onPageHidden), or while another add is running. firstRunPending set to true
        // means idle: it is set to false here and set back to true at the end of the slide
        // animation if one started, or in finally if none did.
        if (isPagingAvailable()) {
            Log.w("PUBLIS", "StoreScreenBaseView:addChildViewInfo page is left");
            return false;
        }

        if (!checkTopVisible()) {
            Log.e("PUBLIS", "StoreScreenBaseView:addChildViewInfo error end");
            child.onPageHidden();
            return false;
        }

        // 子ビューを表示中かどうかを確認する
        boolean isChildAdding = !MainActivity.firstRunPending;
        if (isChildAdding) {
            // 子ビューの表示処理中は何もしない
            return false;
        } else {
            boolean isAdded = false;
            try {
                // 子ビューの表示処理中とする
                MainActivity.firstRunPending = false;
                ViewGroup newParent;
                // The container is the given parent, else childContainer, else this screen's own
                // parent when that is a screen, else this screen itself.
                if (parent == null) {
                    newParent = this.getChildContainer();
                } else {
                    newParent = parent;
                }
                // コンテナが存在しない場合
                if (newParent == null) {
                    // 親ビューを取得。StoreScreenBaseViewでなければ自身に追加する。
                    newParent = (ViewGroup) this.getParent();
                    if (!(newParent instanceof StoreScreenBaseView)){
                        newParent = this;
                    }
                }

                // Read before the child is added, so this is the view now on top of the container
                // (null when it is empty) and the one that slides out.
                View topChild = newParent.getChildAt(newParent.getChildCount() - 1);
                View viewTopChild = null;
                if (!childViews.isEmpty()){
                    viewTopChild = childViews.get(0).getView();
                }
                // アニメーションの設定
                int width = this.getWidth();
                Animation animationAdded = new TranslateAnimation(width, 0, 0, 0);
                animationAdded.setDuration(300);
                Animation animationRemoved = new TranslateAnimation(0, -1 * width, 0, 0);
                animationRemoved.setDuration(300);
                final View viewTopWindow = topChild;
                final View viewTopView = viewTopChild;
                animationRemoved.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        // The old container top and the previous stack top are set to GONE, and
                        // the child to VISIBLE, only after the slide and only if the child still
                        // has a parent; the idle flag is released in every case.
                        if (animated && viewTopWindow != null && child != null && child.getParent() != null) {
                            // 子ビュー追加前のトップの子ビュー非表示化
                            viewTopWindow.setVisibility(View.GONE);
                            // 子ビューの表示化
                            child.setVisibility(View.VISIBLE);
                            // 子ビュー追加前のビュートップ非表示化
                            if (viewTopView != null) {
                                viewTopView.setVisibility(View.GONE);
                            }
                        }
                        // 子ビューの表示処理を終了とする
                        MainActivity.firstRunPending = true;
                    }
                    public void onAnimationRepeat(Animation animation) {}
                    public void onAnimationStart(Animation animation) {}
                });

                // アニメーション実行
                if (animated && viewTopWindow != null) {
                    isAdded = true;
                    child.startAnimation(animationAdded);
                    viewTopWindow.startAnimation(animationRemoved);
                }

                // 既存表示チェック
                if (addedAnimation) {
                    removeTopChildView(child);
                }

                newParent.addView(child);
                child.bringToFront();
                // findParentScreen follows parentGroup, so a child placed in a container that is
                // not a screen has no screen ancestor.
                child.parentGroup = newParent;
                ChildViewInfo childViewInfo = new ChildViewInfo(animated, child, newParent);
                childViews.add(0, childViewInfo);
            } finally {
                if (!isAdded) {
                    // 子ビューの表示処理を終了とする
                    MainActivity.firstRunPending = true;
                }
            }
            return true;
        }
    }

    /**
     * Closes the screen shown now when it has the same class as the one about to be added. Its
     * holder's popChildView is used when the holder is a screen; otherwise a synthetic Back press
     * is sent. A shown screen whose parentGroup is null is only logged.
     */
    public void removeTopChildView(StoreScreenBaseView view) {
        StoreScreenBaseView previousTop = findPreviousTop();
        // 既存表示チェック
        if (previousTop != null && previousTop.getClass().equals(view.getClass())) {
            ViewGroup parentGrop = previousTop.parentGroup;
            if (parentGrop == null) {
                Log.e("PUBLIS", "StoreScreenBaseView:removeTopChildView parent view is null.");
            } else if (parentGrop instanceof StoreScreenBaseView) {
                StoreScreenBaseView parent= (StoreScreenBaseView) parentGrop;
                parent.popChildView();
            } else {
                sendBackKey();
            }
        }
    }

    /**
     * Dispatches a complete press, ACTION_DOWN then ACTION_UP, from the root view down through the
     * view tree.
     */
    public void sendBackKey() {
        View rootView = getRootView();
        KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN,  KeyEvent.KEYCODE_BACK);
        KeyEvent keyEventUp   = new KeyEvent(KeyEvent.ACTION_UP,    KeyEvent.KEYCODE_BACK);
        rootView.dispatchKeyEvent(keyEventDown);
        rootView.dispatchKeyEvent(keyEventUp);
    }

    public void setTitlebarHeight(int height){
        this.titlebarHeight = height;
    }

    public void setTitlebarState(Boolean visible){
        this.titlebarVisible = visible;
    }

    /** 既定では何もしない. */
    public void onRestoreState(View view, Bundle bundle) {}

    /** 画面を持つActivity・Fragmentの一時停止時に呼ばれる. 既定では何もしない. */
    public void onPause() {}

    /** 画面を持つActivity・Fragmentの再開時に呼ばれる. 既定では何もしない. */
    public void onResume() {}

    /** 画面を持つActivityの再起動時に呼ばれる. 既定では何もしない. */
    public void onRestart() {}

    /** 画面を持つActivityの停止時に呼ばれる. 既定では何もしない. */
    public void onStop() {}

    /** 画面の表示時に内容を読み込み直す. 既定では何もしない. */
    public void onReload() {}

    /** 表示内容の読み込みを止める. 既定では何もしない. */
    public void pauseContent() {}

    /** 表示中の内容を更新する. 既定では何もしない. */
    public void refreshCurrent() {}

    /** 表示されていれば内容を更新する. 既定では何もしない. */
    public void refreshIfVisible() {}

    /** 表示を初期状態に戻す. 既定では何もしない. */
    public void onReset() {}

    /** 読み込み中の表示を出す. 既定では何もしない. */
    public void showProgress() {}

    /** 読み込みの失敗を受け取る. 既定では何もしない. */
    public void onError(int errorCode) {}

    /** この画面を閉じる. 既定では何もしない. */
    public void requestClose() {}

    /**
     * 戻るキーで閉じる表示(子ビュー、検索結果など)があれば true.
     */
    public boolean isBusy() {
        return canHandleBack();
    }

    /**
     * 戻るキーの処理. 既定では最上位の子ビューを閉じる.
     * @return 処理した場合 true
     */
    public boolean handleBackPress() {
        return popChildView();
    }

    /** 画面の破棄時に呼ばれる. 既定では何もしない. */
    public void onDestroy() {}

    /** 既定では何もしない. */
    public void onDetach() {}

    /** 画面を閉じる時に資源を解放する. */
    public void release() {
        releaseResources();
    }

    /** 既定では何もしない. */
    public void onPageHidden() {}

    /** 既定では何もしない. */
    public void onPageResumed() {}

    /** 既定では何もしない. */
    public void onPageShown() {}

    /** 子画面に引き継いだ状態を掛け直す. 既定では何もしない. */
    public void refreshSuspendState() {}

    /** 既定では戻る方向へスクロールできるものはない. */
    public boolean canScrollBack() {
        return false;
    }

    public ControllableScrollView.ScrollListener scrollListener = new ControllableScrollView.ScrollListener() {
        // state is the last offset this listener produced (0 for shown, -titlebarHeight for fully
        // hidden), and fixDeltaY is the drag distance at the last dispatch.
        int state     = 0;
        int fixDeltaY = 0;

        @Override
        public void onTouchYChanged(int startScrollY, int touchY) {
            if (!fain) {
                if (titlebarVisible) {
                    state = 0;
                } else {
                    state = -titlebarHeight;
                }
                fain = true;
            }

            // In dispatchScroll a positive deltaY moves the offset toward 0 and a negative one
            // toward -titlebarHeight, so a drag further past an end already reached is dropped.
            int deltaY = startScrollY - touchY;
            if (state == 0  && deltaY > 0) {
                return;
            }
            if (state == -titlebarHeight && deltaY < 0) {
                return;
            }

            // Changes of less than 10 from the last dispatched drag are dropped. With fixDeltaY 0,
            // a deltaY of -5 gives range 5 and returns, while -12 gives range 12 and is
            // dispatched.
            int range = fixDeltaY - deltaY;
            if (range > -10 && range < 10) {
                return;
            }
            state = dispatchScroll(StoreScreenBaseView.this, deltaY, state);
            fixDeltaY = deltaY;
        }
        @Override
        public void onScrollYChanged(int scrollY) {}
    };

    /**
     * Returns the new offset and posts it when it changes. States 1 and 2 force 0 and
     * -titlebarHeight and always post. Otherwise deltaY / 50 is truncated first: with
     * titlebarHeight 150 and deltaY -120, move is -2 * 150 / 5 = -60, so from state 0 the offset
     * becomes -60 and is posted. A deltaY of -40 gives move 0 and returns the state unchanged,
     * with no message. Results are clamped to the range -titlebarHeight to 0.
     */
    public static int dispatchScroll(StoreScreenBaseView view, int deltaY, int state) {
        int offsetY = -1 * view.titlebarHeight;
        if (state == 1) {
            offsetY = 0;
        } else if (state == 2) {
        } else {
            int move = deltaY / 50 * view.titlebarHeight / 5;
            int position = state + move;
            if (position > 0) {
                offsetY = 0;
            } else if (position < offsetY) {
            } else {
                offsetY = position;
            }

            if (state == offsetY) {
                return offsetY;
            }
        }

        // 表示位置変更
        Message moveMessage = Message.obtain();
        // The message is dropped when no handler has been set.
        moveMessage.what = offsetY;
        Handler h = view.handler;
        if (h != null) {
            h.sendMessage(moveMessage);
        }
        return offsetY;
    }
}
