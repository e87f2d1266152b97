/*
 * Builds a category filter menu inside a BaseSearchProgressView. Its SearchByListAdapter starts
 * from SearchConfig.labelResIds, and initList then fetches a tag group list and appends each tag
 * whose TagSearchItem priority is not -1. Network callbacks are posted to a main-looper Handler
 * before they touch the adapter or the views. A click logs an analytics event, then reports
 * through OnCategoryListListener one of three outcomes: a series-search screen for the title
 * entry, an author-search screen for the author entry, or a product list with a TagSearchItem
 * query. initList must run before clicks or refresh, since both use adapter.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsAction;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustAnalyticsConfig;
import com.talbeza.android.sh_jumpstore.adjust_analytics.AdjustEventParameter;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.common.connect.TagGroupListConnect;
import com.talbeza.android.sh_jumpstore.karte_analytics.KarteConfig;

import java.util.List;

/*
 * カテゴリによる絞込みメニューの表示
 */
public class StoreCategoryListView extends BaseSearchProgressView {

    /**
     * Receives the screen to open with its optional query object, and the number of menu entries
     * once tags have loaded.
     */
    interface OnCategoryListListener {
        void onCategorySelected(StoreConfig.StoreScreenType type, Object object);
        void onResultCount(int count);
    }

    /**
     * Non-null while a tag fetch is in progress; both callbacks set it back to null.
     */
    public TagGroupListConnect tagGroupConnect = null;
    /**
     * Callbacks are reposted here so adapter and view changes run on the main thread, whatever
     * thread the connection calls back on.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public SearchByListAdapter adapter;
    public OnCategoryListListener categoryListListener = null;

    public StoreCategoryListView(Context context) {
        super(context);
        addView(inflateView(context, R.layout.search_progress_list));
    }

    public void setCategoryListListener(OnCategoryListListener listener){
        categoryListListener = listener;
    }

    public void initList(Context context) {
        // Repeat calls do nothing once the adapter exists, so tags are fetched at most once per
        // adapter.
        if (adapter != null) {
            return;
        }
        adapter = new SearchByListAdapter(context, SearchConfig.labelResIds);
        setListAdapter(adapter);
        setItemClickListener(itemClickListener);

        if (tagGroupConnect == null) {
            showProgress2();
            tagGroupConnect = new TagGroupListConnect();
            // Requests page 1 of up to 200 tags of the search-list group, sorted by "name asc";
            // currentPage is not used and no further pages are requested.
            tagGroupConnect.getTagGroupList2(SLIM_CONFIG.productCode, "3.5.5", SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS.getDisplayName(), "name asc", 1, 200,
                    new TagGroupListConnect.GetTagGroupListener() {
                        @Override
                        public void onSuccess(int errorCode, final List<TagGroupListConnect.TagGetItemInfo> tags, int currentPage) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    tagGroupConnect = null;
                                    hideProgress2();
                                    // A null list counts as a failure and shows the fetch error.
                                    if (tags == null) {
                                        Log.e("PUBLIS", "StoreCategoryListView::onGetTagGroupList() failed to get the tag list");
                                        showErrorMessage(R.string.search_result_get_error, R.drawable.search_korosensei);
                                        return;
                                    }
                                    boolean modified = false;
                                    for (TagGroupListConnect.TagGetItemInfo tag : tags) {
                                        TagSearchItem tagSearch = new TagSearchItem(tag.tagName);
                                        // A priority of -1 means the tag name is not used as a
                                        // menu entry, so it is skipped.
                                        if (tagSearch.getPriority() == -1) {
                                            continue;
                                        }
                                        // addTagItem reports whether the list changed, so the
                                        // adapter is notified once after the loop, and only if
                                        // something was added.
                                        if (adapter.addTagItem(tagSearch)) {
                                            modified = true;
                                        }
                                    }
                                    if (modified) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    int resultCount = adapter.getCount();
                                    // categoryListListener must be set before the result arrives;
                                    // getCount counts every adapter entry, not only the added
                                    // tags.
                                    categoryListListener.onResultCount(resultCount);
                                    if (resultCount == 0) {
                                        showErrorMessage(R.string.search_result_none, R.drawable.search_chopper);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            // For error code -24 the maintenance message is read before posting;
                            // if it is null or empty, the generic fetch error is shown instead.
                            final String maintenanceMessage = (errorCode == -24) ? getMaintenanceMessage() : null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    tagGroupConnect = null;
                                    hideProgress2();
                                    Log.e("PUBLIS", "StoreCategoryListView::onGetTagGroupList() failed to get the tag list");
                                    if (maintenanceMessage != null && !maintenanceMessage.equals("")) {
                                        showErrorText(maintenanceMessage, R.drawable.search_korosensei);
                                    } else {
                                        showErrorMessage(R.string.search_result_get_error, R.drawable.search_korosensei);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Without a listener the click is ignored and nothing is logged.
            if (categoryListListener == null) {
                Log.e("PUBLIS", "StoreCategoryListView::onItemClick() not set listener.");
                return;
            }
            // Adapter items are assumed to be Strings.
            String name = (String) adapter.getItem(position);

            // Logged before dispatch, for every handled click, including ones that lead nowhere.
            logSearchAction(name);

            // Matched against the localized label text, so these two entries are found by their
            // displayed string, not by position.
            if (name.equals(view.getContext().getText(R.string.search_category_title))) {
                categoryListListener.onCategorySelected(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS, null);

            } else if(name.equals(view.getContext().getText(R.string.search_category_author))){
                categoryListListener.onCategorySelected(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS, null);

            } else {
                Integer digit = adapter.getDigit(position);
                // A digit of -1 means the row has no tag query; the click then only logs.
                if (digit != -1) {
                    TagSearchItem query = new TagSearchItem();
                    query.setPriority(digit);
                    query.setItemCode(name);
                    query.setTagGroup(adapter.getSortType(position));
                    query.setTagValue(adapter.getSection(position));
                    query.setRaw(adapter.getOrg(position));
                    categoryListListener.onCategorySelected(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, query);
                }
            }
        }
    };

    // 検索情報ログ(アナリティクス送信の場合)
    public final void logSearchAction(String action_name){
        // The same event name goes to both analytics sinks, with the clicked label as its
        // parameter.
        AdjustAnalyticsAction adjustAction = (AdjustAnalyticsAction) AdjustAnalyticsConfig.adjustAction;
        AdjustEventParameter parameter = new AdjustEventParameter();
        parameter.setCallbackParam3(action_name);
        adjustAction.trackAdjustEvent("list_search_action_choise", parameter);
        KarteConfig.action.trackEvent(context, "list_search_action_choise", action_name);
    }

    public void refresh(){
        // Needs initList to have run first; only category items are removed.
        adapter.removeCategoryItems();
    }
}
