/*
 * Shows the covers of an item's sub contents as a grid sized to show all of its rows. setManager
 * must run before setSubContents, because setSubContents builds each entry with the cover renderer
 * and database manager stored there, and builds the adapter with the stored file manager. For each
 * cell the adapter asks a LocalCoverBitmapLoader for the bitmap. If none is ready, it shows a
 * loading cover and queues a request. The loader's callback then redraws the grid. clear and
 * detaching from the window reset the loader and the remembered views.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.util.CoverRenderer;
import com.talbeza.android.sh_jumpstore.util.CoverUtils;
import com.talbeza.android.sh_jumpstore.util.LocalCoverBitmapLoader;
import com.talbeza.android.sh_jumpstore.util.WeakSaveImageView;

import java.util.ArrayList;
import java.util.List;

public class SubContentsCoverGalleryView extends GridView {
    public SubContentsCoverAdapter adapter;
    public MGDatabaseManager databaseManager;
    public MGFileManager fileManager;
    public MGOnlineContentsListItem.CoverBitmapRendere coverRenderer;

    protected class SubContentsCoverAdapter extends BaseAdapter {
        /**
         * The loader reads the adapter's size, items and position through this callback and
         * reports finished loads through it.
         */
        public final LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface loaderCallback = new LocalCoverBitmapLoader.LocalCoverBitmapLoaderInterface() {
            @Override
            public int getCapacity() {
                // Capacity is three times the largest visible span seen so far. With no cells laid
                // out, the span counts as 0, so the full item count is used instead.
                return SubContentsCoverAdapter.this.computeMaxCount() == 0 ? SubContentsCoverAdapter.this.getCount() : SubContentsCoverAdapter.this.computeMaxCount();
            }

            @Override
            public MGOnlineContentsListItem getItem(int position) {
                return SubContentsCoverAdapter.this.getContentsItem(position);
            }

            @Override
            public int getCurrentPosition() {
                return SubContentsCoverGalleryView.this.getSelectedItemPosition();
            }

            @Override
            public void onLoadResult(int position, LocalCoverBitmapLoader.CoverLoadResult result) {
                // Every result except END_TASK triggers a redraw, so getView picks up the newly
                // loaded bitmap.
                if (result != LocalCoverBitmapLoader.CoverLoadResult.END_TASK) {
                    SubContentsCoverAdapter.this.notifyDataSetChanged();
                }
            }
        };
        /**
         * A high-water mark that only grows: three times the most cells ever visible at once. For
         * example, 6 visible cells gives 18. The volatile keyword makes writes visible to the
         * loader's threads.
         */
        public volatile int maxCount = 0;
        /**
         * The highest position drawn so far. clear resets it to 0.
         */
        public volatile int maxPosition = 0;
        public List<MGLightContentsListItem> contentsList;
        public final MGFileManager fileManager;
        public final LayoutInflater inflater;
        public final LocalCoverBitmapLoader bitmapLoader;
        public final WeakSaveImageView saveImageView;

        public SubContentsCoverAdapter(MGFileManager fileManager) {
            this.fileManager = fileManager;
            // Loading starts as soon as the adapter exists. reloadData calls startLoading again
            // after a reset.
            bitmapLoader = new LocalCoverBitmapLoader(this.fileManager, loaderCallback);
            bitmapLoader.setScaleType(CoverUtils.ScaleType.LARGE);
            bitmapLoader.startLoading();
            // Uses the enclosing grid's context, so the grid must be constructed first.
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            saveImageView = new WeakSaveImageView();
        }

        @Override
        public int getCount() {
            return contentsList == null ? 0 : contentsList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when there is no list or the position is outside 0..size-1.
            return contentsList == null ? null : (position < 0 || (contentsList.size() <= position)) ? null : contentsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        public final MGOnlineContentsListItem getContentsItem(int position) {
            return contentsList == null ? null : (position < 0 || (contentsList.size() <= position)) ? null : contentsList.get(position);
        }

        @Override
        public boolean isEnabled(int position) {
            // Every cell is disabled, so no cell can be selected or clicked.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                // A fresh cell stores its ImageView as the tag, so a reused cell finds the image
                // without another lookup.
                view = inflater.inflate(R.layout.sub_contents_cover_item, null);
                view.setTag((ImageView) view.findViewById(R.id.sub_contents_cover_image));
            } else {
                view = convertView;
            }
            LocalCoverBitmapLoader loader = bitmapLoader;
            // Keeps the loader's queue limit in step with the high-water mark that computeMaxCount
            // also maintains.
            int countVisibleItems = SubContentsCoverGalleryView.countVisibleItems(SubContentsCoverGalleryView.this) * 3;
            if (countVisibleItems > maxCount) {
                maxCount = countVisibleItems;
            }
            loader.setQueueLimit(maxCount);
            MGOnlineContentsListItem item = getContentsItem(position);
            ImageView imageView = (ImageView) view.getTag();
            if (item != null && imageView != null) {
                // Records which image view currently shows this position.
                saveImageView.putView(position, imageView);
                Bitmap bitmap = bitmapLoader.getBitmap(position);
                // No cached bitmap: show the loading cover now, and queue a load whose result
                // redraws the cell.
                if (bitmap == null) {
                    bitmap = CoverUtils.getRecommendLoadingCover(getContext());
                    bitmapLoader.requestCover(position);
                }
                // Width is the parent's inner width divided by 5.28; height keeps the bitmap's aspect ratio
                int width = (int) ((parent.getWidth() - parent.getPaddingRight() - parent.getPaddingLeft()) / 5.28F);
                // Worked example: an inner width of 528 px gives a width of 100. A 300x450 bitmap
                // then gives a height of 450/300*100 = 150.
                int height = (int) ((float) bitmap.getHeight() / bitmap.getWidth() * width);
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                imageView.setLayoutParams(layoutParams);
                imageView.setImageBitmap(bitmap);
                if (maxPosition < position) {
                    maxPosition = position;
                }
            }
            return view;
        }

        /**
         * Does not notify the grid. setSubContents sets the list before attaching the adapter.
         */
        public void setContentsList(List<MGLightContentsListItem> contentsList) {
            this.contentsList = contentsList;
        }

        public int computeMaxCount() {
            int countVisibleItems = SubContentsCoverGalleryView.countVisibleItems(SubContentsCoverGalleryView.this) * 3;
            if (countVisibleItems > maxCount) {
                maxCount = countVisibleItems;
            }
            return maxCount;
        }

        public void clear() {
            saveImageView.clearViews();
            maxPosition = 0;
            bitmapLoader.reset();
        }

        public void reloadData() {
            bitmapLoader.startLoading();
            notifyDataSetChanged();
        }
    }

    /**
     * An inclusive span: first 4 and last 9 give 6.
     */
    public static int countVisibleItems(SubContentsCoverGalleryView view) {
        return (view.getLastVisiblePosition() - view.getFirstVisiblePosition()) + 1;
    }

    public SubContentsCoverGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MIN_VALUE is the AT_MOST mode bit. With a large bound, the grid measures itself
        // to the height of all its rows instead of scrolling.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(16777215, Integer.MIN_VALUE));
        // Copies the measured height into the layout params, so the parent lays the grid out at
        // that full height.
        getLayoutParams().height = getMeasuredHeight();
    }

    public void setManager(MGDatabaseManager databaseManager, MGTaskManager taskManager, MGPurchaseContentsManager purchaseContentsManager, NetworkConnection connection, MGFileManager fileManager) {
        this.fileManager = fileManager;
        this.databaseManager = databaseManager;
        // setSubContents reads this renderer and databaseManager, so this call must come first.
        this.coverRenderer = new CoverRenderer(getContext(), fileManager, taskManager, purchaseContentsManager);
    }

    public void setSubContents(MGOnlineContentsListItem.V2StyleSubContents[] subContents) {
        List<MGLightContentsListItem> arrayList = new ArrayList<>();
        // Each sub content becomes a light item carrying only its id, title, url, version, file
        // size and number. The other fields are blank, zero or null. A null array throws
        // NullPointerException here.
        for (MGOnlineContentsListItem.V2StyleSubContents subcontents : subContents) {
            arrayList.add(new MGLightContentsListItem(subcontents.getId(), subcontents.getTitle(), subcontents.getUrl(), "", "", 0, null, null, null, subcontents.getVersion(), subcontents.getFileSize(), "", 0, "", "", "", false, false, 0, new ArrayList<MGOnlineContentsListItem.TagGroup>(), null, null, null, null, subcontents.getNumber(), false, coverRenderer, databaseManager, null, null, "", "", false));
        }
        // Each call replaces the adapter, and the new adapter starts loading at once.
        this.adapter = new SubContentsCoverAdapter(this.fileManager);
        this.adapter.setContentsList(arrayList);
        setAdapter(this.adapter);
        // Shown even for an empty array. refresh, by contrast, shows the grid only when it has
        // items.
        setVisibility(VISIBLE);
    }

    public void refresh() {
        if (this.adapter == null) {
            return;
        }
        this.adapter.reloadData();
        // Only ever shows the grid, never hides it. An empty list leaves the current visibility as
        // it is.
        if (this.adapter.getCount() != 0) {
            setVisibility(VISIBLE);
        }
    }

    public void clear() {
        if (this.adapter == null) {
            return;
        }
        // Resets the loader and the remembered views but keeps the contents list, so a later
        // refresh can reload and show it again.
        this.adapter.clear();
        setVisibility(GONE);
    }

    @Override
    public void onDetachedFromWindow() {
        // Releases the adapter's views and loader state whenever the grid leaves the window.
        if (this.adapter != null) {
            this.adapter.clear();
        }
        super.onDetachedFromWindow();
    }
}
