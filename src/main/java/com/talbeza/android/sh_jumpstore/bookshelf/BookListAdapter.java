/*
 * Binds the books of a Bookshelf to rows of a shelf list and keeps their cover images in a cache
 * that is aware of row positions. getView fills each row from the shelf database and the store
 * contents cache. When a cover bitmap is missing, it queues a load request whose Runnable either
 * decodes the file or waits on the contents' cover observer and then retries. Finished bitmaps are
 * bound back through the Handler. The status listener, normally the BookListView, supplies the
 * visible range that drives cache size, eviction and the visibility checks before binding.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.util.BookInfoUtils;
import com.talbeza.android.sh_jumpstore.util.CoverUtils;
import com.talbeza.android.sh_jumpstore.widget.TextViewMultilineEllipse;
import com.talbeza.android.util.ProgressBarUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 本棚のリストビューで使用するAdapter
 */
public class BookListAdapter extends BookBaseAdapter {

	/**
	 * Receives the content id when the read button is tapped outside selection mode.
	 */
	public interface OnButtonClickListener {
		void onReadButtonClick(String contentsId);
	}

	public final Context						context;
	public final LayoutInflater				inflater;
	public final SimpleDateFormat				dateFormat;
	public       Bookshelf						bookshelf;

	/**
	 * 0 means no selection; 1, 2 and 5 show the check icon; 3 shows the move icon; any other value
	 * leaves both icons as they were.
	 */
	public		  int							selectionMode	   = 0;

	public       OnButtonClickListener 		clickListener	   = null;

	/**
	 * Created on the constructing thread; cover binds and retry requests are posted through it.
	 */
	public final Handler						handler			   = new Handler();

	public		  boolean						searchMode		   = false;

	/**
	 * Left null until BookListView.setAdapter assigns it; while null, the center position is 0 and
	 * no cover counts as visible.
	 */
	public		  BookListStatusListener		statusListener;

    public final MGFileManager                     fileManager;
    public final MGPurchaseContentsManager         purchaseContentsManager;
    public final MGDownloadServiceManager          downloadServiceManager;

	/**
	 * Records the row position each cover was stored for, so that eviction can drop the entry
	 * farthest from the visible center.
	 */
	class ListCoverCache extends ShelfUtils.CoverCache {
		/**
		 * Keyed by content id and filled only by putCover.
		 */
		public final HashMap<String, Integer> positions = new HashMap<String, Integer>();

		public synchronized void putCover(String key, Bitmap value, int position) {
			super.put(key, value);
			positions.put(key, position);
		}

		@Override
		public void evictOne() {
			// Example: center 10 and positions {a:2, b:15, c:11} give distances 8, 5 and 1, so a
			// is removed. Because the comparison is strict, ties keep the first id found, and when
			// every entry sits at the center nothing is evicted.
			String furthestId = null;
			int maxDiff = 0;
			final int centerPosition = getCenterPosition(BookListAdapter.this);
			for (String id : positions.keySet()) {
				final int diff = positions.get(id) - centerPosition;
				if (Math.abs(diff) > maxDiff) {
					maxDiff = Math.abs(diff);
					furthestId = id;
				}
			}
			// 表示中心から最も離れたカバーを削除する
			if (furthestId != null) {
				super.remove(furthestId);
				positions.remove(furthestId);
			}
		}
	}

	public final ListCoverCache coverCache;

    /**
     * Example: first visible 20 and visible count 7 give 20 + 7/2 = 23, using integer division.
     */
    public static int getCenterPosition(BookListAdapter adapter) {
       if (adapter.statusListener == null) {
           return 0;
       } else {
           return adapter.statusListener.getFirstVisiblePosition() + adapter.statusListener.getVisibleCount() / 2;
       }
    }

	public BookListAdapter(Context context, Bookshelf bookshelf, MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager) {
		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.bookshelf = bookshelf;
		// The date pattern comes from a string resource and is used for the purchase-date line.
		this.dateFormat = new SimpleDateFormat(this.context.getString(R.string.date_format));
       this.fileManager = fileManager;
       this.purchaseContentsManager = purchaseContentsManager;
       this.downloadServiceManager = downloadServiceManager;
       this.coverCache = new ListCoverCache();
	}

	@Override
	public int getCount() {
		// With no search hits, one row is reported so that the "no results" placeholder can be
		// shown; isEnabled makes that row unclickable.
		if (searchMode && bookshelf.getSelectedCount() == 0) {
			return 1;
		} else {
			return bookshelf.getSelectedCount();
		}
	}

	@Override
	public Object getItem(int position) {
		// Passing searchMode makes positions index the search results while searching.
		return bookshelf.getBookInfo(position, searchMode);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not stay stable when the data changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;

		if (convertView == null) {
			view = inflater.inflate(R.layout.shelf_book_listitem, parent, false);
			trackView(view);
		} else {
			view = convertView;
			// On recycling, the cache is sized to three screens of rows and loads beyond that are
			// cancelled. This step is skipped while the visible count is 0, so the cache is never
			// shrunk to zero.
			if(statusListener != null && statusListener.getVisibleCount() != 0) {
				coverCache.setMaxSize(statusListener.getVisibleCount() * 3);
				cancelCoverLoad(statusListener.getVisibleCount() * 3);
			}
		}
		// Each view gets its observer once, and the observer is reused for every position the view
		// later shows.
		if(getObserver(view) == null) {
			Button button = (Button) view.findViewById(R.id.shelf_read_button);
			putItemObserver(view, new BookItemObserver(view.findViewById(R.id.shelf_cover), button, purchaseContentsManager, downloadServiceManager));
		}
		// The delayed cover bind compares this tag to its position, so it drops covers for views
		// that have since been recycled to another row.
		view.setTag(position);

		// 検索結果が0の場合のリストアイテム処理
		if (searchMode && bookshelf.getSelectedCount() == 0) {
			// Placeholder row: every book field is hidden and only the search "no results" parts
			// are shown.
			view.findViewById(R.id.shelf_check_icon).setVisibility(View.GONE);
			view.findViewById(R.id.shelf_title_search_mode).setVisibility(View.GONE);
			view.findViewById(R.id.shelf_category_search_mode).setVisibility(View.GONE);
			view.findViewById(R.id.shelf_read_button).setVisibility(View.GONE);
			view.findViewById(R.id.shelf_move_image).setVisibility(View.GONE);
			view.findViewById(R.id.shelf_cover).setVisibility(View.GONE);
			view.findViewById(R.id.shelf_title).setVisibility(View.GONE);

			view.findViewById(R.id.shelf_info_search_mode).setVisibility(View.VISIBLE);
			view.findViewById(R.id.shelf_info_category_author).setVisibility(View.GONE);
			view.findViewById(R.id.shelf_info_middle).setVisibility(View.GONE);
			view.findViewById(R.id.shelf_info_bottom).setVisibility(View.GONE);

			View item = view.findViewById(R.id.shelf_list_item);
			ViewGroup.LayoutParams lp = item.getLayoutParams();

			// リストアイテムの高さを調整する。
			item.setVisibility(View.VISIBLE);
			lp.height = context.getResources().getDimensionPixelSize(R.dimen.shelf_list_item_height);
			item.setLayoutParams(lp);
			item.setBackgroundResource(R.drawable.transparent_background);
			view.findViewById(R.id.shelf_search_result_none).setVisibility(View.VISIBLE);
		} else {
			ImageView moveImage = (ImageView) view.findViewById(R.id.shelf_move_image);
			ImageView checkMarkImage = (ImageView) view.findViewById(R.id.shelf_check_icon);
			ImageView category = (ImageView) view.findViewById(R.id.shelf_category);
			TextViewMultilineEllipse title = (TextViewMultilineEllipse) view.findViewById(R.id.shelf_title);
			TextView series = (TextView) view.findViewById(R.id.shelf_series);
			TextView author = (TextView) view.findViewById(R.id.shelf_author);
			TextViewMultilineEllipse description = (TextViewMultilineEllipse) view.findViewById(R.id.shelf_description);
			TextView purchaseDate = (TextView) view.findViewById(R.id.shelf_price_purchasedate);
			Button downloadButton = (Button) view.findViewById(R.id.shelf_read_button);
			ImageView tagIcon = (ImageView) view.findViewById(R.id.tag_icon);

			// These visibilities are set again here because a recycled view may last have been the
			// placeholder row or a hidden row.
			title.setVisibility(View.VISIBLE);
			view.findViewById(R.id.shelf_cover).setVisibility(View.VISIBLE);

			view.findViewById(R.id.shelf_info_search_mode).setVisibility(View.GONE);
			view.findViewById(R.id.shelf_info_category_author).setVisibility(View.VISIBLE);
			view.findViewById(R.id.shelf_info_middle).setVisibility(View.VISIBLE);
			view.findViewById(R.id.shelf_info_bottom).setVisibility(View.VISIBLE);

			view.findViewById(R.id.shelf_search_result_none).setVisibility(View.GONE);
			View item = view.findViewById(R.id.shelf_list_item);
			item.setVisibility(View.VISIBLE);

			// リストアイテムの高さを調整する。
			ViewGroup.LayoutParams lp = item.getLayoutParams();
			lp.height = context.getResources().getDimensionPixelSize(R.dimen.shelf_list_item_height);
			item.setLayoutParams(lp);
			item.setBackgroundResource(R.drawable.transparent_background);

			title.setMinLines(2);
			title.setMaxLines(2);
			description.setMaxLines(3);
			ProgressBarUtil.setSecondaryColor((ProgressBar) view.findViewById(R.id.shelf_cover_progress_bar), context.getResources().getColor(R.color.download_progress_bar_on_cover_tint));

			ShelfBookInfo info = bookshelf.getBookInfo(position, searchMode);
			// A missing book still takes a list slot; its cover is cleared and the row is hidden.
			if (info == null) {
				Log.w("PUBLIS", "BookListAdapter:getDefaultView() info == null");
				renderCover(null, view, null, 0);
				item.setVisibility(View.GONE);

			} else {

				final String contentsId = info.getContentId();

				// 選択モードに応じて移動アイコンとチェックアイコンを切り替える。
				switch (selectionMode) {
				case 0:
					moveImage.setVisibility(View.GONE);
					checkMarkImage.setVisibility(View.GONE);
					break;
				case 1:
				case 2:
				case 5:
					moveImage.setVisibility(View.GONE);
					checkMarkImage.setVisibility(View.VISIBLE);
					// The filled check marks books that are already in the shelf's selection.
					if (bookshelf.hasBook(contentsId)) {
						checkMarkImage.setImageResource(R.drawable.option_shelf_chk_filled);
					} else {
						checkMarkImage.setImageResource(R.drawable.option_shelf_chk);
					}
					break;
				case 3:
					moveImage.setVisibility(View.VISIBLE);
					checkMarkImage.setVisibility(View.GONE);
					break;
				default:
					break;
				}

               MGOnlineContentsListItem contents = MGContentsManager.findItem(contentsId);
				int bookStateFlags = ShelfUtils.getBookStateFlags(contentsId, bookshelf);

				// Content absent from the store cache gets an empty cover, hidden icons and "---"
				// text.
				if (contents == null) {
                   // ストアデータベースのキャッシュ内に無いコンテンツの場合、空のcoverをレンダリングします。
					renderCover(contentsId, view, null, bookStateFlags);
                    tagIcon.setVisibility(View.INVISIBLE);
					category.setVisibility(View.INVISIBLE);
					downloadButton.setVisibility(View.INVISIBLE);
					title.setText("---");
					author.setText("---");
					description.setText("");
					purchaseDate.setText(context.getResources().getString(R.string.shelf_purchased_date) + ": ---");

				} else { // if (contents != null)
					Bitmap cover = coverCache.get(contentsId);
					// A recycled bitmap is treated as a miss. The load is queued, and the cover is
					// drawn empty until the loader binds the result.
					if(cover == null || cover.isRecycled()) {
						loadCover(createCoverLoadRequest(view, getObserver(view), position, contents, bookStateFlags));
						cover = null;
					}
					renderCover(contentsId, view, cover, bookStateFlags);

					// カテゴリーアイコンを表示する。
					BookInfoUtils.Category bookCategory = BookshelfDB.getBookCategory(contentsId);
					// A null or unknown category falls back to the novel icon; a COMMIC of
					// magazine type gets the magazine icon.
					if (bookCategory == null) {
						category.setBackgroundResource(R.drawable.opt_productslist_novel_icon);
					} else {
						switch(bookCategory) {
						case NOVEL:
							category.setBackgroundResource(R.drawable.opt_productslist_novel_icon);
							break;

						case COMMIC:
							if (contents.getContentsType() == MGOnlineContentsListItem.ContentsType.magazine) {
								category.setBackgroundResource(R.drawable.opt_productslist_magazine_icon);
							} else {
								category.setBackgroundResource(R.drawable.opt_productslist_comic_icon);
							}
							break;

						case WALLPAPER:
							category.setBackgroundResource(R.drawable.opt_productslist_wall_icon);
							break;
						default:
							category.setBackgroundResource(R.drawable.opt_productslist_novel_icon);
							break;
						}
					}

					// タイトルを表示する。
					// タイトルリストから取得する。取得できないときだけ、MGOnlineContentsListItemから取得する。
					ShelfBookInfo shelfBookInfo = BookshelfDB.getShelfBookInfo(contentsId);
					String titleString = shelfBookInfo.getSeriesName();
					// A value fetched from the store item is written back into the ShelfBookInfo,
					// so later binds can use it without another lookup.
					if(titleString == null) {
						MGOnlineContentsListItem latestContents = MGContentsManager.findItem(contentsId);
						if(latestContents != null) {
							titleString = latestContents.getTitle();
							shelfBookInfo.setSeriesName(titleString);
						}
					}
					title.setText(titleString);

					// シリーズ書籍キーを表示する。
					series.setText(BookshelfDB.getBookKey(contentsId));

					// 著者を表示する。
					// タイトルリストから取得する。取得できないときだけ、MGOnlineContentsListItemから取得する。
					shelfBookInfo = BookshelfDB.getShelfBookInfo(contentsId);
					// The author line is read from the getThumbnailUrl field and falls back to the
					// item's subtitle, which is stored through setThumbnailUrl.
					String authorString = shelfBookInfo.getThumbnailUrl();
					if(authorString == null) {
						MGOnlineContentsListItem latestContents = MGContentsManager.findItem(contentsId);
						if(latestContents != null) {
							authorString = latestContents.getSubtitle();
							shelfBookInfo.setThumbnailUrl(authorString);
						}
					}
					author.setText(authorString);

					// 巻数情報を表示する。
					// タイトルリストから取得する。取得できないときだけ、MGOnlineContentsListItemから取得する。
					shelfBookInfo = BookshelfDB.getShelfBookInfo(contentsId);
					// The volume falls back to the store item's getCode value.
					String volume = shelfBookInfo.getVolume();
					if(volume == null) {
						MGOnlineContentsListItem latestContents = MGContentsManager.findItem(contentsId);
						if(latestContents != null) {
							volume = latestContents.getCode();
							shelfBookInfo.setVolume(volume);
						}
					}
					description.setText(volume);

					// 購入日を表示する。
					String timeString = "";
					// The latest update date takes priority, then the download date; if both are
					// null the line reads "label: ---".
					if (BookshelfDB.fetchLatestUpdateDate(contentsId) != null) {
						timeString = dateFormat.format(BookshelfDB.fetchLatestUpdateDate(contentsId));
					} else if (BookshelfDB.getDownloadDate(contentsId) != null) {
						timeString = dateFormat.format(BookshelfDB.getDownloadDate(contentsId));
					}
					String purchaseDateString = new StringBuilder()
						.append(context.getResources().getString(R.string.shelf_purchased_date)).append(": ")
						.append((timeString.length() == 0) ? "---" : timeString).toString();

					purchaseDate.setText(purchaseDateString);

					// チェックアイコンをクリックした場合に送信する。
					checkMarkImage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (isSelectionMode() && ShelfUtils.canDownloadForShelf(contentsId, getSelectionMode())) {
								getBookshelf().addBook(contentsId);
								notifyDataSetChanged();
							}
						}
					});

					// 「ダウンロード」をクリックした場合のみ送信する。
					downloadButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (isSelectionMode()) {
								return;
							}
							if (getClickListener() != null) {
								getClickListener().onReadButtonClick(contentsId);
							}
						}
					});

					// シリーズモードの場合は書籍タイトルを非表示にして、代わりにシリーズキーを表示する。
					if (ShelfState.currentShelfType == Bookshelf.ShelfType.SERIES_SHELF) {
						title.setVisibility(View.GONE);
						series.setVisibility(View.VISIBLE);
						// シリーズモードの場合は、アイテムが一行分しか無いので、それに合わせて表示アイテムを絞る。
						category.setVisibility(View.GONE);
						description.setVisibility(View.GONE);
						purchaseDate.setVisibility(View.GONE);
						downloadButton.setVisibility(View.GONE);
					} else {
						title.setVisibility(View.VISIBLE);
						series.setVisibility(View.GONE);
						category.setVisibility(View.VISIBLE);
						description.setVisibility(View.VISIBLE);
						purchaseDate.setVisibility(View.VISIBLE);
						// The read button is hidden during selection, which matches the early
						// return in its click handler.
						if(!isSelectionMode()) {
							downloadButton.setVisibility(View.VISIBLE);
						} else {
							downloadButton.setVisibility(View.GONE);
						}
					}
				}// if (contents != null)
			}
		}
		return view;
	}

	public int getSelectionMode() {
		return selectionMode;
	}

	public boolean isSelectionMode() {
		return selectionMode != 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only the placeholder row of an empty search result is disabled.
		if (searchMode && position == 0 && bookshelf.getSelectedCount() <= 0) {
			return false;
		}

		return true;
	}

	@Override
	public void notifyDataSetChanged() {
		// Pending messages with code 0 are cleared before the list redraws.
		handler.removeMessages(0);
		super.notifyDataSetChanged();
	}

	@Override
	public void destroy() {
		handler.removeMessages(0);
		super.destroy();
	}

	public final BookItemObserver getObserver(View view) {
		// Returns null for a view that has not yet been given an observer in getView.
		return itemObservers.get(view);
	}

	public final void renderCover(String contentsId, View parent, Bitmap coverImage, int bookStateFlags)
	{
		// Expects getView to have attached an observer to this view already.
		BookItemObserver observer = itemObservers.get(parent);
		observer.bind(contentsId, coverImage, BookshelfCoverViewRenderer.ViewType.LIST, bookStateFlags);
	}

	/**
	 * Builds a request whose Runnable either caches and binds an existing cover file or registers
	 * an observer that re-issues the request once the cover arrives.
	 */
	public final ShelfUtils.CoverLoadRequest createCoverLoadRequest(final View view, final BookItemObserver observer, final int position,
			final MGOnlineContentsListItem contents, final int bookStateFlags) {
		Runnable loader = new Runnable() {
			// 読み込み要求時点の本棚
			public final Bookshelf requestedBookshelf = bookshelf;

			@Override
			public void run() {
				// Removes any earlier observer for this id first, so at most one tracked observer
				// per content id stays registered.
				Observer oldObserver = getContentObserver(contents.contentsId);
				if (oldObserver != null) {
					contents.removeCoverObserver(oldObserver);
				}
				removeContentObserver(contents.contentsId);
				// カバーのダウンロード完了時に読み込みを再要求する。
				final Observer coverObserver = new Observer() {
					@Override
					public void update(Observable observable, Object data) {
						// On a matching id, the observer removes itself and posts a fresh request,
						// which then finds the file and follows the decode path.
						if (((String) data).equals(contents.getContentsId())) {
							contents.removeCoverObserver(this);
							handler.post(new Runnable() {
								@Override
								public void run() {
									loadCover(createCoverLoadRequest(view, observer, position, contents, bookStateFlags));
								}
							});
						}
					}
				};
				boolean isObserving = contents.addCoverObserver(coverObserver);
				boolean coverExists = CoverUtils.coverExists(contents.contentsId, fileManager);
				// When the file exists and addCoverObserver returned false, the observer is
				// withdrawn and the bitmap is decoded directly.
				if (coverExists && !isObserving) {
					contents.removeCoverObserver(coverObserver);
					final Bitmap cover = CoverUtils.loadNormalBitmap(contents.getContentsId(), fileManager);
					// A failed decode ends the load with nothing cached and no observer left
					// registered.
					if (cover == null) {
						return;
					}
					// The position is stored with the bitmap for use by evictOne.
					coverCache.putCover(contents.getContentsId(), cover, position);
					// Binds after 100 ms, and only if the shelf uuid is unchanged, the view still
					// shows this position and that position is visible.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// 本棚が切り替わっていれば描画しない。
							if (!requestedBookshelf.getUuidString().equals(bookshelf.getUuidString())) {
								return;
							}
							int tag = Integer.valueOf(view.getTag().toString());
							if (tag != position) {
								return;
							}
							if (shouldLoadCover(position)) {
								observer.bind(contents.contentsId, cover, BookshelfCoverViewRenderer.ViewType.LIST, bookStateFlags);
							}
						}
					}, 100L);
					return;
				}
				// Otherwise the observer stays tracked; when the file is missing the cover is
				// requested from the contents item, and the observer re-issues the load once
				// notified.
				putContentObserver(contents.contentsId, coverObserver);
				if (!coverExists) {
					contents.getCoverBitmap(true);
				}
			}
		};
		return new ShelfUtils.CoverLoadRequest(contents.contentsId, position, 0, loader);
	}

   public void evictCover(String contentsId) {
      coverCache.remove(contentsId);
   }

	public void setBookshelf(Bookshelf bookshelf) {
		this.bookshelf = bookshelf;
	}

	public void setSelectionMode(int selectionMode) {
		// Leaving selection mode clears the selected books.
		this.selectionMode = selectionMode;
		if (!isSelectionMode()) {
			bookshelf.clearBooks();
		}
	}

	public OnButtonClickListener getClickListener() {
		return clickListener;
	}

	public void setClickListener(OnButtonClickListener listener) {
		this.clickListener = listener;
	}

	public void setSearchMode(boolean searchMode) {
		this.searchMode = searchMode;
	}

	public Bookshelf getBookshelf() {
		return bookshelf;
	}

	public void setStatusListener(BookListStatusListener statusListener) {
		this.statusListener = statusListener;
	}

	@Override
	public void recycleData() {
		// Drops every cached cover bitmap.
		coverCache.clear();
	}

	@Override
	public boolean shouldLoadCover(int position) {
		// Without a status listener no position counts as visible, so delayed binds never apply.
		if(statusListener == null) {
			return false;
		}
		return statusListener.isPositionVisible(position);
	}

	/**
	 * Performs the same checks as the inline check-icon listener; itemKey and adapter must be
	 * assigned before a click arrives.
	 */
	public static class CheckMarkClickListener implements View.OnClickListener {
		public String itemKey;
		public BookListAdapter adapter;

		@Override
		public void onClick(View v) {
			if (adapter.isSelectionMode() && ShelfUtils.canDownloadForShelf(itemKey, adapter.getSelectionMode())) {
				this.adapter.getBookshelf().addBook(itemKey);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Mirrors the inline read-button listener and does nothing during selection mode.
	 */
	public static class DownloadButtonClickListener implements View.OnClickListener {
		public String itemKey;
		public BookListAdapter adapter;

		@Override
		public void onClick(View v) {
			if (adapter.isSelectionMode()) {
				return;
			}
			if ( adapter.getClickListener() != null){
				adapter.getClickListener().onReadButtonClick(itemKey);
			}
		}
	}
}
