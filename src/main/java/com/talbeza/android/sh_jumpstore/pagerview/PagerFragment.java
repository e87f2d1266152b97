/*
 * Base fragment for a paged screen whose subclass supplies a PagerView in mView. It keeps the
 * selected page and the scroll listener so they can be reapplied when the view is created again.
 * Visibility is restored through showRunnable on the main looper: it is posted on selection and on
 * unhide, and removed on hide or when the view is destroyed. Subclasses report and release
 * held-back pages through hasPendingPage and showNextPage, which flushPages calls in a loop.
 */
package com.talbeza.android.sh_jumpstore.pagerview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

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
import com.talbeza.android.sh_jumpstore.sync.SyncManager;

public abstract class PagerFragment extends Fragment {

  public PagerView mView = null;

  public MGDownloadManager downloadManager = null;
  public MGDownloadServiceManager downloadServiceManager = null;
  public MGDatabaseManager databaseManager = null;
  public MGFileManager fileManager = null;
  public MGPurchaseContentsManager purchaseContentsManager = null;
  public MGTaskManager taskManager = null;
  public MGAccountManager accountManager = null;
  public SyncManager syncManager = null;
  public CoinManager coinManager = null;
  public NetworkConnection networkConnection = null;

  public String pageName = null;
  public ViewGroup container = null;
  public Object pageData = null;
  public int selectedPage = -1;
  public PagerView.PagerScrollListener scrollListener = null;

  /**
   * Bound to the main looper, so showRunnable always runs on the UI thread, whichever thread posts
   * it.
   */
  public final Handler handler =  new Handler(Looper.getMainLooper());
  public final Runnable showRunnable = new Runnable() {
    @Override
    public void run() {
      if (PagerFragment.this.mView != null) {
        PagerFragment.this.mView.setVisibility(View.VISIBLE);
      }
    }
  };

  /**
   * Tells whether pages are still waiting to be added.
   */
  abstract public boolean hasPendingPage();
  /**
   * Adds one waiting page. Returning false ends the flushPages loop.
   */
  abstract public boolean showNextPage();

  public void selectPage(int index) {
    // Stored before the null check so that onViewCreated can reapply the index to a view created
    // later.
    this.selectedPage = index;
    if (this.mView == null) {
      Log.e("PUBLIS", "PagerFragment:onPageSelect mView is null");
      return;
    }
    this.mView.selectPage(index);
    if (this.mView.getVisibility() != View.VISIBLE) {
      //非表示なら表示を有効化する。
      this.handler.post(this.showRunnable);
    }
  }

  /**
   * pagerView の表示を有効化するためのRunnableをキャンセルする。
   */
  public final void cancelShow() {
    this.handler.removeCallbacks(this.showRunnable);
  }

  public View getPagerView() {
    return this.mView;
  }

  /**
   * 遅延して追加されるはずのページを強制的に追加する
   */
  public void flushPages() {
    // Stops when nothing is pending or showNextPage can add no page (e.g. the store is busy
    // with a purchase or an update, which no page step ends).
    while (this.hasPendingPage() && this.showNextPage()) {
    }
  }

  public void leavePage() {
    // -1 marks no selection, and onViewCreated then skips selectPage.
    this.selectedPage = -1;
    if (this.mView == null) {
      Log.e("PUBLIS", "PagerFragment:onPageLeave mView is null");
      return;
    }
    this.mView.clearSelected();
  }

  @Override
  public void onDestroyView() {
    // Pending pages are added before the view reference is dropped. The queued show is removed so
    // it cannot run after the view is gone.
    flushPages();
    cancelShow();
    mView = null;
    scrollListener = null;
    selectedPage = -1;
    super.onDestroyView();
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    if (hidden) {
      cancelShow();
    } else {
      if (this.mView != null) {
        // If the fragment is hidden again before the posted runnable runs, cancelShow removes it
        // and the view stays invisible.
        this.mView.setVisibility(View.INVISIBLE);
      }
      //すぐ可視化せず、ほんの少し表示をずらす
      this.handler.post(this.showRunnable);
    }
    super.onHiddenChanged(hidden);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // mView is expected to be set by the subclass before this runs. Without it, the stored
    // listener and selection wait for a later view.
    if (this.mView != null) {
      this.mView.setId(R.id.pager_view_id);
      this.mView.setPagingEnabled(true);
      this.mView.setPagerScrollListener(scrollListener);
      if (selectedPage != -1) {
        this.mView.selectPage(selectedPage);
      }
    }
    super.onViewCreated(view, savedInstanceState);
  }

  public void setScrollListener(PagerView.PagerScrollListener l) {
    // Kept even when mView is null, so onViewCreated can apply it.
    this.scrollListener = l;
    if (this.mView == null) {
      Log.e("PUBLIS", "PagerFragment:setPagerScrollListener mView is null");
      return;
    }
    this.mView.setPagerScrollListener(l);
  }
}
