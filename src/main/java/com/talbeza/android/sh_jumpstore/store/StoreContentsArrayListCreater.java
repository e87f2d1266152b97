/*
 * Builds the indexed content lists that store sections display, on one low-priority background
 * thread. Callers queue a request through createContentsList or enqueueCreateRequest. The worker
 * takes requests in order and runs each one against the purchase manager's contents list. It
 * collects items by search, tag group, child or sequel rules, sorts them if a comparator is given,
 * turns them into header and row entries with fillContentIds, and passes those to the request's
 * listener. The lock field guards creation and replacement of the worker, and the worker's own
 * monitor guards its request queue; after stopThread, the next enqueue starts a fresh worker.
 */
package com.talbeza.android.sh_jumpstore.store;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.util.Pair;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.util.SearchUtils;
import com.talbeza.android.sh_jumpstore.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * セクション表示用のコンテンツ一覧を作成するクラス
 */

public class StoreContentsArrayListCreater {
    /**
     * Source of the contents list: each request is built inside its runOnContentsList callback.
     */
    public final MGPurchaseContentsManager purchaseManager;
    /**
     * The current worker, or null when none is running; it is created and replaced only while
     * holding lock.
     */
    public CreateContentsArrayThread thread;
    public final Object lock = new Object();
    public final Context context;

    /**
     * Called on the worker thread, once for each processed request that has a listener;
     * requestParam is the same object stored in the request, so callers can match a result to what
     * they asked for.
     */
    public interface ContentsListCreatedListener{
        void onContentsListCreated(final ListCreateType createType, final Object requestParam, final List<StoreListViewAdapter.ContentIdWithIndex> full_list);
    }

    public enum ListCreateType{
        NONE,
        SEARCH,
        TAGGROUP,
        TAGGROUP_WITH_BULK_BUYING,
        SUB_CONTENTS,
        TITLE,
        AUTHOR,
        NOTIFIED_SEQUEL_CONTENTS,
        ALL_SEQUEL_CONTENTS,
        NEWLY_TITLES,
        SERIES,
        TAG_SEARCH_ITEM,
        SERIAL_ID,
        RECOMMEND,
    }

    /******************************************************************************************
     * リスト作成要求の情報を保持するクラス
     ******************************************************************************************/
    private static class CreateContentsReqInfo {
        /**
         * The type of requestParam depends on this value: Pair<Integer,String> for SEARCH,
         * Pair<TagGroupType,String> for grouped types, a content ID String for SUB_CONTENTS, an ID
         * list for NOTIFIED_SEQUEL_CONTENTS, and null for NONE and ALL_SEQUEL_CONTENTS. The worker
         * casts it back by the same rule.
         */
        public final ListCreateType createType;
        public final Object requestParam;
        public final Comparator<MGOnlineContentsListItem> comparator;
        public final ContentsListCreatedListener listener;
        public final String sessionKey;

        public CreateContentsReqInfo(ListCreateType createType, Object param, Comparator<MGOnlineContentsListItem> sortComparator, ContentsListCreatedListener listener, String sessionKey) {
            this.createType = createType;
            this.requestParam = param;
            this.comparator = sortComparator;
            this.listener = listener;
            this.sessionKey = sessionKey;
        }

        public ListCreateType getCreateType() {
            return this.createType;
        }
    }
    /******************************************************************************************/

    // ここのインターフェースはpackage privateにして外部でのusageが
    // できないようにしている
    interface ContentsArrayListCreateInterface {
        /**
         * Implementations are listed in StoreConfig.contentsArrayListCreaters, and containedSearch
         * runs the first one whose item matches.
         */
        StoreConfig.ListCreateItem getListCreateItem();

        void createList(String searchStr,
                        Collection<MGOnlineContentsListItem> contentsList,
                        ArrayList<MGOnlineContentsListItem> result,
                        SeriesAuthorListView.SearchWay searchWay);
    }

    /**
     * These four types carry a Pair of tag group type and code, and the worker builds them through
     * containedSearch rather than a dedicated method.
     */
    public final boolean isGroupedType(final ListCreateType listCreateType) {
        return (listCreateType == ListCreateType.TAGGROUP
                || listCreateType == ListCreateType.TAGGROUP_WITH_BULK_BUYING
                || listCreateType == ListCreateType.TITLE
                || listCreateType == ListCreateType.AUTHOR);
    }

    /**
     * Filters contentsList with the creater registered for listCreateItem, using CONTAINED_SEARCH
     * matching. result is always cleared first, so a null searchStr, an empty list or no matching
     * creater leaves it empty.
     */
    public final void containedSearch(StoreConfig.ListCreateItem listCreateItem, String searchStr, Collection<MGOnlineContentsListItem> contentsList, ArrayList<MGOnlineContentsListItem> result) {
        SeriesAuthorListView.SearchWay searchWay = SeriesAuthorListView.SearchWay.CONTAINED_SEARCH;
        result.clear();
        if (searchStr == null || contentsList.size() == 0) {
            return;
        }
        for (ContentsArrayListCreateInterface creater : StoreConfig.contentsArrayListCreaters) {
            if (creater.getListCreateItem() != listCreateItem) {
                continue;
            }
            // contentsList から表示状態のコンテンツのみ抽出
            ArrayList<MGOnlineContentsListItem> showContentsList = new ArrayList<>();
            // Hidden items are dropped before delegating, so creaters never see them.
            for (MGOnlineContentsListItem item : contentsList) {
                if (!item.isHidden()) {
                    showContentsList.add(item);
                }
            }
            creater.createList(searchStr, showContentsList, result, searchWay);
            // Only the first creater whose item matches runs.
            break;
        }
    }

    // 検索フラグには全ての検索対象(15)を指定する
    public void createContentsList(ListCreateType listCreateType, String listCreateParam, SLIM_CONFIG.TagGroupType tagGroupType, String taggroup_code, ArrayList<String> sequelList, Comparator<MGOnlineContentsListItem> sortComparator,
                                   final ContentsListCreatedListener listener, String sessionKey) {
        // 15 sets both the 0xc bits and the 3 bits, so both matching paths in searchByKeyword are
        // enabled.
        enqueueCreateRequest(listCreateType, 15, listCreateParam, tagGroupType, taggroup_code, sequelList, sortComparator, listener, sessionKey);
    }

    public StoreContentsArrayListCreater(final MGPurchaseContentsManager purchaseContentsManager, final Context context){
        this.purchaseManager = purchaseContentsManager;
        this.context = context;
    }

    public void enqueueCreateRequest(ListCreateType listCreateType, final int searchFlags, String listCreateParam, final SLIM_CONFIG.TagGroupType tagGroupType,
                                     final String taggroup_code, final ArrayList<String> sequelList, final Comparator<MGOnlineContentsListItem> sortComparator,
                                     final ContentsListCreatedListener listener, String sessionKey) {
        synchronized (lock) {
            // キューに新たな要求を追加し、必要なら作成スレッドを起動する
            boolean startNow = false;  // これから開始される新しいスレッドを作成したか
            // The worker is created lazily; after stopThread the field is null, so the next
            // request starts a new thread.
            if (thread == null) {
                startNow = true;
                thread = new CreateContentsArrayThread();
                thread.setPriority(Thread.MIN_PRIORITY);
            }
            CreateContentsReqInfo req = null;
            if (listCreateType == ListCreateType.SEARCH) {
                Pair<Integer, String> param = Pair.create(searchFlags, listCreateParam);
                req = new CreateContentsReqInfo(listCreateType, param, sortComparator, listener, sessionKey);
            } else if (isGroupedType(listCreateType)) {
                Pair<SLIM_CONFIG.TagGroupType, String> param = Pair.create(tagGroupType, taggroup_code);
                req = new CreateContentsReqInfo(listCreateType, param, sortComparator, listener, sessionKey);
            } else if (listCreateType == ListCreateType.SUB_CONTENTS) {
                // No comparator is passed, so children keep the order of the parent's tags.
                req = new CreateContentsReqInfo(listCreateType, taggroup_code, null, listener, sessionKey);
            } else if (listCreateType == ListCreateType.NOTIFIED_SEQUEL_CONTENTS) {
                req = new CreateContentsReqInfo(listCreateType, sequelList, sortComparator, listener, sessionKey);
            } else if (listCreateType == ListCreateType.NONE || listCreateType == ListCreateType.ALL_SEQUEL_CONTENTS) {
                req = new CreateContentsReqInfo(listCreateType, null, sortComparator, listener, sessionKey);
            }

            // The request is queued before start and both happen under lock, so run finds it at
            // once and stopThread cannot interleave.
            thread.addRequest(req);
            if (startNow) {
                thread.start();
            }
        }
    }

    // 作成スレッドを停止し、実行中であれば少しだけ終了を待つ
    public void stopThread() {
        synchronized (lock) {
            if (this.thread == null) {
                return;
            }
            CreateContentsArrayThread oldThread = this.thread;
            // The field is cleared before signalling, so an enqueue that follows builds a new
            // worker instead of queueing on the stopping one.
            this.thread = null;
            oldThread.signalStop();
            // join is skipped when called from the worker itself, which would wait on itself, and
            // when the thread never started or has already ended; 200 ms bounds how long the
            // caller waits.
            if (oldThread != Thread.currentThread() && oldThread.getState() != Thread.State.NEW
                    && oldThread.getState() != Thread.State.TERMINATED) {
                try {
                    oldThread.join(200L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends the visible children of the item whose ID is contents_id, treating that parent's
     * tags as the child IDs; nothing is added if the parent is absent.
     */
    public final void addSubContents(final String contents_id, final Collection<MGOnlineContentsListItem> currentRequestList, final ArrayList<MGOnlineContentsListItem> contentList) {
        // 親コンテンツを取り出す
        MGOnlineContentsListItem parentItem = null;
        for(MGOnlineContentsListItem item : currentRequestList)
        {
            if(item.contentsId.equals(contents_id)) {
                parentItem = item;
                break;
            }
        }
        if(parentItem == null) {
            return;
        }

        // 子コンテンツのIDリストを取得しMapに出し入れする
        ArrayList<String> childCids = new ArrayList<>(Arrays.asList(parentItem.getTags()));
        HashMap<String, MGOnlineContentsListItem> childItemCids = new HashMap<>();
        for (MGOnlineContentsListItem item : currentRequestList) {
            if (item.isHidden()) {
                continue;
            }
            if (childCids.contains(item.contentsId)) {
                childItemCids.put(item.contentsId, item);
            }
        }

        // 子コンテンツをIDリストの順に取り出す
        for (String cid : childCids) {
            MGOnlineContentsListItem item = childItemCids.get(cid);
            if (item != null) {
                contentList.add(item);
            }
        }
    }

    /**
     * Resolves each ID through MGContentsManager.findItem, drops unknown IDs, and passes the found
     * items through the sequel filter below.
     */
    public final void addSequelContents(ArrayList<String> itemList, ArrayList<MGOnlineContentsListItem> result) {
        if (itemList == null || itemList.isEmpty()) {
            return;
        }

        ArrayList<MGOnlineContentsListItem> serialList = new ArrayList<>();
        for (String id : itemList) {
            MGOnlineContentsListItem item = MGContentsManager.findItem(id);
            if (item == null) {
                continue;
            }
            serialList.add(item);
        }
        addItemsWithLinkedSequel(serialList, result);
    }

    // isFreeSafe でないコンテンツのうち、isFreeSafe な続編IDを持つものを追加する
    public final void addItemsWithLinkedSequel(final Collection<MGOnlineContentsListItem> srcList, final ArrayList<MGOnlineContentsListItem> result) {
        for (MGOnlineContentsListItem item : srcList) {
            if (item.isFreeSafe()) {
                continue;
            }
            String[] extraTags = item.getPreviousContentIds();
            if (extraTags == null) {
                continue;
            }
            for (String id : extraTags) {
                MGOnlineContentsListItem extraItem = MGContentsManager.findItem(id);
                if (extraItem != null && extraItem.isFreeSafe()) {
                    result.add(item);
                    // The break adds the item at most once, even when several of its previous IDs
                    // qualify.
                    break;
                }
            }
        }
    }

    private final class CreateContentsArrayThread extends Thread {
        /**
         * Volatile because run reads it without holding the monitor.
         */
        public volatile boolean terminated;
        /**
         * A FIFO queue guarded by this thread's monitor; the head stays in the list while it is
         * processed, so addRequest also treats the running request as a duplicate.
         */
        public final ArrayList<CreateContentsReqInfo> requests = new ArrayList<>();

        public CreateContentsArrayThread() {}

        @Override
        public void start() {
            // Reset before starting so the new thread does not begin in the stopped state.
            this.terminated = false;
            super.start();
        }

        public final synchronized void signalStop() {
            this.terminated = true;
            // Wakes takeNextRequest if it is blocked on an empty queue.
            this.notifyAll();
        }

        /**
         * Returns the head without removing it, blocking while the queue is empty; it returns null
         * once stopped, and an interrupt only loops back to waiting.
         */
        public final synchronized CreateContentsReqInfo takeNextRequest() {
            if (terminated) {
                return null;
            }
            while (requests.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                if (terminated) {
                    return null;
                }
            }
            return requests.get(0);
        }

        @Override
        public void run() {
            while (true) {
                final CreateContentsReqInfo request = takeNextRequest();
                // Testing the flag rather than a null result also catches a stop signalled after a
                // request was taken, so that request is dropped unprocessed.
                if (terminated) {
                    clearRequests();
                    return;
                }
                // purchaseContentsListに対して処理を実施する
                MGContentsManager.ContentsListOperationRunner customOperationRunner = new MGContentsManager.ContentsListOperationRunner() {
                    @Override
                    public int run(final List<MGOnlineContentsListItem> currentRequestList) {
                        ArrayList<MGOnlineContentsListItem> contentList = new ArrayList<>();
                        // The tag group type is mapped to a ListCreateItem through
                        // StoreConfig.tagGroupToListCreateItems. If there is no mapping, run
                        // returns -1 without notifying the listener.
                        if (isGroupedType(request.createType)) {
                            Pair<SLIM_CONFIG.TagGroupType,String> tagGroup = (Pair<SLIM_CONFIG.TagGroupType, String>) request.requestParam;
                            SLIM_CONFIG.TagGroupType tagGroupType = (SLIM_CONFIG.TagGroupType)tagGroup.first;
                            String searchStr =  (String)tagGroup.second;

                            StoreConfig.ListCreateItem listCreateItem = StoreConfig.ListCreateItem.NONE;
                            // The first mapping for the tag group type wins.
                            for (Pair<SLIM_CONFIG.TagGroupType, StoreConfig.ListCreateItem> item : StoreConfig.tagGroupToListCreateItems) {
                                if (item.first == tagGroupType) {
                                    listCreateItem = item.second;
                                    break;
                                }
                            }
                            if (listCreateItem == StoreConfig.ListCreateItem.NONE) {
                                LogHelper.logError("StoreContentsArrayListCreater::CreateContentsArrayThread run() error end illegal param TagGroupType=", tagGroupType, "PUBLIS");
                                return -1;
                            }
                            // Receives the full list; containedSearch drops hidden items itself.
                            containedSearch(listCreateItem, searchStr, currentRequestList, contentList);
                        } else if (request.createType == ListCreateType.SEARCH) {
                            Pair<Integer, String> param = (Pair<Integer, String>) request.requestParam;
                            searchByKeyword(param.first, param.second, currentRequestList, contentList);
                        } else if (request.createType == ListCreateType.SUB_CONTENTS) {
                            String contents_id = (String) request.requestParam;
                            addSubContents(contents_id, currentRequestList, contentList);
                        } else if (request.createType == ListCreateType.NOTIFIED_SEQUEL_CONTENTS) {
                            ArrayList<String> sequel_id_list = (ArrayList<String>) request.requestParam;
                            addSequelContents(sequel_id_list, contentList);
                        } else if (request.createType == ListCreateType.ALL_SEQUEL_CONTENTS) {
                            addItemsWithLinkedSequel(currentRequestList, contentList);
                        }
                        // TITLE and AUTHOR headers depend on neighbouring items, so the order set
                        // here decides where headers appear.
                        if (request.comparator != null) {
                            // 作成されたリストをソートする
                            Collections.sort(contentList, request.comparator);
                        }

                        if (request.listener != null) {
                            // For NONE no builder runs, so contentList stays empty and the
                            // listener gets whatever fillContentIds makes of it.
                            final ArrayList<StoreListViewAdapter.ContentIdWithIndex> full_list = new ArrayList<>(); // 生成した全リストを保持

                            // 作成したコンテンツリストからインデックス付きのリストを作成する
                            fillContentIds(request.createType, request.sessionKey, contentList, full_list);
                            // リスナーに通知する
                            request.listener.onContentsListCreated(request.getCreateType(), request.requestParam, full_list);
                        }
                        return 0;
                    }
                };

                // run runs against the purchase manager's contents list. The listener is called
                // from inside run, on this worker thread, not on the UI thread.
                purchaseManager.runOnContentsList(customOperationRunner);
                // Removed only after processing, so a duplicate enqueued while it ran was already
                // dropped.
                removeRequest(request);
            }
        }

        public final synchronized void addRequest(final CreateContentsReqInfo request) {
            if (terminated) {
                return;
            }
            if (!requests.isEmpty()) {
                for (CreateContentsReqInfo existingRequest : requests) {
                    // Same type plus equal, non-null params count as a duplicate; Pair compares
                    // both elements. A second SEARCH Pair(15,"abc") is dropped, while null-param
                    // requests such as ALL_SEQUEL_CONTENTS are always queued.
                    if (existingRequest.createType == request.createType && existingRequest.requestParam != null && request.requestParam != null && existingRequest.requestParam.equals(request.requestParam)) {
                        // request引数と同じリクエストが既にある場合には、リストに追加せずに終了する
                        return;
                    }
                }
            }
            requests.add(request);
            // Wakes the worker if it is waiting in takeNextRequest.
            notifyAll();
        }

        public final synchronized void removeRequest(CreateContentsReqInfo request) {
            requests.remove(request);
        }

        public final synchronized void clearRequests() {
            requests.clear();
        }

        /**
         * Converts contentItems into header entries (flag true) and row entries (flag false);
         * title receives the request's sessionKey.
         */
        public final void fillContentIds(final ListCreateType create_type, final String title, final ArrayList<MGOnlineContentsListItem> contentItems, final ArrayList<StoreListViewAdapter.ContentIdWithIndex> full_list) {
            switch (create_type) {
                case SEARCH:
                case SUB_CONTENTS: {
                    // One header labelled with title, then a plain row for each item.
                    full_list.add(new StoreListViewAdapter.ContentIdWithIndex(true, title, null, null));
                    addAllContentIds(contentItems, full_list);
                    break;
                }
                case TAGGROUP:
                case NOTIFIED_SEQUEL_CONTENTS:
                case ALL_SEQUEL_CONTENTS: {
                    addAllContentIds(contentItems, full_list);
                    break;
                }
                case TAGGROUP_WITH_BULK_BUYING: {
                    // Bulk-buying items come first under a resource-string header, then the rest
                    // under title. For example, 2 bulk and 3 other items give header, 2 rows,
                    // header, 3 rows, which is 7 entries; an empty group gets no header.
                    ArrayList<StoreListViewAdapter.ContentIdWithIndex> bulk_list = new ArrayList<>();
                    ArrayList<StoreListViewAdapter.ContentIdWithIndex> non_bulk_list = new ArrayList<>();
                    for (MGOnlineContentsListItem item : contentItems) {
                        if (item.getContentsType().equals(MGOnlineContentsListItem.ContentsType.bulk_buying)) {
                            bulk_list.add(new StoreListViewAdapter.ContentIdWithIndex(false, null, null, item.getContentsId()));
                        } else {
                            non_bulk_list.add(new StoreListViewAdapter.ContentIdWithIndex(false, null, null, item.getContentsId()));
                        }
                    }
                    if (!bulk_list.isEmpty()) {
                        bulk_list.add(0, new StoreListViewAdapter.ContentIdWithIndex(true, context.getResources().getString(R.string.bulk_buying), null, null));
                    }
                    if (!non_bulk_list.isEmpty()) {
                        non_bulk_list.add(0, new StoreListViewAdapter.ContentIdWithIndex(true, title, null, null));
                    }
                    bulk_list.addAll(non_bulk_list);
                    full_list.addAll(bulk_list);
                    break;
                }
                case TITLE: {
                    String title_kana = null;
                    String last_title_kana = null;
                    for (MGOnlineContentsListItem item : contentItems) {
                        title_kana = item.getTitleKana();
                        // Items without a reading are added without a header and do not update
                        // last_title_kana, so they do not split a run.
                        if (title_kana == null || title_kana.isEmpty()) {
                            // 読みが無いコンテンツはインデックスなしで追加する
                            full_list.add(new StoreListViewAdapter.ContentIdWithIndex(false, null, null, item.contentsId));
                            continue;
                        }
                        String splitKana = new String(String.valueOf(title_kana.charAt(0))); // 先頭文字のみ取り出す
                        String index_string = StringUtils.getKanaIndexChar(splitKana);
                        // A header is emitted for the first indexed item and whenever the index
                        // character changes: indexes A, A, B give header A, row, row, header B,
                        // row. After the first item, a null index never adds a header.
                        if (last_title_kana == null || (index_string != null && !index_string.equals(last_title_kana)) ) {
                            full_list.add(new StoreListViewAdapter.ContentIdWithIndex(true, index_string, null, item.contentsId));
                        }
                        full_list.add(new StoreListViewAdapter.ContentIdWithIndex(false, index_string, null, item.contentsId));
                        last_title_kana = index_string;
                    }
                    break;
                }
                case AUTHOR: {
                    // Each item gets one entry per "/"-separated subtitle part, paired with the
                    // author part at the same position.
                    ArrayList<StoreListViewAdapter.ContentIdWithIndex> sortList = new ArrayList<>();
                    for (MGOnlineContentsListItem item : contentItems) {
                        if (item.getSubtitle() == null || item.getAuthorName() == null) {
                            sortList.add(new StoreListViewAdapter.ContentIdWithIndex(false, null, null, item.contentsId));
                        } else {
                            String[] subtitleArr = item.getSubtitle().split("/");
                            String[] authorNameArr = item.getAuthorName().split("/");
                            for (int i = 0; i < subtitleArr.length; i++) {
                                // For subtitle "S1/S2" and author "X", this gives entries (X, S1)
                                // and (null, S2), because the author array is shorter.
                                sortList.add(new StoreListViewAdapter.ContentIdWithIndex(false, i < authorNameArr.length ? authorNameArr[i] : null, subtitleArr[i], item.contentsId));
                            }
                        }
                    }
                    java.util.Collections.sort(sortList, StoreUtils.contentIdComparator);

                    // ソートされたコンテンツIDを元に著者インデクス、副題インデクスを付与したリストを作成する
                    String index_name = null;
                    String index_subtitle = null;
                    String index_authorName = null;
                    for (StoreListViewAdapter.ContentIdWithIndex item : sortList) {
                        index_name = item.getLabel();
                        if (index_name == null || index_name.length() == 0 ) {
                            // 著者名の読みが無いとき
                            index_name = " ";
                        }
                        String splitKana = new String(String.valueOf(index_name.charAt(0))); // 先頭文字のみ取り出す
                        String index_string = StringUtils.getKanaIndexChar(splitKana);
                        // An author header is added when the index character differs from the
                        // previous entry's.
                        if (index_authorName == null || !index_string.equals(index_authorName) ) {
                            full_list.add(new StoreListViewAdapter.ContentIdWithIndex(true, index_string, null, item.getContentId()));
                        }

                        // 副題インデクス
                        String subtitle = item.getSortKey();
                        // A subtitle header is added when the subtitle changes; every entry also
                        // gets a row labelled with its subtitle.
                        if (index_subtitle == null || (subtitle != null && !subtitle.equals(index_subtitle)) ) {
                            full_list.add(new StoreListViewAdapter.ContentIdWithIndex(true, subtitle, null, item.getContentId()));
                        }
                        full_list.add(new StoreListViewAdapter.ContentIdWithIndex(false, subtitle, null, item.getContentId()));
                        index_subtitle = subtitle;
                        index_authorName = index_string;
                    }
                    break;
                }
                default:
                    // Other types, such as NONE, log here and leave full_list empty; the listener
                    // is still called.
                    LogHelper.logError("StoreContentsArrayListCreater:createContentsArrayListWithIndex invalid ListCreateType! create_type = ", create_type, "PUBLIS");
                    break;
            }
        }

        // 指定されたcontentItemsのコンテンツを全てfull_listに追加する
        public final void addAllContentIds(final ArrayList<MGOnlineContentsListItem> contentItems, final ArrayList<StoreListViewAdapter.ContentIdWithIndex> full_list) {
            for(MGOnlineContentsListItem item : contentItems) {
                // Plain rows with no label or index.
                full_list.add(new StoreListViewAdapter.ContentIdWithIndex(false,  null, null, item.getContentsId()));
            }
        }

        /**
         * Collects the visible, marked items that match any "/"-separated word. contains checks
         * keep each item once, in the order of its first match, so the result is the union over
         * all words.
         */
        public final void searchByKeyword(final int searchFlag, final String searchString, final Collection<MGOnlineContentsListItem> currentRequestList, final ArrayList<MGOnlineContentsListItem> contentList) {
            String[] searchStringArr = searchString.split("/"); // "/"区切りで検索ワードに分割
            contentList.clear();                        // 結果リストを初期化
            if (searchStringArr == null) {
                return;
            }
            for (String word : searchStringArr) {
                if (word.isEmpty()) {
                    // An empty word, such as the middle of "a//b", ends the search; items matched
                    // by earlier words stay in contentList.
                    return;
                }

                // 0xc のビットは matchesSearch で、3 のビットは各項目の部分一致で判定する
                int bookMask = searchFlag & 0xc;
                int otherMask = searchFlag & 3;
                for (MGOnlineContentsListItem item : currentRequestList) {
                    boolean found = false;
                    if (item.isHidden()) {
                        // 非表示コンテンツは検索対象から除外
                        continue;
                    } else if (!StoreUtils.isMarked(item)) {
                        continue;
                    }

                    // When the 0xc path matches, the field checks below are skipped.
                    if (bookMask != 0 && SearchUtils.matchesSearch(bookMask, word, item)) {
                        found = true;
                    } else if (otherMask != 0) {
                        boolean matchedAny = false;
                        if ((otherMask & 1) != 0) {
                            matchedAny = SearchUtils.subtitleContains(item, word);
                        }
                        if (!matchedAny && (otherMask & 2) != 0) {
                            matchedAny = SearchUtils.titleContains(item, word);
                        }
                        if (!matchedAny && (otherMask & 4) != 0) {
                            matchedAny = SearchUtils.authorNameContains(item, word);
                        }
                        if (!matchedAny && (otherMask & 8) != 0) {
                            matchedAny = SearchUtils.titleKanaContains(item, word);
                        }
                        // A field match adds the item and skips the matchesSearch fallback below.
                        if (matchedAny) {
                            if (!contentList.contains(item)) {
                                contentList.add(item);
                            }
                            continue;
                        } else if (SearchUtils.matchesSearch(otherMask, word, item)) {
                            found = true;
                        }
                    }
                    if (found && !contentList.contains(item)) {
                        contentList.add(item);
                    }
                }
            }
        }
    }
}
