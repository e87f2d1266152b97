/*
 * Adapter for the author search list, backed by the caller's list of SearchIndexContentsItem
 * entries, which it changes in place. Entries whose isFlag() is true show as disabled index
 * headers with getKey(). The others show as author rows with getSortCode(), with the two-line
 * title and both icons hidden.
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
import com.talbeza.android.sh_jumpstore.widget.TextViewMultilineEllipse;

import java.util.List;

public class StoreSearchAuthorsListAdapter extends BaseAdapter {

    private enum ViewType {
        VIEW_TYPE_INDEX,
        VIEW_TYPE_ITEM,

        ;
        /**
         * Returns the constant's position in values(): 0 for the header type and 1 for the row
         * type. The final 0 is reached only if no constant matches.
         */
        public static int indexOf(final ViewType viewType) {
            int result = 0;
            for (final ViewType targetType : ViewType.values()) {
                if (viewType.equals(targetType)) {
                    return result;
                }

                result++;
            }
            return 0;
        }
    }

    /**
     * 一覧を表示する際に使用するLayoutInflater.
     */
    public final LayoutInflater inflater;

    /**
     * 表示用のコンテンツ一覧.
     */
    public final List<SearchIndexContentsItem> items;

    public StoreSearchAuthorsListAdapter(final Context context,
                                 final List<SearchIndexContentsItem> items) {

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is kept by reference, so addItems and replaceItems change the caller's list;
        // each change is followed by notifyDataSetChanged.
        this.items = items;
    }

    /** 読み込んだアイテムを末尾に加える */
    public void addItems(final List<SearchIndexContentsItem> addedItems) {
        items.addAll(addedItems);
        notifyDataSetChanged();
    }

    /**
     * 表示アイテムを削除後追加、描画を行う.
     * @param replaceItems 表示アイテム
     */
    public void replaceItems(final List<SearchIndexContentsItem> replaceItems) {
        items.clear();
        items.addAll(replaceItems);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(final int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public int getItemViewType(final int position) {
        // Headers and rows map to different indices below getViewTypeCount, so the ListView
        // recycles each kind only into a view of the same kind.
        final SearchIndexContentsItem item = this.items.get(position);

        if (item.isFlag()) {
            return ViewType.indexOf(ViewType.VIEW_TYPE_INDEX);
        }
        return ViewType.indexOf(ViewType.VIEW_TYPE_ITEM);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final SearchIndexContentsItem item = this.items.get(position);
        if (item.isFlag()) {
            // A recycled view is reused only when its id matches, which needs the layout's root to
            // carry that id; otherwise a new view is inflated on every bind. Inflating with a null
            // root ignores the root's layout params.
            if (convertView == null || convertView.getId() != R.id.search_index_text) {
                convertView = inflater.inflate(R.layout.search_index_text, null);
            }
            ((TextView) convertView.findViewById(R.id.search_index_text)).setText(item.getKey());
            // Disabled so the header cannot be selected; the list view's click listener also skips
            // flagged items.
            convertView.setEnabled(false);
            convertView.setBackgroundColor(convertView.getContext().getResources().getColor(R.color.search_category_area_background));
        } else {
            if (convertView == null || convertView.getId() != R.id.search_category_list_item) {
                convertView = inflater.inflate(R.layout.search_category_list_item, null);
            }
            
            TextViewMultilineEllipse textViewTitle = (TextViewMultilineEllipse) convertView.findViewById(R.id.category_list_title_two_lines);
            textViewTitle.setVisibility(View.GONE);
        
            TextView titleAutor = ((TextView) convertView.findViewById(R.id.category_list_title_autor));
            titleAutor.setText(item.getSortCode());
    
            // コンテンツアイコン
            ImageView contentsIcon = (ImageView) convertView.findViewById(R.id.category_list_icon);
            // Both bitmaps are cleared on every bind, so a recycled row never shows an image from
            // an earlier item.
            contentsIcon.setImageBitmap(null);
            contentsIcon.setVisibility(View.GONE);
            // アイテムタイプアイコン
            ImageView extraIcon = (ImageView) convertView.findViewById(R.id.category_list_type_icon);
            extraIcon.setImageBitmap(null);
            extraIcon.setVisibility(View.GONE);
            
            convertView.setEnabled(true);
        }
        convertView.setFocusable(false);
        convertView.setFocusableInTouchMode(false);

        return convertView;
    }

}
