/*
 * Runs a server query for a content list on an AsyncTask and hands the result to the listener held
 * by the base class. A subclass supplies loadContentsList, which runs on the worker thread and may
 * use the sort clause, start offset and page limit stored here. The task then drops unavailable
 * items, and onPostExecute wraps what remains in an ItemBaseContentList. loadTask is the shared
 * state: startLoad creates a task only when the field is null, and both onPostExecute and
 * cancelLoad reset it, so a second load cannot start while one is still held. SortOrder and
 * joinSortOrders build the sort clause text that the constructors take.
 */
package com.talbeza.android.sh_jumpstore.store.screen;

import android.content.Context;
import android.os.AsyncTask;

import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;

import java.util.Iterator;
import java.util.List;

/**
 * サーバからコンテンツ一覧を検索して取得する処理を行うクラス．
 */
public abstract class ServerContentListLoader extends BaseContentListLoader {

    /**
     * Callbacks around the server request. Both are invoked from doInBackground, so they run on
     * the task's worker thread rather than the UI thread, and only when a listener has been set.
     */
    public interface ServerRequestListener {
        void onLoadStarted();
        void onLoadFinished();
    }

    /**
     * Wraps one server result for the listener. items is the same list object as the result's,
     * already filtered in place by the task; position is the start offset of the request;
     * totalCount is read from getTotalPages.
     */
    public static class ItemBaseContentList implements ContentList {
        public final MGContentsManager.LightContentsList contentsList;
        public final List<MGLightContentsListItem> items;
        public int position;
        public final int totalCount;

        public ItemBaseContentList(MGContentsManager.LightContentsList contentsList, int position) {
            this.contentsList = contentsList;
            this.items = this.contentsList.getItems();
            this.position = position;
            this.totalCount = this.contentsList.getTotalPages();
        }

        public List<MGLightContentsListItem> getItems() {
            return this.items;
        }

        public int getPosition() {
            return this.position;
        }

        public int getTotalCount() {
            return this.totalCount;
        }
    }

    /**
     * コンテンツ一覧をバックグラウンドで取得するタスク。
     */
    private class LightContentsListLoadTask extends AsyncTask<Void, Void, MGContentsManager.LightContentsList> {

        // スレッド開始時にスレッド優先度を下げる
        @Override
        public MGContentsManager.LightContentsList doInBackground(Void... unused) { // メインスレッド以外の別スレッド実行
            // タスク優先度を下げる
            Thread currentThread = Thread.currentThread(); // 実行中のスレッドを取得する
            currentThread.setPriority(Thread.MIN_PRIORITY); // スレッドの優先順位を最低にセットする
            if (requestListener != null) {
                requestListener.onLoadStarted();
            }
            // The subclass request runs here, between the two listener callbacks. onLoadFinished
            // fires even when the result is null, but it is skipped if loadContentsList throws.
            MGContentsManager.LightContentsList result = loadContentsList();
            if (requestListener != null) {
                requestListener.onLoadFinished();
            }
            // Items whose available flag (held in hasHistory) is false are dropped from the server
            // result in place, so the listener only ever sees available items; a null result is passed on unchanged.
            if (result != null) {
                Iterator<MGLightContentsListItem> ite = result.getItems().iterator();
                while (ite.hasNext()) {
                    if (!ite.next().hasHistory) {
                        // Removal goes through the iterator, which allows the list to change
                        // during the walk; removing through the list itself inside this loop would
                        // make the standard java.util lists throw ConcurrentModificationException
                        // on the next step.
                        ite.remove();
                    }
                }
            }
            return result;
        }

        // doInBackground完了後呼び出し
        @Override
        public void onPostExecute(MGContentsManager.LightContentsList result) {
            // A cancelled task delivers nothing and leaves loadTask alone, because cancelLoad has
            // already cleared it and a newer task may now be stored there.
            if (!isCancelled()) {
                // Clearing loadTask before notifying lets the listener call startLoad from its
                // callback and actually get a new task.
                loadTask = null;
                if (result != null) {
                    // Position is the loader's startOffset; for example, a loader built with
                    // offset 40 reports position 40 for this page.
                    ItemBaseContentList contentList = new ItemBaseContentList(result, startOffset);
                    listener.onContentListLoaded(contentList);
                } else {
                    // A null from loadContentsList is passed on as a null list, not an empty one,
                    // so the listener can tell it apart from a result whose items were all
                    // filtered out.
                    listener.onContentListLoaded(null);
                }
            }
        }

        @Override
        public void onCancelled() {
        }
    }

    public static class SortOrder {
        public enum SortKey {
            NAME2("name2"),
            DELIVER_START_DATE("deliver_start_date"),
            DELIVER_STOP_DATE("deliver_stop_date"),
            SORT_CODE("sort_code"),
            TAG_SORT_CODE("tag_sort_code"),
            SERIAL_VOLUME("serial_volume"),
            DOWNLOAD_COUNT("download_count"),
            RECENT_DOWNLOAD_COUNT("recent_download_count"),
            RECENT_DOWNLOAD_COUNT_FOR_NEW_CATEGORY("recent_download_count_for_new_category");

            public final String value;

            SortKey(String value) {
                this.value = value;
            }

            @Override
            public String toString() {
                return value;
            }
        }

        public enum Direction {
            ASC("asc"),
            DESC("desc");

            public final String value;

            Direction(String value) {
                this.value = value;
            }

            @Override
            public String toString () {
                return value;
            }
        }

        public final SortKey key;
        public final Direction direction;

        public SortOrder (SortKey key, Direction direction) {
            this.key = key;
            this.direction = direction;
        }

        /**
         * Formats one clause as key then direction. For example, DOWNLOAD_COUNT with DESC gives
         * "download_count desc", a null direction leaves just "download_count", and a null key
         * gives an empty string.
         */
        public String toQueryString () {
            if (key == null) return "";
            StringBuilder query = new StringBuilder(key.toString());
            if (direction != null) {
                query.append(" ");
                query.append(direction.toString());
            }
            return query.toString();
        }
    }

    /**
     * Joins clauses with a comma and a space; for example, {NAME2 ASC, DOWNLOAD_COUNT DESC} gives
     * "name2 asc, download_count desc". A null array returns null, so the constructor's default
     * clause applies, while an empty array returns "" and bypasses that default.
     */
    public static String joinSortOrders(SortOrder[] sort) {
        if (sort == null) {
            return null;
        }
        StringBuilder query = new StringBuilder();
        boolean firstLoop = true;
        for (SortOrder order : sort) {
            if (firstLoop) {
                firstLoop = false;
            } else {
                query.append(", ");
            }
            query.append(order.toQueryString());
        }
        return query.toString();
    }

    public final String sortClause;
    public final int startOffset;
    public final int pageLimit;
    public ServerRequestListener requestListener = null;
    public LightContentsListLoadTask loadTask;

    public ServerContentListLoader (Context context, MGPurchaseContentsManager manager, OnLoadContentListListener listener, String sortClause, int offset, int pageLimit) {
        super(context, manager, listener);
        // Only null falls back to descending deliver_start_date; an empty string is kept as given.
        this.sortClause = (sortClause != null) ? sortClause : "deliver_start_date DESC";
        this.startOffset = offset;
        this.pageLimit = pageLimit;
    }

    public String getSortClause () {
        return sortClause;
    }

    public int getStartOffset () {
        return startOffset;
    }

    public int getPageLimit () {
        return pageLimit;
    }

    /**
     * Reports FINISHED whenever no task is held, which covers loads that never started, loads
     * already delivered and cancelled loads alike.
     */
    public AsyncTask.Status getLoadStatus() {
        if(loadTask == null) {
            return AsyncTask.Status.FINISHED;
        } else {
            return loadTask.getStatus();
        }
    }

    /**
     * Returns true when a new task was started. With cancelLoading false and a task still held, it
     * returns false and leaves that task running. With true, the held task is cancelled first, so
     * a fresh load always starts.
     */
    public boolean startLoad(boolean cancelLoading) {
        if(cancelLoading && loadTask != null) {
            cancelLoad();
        }
        if(loadTask == null) {
            loadTask = new LightContentsListLoadTask();
            loadTask.execute();
            // 非同期でコンテンツ一覧を取得する
            return true;
        } else {
            // ロード処理が実行中のため、新しくロード処理を開始しない
            return false;
        }
    }

    public void cancelLoad() {
        if (loadTask != null) {
            // cancel(true) may interrupt the worker thread. loadTask is cleared in every case, so
            // the next startLoad is free to create a task.
            loadTask.cancel(true);
        }
        loadTask = null;
    }

    public void setRequestListener(ServerRequestListener listener) {
        requestListener = listener;
    }

    /**
     * Runs on the worker thread. The returned item list must allow removal through its iterator,
     * because the task filters it in place.
     */
    public abstract MGContentsManager.LightContentsList loadContentsList();
}
