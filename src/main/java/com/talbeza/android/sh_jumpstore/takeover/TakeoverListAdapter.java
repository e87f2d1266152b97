/*
 * Backs a list of account takeover code entries: setItems stores the list, getCount and getItem
 * read it with bounds checks, and getView builds or reuses each row. Rows keep their two text
 * views in a holder set as the view tag, and show the entry's owner ID and formatted date.
 */
package com.talbeza.android.sh_jumpstore.takeover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.takeover.model.TakeoverInfoData;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * アカウント引き継ぎコード一覧で使われるAdapterです。
 */
public final class TakeoverListAdapter extends BaseAdapter {
    public final LayoutInflater inflater;
    public final int layoutResId;
    public List<TakeoverInfoData> items;
    public SimpleDateFormat dataFormat;

    /*
     * コンストラクター
     */
    public TakeoverListAdapter(Context context, int layoutResId) {
        inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        // Day, month and year are not zero padded, time is 24-hour, and the fixed update suffix is
        // appended; the default locale is used.
        dataFormat = new SimpleDateFormat("y/M/d HH:mm 更新");
    }

    /**
     * 表示するアイテムリストを設定します。
     * @param items アカウント引き継ぎコードのリスト
     */
    public void setItems(List<TakeoverInfoData> items) {
        // Only the reference is stored and the view is not told to refresh.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when no list is set or the position is out of range, which makes getView
        // leave the row unfilled.
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TakeoverViewHolder holder;
        View view = convertView;

        if (convertView == null) {
            view = inflater.inflate(layoutResId, null);
            holder = new TakeoverViewHolder();
            holder.modelName = (TextView) view.findViewById(R.id.takeover_code_model_name);
            holder.eventDate = (TextView) view.findViewById(R.id.takeover_code_event_date);
            view.setTag(holder);
        } else {
            // A recycled view already carries the holder set above, so the lookups are skipped.
            holder = (TakeoverViewHolder) view.getTag();
        }

        TakeoverInfoData takeover = (TakeoverInfoData) getItem(position);
        // On null, a recycled row keeps the texts of its previous entry.
        if(takeover != null) {
            holder.modelName.setText(takeover.getOwnerId());
            holder.eventDate.setText(takeover.getDate() != null ? dataFormat.format(takeover.getDate()) : "");
        }
        return view;
    }


    /**
     * 一覧の各要素のViewHolderです。
     */
    static class TakeoverViewHolder {
        public TextView modelName;
        public TextView eventDate;
    }
}
