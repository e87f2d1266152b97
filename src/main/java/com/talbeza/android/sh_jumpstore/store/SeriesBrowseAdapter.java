/*
 * Backs a list of series rows with an in-memory list that only grows. addItems appends a batch and
 * notifies the list so it redraws. getView inflates a row only when no recycled view is given,
 * keeps the row's child views in a ViewHolder stored as the view tag, and fills title, author and
 * a Glide-loaded cover from the SeriesItem at that position.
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
import com.talbeza.android.sh_jumpstore.store.model.SeriesItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class SeriesBrowseAdapter extends BaseAdapter
{
    public Context context;
    /**
     * 200 is only the starting capacity; the list grows past it as batches are appended.
     */
    public final List<SeriesItem> items = new ArrayList<>(200);

    public SeriesBrowseAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Appends without checking for duplicates, so passing the same batch twice shows each row
     * twice.
     */
    public void addItems(List<SeriesItem> seriesItems)
    {
        items.addAll(seriesItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public SeriesItem getItem(int i)
    {
        return items.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The id is the position itself, so ids are not stable if items are ever inserted ahead of
        // others.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_browse_series, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.cover = (ImageView) convertView.findViewById(R.id.browse_series_cover);
            viewHolder.title = (TextView) convertView.findViewById(R.id.browse_series_title);
            viewHolder.author = (TextView) convertView.findViewById(R.id.browse_series_author);
            convertView.setTag(viewHolder);
        } else {
            // A recycled view already carries its holder in the tag, which avoids calling
            // findViewById again for every row.
            viewHolder = (ViewHolder)convertView.getTag();
        }

        SeriesItem comic = getItem(position);
        // Loading into a recycled ImageView replaces the request made for the row it showed
        // before; SOURCE keeps the downloaded original in Glide's disk cache.
        Glide.with(context).load(comic.coverImageUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(viewHolder.cover);
        viewHolder.title.setText(comic.title);
        viewHolder.author.setText(comic.author);

        return convertView;
    }

    class ViewHolder
    {
        public ImageView cover;
        public TextView title;
        public TextView author;
    }
}
