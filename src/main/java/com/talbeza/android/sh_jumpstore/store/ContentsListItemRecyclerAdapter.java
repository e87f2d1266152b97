/*
 * Feeds a RecyclerView with cover-and-title cells for two kinds of entries, content items and
 * serials, followed by an optional load-more spinner row. Callers append to contentItems or
 * serialsItems through the add methods, and each of those rebuilds the flat displayItems list that
 * every adapter callback reads by position. Each item kind maps to a view type number, and that
 * number chooses the inflated layout. A tap on a cell is routed to the content or serials listener
 * given to the constructor. In list style 100, each cell is sized from the screen width when it is
 * created.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.SerialsConnectTools;
import com.talbeza.android.sh_jumpstore.store.view.CoverImageView;
import com.talbeza.android.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class ContentsListItemRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Only the value 100 turns on width-based sizing in onCreateViewHolder; any other value keeps
     * the layout's own size.
     */
    public int listStyle = 0;
    /**
     * Column count used for sizing; onCreateViewHolder raises it to 4 on tablets and never lowers
     * it again.
     */
    public int spanCount = 3;

    public List<MGLightContentsListItem> contentItems = new ArrayList<>();
    public List<SerialsConnectTools.SerialsGetItemInfo> serialsItems = new ArrayList<>();
    public boolean loadingMore = false;
    /**
     * Flattened rows in display order: content items, then serials, then the progress marker while
     * loading; adapter positions index into this list.
     */
    public List<Object> displayItems = new ArrayList<>();
    public OnContentItemClickListener contentClickListener;
    public OnSerialsItemClickListener serialsClickListener;

    public ContentsListItemRecyclerAdapter(
            int listStyle,
            OnContentItemClickListener contentClickListener,
            OnSerialsItemClickListener serialsClickListener) {
        super();
        this.listStyle = listStyle;
        this.contentClickListener = contentClickListener;
        this.serialsClickListener = serialsClickListener;
    }

    public void clearContentItems() {
        contentItems.clear();
        rebuildDisplayItems();
    }

    public int getContentItemCount() {
        return contentItems.size();
    }

    /**
     * Rebuilds from scratch so the marker always lands last, after any newly appended items, then
     * refreshes every row because no finer change notice is sent.
     */
    public final void rebuildDisplayItems() {
        displayItems.clear();
        displayItems.addAll(contentItems);
        displayItems.addAll(serialsItems);
        if (loadingMore) {
            displayItems.add(Items.LOAD_MORE_PROGRESS);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type numbers must match those checked in onCreateViewHolder; the marker is compared
        // by identity because it is a single enum constant.
        Object item = displayItems.get(position);
        if (item instanceof MGOnlineContentsListItem) {
            return 100;
        } else if (item instanceof SerialsConnectTools.SerialsGetItemInfo) {
            return 101;
        } else if (item == Items.LOAD_MORE_PROGRESS) {
            return 200;
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Object item = displayItems.get(position);
        // A null row is only logged and its holder is left unbound.
        if (item == null) {
            Log.e("PUBLIS", "ContentsListItemRecyclerAdapter: onBindViewHolder() item is null.");
            return;
        }

        // The progress row matches neither branch, so its spinner view gets no binding.
        if (item instanceof MGLightContentsListItem) {
            final MGLightContentsListItem contentItem = (MGLightContentsListItem) item;
            ContentViewHolder viewHolder = (ContentViewHolder) holder;

            // 表紙画像とタイトル
            viewHolder.cover.setContents(contentItem).loadCover();
            viewHolder.title.setText(contentItem.getTitle());
            // The listener is set again on every bind, so a recycled view never keeps the click
            // target of its previous item.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contentClickListener != null) {
                        contentClickListener.onContentItemClick(v, contentItem);
                    }
                }
            });
        } else if (item instanceof SerialsConnectTools.SerialsGetItemInfo) {
            final SerialsConnectTools.SerialsGetItemInfo serialsItem = (SerialsConnectTools.SerialsGetItemInfo) item;
            // A serials row reuses the content cell, showing the cover of its latestContent next
            // to the serials name.
            ContentViewHolder viewHolder = (ContentViewHolder) holder;

            // 表紙画像とタイトル
            viewHolder.cover.setContents(serialsItem.latestContent).loadCover();
            viewHolder.title.setText(serialsItem.name);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (serialsClickListener != null) {
                        serialsClickListener.onSerialsItemClick(v, serialsItem);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == 100 || viewType == 101) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_series_content, parent, false);
            if (listStyle == 100) {
                // 大画面では4列で表示する
                if (ScreenUtils.isTablet(parent.getContext())) {
                    // This writes the shared field, so every cell created afterwards by this
                    // adapter is also sized for 4 columns.
                    spanCount = 4;
                }
                // 画面幅から各項目のサイズと余白を計算する
                float screenW = parent.getContext().getResources().getDisplayMetrics().widthPixels;
                int offsetSize = (int) (screenW * 0.03);
                // Dividing 95% of the width by spanCount plus a third fits spanCount cells and a
                // third of another; for example, widthPixels 1080 and spanCount 3 give offsetSize
                // 32 and contentWidth 1026 / 3.333 - 32 = 275.
                int contentWidth = (int) (((screenW - screenW * 0.05) / (spanCount + 0.3333333333333333)) - offsetSize);
                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(contentWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                // Margins go on top, right and bottom only, so each cell is separated from the
                // next by offsetSize on its right.
                lp.setMargins(0, offsetSize, offsetSize, offsetSize);
                itemView.setLayoutParams(lp);
            }
            return new ContentViewHolder(itemView);
        } else if (viewType == 200) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_series_load_more_progress, parent, false);
            return new SimpleViewHolder(itemView);
        }
        return null;
    }

    public void addSerialsItems(List<SerialsConnectTools.SerialsGetItemInfo> items) {
        // Appends without checking, so duplicates are kept; every serials row follows all content
        // rows, whatever the call order.
        serialsItems.addAll(items);
        rebuildDisplayItems();
    }

    public void addContentItems(List<MGLightContentsListItem> items) {
        contentItems.addAll(items);
        rebuildDisplayItems();
    }

    public void setLoadingMore(boolean loadingMore) {
        // Returns early when the state is unchanged, which skips a needless full refresh.
        if (this.loadingMore == loadingMore) {
            return;
        }
        // Edits displayItems in place instead of rebuilding it, and the contains check keeps at
        // most one marker at the end.
        if (!loadingMore) {
            displayItems.remove(Items.LOAD_MORE_PROGRESS);
        } else {
            if (!displayItems.contains(Items.LOAD_MORE_PROGRESS)) {
                displayItems.add(Items.LOAD_MORE_PROGRESS);
            }
        }
        this.loadingMore = loadingMore;
        notifyDataSetChanged();
    }

    public interface OnContentItemClickListener {
        void onContentItemClick(final View view, final MGLightContentsListItem item);
    }

    public interface OnSerialsItemClickListener {
        void onSerialsItemClick(final View view, final SerialsConnectTools.SerialsGetItemInfo item);
    }

    /**
     * Sentinel row value that can never equal a data item.
     */
    private enum Items {
        LOAD_MORE_PROGRESS
    }

    public class ContentViewHolder extends RecyclerView.ViewHolder {
        // 表紙画像を表示するImageView
        public CoverImageView cover;
        // コンテンツタイトルを表示するTextView
        public TextView title;

        public ContentViewHolder(final View view) {
            super(view);

            cover = view.findViewById(R.id.list_item_series_content_cover);
            title = view.findViewById(R.id.list_item_series_content_title);
        }
    }

    /**
     * Holder for the progress row, which needs no child view lookups.
     */
    public class SimpleViewHolder extends RecyclerView.ViewHolder {
        public SimpleViewHolder(final View view) {
            super(view);
        }
    }
}
