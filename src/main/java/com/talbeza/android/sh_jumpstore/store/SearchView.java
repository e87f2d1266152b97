/*
 * Implements the store's search screen: a category list of title, author and tag rows from the
 * database, a keyword box above it, and result lists that are swapped in over them. Every search
 * is posted to SearchSubHandler, which runs on its own HandlerThread, walks the contents list held
 * by purchaseContentsManager and builds IndexContentsItem rows. The rows come back through
 * searchListener to SearchMainHandler on the view's own thread, which shows them with showResult
 * or with its keyword branch. The fields currentView, contentView, contentFrame and currentList
 * record what is on screen and where to go back to, and handleBackPress undoes the last swap using
 * them. setManager must be called before use, because it registers contentsObserver and fills in
 * the tag rows, and detaching from the window quits the worker thread.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGAccountManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadManager;
import com.talbeza.android.sh_jumpstore.common.MGDownloadServiceManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.ObserverNotificationInfo;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.sync.SyncManager;
import com.talbeza.android.sh_jumpstore.util.SearchUtils;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.sh_jumpstore.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_jumpstore.widget.TextViewMultilineEllipse;
import com.talbeza.android.util.ImageViewUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

/**
 * 検索ページのViewクラスです。
 */
public class SearchView extends StoreScreenBaseView {
    /**
     * Created in initViews from the context's LAYOUT_INFLATER_SERVICE; both list adapters inflate
     * their rows with it, so it must exist before any adapter draws.
     */
    public LayoutInflater inflater;
    // searchメイン画面
    public LinearLayout defaultLayout;
    // 表示するView格納するFrameLayout
    public FrameLayout searchFrame;
    // 検索結果表示前の画面（戻り先）
    public View currentView;
    // 表示する結果一覧を表すlist
    public ListView currentList;
    // 表示中の画面
    public View contentView;
    // 表示するViewの親となるFrameLayout
    public FrameLayout contentFrame;
    // 検索結果を格納しているレイアウト
    public View resultView;

    /**
     * Holds the category ListView inside defaultLayout; the keyword branch of SearchMainHandler
     * hides it and records it as currentView, so handleBackPress shows it again and clears the
     * edit box.
     */
    public LinearLayout listSearchLayout;
    // キーワード検索結果格納用のレイアウト
    public LinearLayout resultLayout;
    // キーワード検索結果表示用の一覧
    public ListView indexList;
    // タイトル検索・タグ検索結果格納用のレイアウト
    public LinearLayout firstLayout;
    // タイトル検索結果表示用の一覧
    public ListView firstList;
    // 作者検索結果格納用のレイアウト
    public LinearLayout secondLayout;
    // 作者検索結果表示用の一覧
    public ListView secondList;
    // タグ検索結果表示用の一覧
    public ListView thirdList;
    // タイトル表示
    public TextView titleText;
    // 一覧を格納するFrameLayout
    public FrameLayout categoryFrame;

    // 検索メイン画面のLayout
    public LinearLayout mainLayout;
    // 検索項目一覧表示ListView
    public ListView listView;
    // 文字入力用エディット
    public EditText searchEdit;
    // 入力キャンセル用ボタン
    public Button cancelButton;
    // 一覧表示時プログレスバー
    public CustomProgressBarLayout progressBar;

    // 索引表示
    public TextView defaultIndexText;

    // 項目による検索リストアダプター
    public SearchByListAdapter searchByAdapter;
    // 項目による検索項目一覧
    public static final int[] searchCategoryTitles =
            { R.string.search_category_title, R.string.search_category_author };

    /**
     * Factory used by StoreViewBuilder for CONTENTS_SEARCH_VIEW screens; besides building the
     * view, it has to call setManager, because the observer registration and the first tag load
     * only happen there.
     */
    public static final StoreViewBuilder.ViewBuilder VIEW_BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo info) {
            SearchView view = new SearchView(info.getContext());
            view.setManager(info.getDownloadManager(), info.getFileManager(), info.getDatabaseManager(),
                    info.getPurchaseContentsManager(), info.getDownloadServiceManager(), info.getTaskManager(),
                    info.getNetworkConnection(), info.getAccountManager(), info.getSyncManager(),
                    info.getCoinManager());
            return view;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.CONTENTS_SEARCH_VIEW;
        }
    };

    // タグ検索項目
    public TagSearchItem tagItem = null;
    // 検索結果一覧アダプター
    public SearchCategoryListAdapter categoryAdapter;
    /** 作者別一覧表示ページ */
    public SeriesAuthorListView seriesView;
    /** コンテンツ詳細ページ */
    public ContentsDetailView detailView;

    // インクリメンタルサーチ中ページ上部の索引表示
    public TextView categoryIndexText;
    /**
     * Lives on the looper of the thread that runs initViews, so its handleMessage may touch views;
     * the worker hands results to it.
     */
    public SearchMainHandler mainHandler;
    /**
     * Bound to the looper of the "SearchSubThread" HandlerThread, so the contents scans in
     * handleMessage run off the thread that owns the views.
     */
    public SearchSubHandler subHandler;

    // 入力欄のクリアに反応してsearchKeywordを呼び出す動作を抑制するためのフラグ
    public volatile boolean suppressTextChange = false;

    /** タグの構造体を提供するクラスです。 */
    public static class TagSearchItem {

        /**
         * "-1" and -1 are the defaults that stay in place when the tag string lacks a part or, for
         * digit, when it is not a number.
         */
        public String tagTitle = "-1";
        public Integer digit = -1;
        public String sortType = "-1";
        public String section = "-1";
        public String org = "";

        public Integer getDigit() { return digit; }
        public String getSection() { return section; }
        public String getOrg() { return org; }
        public String getSortType() { return sortType; }
        public String getTagTitle() { return tagTitle; }
        public void setDigit(Integer digit) { this.digit = digit; }
        public void setOrg(String org) { this.org = org; }
        public void setSortType(String sortType) { this.sortType = sortType; }
        public void setTagTitle(String tagTitle) { this.tagTitle = tagTitle; }
        public void setSection(String section) { this.section = section; }

        public TagSearchItem() {
            super();
        }

        /**
         * Parses a tag string of the form title┃digit┃sortType_section; for example "Name┃3┃02_1"
         * gives tagTitle "Name", digit 3, sortType "02" and section "1", and org keeps the whole
         * string.
         */
        public TagSearchItem(String org) {
            super();
            this.org = org;
            // StringTokenizer merges delimiters that sit next to each other and drops empty
            // tokens, so "Name┃┃02_1" makes "02_1" the second token; that fails the number parse,
            // digit stays -1, and no third token is left to set sortType.
            StringTokenizer st = new StringTokenizer(org, "┃");
            if (st.hasMoreTokens()) {
                //タグ名
                this.tagTitle = st.nextToken();
            }
            if (st.hasMoreTokens()) {
                //タグ属性1
                String str = st.nextToken();
                // A token that is not a number leaves digit at -1, which makes addTag unable to
                // place this tag after the default rows.
                try {
                    this.digit = Integer.valueOf(str);
                } catch (NumberFormatException e) {
                }
            }
            if (st.hasMoreTokens()) {
                //タグ属性2
                String str = st.nextToken();
                // Only the first two "_" parts are used; if the token has no "_", the whole token
                // becomes sortType and section keeps "-1".
                StringTokenizer st2 = new StringTokenizer(str, "_");
                if (st2.hasMoreTokens()) {
                    this.sortType = st2.nextToken();
                }
                if (st2.hasMoreTokens()) {
                    this.section = st2.nextToken();
                }
            }
        }
    }

    /** 検索結果一覧の1行分のデータを保持するクラスです。 */
    static class IndexContentsItem {
        /**
         * Orders rows by their sortKey string in String.compareTo order, with rows that have a
         * null key placed after all others.
         */
        public static final Comparator<IndexContentsItem> BY_SORT_KEY = new Comparator<IndexContentsItem>() {
            @Override
            public int compare(IndexContentsItem object1, IndexContentsItem object2) {
                String searchCode1 = IndexContentsItem.getSortKey(object1);
                String searchCode2 = IndexContentsItem.getSortKey(object2);
                if (searchCode1 == null && searchCode2 == null) {
                    return 0;
                }
                if (searchCode1 == null) {
                    return 1;
                }
                if (searchCode2 == null) {
                    return -1;
                }
                return searchCode1.compareTo(searchCode2);
            }
        };

        public static final Comparator<IndexContentsItem> BY_DIGIT_DESC = new Comparator<IndexContentsItem>() {
            @Override
            public int compare(IndexContentsItem object1, IndexContentsItem object2) {
                int count1 = object1.getContentsItem().getTagCount(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, IndexContentsItem.getTagItem(object1).getOrg());
                int count2 = object2.getContentsItem().getTagCount(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, IndexContentsItem.getTagItem(object1).getOrg());
                return count2 - count1;
            }
        };

        /**
         * Header rows are the index separators in a result list; they carry null contents and are
         * skipped by the click and duplicate-author logic.
         */
        public final boolean header;
        /**
         * For data rows, collectContents puts the index character here, while keyword search puts
         * the category name; the scroll listener shows it in the floating index text.
         */
        public final String label;
        public final MGOnlineContentsListItem contents;
        public final SearchType type;
        /**
         * The string shown in a data row; for author rows it is also the author name passed to
         * SeriesAuthorListView when the row is tapped.
         */
        public final String value;
        public final String sortKey;
        public final TagSearchItem tagItem;

        /**
         * Argument order is (header, label, contents, type, value, sort, tagItem); collectContents
         * passes the type-specific display string as value and the search string as sort.
         */
        public IndexContentsItem(boolean header, String label, MGOnlineContentsListItem contents,
                                    SearchType type, String value, String sort, TagSearchItem tagItem) {
            this.header = header;
            this.label = label;
            this.contents = contents;
            this.type = type;
            this.value = value;
            this.sortKey = sort;
            this.tagItem = tagItem;
        }

        public static boolean isHeader(IndexContentsItem item) {
            return item.header;
        }

        public static SearchType getType(IndexContentsItem item) {
            return item.type;
        }

        public static MGOnlineContentsListItem getContents(IndexContentsItem item) {
            return item.contents;
        }

        public static String getValue(IndexContentsItem item) {
            return item.value;
        }

        public static String getLabel(IndexContentsItem item) {
            return item.label;
        }

        public static String getSortKey(IndexContentsItem item) {
            return item.sortKey;
        }

        public static TagSearchItem getTagItem(IndexContentsItem item) {
            return item.tagItem;
        }

        public MGOnlineContentsListItem getContentsItem() {
            return this.contents;
        }
    }

    /**
     * 指定された検索種別に応じて、索引とソートに使う文字列をコンテンツデータから取得します。
     *
     * @param type 検索種別
     * @param item コンテンツデータ
     * @return 該当する文字列、対象外の種別の場合はnull
     */
    public static String getSearchValue(SearchType type, MGOnlineContentsListItem item) {
        // Types not listed, such as INCREMENTAL, return null, and collectContents then skips the
        // item.
        String value = null;
        switch (type) {
        case TITLE:
        case SEARCH_LIST_ITEMS_BY_TITLE:
        case SEARCH_LIST_ITEMS_BY_SORTCODE:
            value = item.getTitleKana();
            break;
        case AUTHOR:
            value = item.getAuthorName();
            break;
        default:
            break;
        }
        return value;
    }

    /**
     * 指定された検索種別に応じて、一覧に表示する文字列をコンテンツデータから取得します。
     *
     * @param type 検索種別
     * @param item コンテンツデータ
     * @return 該当する文字列、対象外の種別の場合はnull
     */
    public static String getSortKeyForType(SearchType type, MGOnlineContentsListItem item) {
        // The result is stored as the row's value and shown in the list, while getSearchValue
        // supplies the row's sort key and index label.
        String sortKey = null;
        switch (type) {
        case TITLE:
        case SEARCH_LIST_ITEMS_BY_SORTCODE:
        case SEARCH_LIST_ITEMS_BY_TITLE:
            sortKey = item.getTitle();
            break;
        case AUTHOR:
            sortKey = item.getSubtitle();
            break;
        default:
            break;
        }
        return sortKey;
    }

    /**
     * keyword is filled only for SEARCH_WITH_KEY requests, while type and comparator are filled
     * only for SEARCH_ALL requests; listener receives the result on the worker thread.
     */
    private static class DoSearchRequestInfo {
        public final String keyword;
        public final SearchType type;
        public final Comparator<IndexContentsItem> comparator;
        public final DoSearchListener listener;

        public DoSearchRequestInfo(String keyword, SearchType type, Comparator<IndexContentsItem> sort, DoSearchListener listener) {
            this.keyword = keyword;
            this.type = type;
            this.comparator = sort;
            this.listener = listener;
        }
    }

    /**
     * Message payload from the worker to SearchMainHandler; for SHOW_RESULT the type selects which
     * list and layout showResult fills.
     */
    private static class SearchResultInfo {
        public final SearchType type;
        public final ArrayList<IndexContentsItem> items;

        public SearchResultInfo(SearchType type, ArrayList<IndexContentsItem> data) {
            this.type = type;
            this.items = data;
        }
    }

    /**
     * INCREMENTAL is used only to pick a comparator for keyword results; the two SEARCH_LIST_ITEMS
     * types are the tag searches with sort type "01" and with any other sort type.
     */
    static public enum SearchType {TITLE, AUTHOR, INCREMENTAL, SEARCH_LIST_ITEMS_BY_SORTCODE, SEARCH_LIST_ITEMS_BY_TITLE}

    /**
     * Runs on the worker looper; SEARCH_WITH_KEY drives incremental keyword search and SEARCH_ALL
     * lists all contents for a title, author or tag search.
     */
    class SearchSubHandler extends Handler {

        public static final int SEARCH_WITH_KEY = 1;
        public static final int SEARCH_ALL      = 2;

        /**
         * Both flags are written on the worker and read from the view thread, hence volatile;
         * resultPending tells a running keyword scan to give up at its next 50-item check.
         */
        public volatile boolean resultPending = false;
        public volatile boolean searching = false;

        public void clearPending() {
            cancelMessages(SEARCH_WITH_KEY);
            cancelMessages(SEARCH_ALL);
        }

        public final boolean isBusy() {
            return searching;
        }

        /**
         * For keyword requests, marking resultPending while a scan is running lets the newer
         * request cut the old scan short; removing queued messages of the same kind then leaves
         * only the newest request waiting.
         */
        public void sendRequest(int what, DoSearchRequestInfo info, int delay) {
            if (what == SEARCH_WITH_KEY) {
                if (isBusy()) {
                    resultPending = true;
                } else {
                    resultPending = false;
                }
            }
            cancelMessages(what);
            sendDelayed(what, info, delay);
        }

        public void cancelMessages(int what) {
            if (hasMessages(what)) {
                removeMessages(what);
            }
        }

        public void sendDelayed(int what, Object obj, long delay) {
            sendMessageDelayed(obtainMessage(what, obj), delay);
        }

        public SearchSubHandler(Looper l) {
            super(l);
        }

        /**
         * Every branch reads the contents list through purchaseContentsManager.runOnContentsList
         * and reports through the request's listener, which posts to mainHandler.
         */
        @Override
        public void handleMessage(Message msg) {

            // 画面が破棄されていたら何もしない
            if (detached) {
                return;
            }

            // Nothing is done once detached is set, so requests still queued after the screen is
            // gone do not touch released views.
            switch (msg.what) {

                case SEARCH_ALL: {
                    DoSearchRequestInfo requestInfo = (DoSearchRequestInfo) msg.obj;
                    final SearchType type = requestInfo.type;
                    final Comparator<IndexContentsItem> comparator = requestInfo.comparator;
                    final DoSearchListener listener = requestInfo.listener;

                    // Builds the full sorted list for one type; the comparator comes from the
                    // request, so each search type keeps its own order.
                    purchaseContentsManager.runOnContentsList(new MGContentsManager.ContentsListOperationRunner() {
                        @Override
                        public int run(List<MGOnlineContentsListItem> fullList) {
                            List<MGOnlineContentsListItem> list = fullList;
                            // A null list is still reported, and showResult then displays the "no
                            // results" row and stops the progress bar.
                            if (list == null) {
                                listener.onResults(type, null);
                                return 0;
                            }

                            ArrayList<IndexContentsItem> results = collectContents(type, list, comparator);
                            listener.onResults(type, results);
                            return 0;
                        }
                    });
                    break;
                }

                case SEARCH_WITH_KEY: {
                    DoSearchRequestInfo requestInfo = (DoSearchRequestInfo) msg.obj;
                    String key = requestInfo.keyword;
                    final DoSearchListener listener = requestInfo.listener;

                    // Lower-casing once here gives every title and author test the same
                    // case-folded keyword; a null keyword would throw at this point.
                    final String finalKeyword = key.toLowerCase();
                    // Set before the scan so that sendRequest and handleBackPress can see a
                    // keyword scan is running and mark it as stale.
                    searching = true;
                    try {
                        final ArrayList<IndexContentsItem> results = new ArrayList<>();
                        final ArrayList<IndexContentsItem> authorResults = new ArrayList<>();
                        final ArrayList<IndexContentsItem> incrementalResults = new ArrayList<>();

                        // Titles and authors are gathered in separate lists so that each gets its
                        // own header and sort before both go into incrementalResults, titles
                        // first.
                        purchaseContentsManager.runOnContentsList(new MGContentsManager.ContentsListOperationRunner() {
                            // Turns each matched string into a data row labelled with the category
                            // name; a null match list gives an empty list.
                            private List<IndexContentsItem> makeResults(SearchType itemType, List<SearchUtils.MatchedString> matchedStrings, MGOnlineContentsListItem item){
                                String typeName;
                                if (itemType == SearchType.TITLE) {
                                    typeName = context.getString(R.string.search_category_title);
                                }else {
                                    typeName = context.getString(R.string.search_category_author);
                                }

                                List<IndexContentsItem> results = new ArrayList<>();
                                if (matchedStrings != null) {
                                    for (SearchUtils.MatchedString entry : matchedStrings) {
                                        results.add(new IndexContentsItem(false, typeName, item, itemType, entry.value, entry.sortKey, tagItem));
                                    }
                                }
                                return results;
                            }

                            @Override
                            public int run(List<MGOnlineContentsListItem> fullList) {
                                // Counts only items that pass the visibility filter, so the
                                // early-exit check runs after every 50 shown items, not every 50
                                // list entries.
                                int count = 0;
                                List<SearchUtils.MatchedString> matchedStrings= new ArrayList<>();

                                for (MGOnlineContentsListItem item : fullList) {
                                    // Unmarked or hidden contents never appear in any search
                                    // result, which keeps keyword search in step with
                                    // collectContents.
                                    if (!StoreUtils.isMarked(item) || item.isHidden()) {
                                        continue;
                                    }
                                    // 50件ごとに、次の検索要求が控えていれば検索を中断する
                                    ++count;
                                    // Returning here skips the listener call, so a stale scan
                                    // shows nothing; the newer queued request produces the next
                                    // result instead.
                                    if ((count % 50) == 0 && resultPending) {
                                        return 0;
                                    }

                                    SearchUtils.MatchedString title = null;
                                    // A title matches when the title contains the keyword or the
                                    // kana title contains the keyword converted to lower hiragana.
                                    if (SearchUtils.titleContains(item, finalKeyword) || SearchUtils.titleKanaContains(item, SearchUtils.toLowerHiragana(finalKeyword))) {
                                        title = new SearchUtils.MatchedString(item.getTitle(), SearchUtils.lowerTitle(item));
                                    }
                                    if (title!=null){
                                        matchedStrings.add(title);
                                        //题目结果
                                        List<IndexContentsItem> titleResults = makeResults(SearchType.TITLE, matchedStrings, item);
                                        if (titleResults.size() > 0) {
                                            results.addAll(titleResults);
                                        }
                                        // matchedStrings is reused for every item and holds at
                                        // most this one entry, so it is cleared after each title
                                        // match.
                                        matchedStrings.clear();
                                    }

                                    String keyword = finalKeyword.toLowerCase();
                                    String iframeKeyword = SearchUtils.toLowerHiragana(finalKeyword);
                                    boolean found = false;

                                    //作者搜索。
                                    List<SearchUtils.MatchedString> authors = new ArrayList<>();
                                    // Subtitle, lowered subtitle and author name are "/"-separated
                                    // parallel lists of names, and index i in each refers to the
                                    // same person.
                                    String lowerKeyName = SearchUtils.lowerSubtitle(item);
                                    String AlowKeyName = item.getSubtitle();
                                    if (AlowKeyName!=null && lowerKeyName!=null) {
                                        String[] AlwKeyNameArray = AlowKeyName.split("/");
                                        String[] lowerKeyNameAll = lowerKeyName.split("/");
                                        String[] LowKeyNameFu = null;
                                        if (item.getAuthorName()!=null) {
                                            LowKeyNameFu = item.getAuthorName().split("/");
                                        }
                                        // Only indexes present in every list are tested; for
                                        // example, subtitles "A/B" with author names "a" give a
                                        // limit of 1, so "B" is never matched.
                                        final int length = Math.min(AlwKeyNameArray.length, lowerKeyNameAll.length);
                                        final int limit = LowKeyNameFu!=null ? Math.min(length, LowKeyNameFu.length):length;
                                        for (int i=0;i<limit;i++){
                                            // A name part matches by its lowered subtitle or,
                                            // failing that, by its author-name part against the
                                            // hiragana keyword.
                                            if (lowerKeyNameAll[i].contains(keyword)) {
                                                found = true;
                                            }else if (LowKeyNameFu!=null && LowKeyNameFu[i].contains(iframeKeyword)) {
                                                found = true;
                                            }

                                            // The matched row shows the subtitle part and sorts by
                                            // the author-name part when author names exist, else
                                            // by the lowered subtitle part; found is reset so each
                                            // index is judged alone.
                                            if (found) {
                                                if (LowKeyNameFu == null){
                                                    authors.add(new SearchUtils.MatchedString(AlwKeyNameArray[i], lowerKeyNameAll[i]));
                                                }else {
                                                    authors.add(new SearchUtils.MatchedString(AlwKeyNameArray[i], LowKeyNameFu[i]));
                                                }
                                                found = false;
                                            }
                                        }
                                    }
                                    if (authors != null && authors.size() > 0) {
                                        boolean already = false;
                                        // If any earlier author row belongs to contents that
                                        // sortCodeAndKeyComparator treats as equal to this item,
                                        // all of this item's author matches are dropped.
                                        for (IndexContentsItem authorResult : authorResults) {
                                            int result = MGOnlineContentsListItem.sortCodeAndKeyComparator
                                                    .compare(item, IndexContentsItem.getContents(authorResult));
                                            if (result == 0) {
                                                already = true;
                                                break;
                                            }
                                        }
                                        if (!already) {
                                            //作者的搜索结果
                                            List<IndexContentsItem> authorResult = makeResults(SearchType.AUTHOR, authors, item);
                                            if (authorResult.size() > 0) {
                                                authorResults.addAll(authorResult);
                                            }
                                        }
                                    }
                                }

                                // The header row takes the category name as label and value and
                                // the keyword as sort key; sortAndAdd puts it first after sorting.
                                if (!results.isEmpty()) {
                                    String typeName = context.getString(R.string.search_category_title);
                                    IndexContentsItem titleItem = new IndexContentsItem(true, typeName, null,
                                                                    SearchType.TITLE, typeName, finalKeyword, tagItem);

                                    // Both sections are sorted with the INCREMENTAL index
                                    // comparator, and titles are appended before authors, which
                                    // fixes the section order on screen.
                                    sortAndAdd(SearchType.TITLE, StoreUtils.getIndexComparator(SearchType.INCREMENTAL),
                                            titleItem, results, incrementalResults);
                                }
                                if (!authorResults.isEmpty()) {
                                    String typeName = context.getString(R.string.search_category_author);
                                    IndexContentsItem authorItem = new IndexContentsItem(true, typeName, null,
                                                                    SearchType.AUTHOR, typeName, finalKeyword, tagItem);

                                    sortAndAdd(SearchType.AUTHOR, StoreUtils.getIndexComparator(SearchType.INCREMENTAL),
                                            authorItem, authorResults, incrementalResults);
                                }
                                // Always called once a scan finishes, even with an empty list, so
                                // the main thread can show the "no results" row.
                                listener.onTitleResults(incrementalResults);
                                return 0;
                            }
                        });
                    } finally {
                        // Runs after runOnContentsList returns, including after an early return or
                        // an exception, so a later request never sees a scan as still running.
                        resultPending = false;
                        searching = false;
                    }
                    break;
                }
            }
        }

        /**
         * Removes each data row whose sort key equals that of the last data row kept, ignoring
         * headers; this only removes all duplicates when equal keys are next to each other, so it
         * runs after sorting. For example, keys a, a, b become a, b.
         */
        public final void removeDuplicateAuthors(ArrayList<IndexContentsItem> items) {
            String authorName = null;
            for (int i = 0; i < items.size(); ++i) {
                IndexContentsItem item = items.get(i);
                if (!IndexContentsItem.isHeader(item)) {
                    if (authorName == null) {
                        authorName = IndexContentsItem.getSortKey(item);
                    } else {
                        if (IndexContentsItem.getSortKey(item).equals(authorName)) {
                            items.remove(i);
                            // Steps back one place after a removal so the row that slid into
                            // position i is checked too.
                            --i;
                        } else {
                            authorName = IndexContentsItem.getSortKey(item);
                        }
                    }
                }
            }
        }

        /**
         * Turns the contents list into sorted data rows for one search type and then inserts index
         * headers where the label changes; the result replaces the previous list's adapter.
         */
        public final ArrayList<IndexContentsItem> collectContents(
                SearchType type, Collection<MGOnlineContentsListItem> rawItems, Comparator<IndexContentsItem> comparator) {
            ArrayList<IndexContentsItem> items = new ArrayList<>();
            for (MGOnlineContentsListItem item : rawItems) {
                // Same visibility filter as keyword search, so both searches offer the same
                // contents.
                if (!StoreUtils.isMarked(item) || item.isHidden()) {
                    continue;
                }
                String value = getSearchValue(type, item);
                String sortKey = getSortKeyForType(type, item);
                // Items without both strings for this type are left out of the list.
                if (sortKey == null || value == null){
                    continue;
                }
                // Author entries may hold several names split by "/"; for example, author names
                // "a/b" with subtitles "A/B" give two rows, "A" sorted by "a" and "B" sorted by
                // "b".
                String[] languageCodes = sortKey.split("/");
                String[] names = value.split("/");
                // Titles are never split, so a title containing "/" stays one row.
                if (type == SearchType.TITLE) {
                    languageCodes = new String[1];
                    languageCodes[0] = sortKey;
                    names = new String[1];
                    names[0] = value;
                } else if (type == SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE || type == SearchType.SEARCH_LIST_ITEMS_BY_TITLE) {
                    // Tag searches keep only contents carrying the selected tag in the
                    // SEARCH_LIST_ITEMS group, matched by the tag's original string; tagItem must
                    // already be set by categoryClickListener.
                    TagSearchItem tagSearchItem = tagItem;
                    boolean hit = item.hasTag(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, tagSearchItem.org);
                    if (hit) {
                        languageCodes = new String[1];
                        languageCodes[0] = sortKey;
                        names = new String[1];
                        names[0] = value;
                    } else {
                        continue;
                    }
                }

                // Pairs names with display strings by index and stops at the shorter list, so
                // extra parts on either side are dropped.
                for (int i = 0; i < names.length && i < languageCodes.length; i++) {
                    String name = names[i];
                    String languageCode = languageCodes[i];
                    // An empty part, as between "a//b", has no first character to index on and is
                    // skipped.
                    if (name.isEmpty()) {
                        continue;
                    }
                    // The index label comes from StringUtils.getKanaIndexChar applied to the first
                    // character of the search string; rows with the same label share one header.
                    String kanaIndexStr = name.charAt(0) + "";
                    StoreConfig.getDefaultSortKey();
                    kanaIndexStr = StringUtils.getKanaIndexChar(kanaIndexStr);
                    IndexContentsItem contentsItem = new IndexContentsItem(false, kanaIndexStr, item, type, languageCode, name, tagItem);
                    items.add(contentsItem);
                }
            }

            // Sorting must happen before duplicate removal and header insertion, since both depend
            // on equal values being next to each other.
            Collections.sort(items, comparator);
            if (type == SearchType.AUTHOR) {
                removeDuplicateAuthors(items);
            }
            // && binds tighter than ||, so headers are added when no tag is selected, or when the
            // tag's sort type is not "01" and its section is "1".
            if (tagItem == null || !tagItem.getSortType().equals("01") && tagItem.getSection().equals("1")) {
                String indexKanaStr = null;
                for (int i = 0; i < items.size(); ++i) {
                    IndexContentsItem item = items.get(i);
                    if (indexKanaStr == null || !IndexContentsItem.getLabel(item).equals(indexKanaStr)) {
                        IndexContentsItem header = new IndexContentsItem(true, IndexContentsItem.getLabel(item), null,
                                IndexContentsItem.getType(item), IndexContentsItem.getValue(item), IndexContentsItem.getSortKey(item), tagItem);
                        // A header copies the label, type, value and sort key of the first row of
                        // its group; for labels a, a, k the list becomes header a, a, a, header k,
                        // k.
                        items.add(i, header);
                        indexKanaStr = IndexContentsItem.getLabel(item);
                        // Skips past the row that was just pushed down, so the loop resumes at the
                        // next row.
                        i++;
                    }
                }
            }
            return items;
        }

        /**
         * Sorts one keyword section, adds its header at the front, removes repeated authors, and
         * appends the section to the shared result list.
         */
        public final void sortAndAdd(SearchType type, Comparator<IndexContentsItem> comparator, IndexContentsItem item,
                                ArrayList<IndexContentsItem> items, ArrayList<IndexContentsItem> incrementalResults) {
            Collections.sort(items, comparator);

            // The header is added after sorting so the comparator never has to place it;
            // removeDuplicateAuthors skips it because it is a header.
            items.add(0, item);
            if (type == SearchType.AUTHOR) {
                removeDuplicateAuthors(items);
            }
            incrementalResults.addAll(items);
        }
    }

    /* 检索结果:分类列表(显示分类时的Adapter) */
    private class SearchCategoryListAdapter extends BaseAdapter {

        /**
         * Header rows and data rows inflate different layouts, so ListView keeps a separate
         * recycling pool for each.
         */
        private static final int HEADER_POSITION = 0;
        private static final int ITEM_POSITION   = 1;
        private static final int VIEW_TYPE_CNT   = 2;

        // アイテム一覧を格納するためのArrayList
        public final ArrayList<IndexContentsItem> items;
        // データ変更通知
        public final Handler handler = new Handler();

        /**
         * The adapter reads the given list directly rather than a copy, so the list must not be
         * changed after it has been handed over.
         */
        public SearchCategoryListAdapter(ArrayList<IndexContentsItem> list) {
            final Observer covers = new Observer() {
                @Override
                public void update(Observable o, Object data) {
                    o.deleteObserver(this);
                    handler.removeMessages(0);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    }, 400);
                }
            };
            this.items = list;
            this.coverCache = null;
        }

        public int maxCoverCount = 30;
        // 表紙画像のキャッシュ（coverId、Bitmap画像）

        public final ArrayList<CoverCacheItem> coverCache;

        private class CoverCacheItem {
            CoverCacheItem(String key, Bitmap bmp) {

            }
        }

        /** 表紙画像の読み込み要求 */
        public class CoverDecodeRequest {
            public String coverId;
            public MGOnlineContentsListItem contents;
        }

        public class CoverDecoder extends Thread {
            // 停止フラグ
            public volatile boolean stopped;

            // 読み込み要求の一覧
            public ArrayList<CoverDecodeRequest> requests;

            public SearchCategoryListAdapter owner;

            /**
             * Blocks on this thread's monitor while no request is queued; null is returned once
             * stopped is set, either before or after the wait.
             */
            public final synchronized CoverDecodeRequest nextRequest() {
                if (stopped) {
                    return null;
                }

                if (requests.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                    if (stopped) {
                        return null;
                    }
                }

                CoverDecodeRequest r = requests.get(0);
                requests.remove(0);
                return r;
            }

            @Override
            public void run() {
                // Handles one request at a time until nextRequest returns null or the thread is
                // stopped.
                for (;;) {
                    CoverDecodeRequest request = nextRequest();
                    if (request == null || stopped) {
                        break;
                    }

                    // タスクを処理します.
                    // 読み込んだ画像はメモリ上にキャッシュします
                    Bitmap coverBitmap = request.contents.getCover();
                    owner.addCoverItem(owner.new CoverCacheItem(request.coverId, coverBitmap));
                }
            }
        }


        public final synchronized void addCoverItem(final CoverCacheItem item) {

            if (coverCache.size() > maxCoverCount) {
                int pos = coverCache.size() - 1;
                coverCache.remove(pos);
            }

            coverCache.add(0, item);

            handler.removeMessages(0);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            }, 400);
        }

        public void clearCovers() {
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {

            return VIEW_TYPE_CNT;
        }

        /**
         * Must agree with getView, which picks the layout by the same header test.
         */
        @Override
        public int getItemViewType(int position) {
            IndexContentsItem thisItem = items.get(position);
            if (IndexContentsItem.isHeader(thisItem)) {
                return HEADER_POSITION;
            }
            return ITEM_POSITION;
        }

        /**
         * Reuses convertView only when its id matches the layout needed for this row type;
         * otherwise a fresh row is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IndexContentsItem item = items.get(position);
            if (IndexContentsItem.isHeader(item)) {
                if (convertView == null || convertView.getId() != R.id.search_index_text) {
                    convertView = inflater.inflate(R.layout.search_index_text, null);
                }
                TextView textView = (TextView) convertView.findViewById(R.id.search_index_text);
                String indexKanaStr = IndexContentsItem.getLabel(item);

                textView.setText(indexKanaStr);
                // Header rows are disabled and get the category background, which sets them apart
                // from clickable rows.
                convertView.setEnabled(false);
                convertView.setBackgroundColor(context.getResources().getColor(R.color.search_category_area_background));
            } else {
                if (convertView == null || convertView.getId() != R.id.search_category_list_item) {
                    convertView = inflater.inflate(R.layout.search_category_list_item, null);
                }
                TextViewMultilineEllipse titleView = (TextViewMultilineEllipse)
                        convertView.findViewById(R.id.category_list_title_two_lines);
                // The two-line title and the cover image are always hidden, so each row shows only
                // the value text and, for some types, the type icon.
                titleView.setVisibility(View.GONE);
                TextView autorView = (TextView) convertView.findViewById(R.id.category_list_title_autor);
                ImageView image = (ImageView) convertView.findViewById(R.id.category_list_icon);
                //画像のクリア
                image.setImageBitmap(null);

                image.setVisibility(View.GONE);

                ImageView icon = (ImageView) convertView.findViewById(R.id.category_list_type_icon);

                MGOnlineContentsListItem contentsItem = IndexContentsItem.getContents(item);

                autorView.setText(IndexContentsItem.getValue(item));
                // Only title and tag rows point to a single piece of contents, so only they show
                // the category icon; author rows hide it.
                boolean doShowIcon = IndexContentsItem.getType(item) == SearchType.TITLE
                        || IndexContentsItem.getType(item) == SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE
                        || IndexContentsItem.getType(item) == SearchType.SEARCH_LIST_ITEMS_BY_TITLE;
                if (doShowIcon) {
                    StoreUtils.setCategoryIcon(icon, contentsItem);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }

                convertView.setEnabled(true);
                convertView.setBackground(
                        context.getResources().getDrawable(R.drawable.default_list_selector));
            }

            // Rows that cannot take focus leave touch handling to the ListView, so its
            // OnItemClickListener fires.
            convertView.setFocusable(false);
            convertView.setFocusableInTouchMode(false);
            return convertView;
        }

    }

    /** Searchタイプ一覧/タグ表示用のアダプター */
    private class SearchByListAdapter extends BaseAdapter {
        /**
         * Each row is a map with TITLE, DIGIT, SORT_TYPE, SECTION and ORG keys; the fixed category
         * rows come first with DIGIT -1, and tag rows follow in ascending DIGIT order.
         */
        public List<HashMap<String, Object>> dataList = new LinkedList<HashMap<String, Object>>();

        /**
         * One row per category string resource; the -1 placeholders let tag rows with DIGIT 0 or
         * more sort after them.
         */
        public SearchByListAdapter(int[] categoryTitles) {
            for (int index = 0; index < categoryTitles.length; index++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                CharSequence title = context.getText(categoryTitles[index]);
                map.put("TITLE", title);
                map.put("DIGIT", -1);
                map.put("SORT_TYPE", "-1");
                map.put("SECTION", "-1");
                map.put("ORG", "-1");
                dataList.add(map);
            }
        }

        /**
         * タグを追加します。
         *
         * @params tagItem タグ項目{@link SearchView.TagSearchItem}
         * @return タグが追加されたの時はtrue、追加できなかった場合はfalse
         */
        public boolean addTag(TagSearchItem tagItem) {
            // Walks back from the end and inserts the tag just after the last row with a smaller
            // DIGIT; the result is true only if the list grew. For DIGITs -1, -1, 3, 7, a tag with
            // DIGIT 5 is placed between 3 and 7.
            int size1 = dataList.size();
            for (int index = dataList.size() - 1; index >= 0; index--) {
                HashMap<String, Object> map = dataList.get(index);
                // A row with the same title, digit and section means the tag is already listed, so
                // nothing is added and false is returned.
                if ( map.get("TITLE").equals(tagItem.tagTitle) && map.get("DIGIT").equals(tagItem.digit) && map.get("SECTION").equals(tagItem.section) ) {
                    break;
                }
                int comp = ( (Integer) map.get("DIGIT") ).compareTo(tagItem.getDigit());
                // Since the comparison is strict, a new tag goes before existing rows with an
                // equal DIGIT; a tag with DIGIT -1 never finds a smaller one and is not added.
                if (comp < 0) {
                    map = new HashMap<String, Object>();
                    map.put("TITLE", tagItem.getTagTitle());
                    map.put("DIGIT", tagItem.getDigit());
                    map.put("SORT_TYPE", tagItem.getSortType());
                    map.put("SECTION", tagItem.getSection());
                    map.put("ORG", tagItem.getOrg());
                    dataList.add(index + 1, map);
                    break;
                }
            }

            // 项目が追加された場合のみtrue
            if (dataList.size() != size1) {
                return true;
            }
            return false;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the display title, which categoryClickListener compares with the category
            // strings to choose a search.
            return dataList.get(position).get("TITLE");
        }

        /**
         * 選択されたタグの番号を取得します。
         *
         * @param position 位置
         * @return タグの番号
         */
        public Integer getDigit(int position) {
            return (Integer) dataList.get(position).get("DIGIT");
        }
        public String getSortType(int position) {
            return (String) dataList.get(position).get("SORT_TYPE");
        }
        public String getSection(int position) {
            return (String) dataList.get(position).get("SECTION");
        }
        public String getOrg(int position) {
            return (String) dataList.get(position).get("ORG");
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // All rows share one layout, so any recycled view can be reused as is.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.search_list_item, null);
            }
            TextView text = (TextView) convertView.findViewById(R.id.search_category);
            text.setText((String) dataList.get(position).get("TITLE"));
            return convertView;
        }
    }

    /** 入力キャンセルボタンのリスナー */
    public final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the edit box with the text watcher suppressed, so clearing does not start an
            // empty keyword search, and hides the cancel button.
            SearchView.resetSearchState(SearchView.this);
            clearResultView();
            listSearchLayout.setVisibility(View.VISIBLE);
            categoryIndexText.setVisibility(View.GONE);

            // Losing focus triggers focusListener, which closes the soft keyboard.
            searchEdit.clearFocus();
            searchActive = false;
        }
    };

    /** 検索結果一覧のクリックリスナー */
    public final AdapterView.OnItemClickListener resultClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter rows are IndexContentsItem objects, so the position maps straight to the
            // tapped row.
            IndexContentsItem item = (IndexContentsItem) categoryAdapter.getItem(position);

            if (IndexContentsItem.isHeader(item)) {
                return;
            }
            // Title rows and tag rows open the contents detail page for the row's contents.
            if (IndexContentsItem.getType(item) == SearchType.TITLE) {
                MGOnlineContentsListItem contents = IndexContentsItem.getContents(item);
                // コンテンツ詳細ページ表示
                detailView = (ContentsDetailView) createScreen(
                        StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, contents);

                if (addChild(detailView)) {
                    detailView.setVisibility(View.VISIBLE);
                }

            } else if ( IndexContentsItem.getType(item) == SearchType.SEARCH_LIST_ITEMS_BY_TITLE
                      || IndexContentsItem.getType(item) == SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE ) {
                MGOnlineContentsListItem contents = IndexContentsItem.getContents(item);
                // コンテンツ詳細ページ表示
                detailView = (ContentsDetailView) createScreen(
                        StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, contents);
                if (addChild(detailView)) {
                    detailView.setVisibility(View.VISIBLE);
                }

            } else {
                // Any other row is an author row, and its value is passed on as the tag for the
                // author list page.
                String value = IndexContentsItem.getValue(item);
                seriesView = (SeriesAuthorListView) createScreen(
                        StoreConfig.StoreScreenType.SERIES_AUTHOR_CONTENTS_LIST_VIEW, value);
                if (addChild(seriesView)) {
                    seriesView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Gives the new page the same managers this view holds; a detail page gets the contents
        // id, and an author page gets the author string with a contained-search author list.
        private StoreScreenBaseView createScreen(StoreConfig.StoreScreenType screenType, Object param) {
            StoreViewBuilder.BuildViewInfo buildInfo = new StoreViewBuilder.BuildViewInfo(context, downloadManager,
                    fileManager, databaseManager, purchaseContentsManager, downloadServiceManager,
                    taskManager, networkConnection, accountManager, syncManager, coinManager);
            if (screenType == StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW) {
                String contentsId = ( (MGOnlineContentsListItem) param ).contentsId;
                buildInfo.setSecondaryText(contentsId);
            } else {
                buildInfo.setTag( (String) param);
                buildInfo.setListType(SeriesAuthorListView.ListType.AUTHOR_LIST);
                buildInfo.setSearchWay(SeriesAuthorListView.SearchWay.CONTAINED_SEARCH);
            }
            return StoreViewBuilder.instance.buildView(screenType, buildInfo);
        }
    };

    public final AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The progress bar is shown here, and showResult fades it out once the results arrive.
            progressBar.fadeIn();
            String title = (String) searchByAdapter.getItem(position);
            // Rows are told apart by their display text, so a tag titled the same as a category
            // string would start that category's search.
            if (title.equals(context.getText(R.string.search_category_title))) {
                searchByTitle();
            } else if (title.equals(context.getText(R.string.search_category_author))) {
                searchByAuthor();
            } else {
                // Copies the tapped tag row into the shared tagItem, which collectContents and the
                // tag branch of SHOW_RESULT read later.
                Integer tagDigit = searchByAdapter.getDigit(position);
                if (!tagDigit.equals("-1")) {
                    tagItem = new TagSearchItem();
                    tagItem.setDigit(tagDigit);
                    tagItem.setTagTitle(title);
                    tagItem.setSortType(searchByAdapter.getSortType(position));
                    tagItem.setSection(searchByAdapter.getSection(position));
                    tagItem.setOrg(searchByAdapter.getOrg(position));
                    searchTag(tagItem.getSortType(), tagItem.getSection());
                }
            }
        }
    };

    public final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Set by code that clears the edit box, so that change does not start a search.
            if (suppressTextChange) {
                return;
            }
            searchKeyword(s.toString());
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Resets the flag after the edit, so the suppression covers only the one change made
            // while it was set.
            suppressTextChange = false;
        }
    };

    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                InputMethodManager imm =
                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Closes the soft keyboard whenever the edit box loses focus, whether by
                // clearFocus or by moving focus elsewhere.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    };

    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Any touch on the edit box shows the cancel button and attaches its listener.
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(cancelClickListener);
            // Returning false lets the EditText process the touch as usual, for focus and cursor
            // placement.
            return false;
        }
    };

    @Override
    public void onDetachedFromWindow() {
        // Drops result messages not yet shown and keyword or list requests not yet run, before the
        // worker looper is stopped.
        mainHandler.cancelAll();
        subHandler.clearPending();
        if (categoryAdapter != null) {
            categoryAdapter.clearCovers();
        }
        //スレッドの停止
        subHandler.getLooper().quit();
        //Observer監視のDelete
        purchaseContentsManager.deleteObserver(contentsObserver);

        ImageViewUtil.releaseImageViews(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void setManager(

            MGDownloadManager downloadManager,
            MGFileManager fileManager,
            MGDatabaseManager databaseManager,
            MGPurchaseContentsManager purchaseContentsManager,
            MGDownloadServiceManager downloadServiceManager,
            MGTaskManager taskManager,
            NetworkConnection networkConnection,
            MGAccountManager accountManager,
            SyncManager syncManager,
            CoinManager coinManager) {

        super.setManager(downloadManager, fileManager, databaseManager,
                purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager,
                syncManager, coinManager);

        // Registered after super.setManager stores the managers; refreshTagList reads
        // databaseManager, so it must come after them as well.
        this.purchaseContentsManager.addObserver(contentsObserver);
        refreshTagList();
    }

    public final DoSearchListener searchListener = new DoSearchListener() {

        @Override
        public void onTitleResults(ArrayList<IndexContentsItem> result) {
            // Called on the worker thread; only the newest keyword result is kept queued, and the
            // main thread shows it.
            mainHandler.cancelMessages(SearchMainHandler.SHOW_INCREMENTAL);

            SearchResultInfo info = new SearchResultInfo(SearchType.TITLE, result);
            mainHandler.sendDelayed(SearchMainHandler.SHOW_INCREMENTAL, info, 0);
        }

        @Override
        public void onResults(SearchType type, ArrayList<IndexContentsItem> result) {
            // Same hand-off for full-list results, so a slower earlier SEARCH_ALL result is
            // replaced while still queued.
            mainHandler.cancelMessages(SearchMainHandler.SHOW_RESULT);

            SearchResultInfo info = new SearchResultInfo(type, result);
            mainHandler.sendDelayed(SearchMainHandler.SHOW_RESULT, info, 0);
        }
    };

    /**
     * Kept so that refreshCurrentList can run the keyword search again when new contents arrive.
     */
    public String lastKeyword = null;

    /**
     * Callbacks invoked on the worker thread; the implementation must move to the view thread
     * before touching views, as searchListener does through mainHandler.
     */
    interface DoSearchListener {
        public void onResults(SearchType type, ArrayList<IndexContentsItem> result);
        public void onTitleResults(ArrayList<IndexContentsItem> result);
    }

    /**
     * Runs on the view's thread and turns worker results into visible lists; its message codes
     * differ from the worker's so the two sets cannot be confused.
     */
    private class SearchMainHandler extends Handler {
        public static final int SHOW_INCREMENTAL = 3;
        public static final int SHOW_RESULT      = 4;

        /**
         * The no-argument Handler constructor binds to the looper of the calling thread, which is
         * the thread running initViews.
         */
        public SearchMainHandler () {
        }

        /** 表示待ちのメッセージを削除します */
        public void cancelAll() {
            cancelMessages(SHOW_INCREMENTAL);
            cancelMessages(SHOW_RESULT);
        }

        public void cancelMessages(int what) {
            if (hasMessages(what)) {
                removeMessages(what);
            }
        }

        public void sendDelayed(int what, Object obj, long delay) {
            sendMessageDelayed(obtainMessage(what, obj), delay);
        }

        @Override
        public void handleMessage(Message msg) {
            // Results arriving after detach are dropped, since the views may already be released.
            if (detached) {
                return;
            }

            switch (msg.what) {

                case SHOW_INCREMENTAL: {
                    SearchResultInfo info = (SearchResultInfo) msg.obj;
                    ArrayList<IndexContentsItem> result = info.items;

                    // Removes the previous keyword result before the new one is added, so
                    // resultLayout never holds indexList twice.
                    clearResultView();

                    // The keyword scan always supplies a non-null list, so only the empty case
                    // needs the "no results" row.
                    if (result.isEmpty()) {
                        StoreUtils.setSingleItemAdapter(context, indexList, context.getString(R.string.search_result_none));
                    } else {
                        setupCategoryList(result, indexList);
                    }

                    // The keyword results replace the category list inside categoryFrame.
                    // listSearchLayout becomes the screen that handleBackPress returns to.
                    resultLayout.addView(indexList);
                    currentList = indexList;
                    currentView = listSearchLayout;
                    currentView.setVisibility(View.GONE);

                    // contentFrame and contentView record where the results were added, so
                    // handleBackPress can take them out again.
                    contentFrame = categoryFrame;
                    contentFrame.addView(resultLayout);
                    resultLayout.setVisibility(View.VISIBLE);

                    contentView = resultLayout;
                    contentView.bringToFront();
                    searchActive = true;

                    // 次のキーワード検索が控えていなければプログレスバーを消す
                    if (!subHandler.resultPending) {
                        // If a newer keyword request is already waiting, the bar stays on until
                        // that request's results are shown.
                        progressBar.fadeOut();
                    }

                    break;
                }

                case SHOW_RESULT: {
                    SearchResultInfo result = (SearchResultInfo) msg.obj;
                    SearchType type = result.type;
                    ArrayList<IndexContentsItem> items = result.items;
                    String title;

                    // 検索結果一覧を表示していない時のみアニメーションする
                    boolean animate = false;
                    // Animates only when no full result list is already showing, so refreshing an
                    // open list does not slide it in again.
                    if (currentList == null
                            || !currentList.equals(secondList)
                            && !currentList.equals(firstList)
                            && !currentList.equals(thirdList)) {
                        animate = true;
                    }

                    if (type == SearchType.TITLE) {
                        title =  context.getString(R.string.search_category_title);
                        showResult(type, title, items, firstList, firstLayout, animate);

                    } else if (type == SearchType.SEARCH_LIST_ITEMS_BY_TITLE || type == SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE) {
                        // Tag results reuse firstLayout as their container but have their own
                        // list, thirdList, and the screen title becomes the tag name.
                        title = tagItem.getTagTitle();
                        showResult(type, title, items, thirdList, firstLayout, animate);

                    } else {
                        title = context.getString(R.string.search_category_author);
                        showResult(type, title, items, secondList, secondLayout, animate);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Runs the search behind the visible list again so it reflects newly received contents;
     * nothing happens when no result list is open.
     */
    private void refreshCurrentList() {
        if (currentList != null) {
            if (currentList.equals(firstList)) {
                searchByTitle();
            } else if (currentList.equals(thirdList)) {
                searchTag(tagItem.getSortType(), tagItem.getSection());
            } else if (currentList.equals(secondList)) {
                searchByAuthor();
            } else if (currentList.equals(indexList)) {
                searchKeyword(lastKeyword);
            }
        }
    }

    /**
     * Reads the tag strings from the database and adds any new ones; notifyDataSetChanged is
     * called once, and only if some row was added.
     */
    public final void refreshTagList() {
        boolean dataModified = false;
        ArrayList<String> tags = databaseManager.getTagList();
        if (tags != null) {
            Iterator<String> iterator = tags.iterator();
            //数据変更フラグ
            while (iterator.hasNext()) {
                String str = iterator.next();
                TagSearchItem item = new TagSearchItem(str);
                //标签追加：タグが追加されたの時は true 、追加できなかった場合は false
                dataModified |= searchByAdapter.addTag(item);
            }
            if (dataModified) {
                // 项目が追加された場合のみデータ変更通知
                searchByAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts only to the last page of a contents list response with request type 0, so a paged
     * download refreshes the lists once at its end.
     */
    public final Observer contentsObserver = new Observer() {
        @Override
        public void update(Observable o, Object data) {
            ObserverNotificationInfo notificationInfo
                    = (ObserverNotificationInfo) data;
            switch (notificationInfo.observerType) {
                case CONTENTS_LIST_RECEIVED_OBSERVER: {
                    ObserverNotificationInfo.ContentsListReceivedInfo contentsListReceivedInfo
                            = notificationInfo.contentsListReceivedInfo;
                    if (!contentsListReceivedInfo.hasMore && contentsListReceivedInfo.requestType == 0) {
                        refreshCurrentList();
                        refreshTagList();
                    }
                    break;
                }
            }
        }
    };

    //リソースからレイアウトを取得
    public SearchView(Context context) {
        super(context);
        initViews();
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    public void onPageShown() {
        showTopChild();
    }

    /**
     * The flag must be set before setText, because the text watcher fires during setText.
     */
    public static void resetSearchState(SearchView view) {
        view.suppressTextChange = true;
        view.searchEdit.setText("");
        view.cancelButton.setVisibility(View.GONE);
    }

    /**
     * Fills the parent, stacks children vertically and paints the screen background, so an added
     * result layout covers the content under it.
     */
    public final void setupLayout(LinearLayout layout) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(
                context.getResources().getColor(R.color.screenbackground));
    }

    /**
     * Called by both constructors; it starts the worker thread and builds the full view tree
     * before any manager is set.
     */
    public final void initViews() {
        mainHandler = new SearchMainHandler();
        // The worker runs at background and minimum Java priority so long contents scans do not
        // compete with the UI thread.
        HandlerThread thread = new HandlerThread("SearchSubThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        // HandlerThread.getLooper waits until the started thread has prepared its looper, so the
        // handler always gets a valid looper.
        subHandler = new SearchSubHandler(thread.getLooper());

        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(
                context.getResources().getColor(R.color.screenbackground));
        // inflaterを作成する
        inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // メインviewを作成する
        mainLayout = (LinearLayout)inflater.inflate(R.layout.search_view_layout, null);
        addView(mainLayout);

        defaultLayout = (LinearLayout)inflater.inflate(R.layout.search_default_layout, null);
        // The category screen is the first content view; handleBackPress returns to it when title,
        // author or tag results are closed.
        contentView = defaultLayout;

        searchEdit = (EditText) defaultLayout.findViewById(R.id.search_edit_text);
        cancelButton = (Button) defaultLayout.findViewById(R.id.search_cancel_button);
        categoryFrame = (FrameLayout) defaultLayout.findViewById(R.id.search_category_frame);
        listSearchLayout = (LinearLayout) defaultLayout.findViewById(R.id.search_list_search_linear);

        listView = (ListView)inflater.inflate(R.layout.search_list, null);
        titleText = (TextView) mainLayout.findViewById(R.id.search_list_title);
        searchFrame = (FrameLayout) mainLayout.findViewById(R.id.search_frame);

        firstLayout = new LinearLayout(context);
        setupLayout(firstLayout);
        secondLayout = new LinearLayout(context);
        setupLayout(secondLayout);
        resultLayout = new LinearLayout(context);
        setupLayout(resultLayout);

        firstList = (ListView) inflater.inflate(R.layout.search_list, null);
        secondList = (ListView) inflater.inflate(R.layout.search_list, null);
        thirdList = (ListView) inflater.inflate(R.layout.search_list, null);
        indexList = (ListView) inflater.inflate(R.layout.search_list, null);
        defaultIndexText = (TextView) mainLayout.findViewById(R.id.search_default_list_index);
        categoryIndexText = (TextView) defaultLayout.findViewById(R.id.search_category_index_text);
        progressBar = (CustomProgressBarLayout) mainLayout.findViewById(R.id.search_progress_bar);

        // The tag rows are added later by refreshTagList, once setManager provides the database
        // manager.
        searchByAdapter = new SearchByListAdapter(searchCategoryTitles);
        listView.setAdapter(searchByAdapter);

        listView.setOnItemClickListener(categoryClickListener);
        listSearchLayout.addView(listView);
        searchFrame.addView(defaultLayout);

        searchEdit.addTextChangedListener(textWatcher);
        searchEdit.setOnTouchListener(touchListener);
        searchEdit.setOnFocusChangeListener(focusListener);

        // Starts without focus, so the keyboard does not open when the screen appears.
        searchEdit.clearFocus();
    }

    /**
     * Takes keyword results out of categoryFrame and empties resultLayout so indexList is free to
     * be added again.
     */
    private void clearResultView() {
        categoryFrame.removeView(resultLayout);
        resultLayout.removeAllViews();
        categoryIndexText.setVisibility(View.GONE);
    }

    /**
     * Each result set gets a new adapter; the old one is asked to clear its covers first.
     */
    public final void setupCategoryList(ArrayList<IndexContentsItem> result, ListView categoryList) {
        if (categoryAdapter != null) {
            categoryAdapter.clearCovers();
            categoryAdapter = null;
        }
        categoryAdapter = new SearchCategoryListAdapter(result);
        categoryList.setAdapter(categoryAdapter);
        categoryList.setOnItemClickListener(resultClickListener);
        categoryList.setDividerHeight(1);
        categoryList.setEnabled(true);
        categoryList.setOnScrollListener(scrollListener);
    }

    /**
     * Shows the index label of the first visible row in a semi-transparent overlay while a result
     * list scrolls.
     */
    public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // Acts only when the scrolled list uses the current result adapter and results are
            // shown; "no results" lists use another adapter.
            if (view.getAdapter() == categoryAdapter && searchActive) {
                IndexContentsItem item = (IndexContentsItem)
                        categoryAdapter.getItem(firstVisibleItem);
                // Title and author lists use the overlay in mainLayout, and the keyword list uses
                // the one above categoryFrame; tag lists get no overlay.
                if (view.equals(firstList) || view.equals(secondList)) {
                    TextView textView = defaultIndexText;
                    String title = IndexContentsItem.getLabel(item);
                    textView.setVisibility(View.VISIBLE);
                    textView.bringToFront();
                    textView.setText(title);
                    // Alpha 150 of 255 leaves the overlay background a little over half opaque, so
                    // rows show through.
                    textView.getBackground().setAlpha(150);
                } else if (view.equals(indexList)) {
                    TextView textView = categoryIndexText;
                    String title = IndexContentsItem.getLabel(item);
                    textView.setVisibility(View.VISIBLE);
                    textView.bringToFront();
                    textView.setText(title);
                    textView.getBackground().setAlpha(150);
                }
            }
        }
    };

    /**
     * Hides the screen that slid out once the slide ends, but only if a result layout is still
     * attached.
     */
    public final Animation.AnimationListener slideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (resultView != null && resultView.getParent() != null) {
                currentView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * 検索結果一覧を表示します。
     * doAnimateがtrueの場合は、結果一覧を右からスライドさせて表示します。
     */
    public final void showResult(SearchType type, String title, ArrayList<IndexContentsItem> result,
                            ListView categoryList, LinearLayout layout, boolean doAnimate) {

        if (result == null || result.isEmpty()) {
            // "検索結果がありません"を表示する
            StoreUtils.setSingleItemAdapter(context, categoryList, context.getString(R.string.search_result_none));
        } else {
            // 结果表示
            setupCategoryList(result, categoryList);
        }

        // A view can have only one parent, so the list and its layout are detached from where they
        // were before being added again.
        ViewParent listParent = categoryList.getParent();
        if (listParent != null) {
            ((ViewGroup) listParent).removeView(categoryList);
        }
        ViewParent layoutPparent = layout.getParent();
        if (layoutPparent != null) {
            ((ViewGroup) layoutPparent).removeView(layout);
        }

        // If a result or child page is already showing, it is closed first, so results never stack
        // on top of each other.
        if (isBusy()) {
            handleBackPress();
        }
        // Taken before the layout is added; a width of 0, before the first layout pass, makes both
        // slides stand still.
        int width = getWidth();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        layout.addView(categoryList, params);
        resultView = layout;
        contentFrame = searchFrame;
        contentFrame.addView(layout);
        // The category screen is always the back target for these lists.
        currentView = defaultLayout;
        if (doAnimate) {
            // The results slide in from the right edge while the category screen slides out to the
            // left over the same 300 ms.
            Animation slideR = new TranslateAnimation(width, 0, 0, 0);
            slideR.setAnimationListener(null);
            slideR.setDuration(300);
            layout.startAnimation(slideR);

            Animation slideL = new TranslateAnimation(0, (-1) * width, 0, 0);
            slideL.setAnimationListener(slideListener);
            slideL.setDuration(300);
            currentView.startAnimation(slideL);
        }
        // currentList tells SHOW_RESULT whether to animate and tells refreshCurrentList which
        // search to run again.
        currentList = categoryList;
        contentView = layout;

        categoryList.bringToFront();
        searchActive = true;
        //検索結果の更新
        titleText.setText(title);
        progressBar.fadeOut();
    }

    /**
     * Requests are never dropped on the calling thread; the worker decides whether a running scan
     * gives way to this one.
     */
    public final void searchKeyword(String keyword) {
        progressBar.fadeIn();
        lastKeyword = keyword;

        DoSearchRequestInfo info = new DoSearchRequestInfo(keyword, null, null, searchListener);
        subHandler.sendRequest(SearchSubHandler.SEARCH_WITH_KEY, info, 0);
    }

    /**
     * Sort type "01" gives the sort-code tag search ordered by BY_DIGIT_DESC; any other sort type
     * gives the title tag search with the index comparator.
     */
    public final void searchTag(String sortType, String section) {
        DoSearchRequestInfo info;

        // 項目の検索時
        if (sortType.equals("01")) {
            info = new DoSearchRequestInfo(
                    null, SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE, IndexContentsItem.BY_DIGIT_DESC, searchListener);
        } else {
            info = new DoSearchRequestInfo(
                    null, SearchType.SEARCH_LIST_ITEMS_BY_TITLE, StoreUtils.getIndexComparator(SearchType.SEARCH_LIST_ITEMS_BY_TITLE), searchListener);
        }
        subHandler.sendRequest(SearchSubHandler.SEARCH_ALL, info, 0);
    }

    /**
     * Lists every visible title, sorted by the TITLE index comparator, with index headers.
     */
    public final void searchByTitle() {
        DoSearchRequestInfo info = new DoSearchRequestInfo(null, SearchType.TITLE, StoreUtils.getIndexComparator(SearchType.TITLE), searchListener);
        subHandler.sendRequest(SearchSubHandler.SEARCH_ALL, info, 0);
    }

    /**
     * Lists every visible author name, one row per name part, with repeated names removed after
     * sorting.
     */
    public final void searchByAuthor() {
        DoSearchRequestInfo info = new DoSearchRequestInfo(null, SearchType.AUTHOR, StoreUtils.getIndexComparator(SearchType.AUTHOR), searchListener);
        subHandler.sendRequest(SearchSubHandler.SEARCH_ALL, info, 0);
    }

    /**
     * True while a child page can be popped or a result list is shown; showResult uses it to clear
     * the screen first.
     */
    @Override
    public boolean isBusy() {
        return canPopChild() ||searchActive;
    }

    /**
     * Set when results are shown and cleared when they are closed; the scroll overlay and isBusy
     * read it.
     */
    public boolean searchActive = false;
    @Override
    public boolean handleBackPress() {
        // Child pages such as detail or author lists are closed before any result list.
        if (super.handleBackPress()) {
            return true;
        }

        // 検索結果を表示中であれば、表示前の画面に戻す
        if (!detached && contentFrame != null && contentView != null) {
            // Removing the shown layout and emptying it frees the list views it held, so later
            // searches can add them again.
            contentFrame.removeView(contentView);
            ((ViewGroup)contentView).removeAllViews();

            if (currentList != null && currentList.getAdapter() instanceof SearchCategoryListAdapter) {
                ( (SearchCategoryListAdapter) currentList.getAdapter()).clearCovers();
            }

            // Clearing contentFrame makes the next back press fall through and return false, since
            // there is nothing left to close.
            contentView = currentView;
            currentList = null;
            contentFrame = null;
            if (currentView.equals(defaultLayout)) {
                titleText.setText(context.getText(R.string.store_toolbar_search));

            } else if (currentView.equals(listSearchLayout)) {
                // Going back from keyword results clears the box without starting a search and
                // removes the results from categoryFrame.
                suppressTextChange = true;
                searchEdit.setText("");

                cancelButton.setVisibility(View.GONE);

                // キーワード検索結果画面を削除する
                categoryFrame.removeView(resultLayout);
                resultLayout.removeAllViews();
                categoryIndexText.setVisibility(View.GONE);
            }
            contentView.setVisibility(View.VISIBLE);

            if (defaultIndexText != null) {
                defaultIndexText.setVisibility(View.GONE);
            }
            if(categoryIndexText != null) {
                // Marks a running keyword scan as stale, so it gives up at its next check instead
                // of showing results over the restored screen.
                if (subHandler.searching) {
                    subHandler.resultPending = true;
                }
                categoryIndexText.setVisibility(View.GONE);
            }
            searchActive = false;
            progressBar.fadeOut();
            return true;
        }

        return false;
    }

    /**
     * Pausing and resuming are passed on to the top child page kept by the base class.
     */
    @Override
    public void onPause() {
        hideTopChild();
    }

    @Override
    public void onResume() {
        resumeTopChild();
    }


}
