/*
 * Represents one row of the bookshelf grid, where each column is a container LinearLayout tagged
 * with a BookItemView cover cell. setup must run first: it reads the display, the margin and the
 * row's child views, and updateColumnCount and layoutItem depend on all of them. updateColumnCount
 * then fits as many columns as the screen width allows, adding new invisible cells or recycling
 * and removing trailing ones. The other setters address a cell by column index through the
 * container's tag. layoutItem measures the series text height once per row instance and uses that
 * cached value to size every cell.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.util.ProgressBarUtil;

/**
 * 本棚の1行ぶんをあらわすクラス
 */
public class BookGridLineView extends LinearLayout {
    /**
     * Row index on the shelf, read and written only through the synchronized getLine and setLine.
     */
    public int line;
    public LinearLayout gridLine;
    public Display display;
    public int gridMarginLeft;
    public float columnWidth;
    public float itemHeight;
    public float rowGap;
    /**
     * A value of -1 means the series text has not been measured yet; layoutItem measures it once
     * and caches it here.
     */
    public int seriesTextHeight = -1;
    public View noResultView;

    /**
     * Number of column containers in gridLine; updateColumnCount adds or removes containers so
     * that the two match.
     */
    public int columnCount = 0;

    public BookGridLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up child views by id, so it must be called after the row layout is inflated and before
     * updateColumnCount or layoutItem.
     */
    public void setup(float columnWidth, float itemHeight, float rowGap) {
        this.display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        this.gridMarginLeft = getContext().getResources().getDimensionPixelSize(R.dimen.shelf_cover_grid_margin_left);
        this.columnWidth = columnWidth;
        this.itemHeight = itemHeight;
        this.rowGap = rowGap;
        this.gridLine = (LinearLayout) findViewById(R.id.shelf_book_gridline);
        // Only right padding is set, and it uses the left-margin dimension as its value.
        this.gridLine.setPadding(0, 0, gridMarginLeft, 0);
        noResultView = findViewById(R.id.shelf_search_result_none);
    }

    public synchronized int getLine() {
        return line;
    }

    /**
     * 列数の設定を更新する。戻り値は列数。
     */
    public int updateColumnCount() {
        // 必要な列数を計算する
        int newColumnCount = (int)((display.getWidth() - gridMarginLeft) / columnWidth);

        // When the count is unchanged the row is left as is, so existing covers and listeners
        // survive.
        if (this.columnCount != newColumnCount) {
            if (this.columnCount < newColumnCount) {
                // 行に列を追加する
                int addCount = newColumnCount - this.columnCount;
                for (int i = 0; i < addCount; i++) {
                    LinearLayout container = new LinearLayout(getContext());
                    LayoutParams containerLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    // Weight 1 on every container shares spare row width equally, while the cell
                    // inside keeps the fixed column size and is centred.
                    containerLP.weight = 1;
                    container.setLayoutParams(containerLP);
                    container.setGravity(Gravity.CENTER_HORIZONTAL);

                    BookItemView item = new BookItemView(getContext());
                    LayoutParams itemLP = new LayoutParams((int)columnWidth, (int)itemHeight);
                    itemLP.gravity = Gravity.CENTER_HORIZONTAL;
                    item.setLayoutParams(itemLP);
                    // The container's tag holds its cell; every later lookup by column goes
                    // through getTag.
                    container.setTag(item);
                    container.addView(item);

                    // New columns stay hidden until setImageResource or setVisible shows them.
                    container.setVisibility(View.INVISIBLE);
                    gridLine.addView(container);
                }
            }
            else {
                // 行の列を削除する
                for (int i = this.columnCount - 1 ; i >= newColumnCount; i--) {
                    View view = gridLine.getChildAt(i);
                    BookItemView item = (BookItemView) view.getTag();
                    item.recycleCover();
                    gridLine.removeView(view);
                }
            }
            this.columnCount = newColumnCount;
        }

        return newColumnCount;
    }

    public void setContentsId(int col, String contentsId) {
        // No bounds check, so col must be below columnCount or getChildAt returns null and this
        // throws.
        BookItemView item = ((BookItemView)gridLine.getChildAt(col).getTag());
        item.setContentsId(contentsId);
    }

    public void setImageBitmap(int col, Bitmap bm) {
        View child = gridLine.getChildAt(col);
        // A column that no longer exists, for example just after the count shrank, is silently
        // ignored.
        if (child == null) {
            return;
        }

        BookItemView item = ((BookItemView)gridLine.getChildAt(col).getTag());
        item.setImageBitmap(bm);
    }

    public void setImageResource(int col, int resId) {
        View child = gridLine.getChildAt(col);
        if (child == null) {
            return;
        }

        BookItemView item = ((BookItemView)gridLine.getChildAt(col).getTag());
        item.setImageResource(resId);
        // Unlike setImageBitmap, this also makes the column visible.
        child.setVisibility(View.VISIBLE);
    }

    public synchronized void setLine(int line) {
        this.line = line;
    }

    public void setOnItemClickListener(int col, OnItemClickListener clickListener) {
        // No null check, so col must be an existing column.
        BookItemView item = ((BookItemView)gridLine.getChildAt(col).getTag());
        item.setOnItemClickListener(clickListener);
    }

    public void setSearchResultNone(boolean visible) {
        // GONE removes the view from layout instead of only hiding it.
        int visibility = visible ? View.VISIBLE : View.GONE;
        noResultView.setVisibility(visibility);
    }

    public void setSeriesTitle(int col, String title) {
        BookItemView item = ((BookItemView)gridLine.getChildAt(col).getTag());
        item.setSeriesTitle(title);
    }

    public void setVisible(int col, boolean visibility) {
        View view = gridLine.getChildAt(col);
        if (view == null) {
            // 列数が変更された直後など
            return;
        }

        // INVISIBLE keeps the column's space, so the columns after it do not shift left.
        int newVisibility = visibility ? View.VISIBLE : View.INVISIBLE ;
        view.setVisibility(newVisibility);
    }

    /**
     * 指定の列のBookItemViewを返す。列が存在しないときにはnullを返す
     */
    public BookItemView getItemView(int col) {
        View view = gridLine.getChildAt(col);
        if (view == null) {
            return null;
        }
        return (BookItemView)view.getTag();
    }

    /**
     * 各列の表紙を破棄し、リスナーを外して非表示にする
     */
    public void clearItems() {
        // 無効化
        int childNumber = gridLine.getChildCount();
        // Containers are kept and columnCount is unchanged, so the same cells can be filled again
        // without rebuilding the row.
        for (int i = 0; i < childNumber; i++) {
            View view = gridLine.getChildAt(i);
            BookItemView item = (BookItemView) view.getTag();
            item.recycleCover();
            item.setOnItemClickListener(null);
            view.setVisibility(View.INVISIBLE);
        }
    }

    public View getItemContainer(int col) {
        return gridLine.getChildAt(col);
    }

    public void layoutItem(int itemIndex) {
        BookItemView itemView = getItemView(itemIndex);
        if (itemView == null) {
            return;
        }
        // Whether the series label shows depends on the global shelf type, not on this row.
        if (ShelfState.currentShelfType == Bookshelf.ShelfType.SERIES_SHELF) {
            itemView.setSeriesVisible(true);
        } else {
            itemView.setSeriesVisible(false);
        }
        // まだ計測していない場合のみ計測と、高さの割り出しを実施
        if (seriesTextHeight < 0) {
            // This lays out the first cell at the column size just to read the rendered series
            // text height; that height is then reused for every later cell in this row.
            itemView.measure((int) columnWidth, (int) itemHeight);
            itemView.layout(0, 0, (int) columnWidth, (int) itemHeight);
            TextView seriesTextView = (TextView) itemView.findViewById(R.id.cover_series_text);
            seriesTextHeight = seriesTextView.getHeight();
        }
        // rowGapからタイトルの高さを引いたものを下マージンに設定する
        int seriesTitleHeight = seriesTextHeight;
        // For example, an item height of 300, a row gap of 60 and a text height of 40 give a cell
        // 360 high with a 20 bottom margin.
        LayoutParams params = new LayoutParams((int) columnWidth, (int) (itemHeight + rowGap));
        params.setMargins(0, 0, 0, (int) rowGap - seriesTitleHeight);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        itemView.setLayoutParams(params);
    }

    /**
     * Darkens the cover while it is pressed and restores it on up, cancel or outside.
     */
    private static class CoverImageViewOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView imageView = ((ImageView)v);
            // タッチ時の処理
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    imageView.setColorFilter(v.getContext().getResources().getColor(R.color.opacity_image_cover));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    imageView.clearColorFilter();
                    break;
            }
            // Returning false leaves the event unconsumed, so the cover's click listener still
            // fires.
            return false;
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(String contentsId, View view);
    }

    /**
     * One cover cell inflated from its layout; it keeps the bitmap it was given so that
     * recycleCover can free it.
     */
    public static class BookItemView  extends RelativeLayout {
        public final ImageView coverImage;
        public final TextView seriesText;
        public Bitmap coverBitmap;
        public String contentsId;
        public String seriesTitle;
        public OnItemClickListener clickListener;

        public BookItemView(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.shelf_cover_grid, this);
            coverImage = (ImageView) findViewById(R.id.cover);
            coverImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do nothing until both a listener and a contents id are set; because
                    // clearItems removes the listener, cleared cells stop responding.
                    if (clickListener != null && contentsId != null) {
                        clickListener.onItemClick(contentsId, BookItemView.this);
                    }
                }
            });
            coverImage.setOnTouchListener(new CoverImageViewOnTouchListener());
            ImageView checkMark = (ImageView) findViewById(R.id.check_icon);
            ImageView tagIcon = (ImageView) findViewById(R.id.tag_icon);
            seriesText = (TextView)findViewById(R.id.cover_series_text);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.shelf_cover_progress_bar);
            // Tints the secondary progress of the download bar shown over the cover.
            ProgressBarUtil.setSecondaryColor(progressBar, this.getResources().getColor(R.color.download_progress_bar_on_cover_tint));
        }

        public void setContentsId(String contentsId) {
            this.contentsId = contentsId;
        }

        public void setImageBitmap(Bitmap bm) {
            this.coverBitmap = bm;
            this.coverImage.setImageBitmap(coverBitmap);
        }

        public void setImageResource(int resId) {
            // A resource image is not stored in coverBitmap, so recycleCover clears it from the
            // view without recycling it.
            this.coverImage.setImageResource(resId);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
        }

        public void setSeriesTitle(String title) {
            this.seriesTitle = title;
            this.seriesText.setText(seriesTitle);
        }

        public void setSeriesVisible(boolean visible) {
            if (!visible) {
                seriesText.setVisibility(View.INVISIBLE);
            } else {
                seriesText.setVisibility(View.VISIBLE);
            }
        }

        /**
         * BookItemViewの表紙を破棄する
         */
        public void recycleCover() {
            // The drawable is detached before recycle so the ImageView never draws a recycled
            // bitmap.
            coverImage.setImageDrawable(null);
            if (coverBitmap != null) {
                coverBitmap.recycle();
                coverBitmap = null;
            }
        }
    }
}
