/*
 * Shows RSS items from RSSItemCache as a ticker. Each item of type "article" or "get_coin" has its
 * title and message cut into one-line pages, one TextView per page, and the ViewFlipper cycles
 * through the pages with push-up animations. Cache updates reach cacheObserver, which replaces the
 * item list. updateItemViews then measures and wraps the text against the view width and queues a
 * message, so that RssTextViewHandler swaps the flipper's children. If the width is still 0, the
 * rebuild waits for onSizeChanged. A tap opens the URL of the item whose page is showing, and each
 * cache update also asks RssNotification to show any pending dialog.
 */
package com.talbeza.android.sh_jumpstore.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talbeza.android.sh_jumpstore.BrowserStarter;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.ViewUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class RSSTextView extends ViewFlipper {

	/**
     * RSS情報
     */
	private final ArrayList<RssItem> items = new ArrayList<RssItem>();

	/**
	 * RSS内の階層構造管理クラス
	 */
	public static class RssItem {
		/**
		 * タイトル
		 */
		private String title = null;
		/**
		 * メッセージ
		 */
		private String message = null;
		/**
		 * URL
		 */
		private String url = null;
		/**
		 * 公開日時
		 */
		private String pubDate = null;
		/**
		 * GUID
		 */
		private String id = null;
		/**
		 * 画像URL
		 */
		private String imageUrl = null;
		/**
		 * type
		 */
		private String type = null;
		/**
		 * タイトルページ数
		 */
		public int titleLines = 0;
		/**
		 * メッセージページ数
		 */
		public int messageLines = 0;

		/**
		 * 各項目のTextView
		 */
		// The views that show this item: screen state, not kept with the item in the database.
		private transient ArrayList<TextView> views;

		/**
		 * Returns the text between the first '[' or ']' and the next one, trimmed. Split with
		 * limit 3 yields three parts only when at least two bracket characters exist, e.g. "[News]
		 * Hello" gives ["", "News", " Hello"] and so "News". With fewer than two it returns an
		 * empty string.
		 */
		public String extractTag(String title) {
			String[] splitstr=title.split("[\\[\\]]", 3);
			if(splitstr.length == 3){
				return splitstr[1].trim();
			} else {
				return "";
			}
		}

		/**
		 * Drops everything up to and including the first ']' and returns the rest. With no ']', or
		 * nothing after it, the result is empty; "[News]" splits to a single part because
		 * String.split drops trailing empty strings.
		 */
		public String stripTag(String title) {
			String[] splitstr=title.split("]");
			if(splitstr.length <= 1) {
				return "";
			} else if(splitstr.length == 2) {
				int i = 0;
				// A single ']' gives two parts, and leading spaces of the rest are skipped, so
				// "[News]  Hello" returns "Hello".
				while (i < splitstr[1].length() && splitstr[1].charAt(i) == ' '){
					i++;
				}

				return splitstr[1].substring(i, splitstr[1].length());
			} else {
				// Several ']' split the rest into more parts, which are joined back with ']' with
				// their leading spaces kept, e.g. "[a] b]c" gives " b]c".
				StringBuilder ret = new StringBuilder(splitstr[1]);
				for(int i = 2 ; i < splitstr.length ; i++) {
					ret.append("]");
					ret.append(splitstr[i]);
				}
				return ret.toString();
			}
		}

		public String getMessage() {
			return message;
		}

		public void setType(String typeV) {
			this.type = typeV;
		}

		public void setMessage(String messageV) {
			this.message = messageV;
		}

		public String getPubDate() {
			return pubDate;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String titleV) {
			this.title = titleV;
		}

		public void setUrl(String urlV) {
			this.url = urlV;
		}

		public void setId(String idV) {
			this.id = idV;
		}

		public ArrayList<TextView> getViews() {
			return views;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public void setImageUrl(String imageUrlV) {
			this.imageUrl = imageUrlV;
		}

		public String getUrl() {
			return url;
		}

		public String getId() {
			return id;
		}

		/**
		 * Stores a copy, so later changes to the caller's list do not alter the item's page views.
		 */
		public void setViews(ArrayList<TextView> viewsV) {
			this.views = new ArrayList<TextView>(viewsV);
		}

		public String getType() {
			return type;
		}

		public void setPubDate(String pubDateV) {
			this.pubDate = pubDateV;
		}
	}

	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the view, so flip
	 * messages posted from the cache observer run there.
	 */
	private final RssTextViewHandler handler = new RssTextViewHandler();
	/**
	 * フリッピング対象のView
	 */
	private final ArrayList<TextView> views;

	/**
	 * Set through setOnClickListener. When present, it takes every ACTION_DOWN in onTouchEvent
	 * instead of the item URL being opened.
	 */
	private View.OnClickListener clickListener = null;

	/**
	 * Last known width in px. measureLines divides by it minus padding, and 0 means not laid out
	 * yet, which makes updateItemViews defer the rebuild.
	 */
	private int width = 0;

	/**
	 * 幅が0で表示更新できなかった場合にonSizeChangedで再実行する用
	 */
	private boolean pendingLayout = false;

	/**
	 * When true, onTouchEvent first offers the URL to ExtensionSchemeUtils.handleUri and skips the
	 * browser if that returns true.
	 */
	private boolean extInterface = false;

	/**
	 * テロップ表示切替用ハンドラ
	 */
	private class RssTextViewHandler extends Handler {
		public void cancelPending(int what) {
			if (hasMessages(what)) {
				removeMessages(what);
			}
		}

		/**
		 * Cancels any queued rebuild first, so several cache updates arriving before the message
		 * runs lead to one rebuild of the children.
		 */
		public void scheduleFlip(int delay) {
			Message msg = new Message();
			msg.what = 0;
			cancelPending(msg.what);
			sendMessageDelayed(msg, delay);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// With no article or get_coin item, the current children are left as they are,
				// such as the failure text from refreshContent.
				if (RSSTextView.this.getArticleCount() >= 1) {
					if (RSSTextView.this.isFlipping()) {
						RSSTextView.this.stopFlipping();
					}

					// Flipping is stopped before the children are swapped for the new page views,
					// and it restarts below only when there are at least two pages.
					RSSTextView.this.removeAllViews();

					for (TextView view : RSSTextView.this.views) {
						RSSTextView.this.addView(view);
					}

					RSSTextView.this.invalidate();

					initAnimations();
					startFlippingIfNeeded();

					// Focus gain rewinds to the first page of the item on screen and resumes
					// flipping; focus loss stops it. The listener is replaced on each rebuild.
					RSSTextView.this.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						public void onFocusChange(View v, boolean focus) {
							if (focus && !RSSTextView.this.isFlipping()){
								RSSTextView.this.syncDisplayedChild();
								startFlippingIfNeeded();
							} else if (!focus && RSSTextView.this.isFlipping()){
								RSSTextView.this.stopFlipping();
							}
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Consumes trackball moves with a nonzero raw X. Every other trackball event returns false
	 * without calling the super implementation, so children never receive trackball events.
	 */
	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE
				&& Float.compare(0F, event.getRawX()) != 0) {
			return true;
		}
		return false;
	};

	private Context context;
	private FrameLayout.LayoutParams layoutParams;
	private ColorStateList textColors;
	private Paint p;
	private float textSize;

	/**
	 * The same attrs build the first TextView, whose layout params and text colors createTextView
	 * reuses for every page. It starts as the only page and is where refreshContent writes the
	 * failure text. setTextSize(float) takes sp, so the paint copies the resulting px size from
	 * getTextSize to measure like the pages.
	 */
	@SuppressWarnings("deprecation")
	public RSSTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		TextView text = new TextView(context, attrs);
		text.setId(View.NO_ID);
		text.setLayoutParams(new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.FILL_PARENT));

		this.addView(text);

		layoutParams = (FrameLayout.LayoutParams) text.getLayoutParams();

		textColors = text.getTextColors();

		// Paired with removeObserver in onDetachedFromWindow.
		RSSItemCache.addObserver(cacheObserver);

		views = new ArrayList<TextView>();
		views.add(text);

		textSize = 16F;
		text.setTextSize(textSize);
		p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setTextSize(text.getTextSize());
		width = getWidth();

		initAnimations();

	}

	private final Observer cacheObserver = new Observer() {

		public void update(final Observable obj, final Object arg) {
			// arg is cast to Integer, so whoever notifies must pass the HTTP result code.
			final int resultCode = (Integer) arg;
			synchronized(RSSTextView.this) {
				// Keeps the current items only when some are already shown and the server answered
				// 304 Not Modified. An empty list or any other code reloads from the cache: code
				// 200 with 5 items shown still replaces them.
				if( ((items.size() != 0) && (HttpURLConnection.HTTP_NOT_MODIFIED == resultCode)) == false) {
					replaceItems(RSSItemCache.getRssItems());
				}
			}
			// Runs after every update, whatever the code; RssNotification decides itself whether a
			// dialog appears.
			notification.showNotification(RSSTextView.this.getContext(), null);
		}
	};

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopFlipping();
		RSSItemCache.removeObserver(cacheObserver);
		RSSItemCache.reset();
		for (RssItem item : items) {
			item.title = null;
			item.message = null;
			item.url = null;
			item.pubDate = null;
			item.id = null;
			item.imageUrl = null;
			item.type = null;
			if (item.views != null) {
				item.views.clear();
				item.views = null;
			}
		}
		items.clear();
		views.clear();

		clickListener = null;
		ViewUtil.clearListeners(this);
		ImageViewUtil.releaseImageViews(RSSTextView.this);
		RSSTextView.this.removeAllViews();
	}

	@Override
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		if (pendingLayout) {
			updateItemViews();
		}
		return;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			String url = null;
			if (clickListener != null) {
				clickListener.onClick(RSSTextView.this);
				return true;
			}

			synchronized (this) {
				// With no items, nothing is opened.
				if (items.size() == 0) {
					return true;
				}

				TextView target = (TextView) getChildAt(getDisplayedChild());

				boolean isFound = false;
				for (RssItem item : items) {
					if (!item.getType().equals("article")
							&& !item.getType().equals("get_coin")) {
						continue;
					}
					if (item.getViews() == null || item.getViews().size() == 0) {
						continue;
					}
					for (TextView cmp : item.getViews()) {
						if (cmp.equals(target)) {
							url = item.getUrl();
							isFound = true;
							break;
						}
					}
					if (isFound) {
						break;
					}
				}
			}
			if (url != null) {
				// ExtInterface=true かつ uriActionの場合、Actionはstartさせない
				if (extInterface && ExtensionSchemeUtils.handleUri(context, url)) {
					return true;
				}

				// The browser is told to use the extension interface through the "useExtInterface"
				// flag.
				Bundle exBundle = new Bundle();
				exBundle.putBoolean("useExtInterface", true);
				BrowserStarter.openBrowser(RSSTextView.this.getContext(), url, BrowserStarter.BrowserType.DEFAULT, exBundle);
			}
		}
		return true;
	}

	@Override
	public synchronized void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !isFlipping()) {
			if (!items.isEmpty()) {
				syncDisplayedChild();
				if (views.size() > 1) {
					startFlipping();
				}
			}
		} else if (!hasFocus && isFlipping()) {
			stopFlipping();
		}

	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		clickListener = l;
	}

	/**
	 * @param items
	 *            the items to set
	 */
	private synchronized void replaceItems(ArrayList<RssItem> items) {
		this.items.clear();
		this.items.addAll(items);
		refreshContent();
	}

	/**
	 * テロップ表示更新
	 */
	private synchronized void refreshContent() {
		// With no items, the first TextView child gets the failure string and any existing pages
		// stay as children.
		if (items.isEmpty()) {
			int ct = getChildCount();
			TextView text = null;
			for (int i = 0; i < ct; i++) {
				View child = getChildAt(i);
				if (child instanceof TextView) {
					text = (TextView) child;
					break;
				}
			}
			if (text != null) {
				text.setText(getContext().getResources().getString(R.string.news_terop_fail));
			}
		} else {
			RSSItemCache.splitRssItems();
			updateItemViews();
		}
	}

	/**
	 * 表示情報の更新
	 */
	synchronized void updateItemViews() {
		// Text can only be measured with a nonzero width. If the view is not laid out yet,
		// pendingLayout is set, and onSizeChanged calls this again with the new width.
		if(width==0) {
			width = getWidth();
			if(width==0) {
				pendingLayout = true;
				return;
			}
		}
		pendingLayout = false;
		boolean isFirst = true;
		for (RssItem item : items) {
			if (!item.getType().equals("article")
					&& !item.getType().equals("get_coin")) {
				continue;
			}
			// The old page list is cleared only once the first article or get_coin item is found,
			// so an item list without any keeps the previous pages.
			if (isFirst) {
				if (views.size() != 0) {
					views.clear();
				}
				isFirst = false;
			}

			// Page counts must be set before buildViews, which wraps each text into exactly that
			// many lines.
			item.titleLines = measureLines(item.title);
			item.messageLines = measureLines(item.message);

			item.setViews(buildViews(item));
			for (TextView cpt : item.getViews()) {
				views.add(cpt);
			}
		}
		// Delay 0 still defers the child swap to the handler's message queue.
		handler.scheduleFlip(0);
	}

	/**
	 * アニメーション初期化
	 */
	private void initAnimations() {
		// Runs in the constructor and again on every rebuild by the handler.
		this.setInAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.push_up_in));
		this.setOutAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.push_up_out));
		// Both animations run once per flip.
		this.getInAnimation().setRepeatMode(Animation.RESTART);
		this.getInAnimation().setRepeatCount(0);
		this.getOutAnimation().setRepeatMode(Animation.RESTART);
		this.getOutAnimation().setRepeatCount(0);
	}

	/**
	 * 記事件数取得
	 * 
	 * @return
	 */
	private synchronized int getArticleCount() {
		int ct = 0;
		for (RssItem item : items) {
			if (!item.getType().equals("article")
					&& !item.getType().equals("get_coin")) {
				continue;
			}
			ct++;
		}
		return ct;
	}

	/**
	 * Textviewの生成
	 * @param item
	 */
	private ArrayList<TextView> buildViews(RssItem item) {
		// Title pages come first, then message pages. updateItemViews appends this list to views
		// in item order, and syncDisplayedChild relies on an item's pages being adjacent.
		String textTitle = null;
		String textMessage = null;

		ArrayList<TextView> views = new ArrayList<TextView>();

		TextView title = null;
		TextView message = null;

		textTitle = item.title;
		textMessage = item.message;

		String[] splittitle = wrapLines(textTitle, item.titleLines);
		String[] splitmessage = wrapLines(textMessage, item.messageLines);

		for (String text : splittitle) {
			title = createTextView(text);
			views.add(title);
		}

		for (String text : splitmessage) {
			message = createTextView(text);
			views.add(message);
		}

		return views;
	}

	/**
	 * @param text
	 * @param maxLines
	 *            View表示ごとに文字幅から折り返し文字列を生成
	 */
	private String[] wrapLines(String text, int maxLines) {
		// Cuts text into maxLines strings, one per page. Each line takes characters while the line
		// so far plus the next character fits the width between paddings, and a '\n' ends a line
		// and is dropped. Every line takes at least one character because row_width starts at 0.
		// Example with a width of 100: "ab" at 60 plus "c" at 30 gives 90, so "c" is added; "abc"
		// at 90 plus "d" at 30 gives 120, so the line ends as "abc".
		String[] buffer = new String[maxLines];
		float view_width = getWidth() - getPaddingLeft() - getPaddingRight();
		int i = 0;
		for (int line = 0; line < maxLines; line++) {
			StringBuilder lineBuilder = new StringBuilder("");
			float row_width = 0F;
			while (row_width <= view_width) {
				if (text.charAt(i) == '\n') {
					i++;
					break;
				}
				lineBuilder.append(text.charAt(i));
				i++;
				if (text.length() <= i) {
					break;
				}
				// 次の1文字を足した幅で折り返しを判定する
				row_width = p.measureText(lineBuilder.toString())
						+ p.measureText(new StringBuilder().append(text.charAt(i)).toString());
			}

			buffer[line] = lineBuilder.toString();
		}
		return buffer;

	}

	/**
	 * All pages share the constructor TextView's LayoutParams object and text colors.
	 */
	private TextView createTextView(String text) {
		TextView t = new TextView(getContext());
		t.setLayoutParams(layoutParams);
		t.setText(text);
		t.setTextColor(textColors);
		t.setTextSize(textSize);
		t.setGravity(Gravity.CENTER_VERTICAL);

		return t;
	}

	/**
	 * テキストの表示に必要な行数を算出する
	 */
	private int measureLines(String text) {
		// Gives the page count passed to wrapLines: each '\n'-separated segment needs its measured
		// width divided by the width between paddings, rounded up. Text without '\n' that measures
		// 0 needs 0 lines, so an empty title or message makes no page.
		int n = text.indexOf("\n");
		// 改行を含む場合
		if (n != -1) {
			String[] split = text.split("\n");
			int lines = 0;
			for (int i = 0; i < split.length; i++) {
				float w = p.measureText(split[i]);
				float viewWidth = w;
				float lineWidth = width - getPaddingLeft() - getPaddingRight();
				int lines_ex = 0;
				// Rounds up: a 250 px line in a 100 px width between paddings gives 2 full widths
				// plus 1, so 3 lines. A '\n' segment measuring 0 still adds 1 line, as wrapping
				// uses one for it.
				lines_ex = (viewWidth % lineWidth == 0 && viewWidth != 0) ? 0 : 1;
				int lines_part = (int) (viewWidth / lineWidth) + lines_ex;
				lines = lines + lines_part;

			}
			return lines;
		} else {
			float w = p.measureText(text);
			if (w == 0) {
				return 0;
			}
			float viewWidth = w;
			float lineWidth = width - getPaddingLeft() - getPaddingRight();
			int lines_ex = 0;
			// Exact multiples are not rounded up: 200 px in 100 px gives 2 lines, 201 px gives 3.
			lines_ex = viewWidth % lineWidth == 0 ? 0 : 1;
			int lines = (int) (viewWidth / lineWidth) + lines_ex;
			return lines;
		}
	}

	/**
	 * フォーカス復帰時に表示を最初から見せる
	 */
	private synchronized void syncDisplayedChild() {
		if (items.isEmpty()) {
			return;
		}
		TextView dispText = null;
		boolean isFound = false;
		int pos;
		pos = getDisplayedChild();
		TextView view = (TextView) getChildAt(pos);
		for (RssItem item : items) {
			if (!item.getType().equals("article")
					&& !item.getType().equals("get_coin")) {
				continue;
			}

			if (item.views == null || item.views.size() == 0) {
				continue;
			}

			// Because an item's pages are adjacent children, stepping back viewIndex positions
			// lands on its first page. For example, if child 7 is the item's third page (index 2),
			// the flipper moves to child 5.
			dispText = view;

			int viewIndex = 0;

			while (viewIndex < item.getViews().size()) {
				TextView cmp = item.getViews().get(viewIndex);
				if (cmp.equals(dispText)) {
					if (viewIndex != 0) {
						setDisplayedChild(pos - viewIndex);
						RSSTextView.this.invalidate();
					}
					isFound = true;
					break;
				}
				viewIndex++;
			}
			if (isFound) {
				break;
			}
		}
	}

	/**
	 * 通知ダイアログ
	 */
	private RssNotification notification = new RssNotification();

	/**
	 * @category フリッピング開始/再開
	 */
	void startFlippingIfNeeded() {
		// Flips only when there are two or more pages; a single page stays still.
		if (views.size() > 1) {
			startFlipping();
		}
	}
}
