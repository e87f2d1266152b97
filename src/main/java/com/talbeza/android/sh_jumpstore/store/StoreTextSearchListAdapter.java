/*
 * Backs the store text-search series list with an in-memory list that grows as pages arrive.
 * addItems appends and clear empties it, and both refresh the attached views. getView fills one
 * row from a SerialsGetItemInfo and starts its cover load, passing the shared scroll listener so
 * covers can wait while the list scrolls.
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

/**
 * ストア検索(テキストサーチ)結果のシリーズ一覧のアダプタ。読み込んだ順に追加される。
 */
public class StoreTextSearchListAdapter extends BaseAdapter {

    /** このリストのアイテム */
    public final List<SerialsGetItemInfo> items = new ArrayList<SerialsGetItemInfo>();

    public final LayoutInflater inflater;

    /**
     * Stays null until setCoverScrollListener is called; each cover bound later gets the current
     * value.
     */
    public ListViewScrollListener coverScrollListener = null;

    public StoreTextSearchListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /** 表紙の読み込みをスクロール中に控えるためのリスナを設定する */
    public void setCoverScrollListener(ListViewScrollListener listener) {
        coverScrollListener = listener;
    }

    /** 読み込んだアイテムを末尾に加える */
    public void addItems(List<SerialsGetItemInfo> list) {
        // A null page changes nothing and triggers no refresh; an empty list still triggers a
        // refresh.
        if (list == null) {
            return;
        }
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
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
        // The position is used as the row id, so ids do not stay with an item after clear.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view is only reused when its id is store_list_item. Any other view is
        // inflated fresh, so a row from a different layout is never bound to the wrong fields.
        if (view == null || view.getId() != R.id.store_list_item) {
            view = inflater.inflate(R.layout.store_search_series_item, parent, false);
        }
        SerialsGetItemInfo info = items.get(position);
        ImageView detailIcon = (ImageView) view.findViewById(R.id.category_icon);
        // The category icon is hidden when the latest content is null or has no category.
        StoreUtils.setCategoryIcon(detailIcon, info.latestContent);
        ((TextView) view.findViewById(R.id.title)).setText(info.name);
        ((TextView) view.findViewById(R.id.author)).setText(info.latestDescription);
        CoverImageView coverImage = (CoverImageView) view.findViewById(R.id.coverImage);
        // The listener is set before loadCover, so a row bound during a scroll already sees the
        // current scroll state when loading starts.
        coverImage.setListViewScrollListener(coverScrollListener);
        coverImage.setContents(info.latestContent).loadCover();
        return view;
    }
}
