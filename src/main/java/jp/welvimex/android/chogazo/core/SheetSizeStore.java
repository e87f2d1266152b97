/*
 * Collects the pixel size of every sheet item and turns the sizes into fitted size lists, one per
 * scale type, that layout code reads through the sum and get methods. setSheets and setViewSize
 * record their input and post the real work to the main-looper handler. loadSizes submits one size
 * request per missing item, and each delivered result fills the sizes array and calls
 * notifyProgress. Once every slot is filled and the view size is non-zero, computeSizeLists
 * rebuilds the lists, ready becomes true and the prepared listener fires. Every getter except
 * getSizeList calls checkReady and throws before that point.
 */
package jp.welvimex.android.chogazo.core;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.welvimex.android.mars.core.util.Size;
import jp.welvimex.android.ramen.SizeF;

public class SheetSizeStore {
    /**
     * Called on the main thread once sizes are complete, the view size is known and the fitted
     * lists are rebuilt.
     */
    interface OnPreparedListener {
        void onPrepared();
    }

    /**
     * Receives the count of filled size slots and the total slot count on every progress check.
     */
    interface OnProgressListener {
        void onProgress(int current, int total);
    }

    @NonNull
    public final BitmapLoader bitmapLoader;

    @NonNull
    public final LoadExecutor loadExecutor;

    /**
     * Keys are put by the constructor; reset() empties the lists in both maps but keeps their
     * keys, so getSizeList keeps working after the store is reused.
     */
    public final HashMap<BookView.ScaleType, ArrayList<SizeF>> sizeLists = new HashMap<>();

    /**
     * Spread lists exist only for FIT_HEIGHT, so any other scale type with spread makes
     * getSizeList throw.
     */
    public final HashMap<BookView.ScaleType, ArrayList<SizeF>> spreadSizeLists = new HashMap<>();

    /**
     * Outstanding size requests keyed by item index; an index has at most one entry, because
     * loadSizes cancels the old request before putting a new one.
     */
    public final SparseArray<LoadExecutor.LoadRequest<?>> pendingRequests = new SparseArray<>();

    /**
     * Bound to the main looper; setSheets, setViewSize, loadSizes and reset hand their work to it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Zero until setViewSize has run; a zero width or height stops fillFromViewSize and the list
     * rebuild.
     */
    public int viewWidth;
    public int viewHeight;
    public List<SheetItem> items;
    /**
     * One slot per item, null until its size is known; setSheets swaps in a new array, and
     * loadSizes callbacks compare against it to drop stale results.
     */
    public Size[] sizes;

    /**
     * loaded means every slot in sizes is filled; ready also requires the fitted lists to be
     * built.
     */
    public boolean loaded;
    public boolean ready;

    @Nullable
    public OnPreparedListener preparedListener;

    @Nullable
    public OnProgressListener progressListener;

    public SheetSizeStore(@NonNull BitmapLoader bitmapLoader,
                          @NonNull LoadExecutor loadExecutor) {
        this.bitmapLoader = bitmapLoader;
        this.loadExecutor = loadExecutor;

        sizeLists.put(BookView.ScaleType.FIT_CENTER, new ArrayList<SizeF>());
        sizeLists.put(BookView.ScaleType.FIT_WIDTH, new ArrayList<SizeF>());
        sizeLists.put(BookView.ScaleType.FIT_HEIGHT, new ArrayList<SizeF>());

        spreadSizeLists.put(BookView.ScaleType.FIT_HEIGHT, new ArrayList<SizeF>());
    }

    public void setOnPreparedListener(@Nullable OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnProgressListener(@Nullable OnProgressListener listener) {
        progressListener = listener;
    }

    public void setViewSize(final int width, final int height) {
        // Cleared at once, so callers see not-ready before the posted update runs.
        ready = false;

        handler.post(new Runnable() {
            @Override
            public void run() {
                viewWidth = width;
                viewHeight = height;
                // When fillFromViewSize sets a slot, it calls notifyProgress, which rebuilds and
                // notifies by itself; otherwise, if sizes were already complete, only the lists
                // for the new view size need rebuilding.
                if (!fillFromViewSize(SheetSizeStore.this)) {
                    if (loaded) {
                        computeSizeLists();
                        notifyPrepared();
                    }
                }
            }
        });
    }

    public void reset() {
        // Request cancelling is posted, while the fields below are cleared at once on the caller's
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelRequests(SheetSizeStore.this);
            }
        });

        items = null;
        sizes = null;
        loaded = false;
        ready = false;
        // Only the list contents are cleared; the map keys stay.
        for (ArrayList<SizeF> list : sizeLists.values()) {
            list.clear();
        }
        for (ArrayList<SizeF> list : spreadSizeLists.values()) {
            list.clear();
        }
        // With the listeners dropped, a reused store reports nothing until new ones are set.
        preparedListener = null;
        progressListener = null;
    }

    public boolean isReady() {
        return ready;
    }

    @MainThread
    public final void notifyPrepared() {
        ready = true;

        if (preparedListener != null) {
            preparedListener.onPrepared();
        }
    }

    @MainThread
    public final void notifyProgress() {
        // Example: five slots with two filled reports onProgress(2, 5) and leaves loaded false;
        // the fifth fill reports (5, 5) and sets loaded.
        int current = 0;
        for (Size size : sizes) {
            if (size != null) {
                current++;
            }
        }

        if (progressListener != null) {
            progressListener.onProgress(current, sizes.length);
        }

        if (current == sizes.length) {
            loaded = true;

            // With no view size yet, loaded stays true and setViewSize does the rebuild and
            // notification later.
            if (viewWidth != 0 && viewHeight != 0) {
                computeSizeLists();
                ready = true;

                if (preparedListener != null) {
                    preparedListener.onPrepared();
                }
            }
        }
    }

    public void loadSizes() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing to do when no sheets are set or the lists are already ready.
                if (items == null || ready) {
                    return;
                }

                for (int i = 0, size = SheetSizeStore.this.sizes.length; i < size; i++) {
                    // Captured per item so the callback can tell whether setSheets replaced the
                    // array while the request was in flight.
                    final Size[] snapshot = SheetSizeStore.this.sizes;
                    final int index = i;
                    if (snapshot[i] != null) {
                        continue;
                    }

                    final SheetItem item = items.get(i);
                    // Empty items get no request; fillFromViewSize gives them the view size
                    // instead.
                    if (item.isEmpty()) {
                        continue;
                    }

                    // A request still pending for this index is cancelled, so only the newest one
                    // can fill the slot.
                    LoadExecutor.LoadRequest<?> request = pendingRequests.get(i);
                    if (request != null) {
                        request.cancel();
                        pendingRequests.delete(i);
                    }

                    ImageSizeRequest imageSizeRequest =
                            new ImageSizeRequest(new LoadExecutor.ResultCallback<Size>() {
                                @Override
                                public void accept(@Nullable Size size) {
                                    // A null result or a replaced sizes array leaves the slot
                                    // empty and the request entry in place.
                                    if (size != null && snapshot == sizes) {
                                        sizes[index] = size;
                                        pendingRequests.delete(index);
                                        notifyProgress();
                                    }
                                }
                            }, item.pageItem.getKey());
                    pendingRequests.put(i, imageSizeRequest);
                    loadExecutor.submit(imageSizeRequest);
                }
            }
        });
    }

    public final void checkReady() {
        if (!ready) {
            throw new IllegalStateException();
        }
    }

    public void setSheets(@NonNull final List<SheetItem> sheets, final boolean load) {
        ready = false;

        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = false;
                ready = false;

                items = sheets;
                // The fresh array makes callbacks from requests for the previous list fail their
                // snapshot check.
                sizes = new Size[items.size()];
                cancelRequests(SheetSizeStore.this);

                fillFromViewSize(SheetSizeStore.this);
                if (load) {
                    // loadSizes posts again, so loading runs after this block and after the empty
                    // items are already filled.
                    loadSizes();
                }
            }
        });
    }

    /**
     * Gives every empty item the view size as its size and returns whether any slot was set; it
     * returns false and changes nothing when sheets or the view size are missing.
     */
    public static boolean fillFromViewSize(SheetSizeStore store) {
        if (store.items == null || store.sizes == null) {
            return false;
        }

        if (store.viewWidth == 0 || store.viewHeight == 0) {
            return false;
        }

        boolean filled = false;
        Size size = new Size(store.viewWidth, store.viewHeight);
        for (int i = 0, imax = store.items.size(); i < imax; i++) {
            SheetItem item = store.items.get(i);
            if (item.isEmpty()) {
                store.sizes[i] = size;
                filled = true;
            }
        }
        if (filled) {
            store.notifyProgress();
        }
        return filled;
    }

    /**
     * Adds fitted widths for indices 0 through toIndex, or, with fromEnd, from the last index down
     * to toIndex, both inclusive. The running total is an int, so each addition drops the
     * fraction: widths 10.6 and 10.6 give 10, then 20.
     */
    public float sumWidth(int toIndex, boolean spread, @NonNull BookView.ScaleType scale, boolean fromEnd) {
        checkReady();

        int sum = 0;
        ArrayList<SizeF> sizes = getSizeList(spread, scale);
        if (!fromEnd) {
            for (int i = 0; i <= toIndex; i++) {
                sum += sizes.get(i).width;
            }
        } else {
            for (int i = sizes.size() - 1; i >= toIndex; i--) {
                sum += sizes.get(i).width;
            }
        }

        return sum;
    }

    /**
     * Same walk as sumWidth over heights, with the same int truncation.
     */
    public float sumHeight(int toIndex, boolean spread, @NonNull BookView.ScaleType scale, boolean fromEnd) {
        checkReady();

        int sum = 0;
        ArrayList<SizeF> sizes = getSizeList(spread, scale);
        if (!fromEnd) {
            for (int i = 0; i <= toIndex; i++) {
                sum += sizes.get(i).height;
            }
        } else {
            for (int i = sizes.size() - 1; i >= toIndex; i--) {
                sum += sizes.get(i).height;
            }
        }

        return sum;
    }

    /**
     * Returns the raw item size, not a fitted one.
     */
    @NonNull
    public Size getSize(int pageIndex) {
        checkReady();
        return sizes[pageIndex];
    }

    /**
     * With spread, sheetIndex counts sheets after pairing, so it can be smaller than the matching
     * item index.
     */
    @NonNull
    public SizeF getSizeF(int sheetIndex, boolean spread, @NonNull BookView.ScaleType scale) {
        checkReady();
        ArrayList<SizeF> sizes = getSizeList(spread, scale);
        return sizes.get(sheetIndex);
    }

    @NonNull
    public final ArrayList<SizeF> getSizeList(boolean spread, @NonNull BookView.ScaleType scale) {
        ArrayList<SizeF> sizes = spread ? spreadSizeLists.get(scale) :
                sizeLists.get(scale);
        // Only keys put by the constructor exist; for spread that is FIT_HEIGHT alone.
        if (sizes == null) {
            throw new IllegalStateException();
        }
        return sizes;
    }

    @MainThread
    public final void computeSizeLists() {
        computeSizeList(false, BookView.ScaleType.FIT_CENTER);
        computeSizeList(false, BookView.ScaleType.FIT_WIDTH);
        computeSizeList(false, BookView.ScaleType.FIT_HEIGHT);

        computeSizeList(true, BookView.ScaleType.FIT_HEIGHT);
    }

    /**
     * Clears and refills one list from sizes. In spread mode, two consecutive items with the same
     * index form one sheet: fitted widths are added, the first item's height is kept and the
     * second item is skipped. Example at FIT_HEIGHT with a 1000x1500 view: two 800x1200 pages each
     * fit to 1000x1500, giving one 2000x1500 entry.
     */
    public final void computeSizeList(boolean spread, @NonNull BookView.ScaleType scale) {
        if (spread && scale == BookView.ScaleType.FIT_WIDTH) {
            throw new IllegalArgumentException();
        }

        ArrayList<SizeF> sizes = getSizeList(spread, scale);
        sizes.clear();
        float viewWidth = (spread && scale == BookView.ScaleType.FIT_CENTER) ?
                this.viewWidth / 2.0f : this.viewWidth;
        SizeF viewSize = new SizeF(viewWidth, viewHeight);
        for (int i = 0, imax = this.sizes.length; i < imax; i++) {
            SheetItem item = items.get(i);
            Size size = this.sizes[i];
            Size lastSize = (spread && this.items.size() > (i + 1) &&
                    item.index == this.items.get(i + 1).index)
                    ? this.sizes[i + 1] : null;
            SizeF fitted = fitSize(size, viewSize, scale);
            SizeF lastFitted = lastSize != null ? fitSize(lastSize, viewSize, scale) : null;
            float width = fitted.width;
            float height = fitted.height;
            if (lastFitted != null) {
                width += lastFitted.width;
                i++;
            } else if (spread && scale == BookView.ScaleType.FIT_HEIGHT) {
                if (item.layout != SheetLayout.CENTER) {
                    width *= 2.0f;
                } else if (width < viewSize.width) {
                    width = viewSize.width;
                }
            }
            sizes.add(new SizeF(width, height));
        }
    }

    /**
     * Divides both sides by one ratio, so the aspect ratio is kept: FIT_CENTER uses the larger of
     * the width and height ratios, FIT_WIDTH the width ratio and FIT_HEIGHT the height ratio.
     * Example: 2000x1000 in a 1000x1000 view gives ratios 2 and 1, so FIT_CENTER yields 1000x500
     * and FIT_HEIGHT yields 2000x1000.
     */
    @NonNull
    public static SizeF fitSize(@NonNull Size size, @NonNull SizeF viewSize, @NonNull BookView.ScaleType scale) {
        float widthRatio = size.width / viewSize.width;
        float heightRatio = size.height / viewSize.height;
        switch (scale) {
            case FIT_CENTER:
                widthRatio = Math.max(widthRatio, heightRatio);
                break;
            case FIT_WIDTH:
                // Do nothing
                break;
            case FIT_HEIGHT:
                widthRatio = heightRatio;
                break;
            default:
                throw new IllegalArgumentException();
        }

        return new SizeF(
                size.width / widthRatio,
                size.height / widthRatio
        );
    }

    public static void cancelRequests(SheetSizeStore store) {
        // Cancels every pending request, then empties the table.
        for (int i = 0, size = store.pendingRequests.size(); i < size; i++) {
            store.pendingRequests.valueAt(i).cancel();
        }
        store.pendingRequests.clear();
    }

    /**
     * Fetches one item's size by its key through bitmapLoader and delivers it to the callback
     * built in loadSizes.
     */
    private class ImageSizeRequest extends LoadExecutor.LoadRequest<Size> {
        @NonNull
        public final String key;

        public ImageSizeRequest(
                @NonNull LoadExecutor.ResultCallback<Size> resultCallback,
                @NonNull String key) {
            // The store's main-looper handler is handed to the base request.
            super(handler, resultCallback);
            this.key = key;
        }

        @Override
        public void load() {
            deliver(bitmapLoader.loadPseudoSize(key));
        }
    }
}
