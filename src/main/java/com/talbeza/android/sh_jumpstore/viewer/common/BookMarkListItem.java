/*
 * Holds one bookmark's data as public mutable fields, with getters and setters. The data covers
 * the title, memo, timestamp and several kinds of position (page, text range, line and word,
 * coordinates, sync location). It also holds a checked flag used for list selection. Unset numeric
 * fields default to -1 and unset strings to null. The no-argument constructor instead uses empty
 * strings and a timestamp of 0. The copy constructor copies most fields, so a dialog can edit a
 * separate instance.
 */
package com.talbeza.android.sh_jumpstore.viewer.common;

import android.text.format.DateFormat;

/*一覧に表示させるアイテムのデータを保持するクラス*/
public class BookMarkListItem {

	/* メンバ変数 */
	public String title = null;
	// ページ数
	public int page = -1;
	// 章
	public String chapter = null;
	// 該当箇所テキスト位置
	public int startPosition = -1;
	public int endPosition = -1;
	// モード
	public int type = 0;
	// メモ
	public String memo = null;
	/**
	 * Milliseconds since the epoch, boxed; getFormattedDate unboxes it, so it must not be null
	 * when a date is shown.
	 */
	public Long timestamp = 0L;
	/**
	 * List selection state only; the copy constructor does not copy it, so a copy starts
	 * unchecked.
	 */
	public boolean checked = false;
	// ジャンプ先のページ位置（コミックでは実ページ）
	public int pagePos = -1;
	// テキスト形式の位置
	public int startLine = -1;
	public int startWord = -1;
	public int nextImagePageCount = -1;
	public String pageReference = null;
	// 目次項目の位置
	public String uri = null;
	// SCB用
	public String contentId = null;
	public int coordinateX = -1;
	public int coordinateY = -1;
	public int markerIndex = -1;
	// 同期用の位置情報
	public String locationString = null;
	public int scroll = -1;
	public int lastPage = -1;
	public int labelNumber = -1;

	/*setter*/
	public void setTitle(String title) { this.title = title; }
	public void setPage(int value) { this.page = value; }
	public void setChapter (String chapter) { this.chapter = chapter; }
	public void setStartPosition (int value) { this.startPosition = value; }
	public void setEndPosition (int value) { this.endPosition = value; }
	public void setType (int type) { this.type = type; }
	public void setMemo(String memo) { this.memo = memo; }
	public void setTimestamp (Long timestamp) { this.timestamp = timestamp; }
	public void setChecked(boolean checked) { this.checked = checked; }
	public void setPagePos(int pagePos) { this.pagePos = pagePos; }
	public void setUri(String uri) { this.uri = uri; }
	public void setContentId(String contentId) { this.contentId = contentId; }
	public void setCoordinateX(int x) { this.coordinateX = x; }
	public void setCoordinateY(int y) { this.coordinateY = y; }
	public void setMarkerIndex(int index) { this.markerIndex = index; }
	public void setLocationString(String locationString) { this.locationString = locationString; }
	public void setScroll(int scroll) { this.scroll = scroll; }
	public void setLastPage(int lastPage) { this.lastPage = lastPage; }
	public void setLabelNumber(int labelNumber) { this.labelNumber = labelNumber; }
	public void setPageReference(String pageReference) { this.pageReference = pageReference; }

	/*getter*/
	public String getTitle() { return title; }
	public int getPage() { return page; }
	public String getChapter() { return chapter; }
	public int getStartPosition() {return startPosition; }
	public int getEndPosition() {return endPosition; }
	public int getType() { return type; }
	public String getMemo() { return this.memo; }
	public Long getTimestamp() { return timestamp; }
	/**
	 * The pattern begins with a space, which the adapter's row text relies on to separate the date
	 * from the page.
	 */
	public String getFormattedDate() { return DateFormat.format(" yyyy/MM/dd kk:mm", this.timestamp.longValue()).toString(); }
	public boolean isChecked() { return checked; }
	public int getPagePos() { return pagePos; }
	public int getStartLine() { return startLine; }
	public int getStartWord() { return startWord; }
	public int getNextImagePageCount() { return nextImagePageCount; }
	public String getPageReference() { return pageReference; }
	public String getLocationString() { return locationString; }
	public int getScroll() { return scroll; }
	public int getLastPage() { return lastPage; }
	public int getLabelNumber() { return labelNumber; }

	/*コンストラクタ*/
	public BookMarkListItem(String title, int page, int startPosition, int endPosition, int type, String memo, Long timestamp, String chapter) {
		// Fields not given here keep their declared defaults, such as pagePos -1 and uri null.
		this.title = title;
		this.page = page;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.type = type;
		this.memo = memo;
		this.timestamp = timestamp;
		this.chapter = chapter;
	}
	/**
	 * Copies by reference, so strings and the Long timestamp are shared with the source item.
	 */
	public BookMarkListItem(BookMarkListItem item) {
		this.title = item.title;
		this.page = item.page;
		this.startPosition = item.startPosition;
		this.endPosition = item.endPosition;
		this.type = item.type;
		this.memo = item.memo;
		this.timestamp = item.timestamp;
		this.chapter = item.chapter;
		this.pagePos = item.pagePos;
		this.pageReference = item.pageReference;
		this.uri = item.uri;
		this.contentId = item.contentId;
		this.startLine = item.startLine;
		this.startWord = item.startWord;
		this.coordinateX = item.coordinateX;
		this.coordinateY = item.coordinateY;
		this.markerIndex = item.markerIndex;
		this.locationString = item.locationString;
		this.scroll = item.scroll;
		this.labelNumber = item.labelNumber;
	}
	public BookMarkListItem() {
		// Empty strings rather than null for title, memo and chapter, page and positions at -1,
		// type 0 and timestamp 0.
		this("", -1, -1, -1, 0, "", Long.valueOf(0L), "");
	}
}
