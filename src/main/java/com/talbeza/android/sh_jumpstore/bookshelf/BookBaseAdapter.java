/*
 * Manages a book list adapter's per-row bookkeeping: item observers keyed by row view, content
 * observers held weakly and keyed by contents id, and weak references to tracked views. Cover
 * loading is queued on a CoverLoadManager, which checks each request against the subclass's
 * shouldLoadCover. destroy tears all of this down: it recycles subclass data, cancels cover loads,
 * suspends and releases item observers, detaches content observers from their list items, and
 * drops drawing caches and images from tracked views that are still alive. detach only stops the
 * loader and releases item observers. Access to the content observer map is guarded by lock; the
 * item observer map and tracked views are not.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.util.ImageViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

/**
 * 書籍を表示するAdapterの共通親。 <br>
 * <br>
 * ・CoverLoadManager を用い、表紙画像をロードする機能を有する。<br>
 * ・{@link BookItemObserver}を保持し、必要に応じて解放する機能を有する。<br>
 * ・リスト項目をアップデートするObserverを保持する機能を有する。<br>
 * <br>
 * Viewのトラックは{@link #trackView(View)}にて行うこと。 <br>
 */
public abstract class BookBaseAdapter extends BaseAdapter {
	/**
	 * ViewとDataを結ぶ物体。<br>
	 * <br>
	 * ・価格、ＤＬマークなど、表紙の他に動的データを表現している場合、このＯｂｊｅｃｔに<br>
	 * Observerとして継承させ、必要に応じ、、actveateを行う。
	 *
	 */
	public final Map<Object, BookItemObserver> itemObservers =
		new HashMap<Object, BookItemObserver>();

	/**
	 * OnlineContentsListItemViewを保持し、表紙画像のアップデートを行うObserverのほか、<br>
	 * ＤＬの終了を通知し、Viewの更新を行うWeak参照化されたObserverを保持。<br>
	 */
	public final Map<String, WeakReference<Observer>> contentObservers =
		new HashMap<String, WeakReference<Observer>>();

	/**
	 * Guards contentObservers; every read and write of that map in this class synchronizes on it.
	 */
	public final Object lock = new Object();

	/**
	 * Weak references let rows be collected even while they are tracked; entries whose view is
	 * gone are pruned in pause and destroy.
	 */
	public final ArrayList<WeakReference<View>> viewRefs = new ArrayList<WeakReference<View>>();

	/**
	 * volatile so isRunning on another thread sees the latest value; pause sets it false and
	 * destroy sets it true.
	 */
	public volatile boolean running = true;

	/**
	 * The anonymous manager delegates each request's validity to the subclass, so a queued request
	 * for a position that no longer needs a cover can be rejected.
	 */
	public final ShelfUtils.CoverLoadManager coverLoadManager = new ShelfUtils.CoverLoadManager() {

		@Override
		public boolean isRequestValid(int pos) {
			return shouldLoadCover(pos);
		}
	};

	/**
	 * 使用しているデータを開放する。<br>
	 */
	public abstract void recycleData();

	/**
	 * Coverが必要な項目のみロードする。<br>
	 *
	 * @param position
	 *            : 項目の位置。
	 * @return 表紙画像のサムネイルをロードすべき状態はtrue。ロードすべきでない場合はfalse。
	 */
	public abstract boolean shouldLoadCover(int position);

	/**
	 * 表紙画像ロード要求を追加する。
	 * <p>
	 * 表紙画像が取得された後に、指定したPositionがshouldLoadCoverを満たしているならばViewのアップデートを行う。<br>
	 * </p>
	 */
	public void loadCover(ShelfUtils.CoverLoadRequest coverRequest) {
		coverLoadManager.enqueue(coverRequest);
	}

	/**
	 * 表紙画像のロードを一時停止する。<br>
	 */
	public void pauseCoverLoads() {
		coverLoadManager.start();
	}

	/**
	 * 表紙画像のロード停止を解除する。
	 */
	public void resumeCoverLoads() {
		coverLoadManager.cancelAll();
	}

	/**
	 * 指定したpositionにある表紙画像のロードをキャンセルする。<br>
	 *
	 * @param position
	 *            : 項目の位置。
	 */
	public void cancelCoverLoad(int position) {
		coverLoadManager.setMaxPending(position);
	}

	/**
	 * BookItemObserverを保持させる。<br>
	 * <br>
	 * Viewのアップデートのための機能及びRecycleのための機能を提供する。
	 *
	 */
	public void putItemObserver(Object view, BookItemObserver observer) {
		itemObservers.put(view, observer);
	}

	/**
	 * 保持しているBookItemObserverを取得する。<br>
	 * <br>
	 */
	public BookItemObserver getItemObserver(Object view) {
		return itemObservers.get(view);
	}

	/**
	 * BookItemObserverの保持をやめる。
	 *
	 */
	public void removeItemObserver(Object view) {
		itemObservers.remove(view);
	}

	/**
	 * ダウンロード、表紙画像等、リスト項目をアップデートするObserverのセット。<br>
	 * <br>
	 * ＤＢからの変更要求をViewのアップデートに関連付ける。<br>
	 *
	 */
	public void putContentObserver(String contentsId, Observer observer) {
		synchronized (lock) {
			// Only a weak reference is stored, so this map does not keep the observer alive; a
			// second put for the same id replaces the first entry.
			contentObservers.put(contentsId, new WeakReference<Observer>(observer));
		}
	}

	/**
	 * セットされたObserverの取得を行う。 <br>
	 */
	public Observer getContentObserver(String contentsId) {
		synchronized (lock) {
			Observer observer;
			// Returns null when the id was never put, its observer has been collected, or the
			// reference is enqueued; each case means no live observer is available.
			WeakReference<Observer> ref = contentObservers.get(contentsId);
			if (ref == null
				|| (observer = ref.get()) == null) {
				return null;
			}
			if (ref.isEnqueued()) {
				return null;
			}
			return observer;
		}
	}

	/**
	 * ダウンロード、表紙画像等、リスト項目をアップデートするObserverの削除を行う。
	 *
	 */
	public void removeContentObserver(String contentsId) {
		synchronized (lock) {
			contentObservers.remove(contentsId);
		}
	}

	/**
	 * Viewとして使われているViewのトラックを行う。 <br>
	 * <p>
	 * ＤＢの変更受信のためViewのアップデートを行う場合はこのオブジェクトにＶｉｅｗをトラックさせること。<br>
	 * </p>
	 */
	public void trackView(View view) {
		// Each call appends a new entry, so a view tracked twice appears twice; an entry leaves
		// the list only after its view is collected and pause or destroy prunes it.
		this.viewRefs.add(new WeakReference<View>(view));
	}

	/**
	 * 各種ＤＢのイベント受信による、Viewのアップデートを一時停止する。
	 *
	 */
	public void pause() {
		this.running = false;
		this.coverLoadManager.start();
		for (BookItemObserver observer : itemObservers.values()) {
			observer.resume();
		}
		// Walks the tracked views, dropping references whose view was collected and enabling the
		// drawing cache on the rest.
		Iterator<WeakReference<View>> iterator = viewRefs.iterator();
		while (iterator.hasNext()) {
			WeakReference<View> ref = iterator.next();
			View view = ref.get();
			if (view == null) {
				// Iterator.remove is used because removing from viewRefs directly during iteration
				// would throw ConcurrentModificationException.
				iterator.remove();
			} else {
				view.setDrawingCacheEnabled(true);
			}
		}
	}

	/**
	 * 動作状態の確認を行う。
	 *
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * 保持しているデータ、Observerを解放し、トラック中のViewのキャッシュを破棄する。
	 *
	 */
	public void destroy() {
		this.running = true;

		recycleData();
		coverLoadManager.cancelAll();
		for (BookItemObserver observer : itemObservers.values()) {
			observer.suspend();
		}
		unregisterContentObservers();
		clearItemObservers();

		// Live views lose their drawing cache and focus, and image views inside a ViewGroup are
		// released through ImageViewUtil; collected references are removed.
		Iterator<WeakReference<View>> iterator = this.viewRefs.iterator();
		while (iterator.hasNext()) {
			WeakReference<View> ref = iterator.next();
			View view = ref.get();
			if (view != null) {
				view.setDrawingCacheEnabled(false);
				view.destroyDrawingCache();
				view.clearFocus();
				if (view instanceof ViewGroup) {
					ImageViewUtil.releaseImageViews((ViewGroup) view);
				}
			} else {
				iterator.remove();
			}
		}
	}

	public void detach() {
		// Unlike destroy, this leaves content observers, tracked views and subclass data in place.
		coverLoadManager.stop();
		clearItemObservers();
	}

	public final void clearItemObservers() {
		// Each observer is released before the map is emptied, so a later putItemObserver starts
		// with no leftover entries.
		for (BookItemObserver observer : itemObservers.values()) {
			observer.release();
		}
		itemObservers.clear();
	}

	public final void unregisterContentObservers() {
		synchronized (lock) {
			// An observer is detached from its list item only if it is still reachable and
			// MGContentsManager.findItem finds the item; the map is cleared afterwards in every
			// case, so unmatched ids are simply dropped.
			for (String id : contentObservers.keySet()) {
				WeakReference<Observer> ref = contentObservers.get(id);
				if (ref != null) {
					Observer observer = ref.get();
					if (observer != null && !ref.isEnqueued()) {
						MGOnlineContentsListItem item = MGContentsManager.findItem(id);
						if (item != null) {
							item.removeCoverObserver(observer);
						}
					}
				}
			}
			contentObservers.clear();
		}
	}
}
