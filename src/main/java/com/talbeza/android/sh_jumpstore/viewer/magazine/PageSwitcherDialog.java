/*
 * Shows a bottom-anchored carousel dialog of page thumbnails over the viewer activity and jumps to
 * a page when one is tapped. The Gallery asks the inner adapter for item views. getView shows a
 * loading cover for each page that has no cached bitmap and enqueues a decode request to a
 * low-priority loader thread. That thread reads and decrypts the page file, decodes a downsampled
 * bitmap, stores it in the adapter's bounded cache, and asks the handler for a refresh once its
 * queue is empty. Adapter positions become page indexes by doubling in two-page mode unless
 * landscape scroll is on. onCreate builds the adapter, which starts the thread; onStop stops the
 * thread, cancels messages, unregisters the observer and clears the cache.
 */
package com.talbeza.android.sh_jumpstore.viewer.magazine;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.ContentsInfo;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;
import com.talbeza.android.sh_jumpstore.common.MGNativeManager;
import com.talbeza.android.util.BitmapUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.WindowUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *　カルーセル表示ダイアログ
 */
public class PageSwitcherDialog extends Dialog implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {

    /**
     * ロケットスタイルのカルーセルの実装
     */
    public class GalleryBitmapAdapter extends BaseAdapter {

        /**
         * サムネイルデータ保持クラス
         */
        private class ThumbnailItem {
            /**
             * Page index the bitmap belongs to; getItem and the eviction in addThumbnail compare
             * page indexes against it.
             */
            public final int position; /** ビュー上のインデックス */
            public final Bitmap bitmap; /** サムネイル画像 */

            public ThumbnailItem(int position, Bitmap bitmap) {
                this.position = position;
                this.bitmap = bitmap;
            }
        }

        /**
         * サムネイル画像のデコード要求
         */
        private class ThumbnailLoaderItem {
            /**
             * Page index to decode; enqueue treats two requests with the same index as duplicates.
             */
            public final int position; /** ページ番号 */

            public ThumbnailLoaderItem(int position) {
                this.position = position;
            }
        }

        /**
         * サムネイル画像のロード要求キューを処理するスレッド
         */
        private final class ThumbnailLoaderThread extends Thread {
            /**
             * Guarded by this thread object's monitor; new requests are inserted at index 0 and
             * dequeue also takes index 0, so the most recently requested page is decoded first.
             */
            public final ArrayList<ThumbnailLoaderItem> pendingQueue;
            /**
             * Volatile because run reads it outside the lock after dequeue returns and again after
             * each decode.
             */
            public volatile boolean stopRequested; /** ロードスレッドストップ要求フラグ */
            /**
             * Volatile because getView changes it from the UI thread while enqueue reads it;
             * enqueue evicts only when the size is already above this value, so the queue can
             * reach maxQueueSize + 1 entries.
             */
            public volatile int maxQueueSize; /** キューの最大保持数 */

            public ThumbnailLoaderThread() {
                pendingQueue = new ArrayList<ThumbnailLoaderItem>();
                stopRequested = false;
                maxQueueSize = 5;
            }

            /**
             * Decodes in two passes: a bounds-only pass to learn the image size, then a pixel pass
             * at a power-of-two sample size chosen so the longer side lands near imageHeight.
             */
            public final Bitmap decodeSampled(byte[] raw) {
                // 画像サイズを読み込む
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inJustDecodeBounds = true;
                ByteArrayInputStream in = new ByteArrayInputStream(raw);
                // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                // pixels are allocated; the stream is consumed, which is why a new one is built
                // below.
                BitmapFactory.decodeStream(in, null, options);
                // サンプルサイズは画像の長辺が表示高さに近くなる2のべき乗
                double height = (double)PageSwitcherDialog.this.imageHeight;
                double maxLength = (double)Math.max(options.outHeight, options.outWidth);
                double sampleSizeRaw = height / maxLength;
                // Exponent is round(log2(maxLength / height)); e.g. height 200 and a 1200x1600
                // image give 0.125, exponent 3, sample size 8; a ratio of 0.3 gives 1.74, rounded
                // to 2, sample size 4. For images shorter than height the result is below 1, which
                // BitmapFactory treats as 1.
                int sampleSize = (int) Math.pow(2.0f, (int) Math.round(Math.log(sampleSizeRaw) / Math.log(0.5)));
                // 画像を読み込む
                in = new ByteArrayInputStream(raw); // decodeStreamしたinputstreamは持ち越せない
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = sampleSize;
                options2.inScaled = false;
                // RGB_565 halves memory per thumbnail compared with ARGB_8888 and drops alpha.
                options2.inPreferredConfig = Bitmap.Config.RGB_565; // 16bitでデコード
                return BitmapFactory.decodeStream(new BitmapUtils.PatchInputStream(in), null, options2);
            }

            /**
             * Called from getView on the UI thread; the mode is used only to map the gallery
             * selection to a page index when evicting.
             */
            public synchronized void enqueue(ThumbnailLoaderItem item, int mode) {
                // 多重登録防止
                for (ThumbnailLoaderItem temp : pendingQueue) {
                    if (temp.position == item.position) {
                        return;
                    }
                }

                if (maxQueueSize < pendingQueue.size()) {
                    // 最大数を超えたら、現在参照位置から一番遠い要素を削除
                    int selectPosition = toPageIndex(GalleryBitmapAdapter.this, gallery.getSelectedItemPosition(), mode);
                    ThumbnailLoaderItem farthestItem = pendingQueue.get(0);
                    int localDistance = Math.abs(farthestItem.position - selectPosition);
                    for (ThumbnailLoaderItem temp : pendingQueue) {
                        if (localDistance < Math.abs(temp.position - selectPosition)) {
                            farthestItem = temp;
                            localDistance = Math.abs(temp.position - selectPosition);
                        }
                    }
                    pendingQueue.remove(farthestItem);
                }

                // Inserting at the front makes the newest request the next one served; notifyAll
                // wakes a dequeue blocked in wait.
                pendingQueue.add(0, item);
                notifyAll();
            }

            /**
             * Sets the flag under the lock and wakes a waiting dequeue so run can leave its loop;
             * a decode already in progress still finishes first.
             */
            public synchronized void requestStop() {
                stopRequested = true;
                notifyAll();
            }

            /**
             * Blocks while the queue is empty and returns null only when woken with stopRequested
             * set; an interrupt is swallowed and the loop waits again unless a stop was requested.
             */
            public final synchronized ThumbnailLoaderItem dequeue() {
                while (pendingQueue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                    if (stopRequested)
                        return null;
                }
                ThumbnailLoaderItem retval = pendingQueue.get(0);
                pendingQueue.remove(retval);
                return retval;

            }

            public synchronized boolean isQueueEmpty() {
                return pendingQueue.isEmpty();
            }

            @Override
            public void run() {
                while (true) {
                    // The display mode is read before blocking, so a thumbnail is cached with the
                    // mode that was current when its wait began.
                    int mode = activity.glView.nativeGetDisplayMode();
                    // dequeue returns null on stop, and the flag is checked again so a request
                    // handed out just as a stop arrives is dropped.
                    ThumbnailLoaderItem request = dequeue();
                    if (stopRequested)
                        break;

                    Bitmap newBitmap;

                    try {
                        byte[] raw = loadPageBytes(GalleryBitmapAdapter.this, request.position);
                        // A null result means the file is not stored, failed checkContentFile, or
                        // could not be decrypted with either key; no thumbnail is cached, and the
                        // page stays on the loading cover until getView requests it again.
                        if (raw == null)
                            continue;

                        newBitmap = decodeSampled(raw);
                    } catch (IOException e) {
                        // A missing file name or an unreadable file ends only this request; the
                        // thread keeps serving the queue.
                        e.printStackTrace();
                        continue;
                    }

                    ThumbnailItem newItem = new ThumbnailItem(request.position, newBitmap);
                    // The bitmap is cached before the stop check, so a stop that arrives during
                    // decoding still leaves this item in the cache.
                    addThumbnail(newItem, mode);

                    if (stopRequested)
                        break;

                    // Posts a refresh only when nothing is left to load, so a burst of decodes
                    // produces one redraw.
                    scheduleRefresh();
                }
            }

            @Override
            public void start() {
                // Clears any earlier stop request before the thread begins running.
                stopRequested = false;
                super.start();
            }

            /**
             * Called from getView when more gallery items become visible, so more pending requests
             * are kept.
             */
            public void setMaxQueueSize(int maxQueueSize) {
                this.maxQueueSize = maxQueueSize;
            }
        }

        /** アダプタが保持する最大サムネイル数 */
        public int maxCacheSize = 20;

        /** 表示位置前後のサムネイル数 */
        public int preloadCount = 5;

        /** サムネイル画像のデコードスレッド */
        public final ThumbnailLoaderThread loaderThread;

        /** 獲得したサムネイル画像の保持先 */
        public final List<ThumbnailItem> thumbnails;

        /**
         * Used to inflate page_swicher_item when the Gallery offers no view to reuse.
         */
        public final LayoutInflater inflater;

        public final Context context;

        /** ブランクページ用ダミー画像 */
        public Bitmap blankPage;
        /**
         * Transparent frame bitmap twice the single-page width, used behind two-page items; built
         * lazily in getView.
         */
        public Bitmap doubleBlankPage;
        /**
         * Shared placeholder built lazily on the first cache miss; its density is also applied to
         * every bitmap shown.
         */
        public Bitmap loadingCover;

        /**
         * The loader thread starts as soon as the adapter exists and runs until stopLoader is
         * called, which onStop does.
         */
        public GalleryBitmapAdapter(Context c) {
            context = c;
            inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loadingCover = null;
            blankPage = null;
            doubleBlankPage = null;
            thumbnails = new ArrayList<ThumbnailItem>();
            loaderThread = new ThumbnailLoaderThread();
            loaderThread.setPriority(Thread.MIN_PRIORITY); // ローダスレッドは低優先度で動作させる
            loaderThread.start();
        }

        /**
         * 強制指定時、もしくはロード待ちが無い場合に表示を更新する
         */
        public void notifyDataChangedIf(boolean forceUpdate) {
            // Without forcing, a redraw is skipped while decodes are still pending, because each
            // finished decode would otherwise rebuild every visible item.
            if (forceUpdate || loaderThread.isQueueEmpty()) {
                super.notifyDataSetChanged();
            }
        }

        /**
         * サムネイル画像のデコードスレッドを停止させる
         */
        public void stopLoader() {
            // join blocks the caller until run has exited, so once this returns no further
            // addThumbnail call can come from the loader.
            loaderThread.requestStop();
            try {
                loaderThread.join();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public synchronized int getCount() {
            ContentsInfo contentsInfo = activity.purchaseContentsManager.getContentsInfo();
            if (contentsInfo == null) {
                return 0;
            }
            int count = contentsInfo.pageCount;
            if (landscapeScroll || activity.glView.nativeGetDisplayMode() == 0) {
                if (contentsInfo.singlePageType != 0) {
                    count--;
                }
            } else {
                count /= 2;
            }
            return count;
        }

        @Override
        public synchronized Object getItem(int position) {
            // Linear search by page index; callers pass toViewPosition results, not raw adapter
            // positions. Returns null when the page is not cached.
            for (ThumbnailItem item : thumbnails) {
                if (item.position == position) {
                    return item.bitmap;
                }
            }
            return null;
        }

        /**
         * 必須関数override
         */
        @Override
        public long getItemId(int position) {
            // The item id is the adapter position itself.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds one carousel item: one or two page images, page-number labels and a frame
            // that marks the current page, requesting decodes for any page not cached.
            ContentsInfo contentsInfo = activity.purchaseContentsManager.getContentsInfo();
            View itemView = convertView;
            if (itemView == null) {
                // Inflated without a parent, so the layout's root layout parameters are not
                // applied.
                itemView = inflater.inflate(R.layout.page_swicher_item, null);
            }
            // While the activity is finishing or no contents are loaded, the bare view is returned
            // without touching the native viewer or the cache.
            if (activity.isFinishing() || (contentsInfo == null)) {
                // finish時を考慮
                return itemView;
            }

            ImageView imageView0 = (ImageView)itemView.findViewById(R.id.page_swicher_image0);
            ImageView imageView1 = (ImageView)itemView.findViewById(R.id.page_swicher_image1);
            ImageView frameView = (ImageView)itemView.findViewById(R.id.page_swicher_image_frame);

            TextView pageView0 = (TextView)itemView.findViewById(R.id.page_swicher_pagenum0);
            TextView pageView1 = (TextView)itemView.findViewById(R.id.page_swicher_pagenum1);
            int displayMode = activity.glView.nativeGetDisplayMode();
            // With landscape scroll in display mode 1, each item shows one page; the second image
            // and label are hidden and their references nulled so the code below treats the item
            // as single.
            boolean isSinglePage = landscapeScroll && (displayMode == 1);
            if(isSinglePage){
                if(imageView1 != null && pageView1 != null) {
                    imageView1.setVisibility(View.GONE);
                    pageView1.setVisibility(View.GONE);
                    pageView1 = null;
                    imageView1 = null;
                }
            }
            // Converts the adapter position to a page index; e.g. position 3 in two-page mode
            // looks up page 6.
            Bitmap bitmap0 = (Bitmap)getItem(toViewPosition(position, displayMode));
            if (bitmap0 == null) {
                // サムネイル画像の準備
                if (loadingCover == null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    options.inPreferredConfig = Bitmap.Config.RGB_565; // 16bitでデコード
                    Bitmap temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.self_loadingcover, options);
                    double height = (double)PageSwitcherDialog.this.imageHeight;
                    double maxLength = (double)Math.max(contentsInfo.largeImageHeight, contentsInfo.largeImageWidth);
                    double sampleSizeRaw = height / maxLength;
                    int sampleSize = (int) Math.pow(2.0f, (int) Math.round(Math.log(sampleSizeRaw) / Math.log(0.5)));
                    loadingCover = Bitmap.createScaledBitmap(temp, contentsInfo.largeImageWidth / sampleSize, contentsInfo.largeImageHeight / sampleSize, true);
                }

                // 取得前はローディング画像を表示
                bitmap0 = loadingCover;
                // The request is queued every time a miss is seen; enqueue drops duplicates.
                int pageIndex = toViewPosition(position, displayMode);
                ThumbnailLoaderItem newLoad = new ThumbnailLoaderItem(pageIndex);
                loaderThread.enqueue(newLoad,displayMode);
            }
            imageView0.setAdjustViewBounds(true);
            imageView0.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Giving every bitmap the placeholder's density makes thumbnails and placeholder scale
            // the same way in the ImageView.
            bitmap0.setDensity(loadingCover.getDensity());
            imageView0.setImageBitmap(bitmap0);

            // 単ページ処理
            if (contentsInfo.singlePageType == 3 ||
                    contentsInfo.singlePageType == 2) {
                if (imageView1 == null && position == 0) {
                    imageView0.setVisibility(View.GONE);
                }
            }

            // 見開き処理
            boolean isDoublePage = false; // 見開きの片側を非表示にした場合true
            if(imageView1 != null) {
                // The second image of a pair shows the page directly after the first one.
                int nextPageIndex = toViewPosition(position, displayMode) + 1; // 次の展開ページ
                Bitmap bitmap1 = (Bitmap)getItem(nextPageIndex);
                if (bitmap1 == null) {
                    // サムネイル画像の準備
                    if (loadingCover == null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inScaled = false;
                        options.inPreferredConfig = Bitmap.Config.RGB_565; // 16bitでデコード
                        Bitmap temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.self_loadingcover, options);
                        double height = (double)PageSwitcherDialog.this.imageHeight;
                        double maxLength = (double)Math.max(contentsInfo.largeImageHeight,contentsInfo.largeImageWidth);
                        double sampleSizeRaw = height / maxLength;
                        int sampleSize = (int) Math.pow(2.0f, (int) Math.round(Math.log(sampleSizeRaw) / Math.log(0.5)));
                        loadingCover = Bitmap.createScaledBitmap(temp, contentsInfo.largeImageWidth / sampleSize, contentsInfo.largeImageHeight / sampleSize, true);
                    }

                    // 取得前はローディング画像を表示
                    bitmap1 = loadingCover;
                    ThumbnailLoaderItem newLoad = new ThumbnailLoaderItem(nextPageIndex);
                    loaderThread.enqueue(newLoad,displayMode);
                }
                imageView1.setAdjustViewBounds(true);
                imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                bitmap1.setDensity(loadingCover.getDensity());
                imageView1.setImageBitmap(bitmap1);

                // 単ページ処理
                if (activity.pageManager.isDisablePage(nextPageIndex + 1)) {
                    // ブランクページ画像を消す
                    imageView1.setVisibility(View.GONE);
                    pageView1.setVisibility(View.GONE);
                    isDoublePage = true;
                } else if (activity.pageManager.isDisablePage(nextPageIndex - 1)){
                    // ブランクページ画像を消す
                    imageView0.setVisibility(View.GONE);
                    pageView0.setVisibility(View.GONE);
                    isDoublePage = true;
                }
            }

            // True when the second image reference was nulled above; this picks the frame size and
            // padding below.
            boolean singlePage = (imageView1 == null);
            if (singlePage) {
                // フレーム用のブランク画像を生成
                if (blankPage == null) {
                    // 実サイズの画像を生成
                    double height = (double)PageSwitcherDialog.this.imageHeight;
                    double maxLength = (double)Math.max(contentsInfo.largeImageHeight,contentsInfo.largeImageWidth);
                    double sampleSizeRaw = height / maxLength;
                    int sampleSize = (int) Math.pow(2.0f, (int) Math.round(Math.log(sampleSizeRaw) / Math.log(0.5)));
                    // One pixel larger than the scaled page in each direction; e.g. a 150x200
                    // thumbnail gets a 151x201 ALPHA_8 frame.
                    blankPage = Bitmap.createBitmap(contentsInfo.largeImageWidth / sampleSize+1, contentsInfo.largeImageHeight / sampleSize+1, Bitmap.Config.ALPHA_8);
                    blankPage.setDensity(loadingCover.getDensity());
                }
            } else {
                // 見開き用のフレーム画像を生成
                if (doubleBlankPage == null) {
                    // 実サイズの画像を生成
                    double height = (double)PageSwitcherDialog.this.imageHeight;
                    double maxLength = (double)Math.max(contentsInfo.largeImageHeight,contentsInfo.largeImageWidth);
                    double sampleSizeRaw = height / maxLength;
                    int sampleSize = (int) Math.pow(2.0f, (int) Math.round(Math.log(sampleSizeRaw) / Math.log(0.5)));
                    // Twice the padded single width; with 150x200 pages this is 302x201.
                    doubleBlankPage = Bitmap.createBitmap((contentsInfo.largeImageWidth / sampleSize + 1) * 2, contentsInfo.largeImageHeight / sampleSize + 1, Bitmap.Config.ALPHA_8);
                    doubleBlankPage.setDensity(loadingCover.getDensity());
                }
            }
            frameView.setAdjustViewBounds(true);
            frameView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Single items use the single frame, two-page items with one half hidden also use it
            // (creating it if needed), and full pairs use the double frame.
            if(singlePage) {
                frameView.setImageBitmap(blankPage);
            }else if(isDoublePage){
                if (blankPage == null) {
                    // 実サイズの画像を生成
                    double height = (double)PageSwitcherDialog.this.imageHeight;
                    double maxLength = (double)Math.max(contentsInfo.largeImageHeight, contentsInfo.largeImageWidth);
                    double sampleSizeRaw = height / maxLength;
                    int sampleSize = (int) Math.pow(2.0f, (int) Math.round(Math.log(sampleSizeRaw) / Math.log(0.5)));
                    blankPage = Bitmap.createBitmap(contentsInfo.largeImageWidth / sampleSize + 1, contentsInfo.largeImageHeight / sampleSize + 1, Bitmap.Config.ALPHA_8);
                    blankPage.setDensity(loadingCover.getDensity());
                }
                frameView.setImageBitmap(blankPage);
            }else{
                frameView.setImageBitmap(doubleBlankPage);
            }
            // Only the item whose page index equals the viewer's current page shows its frame.
            if (toViewPosition(position, displayMode) == MGNativeManager.nativeGetCurrentPage()) {
                frameView.setVisibility(View.VISIBLE);
            } else {
                frameView.setVisibility(View.GONE);
            }

            if(singlePage) {
                // 偶数位置のページは左側を空ける
                if (toViewPosition(position, displayMode) % 2 == 0) {
                    itemView.setPadding((int)context.getResources().getDimension(R.dimen.page_swicher_left_padding), 0, 0, 0);
                } else {
                    itemView.setPadding(0, 0, 0, 0);
                }
            }else{
                // 見開き時も左側を空ける
                itemView.setPadding((int)context.getResources().getDimension(R.dimen.page_swicher_left_padding),0,0,0);
            }
            //　ページ番号の設定
            pageView0.setText(Integer.toString(toPageNumber(position, displayMode)));
            if(imageView1 != null && pageView1 != null) {
                if(contentsInfo.bindingType == 0) {
                    pageView1.setText(Integer.toString(toPageNumber(position, displayMode) + 1));
                }else{
                    pageView1.setText(Integer.toString(toPageNumber(position, displayMode) - 1));
                }
            }

            // プリロード指定数の変更処理
            int count = gallery.getChildCount(); // 画面に映る要素数
            if(imageView1 != null)
                count *=2; // 見開き時は倍の領域数になる

            if (preloadCount < count) {
                // 表示数が変化したときのみ
                preloadCount = count;
                loaderThread.setMaxQueueSize(preloadCount); // ロード保持数はプリロード数と等しくする

                count *= 2; //　キャッシュ数は画面に映る領域数の2倍に設定
                if(imageView1 != null)
                    count *=2; // 見開き時は倍の領域数になる
                if (maxCacheSize < count) {
                    maxCacheSize = count;
                }
            }
            return itemView;
        }

        /**
         * ロード待ちが無ければ表示更新を予約する
         */
        public void scheduleRefresh() {
            // Called from the loader thread and from the data observer; the handler delivers the
            // refresh on the thread that created it.
            if (loaderThread.isQueueEmpty()) {
                pageHandler.postMessage(PageSwicherHandler.REFRESH_DEFERRED);
            }
        }

        /**
         * サムネイルキャッシュへの追加
         * @param newItem 追加対象
         * @param mode 追加時の表示モード
         */
        public synchronized void addThumbnail(ThumbnailItem newItem, int mode) {
            // Once the cache is full, the page farthest from the selected page is removed before
            // adding, so the cache stays within maxCacheSize. E.g. with the selection at page 8
            // and cached pages 2, 9 and 20, page 20 goes.
            if (thumbnails.size() >= maxCacheSize) {
                // 最大数を超えたら、現在参照位置から一番遠い要素を削除
                int selectPosition = toViewPosition(gallery.getSelectedItemPosition(), mode);
                ThumbnailItem farthestItem = thumbnails.get(0);
                int localDistance = Math.abs(farthestItem.position - selectPosition);
                for (ThumbnailItem temp : thumbnails) {
                    if (localDistance < Math.abs(temp.position - selectPosition)) {
                        farthestItem = temp;
                        localDistance = Math.abs(temp.position - selectPosition);
                    }
                }
                thumbnails.remove(farthestItem);
            }
            thumbnails.add(newItem);
        }

        /**
         * Synchronized with addThumbnail and getItem, so clearing cannot interleave with an insert
         * from the loader thread.
         */
        public synchronized void clearThumbnails() {
            thumbnails.clear();
        }

        /**
         * Turns a page index into an adapter position; in two-page mode without landscape scroll,
         * page 7 maps to position 3.
         */
        public static int toAdapterPosition(GalleryBitmapAdapter adapter, int viewPosition, int mode) {
            return adapter.getPageSwitcher().landscapeScroll || mode == 0 ? viewPosition : viewPosition / 2;
        }

        /**
         * Turns an adapter position into a page index by delegating to toViewPosition.
         */
        public static int toPageIndex(GalleryBitmapAdapter adapter, int adapterPosition, int mode) {
            return adapter.toViewPosition(adapterPosition,mode);
        }

        /**
         * Inverse of toAdapterPosition: positions are doubled only in two-page mode without
         * landscape scroll.
         */
        public final int toViewPosition(int adapterPosition, int mode) {
            return landscapeScroll || mode == 0 ? adapterPosition : adapterPosition * 2;
        }

        /**
         * Maps an adapter position to the printed page number; with a nonzero singlePageType the
         * count shifts by one. E.g. bindingType 0, singlePageType 0, two-page mode: position 2
         * gives 5; other binding, 20 pages, single mode: position 0 gives 20.
         */
        public final int toPageNumber(int position, int mode) { //mode:表示モード　position:adapter上の位置
            ContentsInfo contentsInfo = activity.purchaseContentsManager.getContentsInfo();
            if (contentsInfo == null){
                return 0;
            }
            if(landscapeScroll || mode == 0){ // 単ページ表示
                if(contentsInfo.bindingType == 0){
                    if (contentsInfo.singlePageType == 0) {
                        return position + 1;
                    }
                    return position;
                }else{
                    if (contentsInfo.singlePageType == 0) {
                        return contentsInfo.pageCount - position;
                    }
                    return contentsInfo.pageCount - 1 - position;
                }
            }else{ // 見開き表示
                if(contentsInfo.bindingType == 0){
                    if (contentsInfo.singlePageType == 0) {
                        return (position * 2) + 1;
                    }
                    return position * 2;
                }else{
                    if (contentsInfo.singlePageType == 0) {
                        return contentsInfo.pageCount - (position * 2);
                    }
                    return contentsInfo.pageCount - 1 - (position * 2);
                }
            }
        }

        /**
         * 指定ページの暗号化画像を読み込んで復号する
         *
         * @param position ページ位置
         */
        public static byte[] loadPageBytes(GalleryBitmapAdapter adapter, int position) throws IOException {
            // Reads the page's stored file and decrypts it with the content key, using getDid
            // bytes as the password and then getAltDid bytes if that fails. Throws IOException
            // when no file name exists or the file cannot be read; returns null when the file is
            // not stored, fails checkContentFile, or cannot be decrypted.
            ContentsInfo contentsInfo = adapter.getPageSwitcher().activity.purchaseContentsManager.getContentsInfo();
            byte[] password = adapter.getPageSwitcher().activity.getDid().getBytes();
            byte[] extra = (adapter.getPageSwitcher().activity.getAltDid() != null)? adapter.getPageSwitcher().activity.getAltDid().getBytes() : null;
            byte[] key = adapter.getPageSwitcher().activity.purchaseContentsManager.getContentKey(contentsInfo.contentId);
            String encFileName = adapter.getPageSwitcher().activity.purchaseContentsManager.getPageFileName(position, 2);
            byte[] raw = null;
            if (encFileName == null){
                throw new IOException(new String("cannot read encfile"));
            }
            if (adapter.getPageSwitcher().activity.fileManager.hasStoredFile(encFileName)) {
                if (adapter.getPageSwitcher().activity.checkContentFile(encFileName)) {
                    byte[] encFile = adapter.getPageSwitcher().activity.fileManager.readFileBytes(encFileName);
                    if (encFile == null) {
                        throw new IOException(String.format("cannot load encfile",encFile));
                    }
                    // A null result from the first attempt is what triggers the retry with the
                    // alternate bytes.
                    raw = MGNativeManager.decryptContentData(encFile, key, password);
                    if ((raw == null) && (extra != null)){
                        // 復号に失敗した場合は予備のキーで再試行
                        raw = MGNativeManager.decryptContentData(encFile, key, extra);
                    }
                }
            }
            return raw;
        }

        /**
         * Lets the static helpers above reach the enclosing dialog's activity and landscapeScroll
         * setting.
         */
        private PageSwitcherDialog getPageSwitcher() {
            return PageSwitcherDialog.this;
        }
    }

    /**
     * ページスイッチャー Dialog Handler クラス
     */
    private class PageSwicherHandler extends Handler {
        // 定数
        public static final int REFRESH_DEFERRED = 1; /** 遅延処理による画像更新 */
        /**
         * Posted by scheduleSelectionUpdate to settle the gallery position after a mode change.
         */
        public static final int READY_CURRENT_PAGE = 2; /** 選択ページの移動完了 */

        /**
         * The no-argument Handler binds to the looper of the thread that builds the dialog, so
         * messages sent from the loader thread are handled there.
         */
        public PageSwicherHandler() {
        }

        /**
         * 指定メッセージを取り消す
         */
        public void cancelMessages(int id) {
          // Drops every queued message with this id.
          if (hasMessages(id)) {
              removeMessages(id);
          }
        }

        /**
         * Cancelling first means at most one message per id waits in the queue, so repeated
         * requests merge into one.
         */
        public void postMessage(int id) {
            cancelMessages(id);
            Message m = new Message();
            m.what = id;
            sendMessage(m);
        }

        @Override
        public void handleMessage(Message message) {
            if (message == null) {
                return;
            }
            switch(message.what) {
            // The queue is checked again when the message is handled, so a refresh is skipped if
            // new decodes were queued meanwhile.
            case REFRESH_DEFERRED:
                adapter.notifyDataChangedIf(false);
                return;
            case READY_CURRENT_PAGE:
                // Records the current selection and forces a redraw before the position is
                // remapped for the new mode.
                selectedPage = gallery.getSelectedItemPosition();
                adapter.notifyDataChangedIf(true);

                // 表示モードに応じた位置調整
                if (!landscapeScroll) {
                    // In mode 0, pair positions become page indexes (3 becomes 6), except that 0
                    // maps to 1; otherwise page indexes are halved (7 becomes 3). With landscape
                    // scroll positions are already page indexes and stay put.
                    if (activity.glView.nativeGetDisplayMode() == 0) {
                        if (selectedPage == 0) {
                            gallery.setSelection(1, false);
                        } else {
                            gallery.setSelection(selectedPage * 2, false);
                        }
                    } else {

                        gallery.setSelection(selectedPage / 2, false);
                    }
                }
                // The dialog width is reset to the display width after every mode change.
                sizeWindow();
                return;
            }
        }
        /**
         * Used by onStop so no refresh or reselection runs after the loader has stopped.
         */
        public void cancelAll() {
            cancelMessages(REFRESH_DEFERRED);
            cancelMessages(READY_CURRENT_PAGE);
        }
    }

    /**
     * Pixel height of the carousel images; every sample-size calculation aims the longer page side
     * at this value.
     */
    public final int imageHeight; /** ロケットの長さ */

    public final Context context; /** ダイアログが持つコンテクスト */
    public final MGViewerActivity activity; /** 開いたアクティビティ */

    /**
     * Set only while streaming; notifies the adapter when the activity's stream data changes.
     */
    public DataSetObserver dataObserver = null; /** アクティビティのデータ変更監視クラス */
    public GalleryBitmapAdapter adapter;
    public Gallery gallery;
    /**
     * Starts at -1 and is set when READY_CURRENT_PAGE is handled.
     */
    public int selectedPage = -1; /** カルーセルのロック後の位置 */
    /**
     * Set on every selection change and cleared 450 ms later by selectionTimeout; taps are ignored
     * while it is set.
     */
    public boolean selectionPending = false; // 選択操作時に他の選択を無視させる
    /**
     * Read from preferences in onCreate; when true, every adapter position equals a page index
     * regardless of display mode.
     */
    public boolean landscapeScroll = false; /** true:横スクロール有効 / false:横スクロール無効 */

    public final PageSwicherHandler pageHandler = new PageSwicherHandler();
    /**
     * Posted with a delay by onItemSelected and removed again on each new selection, so the flag
     * clears only after selection stops changing.
     */
    public final Runnable selectionTimeout = new Runnable() {

        @Override
        public void run() {
            selectionPending = false;
        }
    };

    /**
     * コンストラクタ
     * @param activity 開いたアクティビティ
     * @param style DialogのStyle
     */
    public PageSwitcherDialog(MGViewerActivity activity, int style) {
        // The activity serves as both the owner and the context, and the dialog is registered with
        // the dialog manager.
        super(activity, style);
        this.activity = activity;
        this.context = activity;
        imageHeight = context.getResources().getDimensionPixelSize(R.dimen.page_switcher_image_height);
        MGDialogManager.registerDialogContext(this, activity);
    }

    @Override
    public View makeView() {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return view;
    }

    /* (非 Javadoc)
     * @see android.app.Dialog#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtil.setFullScreen(getWindow(), true);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // レイアウトの背景を透かす
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // A zero width with weights leaves the final width to sizeWindow, which show calls once
        // the window exists.
        params.width = 0;
        params.horizontalWeight = 1.0f;
        params.verticalWeight = 1.0f;
        getWindow().setAttributes(params);

        // ダイアログ外をタップしたら閉じる
        setCanceledOnTouchOutside(true);
       setContentView(R.layout.page_switcher);

        gallery = (Gallery)findViewById(R.id.page_gallery);

        // landscapeScroll must be read before the adapter is attached, because getCount and the
        // position mappings depend on it.
        landscapeScroll = activity.getPreference().mUseLandscapeScroll;
        int displayMode = activity.glView.nativeGetDisplayMode();
        adapter = new GalleryBitmapAdapter(context);
        gallery.setAdapter(adapter);
        // カレントページに設定
        gallery.setSelection(GalleryBitmapAdapter.toAdapterPosition(adapter, MGNativeManager.nativeGetCurrentPage(), displayMode));
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps that arrive while a scroll selection is still settling are dropped.
                if (selectionPending) {
                    return;
                }
                int displayMode = activity.glView.nativeGetDisplayMode();

                // Converts the tapped position to a page index, asks the viewer to change page,
                // reports the action and closes the dialog.
                int pageIndex = GalleryBitmapAdapter.toPageIndex(adapter, position, displayMode);

                activity.glView.handler.requestPageChange(pageIndex, true);
                activity.sendThumbnailActionEvent("menu", "" + pageIndex);
                dismiss();
            }
        });
        registerDataObserver(); // adapterやgalleryの作成後にやる必要あり
        // Each selection change restarts the 450 ms delay that gates taps.
        gallery.setOnItemSelectedListener(this);
    }

    /**
     * @see android.app.Dialog#onDetachedFromWindow()
     */
    @Override
    public void onDetachedFromWindow() {
        // 表示画像を解放する
        ImageViewUtil.releaseImageViews(gallery);
        super.onDetachedFromWindow();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Removing the earlier timeout first means only the newest selection's timer can clear the
        // flag.
        pageHandler.removeCallbacks(selectionTimeout);
        // 選択完了を待ってからの処理
        selectionPending = true;
        // postDelayed returns false when the handler's looper is no longer running; the flag is
        // then cleared at once so taps are not blocked forever.
        if (!pageHandler.postDelayed(selectionTimeout, 450)) {
            // 遅延処理を呼び出すことができなかった場合、すぐに解除する。(送信先がshutdownしていた場合などにfalseとなる)
            selectionPending = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        ;
    }

    /*
     * (非 Javadoc)
     * @see android.app.Dialog#onStop()
     */
    @Override
    public void onStop() {
        // loaderThreadの破棄
        super.onStop();
        // The loader is joined before the cache is cleared, so the thread cannot add a thumbnail
        // after clearThumbnails has run.
        adapter.stopLoader();
        pageHandler.cancelAll();
        // selectionPendingはそのままにする

        // Observerの破棄(remove)
        if (dataObserver != null) {
            // The observer is unregistered but the field keeps its reference, unlike
            // unregisterDataObserver.
            activity.streamingObserver.unregisterObserver(dataObserver);
        }
        // サムネイル画像をクリア(remove)
        adapter.clearThumbnails();
    }

    /* (非 Javadoc)
     * @see android.app.Dialog#onWindowAttributesChanged(android.view.WindowManager.LayoutParams)
     */
    @Override
    public void onWindowAttributesChanged(android.view.WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
    }

    /* (非 Javadoc)
     * @see android.app.Dialog#show()
     */
    @Override
    public void show() {
        // sizeWindow needs the window created by super.show, so it runs afterwards.
        super.show();

        // ウィンドウサイズを調整する
        sizeWindow();
    }

    /**
     * 選択ページの確定を予約
     */
    public void scheduleSelectionUpdate() {
        // Replaces any pending reselection with a single new one.
        pageHandler.postMessage(PageSwitcherDialog.PageSwicherHandler.READY_CURRENT_PAGE);
    }

    /**
     * データ変更監視を登録し直す
     */
    public void refreshDataObserver() {
        // Registers a new observer through registerDataObserver.
        registerDataObserver();
    }

    /**
     * ウィンドウ幅を画面幅に合わせる
     */
    public final void sizeWindow() {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Sets the window width to the display's width in pixels and its height to MATCH_PARENT.
        MGDialogManager.setWindowSize(getWindow(), display.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public final void registerDataObserver() {
        // Registers only while streaming; each change signal asks the adapter to redraw once its
        // loads are done.
        if (activity.streaming) {
            dataObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    adapter.scheduleRefresh();
                }
            };
            activity.streamingObserver.registerObserver(dataObserver);
        }

    }

    public void unregisterDataObserver() {
        // Clearing the field makes a second call do nothing.
        if (dataObserver != null) {
            activity.streamingObserver.unregisterObserver(dataObserver);
            dataObserver = null;
        }
    }
}
