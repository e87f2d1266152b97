/*
 * A ListView that listens to its own scroll state and keeps a typed reference to a BookBaseAdapter
 * when one is set. When scrolling settles, it refreshes the adapter one second later. When
 * detached from the window, it destroys and detaches the adapter, frees row images, and records
 * the first visible position and its pixel offset so that restorePosition can return there.
 * scrollState is written by the scroll callback and read by isScrolling, both under lock.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talbeza.android.util.ImageViewUtil;

/**
 * ＢｏｏｋＢａｓｅＡｄａｐｔｅｒを保持するための共通ＶＩｅｗ。<br>
 */

public class BookBaseView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Set only when setAdapter receives a BookBaseAdapter; any other adapter leaves the previous
	 * value unchanged.
	 */
	public BookBaseAdapter adapter = null;

	/**
	 * Created on the constructing thread, so posted runnables run on that thread's Looper.
	 */
	public final Handler handler = new Handler();

	/**
	 * Adapter index of the first visible row, used with savedOffset by setSelectionFromTop.
	 */
	public int savedPosition = 0;

	/**
	 * Top of the first visible child in pixels; it is negative when that row is partly scrolled
	 * off.
	 */
	public int savedOffset = 0;

	public int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	public final Object lock = new Object();

	/**
	 * コンストラクタ。<br>
	 * ＢｏｏｋＢａｓｅＡｄａｐｔｅｒを保持するのに必要なＬｉｓｔＶｉｅｗを構築する。<br>
	 */
	public BookBaseView(Context context) {
		super(context);
		// The view registers itself as scroll listener; another call to setOnScrollListener would
		// replace it and stop onScrollStateChanged.
		super.setOnScrollListener(BookBaseView.this);
	}

	/**
	 * コンストラクタ。<br>
	 * ＢｏｏｋＢａｓｅＡｄａｐｔｅｒを保持するのに必要なＬｉｓｔＶｉｅｗを構築する。<br>
	 */
	public BookBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(BookBaseView.this);
	}

	/**
	 * コンストラクタ。<br>
	 * ＢｏｏｋＢａｓｅＡｄａｐｔｅｒを保持するのに必要なＬｉｓｔＶｉｅｗを構築する。<br>
	 */
	public BookBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnScrollListener(BookBaseView.this);
	}

	/**
	 * Adapterのセット。
	 *
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof BookBaseAdapter) {
			this.adapter = (BookBaseAdapter) adapter;
		}
	}

	/**
	 * DestroyとDetachを行い、表示位置を保存する。<br>
	 */
	@Override
	public void onDetachedFromWindow() {
		// recycle and savePosition run before super.onDetachedFromWindow, while the children are
		// still present to be released and measured.
		recycle();
		if (adapter != null) {
			adapter.detach();
		}
		savePosition();
		super.onDetachedFromWindow();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		synchronized (lock) {
			this.scrollState = scrollState;
		}
		if (adapter == null) {
			return;
		}
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// The refresh runs one second after scrolling stops, and it reads the adapter again
			// when it fires.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					getAdapter(BookBaseView.this).notifyDataSetChanged();
				}
			}, 1000L);
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			handler.removeMessages(0);
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			handler.removeMessages(0);
			break;
		default:
			break;
		}
	}

	/**
	 * スクロール中か調べる。
	 *
	 */
	public boolean isScrolling() {
		synchronized (lock) {
			// True during both touch scrolling and flinging.
			return scrollState != OnScrollListener.SCROLL_STATE_IDLE;
		}
	}

	/**
	 * ページと項目位置の情報を保存する。
	 *
	 */
	public void savePosition() {
		// With no children, getChildAt(0) would be null, so the previously saved values are kept.
		if (getChildCount() > 0) {
			savedPosition = getFirstVisiblePosition();
			savedOffset = getChildAt(0).getTop();
		}
	}

	/**
	 * ページを保存位置に戻す。
	 *
	 */
	public void restorePosition() {
		setSelectionFromTop(savedPosition, savedOffset);
	}

	/**
	 * ページの現在位置を保存位置にセットする。
	 *
	 */
	public void setSavedPosition(int position, int offset) {
		savedPosition = position;
		savedOffset = offset;
	}

	/**
	 * ページが保持しているAdapterの丁寧なデストロイを行う。<br>
	 *
	 */
	public void recycle() {
		if (adapter != null) {
			adapter.destroy();
		}
		// The loop skips the first getHeaderViewsCount() children and releases images inside the
		// remaining ViewGroup children.
		for (int i = getHeaderViewsCount(); i < getChildCount(); i++) {
			View child = getChildAt(i);
			if ((child instanceof ViewGroup)) {
				ImageViewUtil.releaseImageViews((ViewGroup) child);
			}
		}
	}

	/**
	 * ページ保持しているAdapterの動作の停止を行う。
	 *
	 */
	public void pauseAdapter() {
		if (adapter != null) {
			adapter.pause();
		}
	}

	/**
	 * Adapterの取得。
	 *
	 */
	public static BookBaseAdapter getAdapter(BookBaseView view) {
		// Returns null when no BookBaseAdapter has been set.
		return view.adapter;
	}

	/**
	 * 表示項目の位置を取得する。
	 *
	 */
	public ShelfScrollPosition getScrollPosition(boolean isTop) {
		// With no visible child the offset is 0. getChildAt(0) returns null on an empty list.
		View first = getChildAt(0);
		return new ShelfScrollPosition(getFirstVisiblePosition(), first != null ? first.getTop() : 0, isTop);
	}
}
