/*
 * Backs the series list with a flat list of SearchIndexContentsItem rows of two kinds: index
 * headers, marked by isFlag, and series entries whose tag holds a SerialsGetItemInfo. setItems
 * replaces the whole list at once and notifies the list widget. getView picks a layout for each
 * row kind and reuses a recycled view only when its root id matches that kind.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.SerialsConnectTools.SerialsGetItemInfo;
import com.talbeza.android.sh_jumpstore.store.view.CoverImageView;
import com.talbeza.android.sh_jumpstore.store.view.CoverImageView.ListViewScrollListener;

import java.util.ArrayList;
import java.util.List;

public class StoreSearchSeriesListAdapter extends BaseAdapter {

    /** このリストのアイテム */
    private final List<SearchIndexContentsItem> items = new ArrayList<SearchIndexContentsItem>();

    /** LayoutInflater */
    private final LayoutInflater inflater;

    /** ListViewScrollListener */
    private ListViewScrollListener listViewScrollListener = null;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public StoreSearchSeriesListAdapter(Context context) {
        // The inflater comes from the context passed in, so rows inflate with the resources and
        // theme of the list view's context.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * データをセットし、変更を通知する
     * @param list リスト
     */
    public void setItems(List<SearchIndexContentsItem> list) {
        // A null list leaves the current rows in place and sends no notification; an empty list
        // clears them.
        if (list == null) {
            return;
        }
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int location) {
        return getItemAt(location);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id can refer to a different item after setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View tentativeView = null;
        SearchIndexContentsItem item = getItemAt(position);
        // A header reuses a recycled view only when that view's root id is search_index_text, so a
        // series row's view is never bound as a header. The header is then disabled and given the
        // category background color.
        if (item.isFlag()) {
            // インデックス
            if (convertView == null || convertView.getId() != R.id.search_index_text) {
                tentativeView = inflater.inflate(R.layout.search_index_text, null);
            } else {
                tentativeView = convertView;
            }
            TextView categoryText = (TextView)tentativeView.findViewById(R.id.search_index_text);
            categoryText.setText(item.getKey());
            tentativeView.setEnabled(false);
            int backgroundColor = tentativeView.getContext().getResources().getColor(R.color.search_category_area_background);
            tentativeView.setBackgroundColor(backgroundColor);
        } else {
            // A series row reuses a recycled view only when its root id is store_list_item, so
            // reuse depends on the root of store_search_series_item having that id.
            if (convertView == null || convertView.getId() != R.id.store_list_item) {
                tentativeView = inflater.inflate(R.layout.store_search_series_item, null);
            } else {
                tentativeView = convertView;
            }
            // コンテンツアイテム
            Object tag = item.getTag();
            if (tag != null && tag instanceof SerialsGetItemInfo) {
                SerialsGetItemInfo info = (SerialsGetItemInfo)tag;
                // アイコンの表示
                ImageView detailIcon = (ImageView)tentativeView.findViewById(R.id.category_icon);
                // The icon and the cover both come from the series' latestContent, while the two
                // text fields show its name and latestDescription.
                StoreUtils.setCategoryIcon(detailIcon, info.latestContent);
                // タイトル
                TextView titleText = (TextView)tentativeView.findViewById(R.id.title);
                titleText.setText(info.name);
                // 説明文
                TextView discriptionText = (TextView)tentativeView.findViewById(R.id.author);
                discriptionText.setText(info.latestDescription);
                // カバー
                CoverImageView coverImage = (CoverImageView)tentativeView.findViewById(R.id.coverImage);
                // The listener is set before loadCover runs, so each cover gets whatever
                // setListViewScrollListener registered, or null if nothing was set.
                coverImage.setListViewScrollListener(listViewScrollListener);
                coverImage.setContents(info.latestContent).loadCover();
            }
        }
        return tentativeView;
    }

    /**
     * ListViewScrollListenerを設定する
     * @param listener リスナ
     */
    public void setListViewScrollListener(ListViewScrollListener listener) {
        listViewScrollListener = listener;
    }

    /**
     * 指定位置からアイテムを取得する
     * @param position 取得位置
     * @return 取得したItem
     */
    public SearchIndexContentsItem getItemAt(int position) {
        // A position that is negative or past the end returns null instead of throwing, and
        // getItem and the click handler rely on this.
        if (position < 0 || position >= getCount()) {
            return null;
        }
        return items.get(position);
    }
}
