/*
 * Shows recommended works inside a FrameLayout, either as a horizontally scrolling row built by
 * initView (used by every constructor) or as a fixed-size grid that setupGrid builds in its place.
 * Content comes either from the recommendation server or from free-work lists set beforehand and
 * shuffled into the grid. The server listener removes the source work from the results and does
 * its view work through the view's Handler. Cover images are downloaded by AsyncTasks tracked per
 * cell position in the inner manager, and finished bitmaps return to the UI thread as Handler
 * messages. The flag setters must run before setupGrid, and detaching from the window cancels the
 * tracked downloads and stops further image updates.
 */
package com.talbeza.android.sh_jumpstore.store.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.aigent.AigentRecommendItem;
import com.talbeza.android.sh_jumpstore.aigent.AigentServerConnection;
import com.talbeza.android.sh_jumpstore.analytics.AnalyticsConfig;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.MGFileManager;
import com.talbeza.android.sh_jumpstore.common.MGLightContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGTaskManager;
import com.talbeza.android.sh_jumpstore.common.NetworkConnection;
import com.talbeza.android.sh_jumpstore.common.WorksInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 作品推薦エリア<br>
 * 横リストと縦リストの両方に対応
 *
 */
public class SubRecommendAreaView extends FrameLayout {

    /**
     * 1 is the horizontal row built by initView; setupGrid sets it to 2, and the server callbacks
     * branch on this value to decide which layout to fill or hide.
     */
    public int                           viewType                = 1;
    /**
     * After setupGrid this is only ever 1 or 2; 2 switches the header styling and makes "See more"
     * taps use the fixed request code ap311.
     */
    public int                           layoutStyle             = 1;                                      //縦に並べた時のレイアウト

    public LinearLayout                  itemsLinear;                                                      //横リストのレイアウト部

    public GridLayout                    itemsGrid;                                                        //縦リストのレイアウト部
    public ProgressBar                   progressBar;
    public View                          errorView;

    /**
     * Made with the no-argument constructor, so it runs on the looper of the thread that builds
     * the view; background callbacks go through it before touching any view.
     */
    public Handler                       handler                 = new RecommendHandler();                //UIスレッド内の処理をするためのハンドラ
    /**
     * Its contents id is sent with the request and compared against the results, so loadRecommend
     * or setRecommendInViewer must set it before results arrive.
     */
    public MGOnlineContentsListItem      recommendItem           = null;                                   //推薦元のコンテンツ
    public SeeMoreClickListener          seeMoreClickListener;                                             //もっとみるクリック時の処理
    /**
     * Columns fitted across the screen in the horizontal row; initView raises it to 4 on large or
     * bigger screens, while the grid ignores it and always uses 3 columns.
     */
    public int                           columnCount             = 3;                                      //表示するカラム数
    /**
     * Volatile because the download callbacks read it on worker threads; once set, finished
     * downloads no longer touch the task map or post bitmaps, and reattaching clears it again.
     */
    public volatile boolean              isDetached              = false;                                  //スレッドを停止させるかどうか

    public RecommendItemClickListener    itemClickListener;                                                //推薦商品がタップされた時のリスナー
    public RecommendDandanFreeItemClickListener dandanFreeItemClickListener;                         //無料リストの作品がタップされた時のリスナー
    public boolean                       isFreeContent;                                                    //無料コンテンツかどうか
    public List<MGLightContentsListItem> freeContentList;                                                  //無料コンテンツリスト作品一覧
    public ListCoverImageItemViewManager coverImageManager;                                                //カバーイメージ取得用

    /**
     * Number of grid cells inflated by the layout callback and the cap on entries any fill method
     * shows; setGridMaxItemSize ignores values of zero or less.
     */
    public int                           maxItemSize             = 15;                                     //縦リストの表示上限

    /**
     * Stays null until setupGrid runs, which is why every fill path checks it before making it
     * visible.
     */
    public LinearLayout                  gridContainer           = null;                                   //縦リストのコンテナ

    /**
     * Read by setupGrid for the header title and again in its layout callback to choose the
     * content source and skip the server request, so it must be set before setupGrid.
     */
    public boolean                       isRentalWorkContent     = false;                                  // 期間限定無料配信中の作品取得フラグ
    /**
     * Selects the work-data list and its own cover aspect ratio, and also lets item taps through
     * when no recommendation listener is set.
     */
    public boolean                       isDandanFreeList        = false;                                  // 無料作品リストを表示するかどうか
    /**
     * Set only by setRecommendInViewer; when true and the rental flag is off, the grid's layout
     * callback requests recommendations by itself.
     */
    public boolean                       recommendInViewer       = false;                                  // ビューアでの推薦表示かどうか
    public List<WorksInfo.WorkData>      listDandanFreeWork;

    // 横並びレコメンド
    public SubRecommendAreaView(Context context) {
        // Every constructor ends in initView, so a new view always starts as the invisible
        // horizontal row.
        super(context);
        initView();
    }

    public SubRecommendAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SubRecommendAreaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public void setManager(MGDatabaseManager databaseManager, MGTaskManager taskManager, MGPurchaseContentsManager purchaseContentsManager, NetworkConnection connManager, MGFileManager fileManager) {
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets downloads started after reattaching post their bitmaps again.
        isDetached = false;
    }

    @Override
    public void onDetachedFromWindow() {
        // Set before cancelling so downloads that still finish see the view as detached and drop
        // their bitmap instead of posting it.
        isDetached = true;
        if (coverImageManager != null) {
            // Cancels every tracked download with interruption; each cancel is wrapped so one
            // failure does not stop the rest, and the map is emptied afterwards.
            Iterator<Entry<Integer, ListCoverImageItemViewManager.LoadCoverImageTask>> taskIterator = coverImageManager.coverImageTasks.entrySet().iterator();
            while (taskIterator.hasNext()) {
                try {
                    taskIterator.next().getValue().cancel(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            coverImageManager.coverImageTasks.clear();
        }
        super.onDetachedFromWindow();
    }

    /**
     * レコメンド取得後のタップアクション処理
     *
     */
    public interface RecommendItemClickListener {
        void onRecommendItemClick(View v, String contentsId, String title);
    }

    public interface RecommendDandanFreeItemClickListener {
        void onDandanFreeItemClick(WorksInfo.WorkData work);
    }

    public void setItemClickListener(RecommendItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setDandanFreeListOnItemClick(RecommendDandanFreeItemClickListener listener) {
        dandanFreeItemClickListener = listener;
    }

    public void setIsRentalWorkContent(boolean isRentalWork) {
        isRentalWorkContent = isRentalWork;
    }

    public void setIsFreeContent(boolean isFreeContent) {
        this.isFreeContent = isFreeContent;
    }

    /**
     * Keeps the caller's list itself, which showShuffledContents later shuffles in place.
     */
    public void setFreeContentList(List<MGLightContentsListItem> list) {
        this.freeContentList = list;
    }

    public void setIsDandanFreeList(boolean b) {
        isDandanFreeList = b;
    }

    /**
     * Keeps the caller's list itself, which showShuffledWorks later shuffles in place.
     */
    public void setListDandanFreeWork(List<WorksInfo.WorkData> list) {
        this.listDandanFreeWork = list;
    }


    public interface SeeMoreClickListener {
        void onSeeMoreClick(String alias, String moreTitle, String pane, String free, String notFree);
    }

    /**
     * Routes a tap by the type of the tapped view's tag: server recommendations go to
     * itemClickListener and are reported back with their item id, request id and spec,
     * free-content items go to itemClickListener with their contents id, and work data goes to the
     * free-list listener.
     */
    public View.OnClickListener itemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are dropped when no recommendation listener is set, unless the free work list
            // is shown, since its taps go to the separate listener.
            if (itemClickListener == null && !isDandanFreeList)
                return;
            if (v.getTag() instanceof AigentRecommendItem) {
                AigentRecommendItem element = (AigentRecommendItem)v.getTag();
                if (element != null) {
                    itemClickListener.onRecommendItemClick(v, element.alias, element.title);
                    AigentServerConnection.reportClick(getContext(), element.itemId, element.requestId, element.spec);
                }
            } else if (v.getTag() instanceof MGLightContentsListItem) {
                final MGLightContentsListItem item = (MGLightContentsListItem)v.getTag();
                if (item != null) {
                    itemClickListener.onRecommendItemClick(v, item.getContentsId(), item.getTitle());
                }
            }  else if (v.getTag() instanceof WorksInfo.WorkData) {
                WorksInfo.WorkData work = (WorksInfo.WorkData)v.getTag();
                if (work != null) {
                    if (dandanFreeItemClickListener != null) {
                        dandanFreeItemClickListener.onDandanFreeItemClick(work);
                    }
                }
            }
        }
    };

    /**
     * Both callbacks do their view changes inside handler.post, so views are only changed on the
     * handler's thread even though the results arrive from the connection code.
     */
    public AigentServerConnection.AigentServerListener aigentServerListener = new AigentServerConnection.AigentServerListener() {
        @Override
        public void onRecommendationsLoaded(final List<AigentRecommendItem> items, String conteid, String
                cateid) {
            // A null list is handled the same way as a failed request below.
            if (items != null) {
                //目的のコンテンツと同じものが含まれている場合は要素削除
                Iterator<AigentRecommendItem> iter = items.iterator();
                // Uses the iterator's remove so the list can be edited while walking it; this
                // filtering happens on the callback's thread before anything is posted.
                while (iter.hasNext()) {
                    AigentRecommendItem  item = iter.next();
                    if (item.alias.equalsIgnoreCase(recommendItem.getContentsId())) {
                        iter.remove();
                    }
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // Copies the filtered list into the manager, whose indexes loadCoverImage
                        // uses to find each URL, so this must come before any cover load.
                        coverImageManager.setItems(items);
                        if (viewType != 1) {     //縦並びリスト
                            final List<AigentRecommendItem> items = coverImageManager.getItems();
                            int position = 0;
                            // Fills existing grid cells in order up to maxItemSize; a missing
                            // cell, as when the layout callback has not inflated the cells yet,
                            // stops the filling there.
                            for (AigentRecommendItem item : items) {
                                if (position >= maxItemSize) {
                                    break;
                                }
                                final ViewGroup itemView = (ViewGroup)itemsGrid.getChildAt(position);
                                if (itemView == null) {
                                    Log.e("PUBLIS", "SubRecommendAreaView:Recommend item view at [" + position + "] is null.");
                                    break;
                                }
                                TextView titleView = (TextView)itemView.findViewById(R.id.tv_name_recommend);
                                titleView.setText(item.title);
                                ImageView coverImageView = (ImageView)itemView.findViewById(R.id.iv_cover_recommend);
                                itemView.setTag(item);
                                // Clears the loaded marker so loadCoverImage starts a fresh
                                // download for this reused cell even if it held an earlier cover.
                                coverImageView.setTag(null);
                                coverImageManager.loadCoverImage(coverImageView, position, itemView);
                                position += 1;
                            }
                            // Cells after the last result are hidden; for example 9 results with
                            // maxItemSize 15 hide cells 9 to 14.
                            for (; position < maxItemSize; position += 1) {
                                final View noItemView = itemsGrid.getChildAt(position);
                                if (noItemView == null) {
                                    Log.e("PUBLIS", "SubRecommendAreaView:Recommend item view at [" + (position + 1) + "] is null.");
                                    break;
                                }
                                noItemView.setVisibility(View.GONE);
                            }
                            // The progress bar goes away only after the cells are filled.
                            progressBar.setVisibility(View.GONE);
                        } else {        //横並びリスト

                            // The row is rebuilt from scratch on every result, discarding the
                            // earlier columns and their tags.
                            itemsLinear.removeAllViews();
                            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                            float screenWidth = metrics.widthPixels;

                            final double paddingScale = 0.05;
                            double paddingPixel = (screenWidth * paddingScale);

                            final double columnMarginScale = 0.03;
                            final int columnMargin = (int)(screenWidth * columnMarginScale);

                            // Sizes each column so the padded screen holds columnCount columns
                            // plus a third of another, less the margin. Example: 1080 px wide with
                            // 3 columns gives padding 54, margin 32, and (1080 - 54) / 3.333 - 32
                            // ≈ 275 px.
                            double w = (screenWidth - paddingPixel) / (columnCount + (double)1 / 3) - columnMargin;
                            final List<AigentRecommendItem> items = coverImageManager.getItems();
                            int position = 0;
                            for (AigentRecommendItem item : items) {
                                //カラム
                                LinearLayout itemsColumn = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.item_list_recommend_area, null);
                                //タイトル
                                TextView titleView = (TextView)itemsColumn.findViewById(R.id.tv_name_recommend);
                                titleView.setText(item.title);
                                //コンテンツイメージ
                                ImageView coverImage = (ImageView)itemsColumn.findViewById(R.id.iv_cover_recommend);
                                RelativeLayout.LayoutParams coverLayoutparam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                                coverImage.setLayoutParams(coverLayoutparam);
                                //itemsColumnのレイアウト変更
                                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int)w, LayoutParams.MATCH_PARENT);
                                // No left margin: the gap before the first column comes from the
                                // padding initView sets on itemsLinear.
                                param.setMargins(0, columnMargin, columnMargin, columnMargin);
                                itemsColumn.setLayoutParams(param);
                                itemsColumn.setTag(item);
                                itemsColumn.setOnClickListener(itemOnClickListener);
                                coverImage.setTag(null);
                                // The position equals the index into the manager's list, which
                                // loadCoverImage uses to pick the image URL.
                                coverImageManager.loadCoverImage(coverImage, position, itemsColumn);
                                itemsLinear.addView(itemsColumn);
                                position += 1;

                            }
                        }
                        // The view stays invisible from initView, and the grid container gone from
                        // setupGrid, until results have been laid out here.
                        SubRecommendAreaView.this.setVisibility(VISIBLE);
                        if (gridContainer != null) {
                            gridContainer.setVisibility(VISIBLE);
                        }

                    }
                });

            } else {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Without results the row hides entirely, while the grid replaces its
                        // cells and progress bar with the error view.
                        if (viewType == 1) {
                            SubRecommendAreaView.this.setVisibility(View.GONE);
                        } else {
                            itemsGrid.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            errorView.setVisibility(View.VISIBLE);
                        }
                    }
                });


            }
        }

        @Override
        public void onRequestFailed(String category, String excludedCategory) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (viewType == 1) {
                        SubRecommendAreaView.this.setVisibility(View.GONE);
                    } else {
                        itemsGrid.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    public final void initView() {

        // Recreated on each call so earlier items and tasks are no longer referenced by this view.
        coverImageManager = new ListCoverImageItemViewManager();

        // Replaces any existing children, so the view only ever holds one layout.
        removeAllViews();
        LinearLayout recommendAreaScrollHorizontal = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.recommend_area_scroll_horizontal, null);
        itemsLinear = (LinearLayout)recommendAreaScrollHorizontal.findViewById(R.id.list_recommend_items_linear);
        HorizontalScrollView horizontalScrollView = (HorizontalScrollView)recommendAreaScrollHorizontal.findViewById(R.id.list_recommend_scrollview);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        final float screenWidth = metrics.widthPixels;
        // Left padding of 5% of the screen width, the same share the result handler subtracts when
        // sizing columns.
        double paddingPixel = (screenWidth * 0.05);
        itemsLinear.setPadding((int)paddingPixel, 0, 0, 0);
        Configuration config = getContext().getResources().getConfiguration();

        //画面サイズが大きい端末の場合、カラム数を変更
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            columnCount = 4;
        }
        addView(recommendAreaScrollHorizontal);
        // INVISIBLE keeps the view's space in the parent layout while it waits for results, unlike
        // GONE.
        SubRecommendAreaView.this.setVisibility(INVISIBLE);
    }

    public void loadRecommend(MGOnlineContentsListItem onlineContentsListItem) {
        // Stored before the request so the listener can remove the source work from the results.
        recommendItem = onlineContentsListItem;

        // おすすめの作品
        AigentServerConnection.requestRecommendationsFull(getContext(), recommendItem.contentsId, "ap311", null, null, "20", aigentServerListener);
    }

    /**
     * Fills the grid from the work-data list in random order, applying the same cap, missing-cell
     * stop and hiding of unused cells as the server-result path. The list is shuffled in place, so
     * the caller's list order changes too, and nothing happens while the list is null.
     */
    public void showShuffledWorks() {
        List<WorksInfo.WorkData> dandanList = this.listDandanFreeWork;
        if (dandanList != null) {
            Collections.shuffle(dandanList);
            int position = 0;
            for (WorksInfo.WorkData workListItem : dandanList) {
                if (position >= maxItemSize) {
                    break;
                }
                final ViewGroup itemView = (ViewGroup)itemsGrid.getChildAt(position);
                if (itemView == null) {
                    Log.e("PUBLIS", "SubRecommendAreaView:Recommend item view at [" + position + "] is null.");
                    break;
                }
                TextView titleView = (TextView)itemView.findViewById(R.id.tv_name_recommend);
                titleView.setText(workListItem.getTitle());
                ImageView coverImageView = (ImageView)itemView.findViewById(R.id.iv_cover_recommend);
                itemView.setTag(workListItem);
                coverImageView.setTag(null);
                // Uses the URL variant because these works are not in the manager's recommendation
                // list, which loadCoverImage reads by position.
                coverImageManager.loadCoverImageUrl(coverImageView, position, workListItem.getImageUrl()); //カバー画像
                position += 1;
            }
            for (; position < maxItemSize; position += 1) {
                final View noItemView = itemsGrid.getChildAt(position);
                if (noItemView == null) {
                    Log.e("PUBLIS", "SubRecommendAreaView:Recommend item view at [" + (position + 1) + "] is null.");
                    break;
                }
                noItemView.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.GONE);
            SubRecommendAreaView.this.setVisibility(VISIBLE);
            if (gridContainer != null) {
                gridContainer.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Same flow as showShuffledWorks but for the free-content list, using each item's cover URL;
     * this list is also shuffled in place.
     */
    public void showShuffledContents() {
        List<MGLightContentsListItem> contentList = this.freeContentList;
        if (contentList != null) {
            Collections.shuffle(contentList);
            int position = 0;
            for (MGLightContentsListItem item : contentList) {
                if (position >= maxItemSize) {
                    break;
                }
                final ViewGroup itemView = (ViewGroup)itemsGrid.getChildAt(position);
                if (itemView == null) {
                    Log.e("PUBLIS", "SubRecommendAreaView:Recommend item view at [" + position + "] is null.");
                    break;
                }
                TextView titleView = (TextView)itemView.findViewById(R.id.tv_name_recommend);
                titleView.setText(item.getTitle());
                ImageView coverImageView = (ImageView)itemView.findViewById(R.id.iv_cover_recommend);
                itemView.setTag(item);
                coverImageView.setTag(null);
                coverImageManager.loadCoverImageUrl(coverImageView, position, item.getCoverUrl()); //カバー画像
                position += 1;
            }
            for (; position < maxItemSize; position += 1) {
                final View noItemView = itemsGrid.getChildAt(position);
                if (noItemView == null) {
                    Log.e("PUBLIS", "SubRecommendAreaView:Recommend item view at [" + (position + 1) + "] is null.");
                    break;
                }
                noItemView.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.GONE);
            SubRecommendAreaView.this.setVisibility(VISIBLE);
            if (gridContainer != null) {
                gridContainer.setVisibility(VISIBLE);
            }
        }
    }

    // カバーイメージ画像読み込みをキャンセル・再開する。
    public void cancelCoverImages() {
        // Every tracked download is cancelled, but only the horizontal row's covers are cleared;
        // grid cells keep the images they already show.
        coverImageManager.cancelAllTasks();
    }

    public void refreshCoverImages() {
        // Only the horizontal row is reloaded; covers still carrying the loaded marker are skipped
        // inside loadCoverImage.
        coverImageManager.reloadCovers();
    }

    /*
     * 縦並びリストとして表示
     *
     */
    public void setupGrid(int style, final boolean lookInside) {
        // Replaces the horizontal row with the grid; any style other than 1 becomes 2.
        viewType = 2;                 //縦リスト
        layoutStyle = (style == 1) ? 1 : 2;
        removeAllViews();
        // The cells are not created here: they need the parent's width, so the global layout
        // callback below inflates them.
        gridContainer = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.recommend_area_grid, null);
        progressBar = (ProgressBar)gridContainer.findViewById(R.id.list_recommend_progress_bar);
        errorView = gridContainer.findViewById(R.id.recommend_error_view);
        itemsGrid = (GridLayout)gridContainer.findViewById(R.id.list_recommend_items_grid);
        itemsGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                View parent = (View)getParent();
                // Returns without unregistering, so the callback runs again on the next layout
                // pass until a parent exists.
                if (parent == null) {
                    Log.e("PUBLIS", "SubRecommendAreaView:Couldn't find the parent view, so not shown the recommend items.");
                    return;
                }
                // Always three columns, whatever columnCount holds. Example: parent 1080 px and
                // density 3 give w = 360 and margin = 12, so each cell is 336 px wide, and cell i
                // = 7 lands in row 2, column 1.
                for (int i = 0; i < maxItemSize; i++) {
                    final int column = 3;
                    final int parentWidth = parent.getWidth();
                    LinearLayout itemView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_list_recommend_area, null);

                    int w = parentWidth / column;
                    int x = i % column;
                    int y = i / column;

                    int margin = (int) (4 * getContext().getResources().getDisplayMetrics().density);

                    GridLayout.LayoutParams itemLayout = new GridLayout.LayoutParams(GridLayout.spec(y), GridLayout.spec(x));
                    itemLayout.width = w - (margin * 2);
                    itemLayout.height = LayoutParams.MATCH_PARENT;
                    itemLayout.setMargins(0, 0, margin, margin);

                    itemView.setLayoutParams(itemLayout);
                    itemView.setOnClickListener(itemOnClickListener);

                    ImageView coverImage = (ImageView)itemView.findViewById(R.id.iv_cover_recommend);
                    coverImage.setAdjustViewBounds(false);
                    ViewGroup.LayoutParams coverLayoutparam = coverImage.getLayoutParams();
                    coverLayoutparam.width = itemLayout.width;
                    if (!isDandanFreeList) {
                        // The cover height keeps the aspect ratio given by the dimension
                        // resources, with a separate ratio for the free work list.
                        coverLayoutparam.height = (int) (itemLayout.width * (getResources().getDimension(R.dimen.productlist_coverimage_height) / getResources().getDimension(R.dimen.productlist_coverimage_width)));
                    }else {
                        coverLayoutparam.height = (int) (itemLayout.width * (getResources().getDimension(R.dimen.dandan_free_list_item_coverimage_height) / getResources().getDimension(R.dimen.dandan_free_list_item_coverimage_width)));
                    }
                    coverImage.requestLayout();

                    itemsGrid.addView(itemView);
                }
                // Picks the content source after the cells exist. When both rental flags are set,
                // showShuffledContents also runs after showShuffledWorks and fills the cells from
                // freeContentList if that list is set.
                if (isRentalWorkContent && isDandanFreeList) {
                    showShuffledWorks();
                }
                if (isFreeContent || isRentalWorkContent) {
                    showShuffledContents();
                }
                if (recommendInViewer && !isRentalWorkContent) {
                    // lookInside selects ap512 over ap511, and "freecomic" goes in the fourth
                    // argument for free content or the fifth otherwise; recommendItem must already
                    // be set, which setRecommendInViewer does.
                    AigentServerConnection.requestRecommendationsFull(getContext(), recommendItem.contentsId, lookInside ? "ap512" : "ap511", (isFreeContent ? "freecomic" : null), (!isFreeContent ? "freecomic" : null), "20", aigentServerListener);
                }
                // Unregisters after the first pass that found a parent, so cells are inflated only
                // once; the isAlive check is needed because removing a listener from a dead
                // observer throws.
                if(itemsGrid.getViewTreeObserver().isAlive()) {
                    itemsGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        //もっとみる
        final View seeMore = gridContainer.findViewById(R.id.tv_more);
        // seeMoreClickListener must be set before the first tap. The id and title of the source
        // work are sent, or nulls when none is set.
        seeMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String contentID = null;
                String contentsName = null;
                if (recommendItem != null) {
                    contentID = recommendItem.getContentsId();
                    contentsName = recommendItem.getTitle();
                }
                // The detail style always uses ap311; otherwise the request code, filter argument
                // and analytics action follow lookInside and the free flag, matching the request
                // made in the layout callback.
                if (layoutStyle == 2) {
                    seeMoreClickListener.onSeeMoreClick(contentID, getContext().getString(R.string.detail_recommend_title), "ap311", null, null);
                    AnalyticsConfig.analyticsAction.sendEvent("detail", "recommend_more", contentID, contentsName, null, null);
                } else {
                    String apReportId = lookInside ? "ap512" : "ap511";
                    if (isFreeContent) {
                        seeMoreClickListener.onSeeMoreClick(contentID, getContext().getString(R.string.recommend_title_free_content), apReportId, "freecomic", null);
                        String action = lookInside ? "recommend_more_end_of_free_book_look_inside" : "recommend_more_end_of_free_book";
                        AnalyticsConfig.analyticsAction.sendEvent("viewer", action, contentID, contentsName, null, null);
                    } else {
                        seeMoreClickListener.onSeeMoreClick(contentID, getContext().getString(R.string.detail_recommend_title), apReportId, null, "freecomic");
                        String action = lookInside ? "recommend_more_end_of_book_look_inside" : "recommend_more_end_of_book";
                        AnalyticsConfig.analyticsAction.sendEvent("viewer", action, contentID, contentsName, null, null);
                    }
                }
            }
        });

        // These branches read the flags at the moment setupGrid is called, so the free and rental
        // setters must run first. The margins are raw pixels, and the text size is in sp.
        if (layoutStyle == 2) {
            final RelativeLayout title_sections_layout = ((RelativeLayout)gridContainer.findViewById(R.id.title_sections));
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)title_sections_layout.getLayoutParams();
            layoutParams.setMargins(16, layoutParams.topMargin, 16, 4);
            title_sections_layout.setLayoutParams(layoutParams);
            title_sections_layout.setBackgroundColor(0x00000000);
            TextView recommsnd_title_view = (TextView)gridContainer.findViewById(R.id.tv_title_sections);
            recommsnd_title_view.setTextSize(15);
            recommsnd_title_view.setText(R.string.detail_recommend_title);
            seeMore.setVisibility(View.VISIBLE);
        } else if (isRentalWorkContent) {
            TextView recommsnd_title_view = (TextView)gridContainer.findViewById(R.id.tv_title_sections);
            if (!isDandanFreeList) { // 通常の無料コンテンツ作品
                recommsnd_title_view.setText(R.string.end_function_rental_free_recommend_title);
            } else {
                recommsnd_title_view.setText(R.string.end_function_rental_free_dandan_section_title);
            }
        } else if(isFreeContent) { // 無料作品
            TextView recommsnd_title_view = (TextView)gridContainer.findViewById(R.id.tv_title_sections);
            recommsnd_title_view.setText(R.string.recommend_title_free_content);
            seeMore.setVisibility(View.VISIBLE);
        } else {
            seeMore.setVisibility(View.VISIBLE);
        }
        // Kept hidden until a fill method or the result handler shows it.
        gridContainer.setVisibility(View.GONE);
        addView(gridContainer);
    }

    /*
     * セッター
     */
    public void setSeeMoreClickListener(SeeMoreClickListener seeMoreClickListener) {
        this.seeMoreClickListener = seeMoreClickListener;
    }

    public void setGridMaxItemSize(int size) {
        // Must be called before setupGrid's layout callback runs, because that is when this many
        // cells are inflated.
        if (size > 0) {
            maxItemSize = size;
        }
    }

    public void setRecommendInViewer(MGOnlineContentsListItem onlineContentsListItem) {
        recommendItem = onlineContentsListItem;
        // Also makes the grid's layout callback request recommendations for this work, unless the
        // rental flag is set.
        recommendInViewer = true;
    }

    /**
     * カバーイメージ読み込み完了時に呼ばれるリスナ
     *
     */
    interface LoadCoverImageListenr {
        /**
         * Called from doInBackground on the download thread, so implementations must reach views
         * through handler.
         */
        void onCoverLoaded(Bitmap bitmap);

        void onCoverLoadFailed();
    }

    /**
     * 推薦結果に対しイメージを非同期で取得し反映する。
     *
     */
    class ListCoverImageItemViewManager {
        /**
         * Indexed by the position passed to loadCoverImage; it is final and refilled in place, so
         * the list getItems returns reflects later setItems calls.
         */
        public final List<AigentRecommendItem>         recommendItems      = new ArrayList<AigentRecommendItem>();
        /**
         * Running downloads keyed by cell position; a concurrent map because callbacks remove
         * entries on worker threads while the UI thread adds and cancels them.
         */
        public volatile Map<Integer, LoadCoverImageTask> coverImageTasks     = new ConcurrentHashMap<Integer, LoadCoverImageTask>();
        private final Map<ImageView, String>           coverImageUrls      = new WeakHashMap<ImageView, String>();

        public ListCoverImageItemViewManager() {
        }

        public void setItems(List<AigentRecommendItem> items) {
            // Copies the caller's list rather than keeping it.
            recommendItems.clear();
            recommendItems.addAll(items);
        }

        public void cancelAllTasks() {
            Iterator<Entry<Integer, LoadCoverImageTask>> taskIterator = coverImageTasks.entrySet().iterator();
            while (taskIterator.hasNext()) {
                try {
                    taskIterator.next().getValue().cancel(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            coverImageTasks.clear();
            // Clears only the row children carrying the item id and resets their marker, so
            // reloadCovers will download those covers again.
            int count = itemsLinear.getChildCount();
            for (int i = 0; i < count; i++) {
                LinearLayout child = (LinearLayout)itemsLinear.getChildAt(i);
                if (child.getId() == R.id.l_recommend_item) {
                    ImageView coverImage = (ImageView)child.findViewById(R.id.iv_cover_recommend);
                    coverImage.setTag(null);
                    coverImage.setImageDrawable(null);
                }
            }
        }

        public void reloadCovers() {
            int count = itemsLinear.getChildCount();
            for (int i = 0; i < count; i++) {
                final LinearLayout v = (LinearLayout)itemsLinear.getChildAt(i);
                // Skips row children that have no recommendation tag.
                if (v.getId() == R.id.l_recommend_item && (AigentRecommendItem)v.getTag() != null) {
                    ImageView coverImage = (ImageView)v.findViewById(R.id.iv_cover_recommend);
                    loadCoverImage(coverImage, i, v);
                }

            }
        }

        public List<AigentRecommendItem> getItems() {
            return recommendItems;
        }

        public ImageView loadCoverImage(ImageView coverImageView, int position, ViewGroup parent) {
            // An out-of-range position is logged and the view returned unchanged; for example
            // position 5 with 5 items is rejected.
            if (position < 0 || position >= recommendItems.size()) {
                Log.e("PUBLIS", "SubRecommendAreaView:initCoverImageView() position is invalid. position = " + position + ", size of mRecomenderItems = " +
                        recommendItems.size());
                return coverImageView;
            }
            final AigentRecommendItem item = recommendItems.get(position);
            final ImageView imageView = coverImageView;      //無名クラスで参照のためfinalをつける
            LoadCoverImageTask coverImageTask = new LoadCoverImageTask(new LoadCoverImageListenr() {
                @Override
                public void onCoverLoaded(Bitmap bitmap) {
                    // Runs on the download thread. It removes its own map entry, sends the bitmap
                    // to handler as message 1, and tags the view with 1 as the loaded marker that
                    // blocks repeat downloads.
                    if (!isDetached) {
                        coverImageTasks.remove(position);           //終了タスクを削除
                        ParamSetCoverImage param = new ParamSetCoverImage(imageView, bitmap);
                        Message message = new Message();
                        message.obj = param;
                        message.what = 1;
                        handler.sendMessageDelayed(message, 0);
                        imageView.setTag(1);
                    }
                }

                @Override
                public void onCoverLoadFailed() {
                    if (!isDetached) {
                        coverImageTasks.remove(position);           //終了タスクを削除
                    }
                    // Clearing the marker lets a later load try this cover again; after detach the
                    // map entry is left for onDetachedFromWindow to clear.
                    imageView.setTag(null);
                }
            });
            // The task is always built but only started while attached. In this class the cover's
            // tag is only ever null or 1, which the Integer cast relies on.
            if (!isDetached && (imageView.getTag() == null || (Integer)imageView.getTag() != 1)) { //InflateしたImageViewにすでに画像が設定済みの場合は、タスク生成しない
                coverImageTasks.put(position, coverImageTask);        //タスクリストに新規生成されたタスクを追加
                // From Honeycomb on, the thread pool lets covers download in parallel instead of
                // one at a time on AsyncTask's serial default executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    coverImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.imageUrl);
                } else {
                    coverImageTask.execute(item.imageUrl);
                }
            }
            return coverImageView;
        }


        /**
         * 引数のURLからイメージを取得し、ImageViewにセットする。
         *
         */
        public ImageView loadCoverImageUrl(ImageView coverImageView, int position, String imageUrl) {

            // Same flow as loadCoverImage, but the URL is passed in and the position is not
            // checked, since here it only keys the task map.
            final ImageView imageView = coverImageView;      //無名クラスで参照のためfinalをつける
            LoadCoverImageTask coverImageTask = new LoadCoverImageTask(new LoadCoverImageListenr() {
                @Override
                public void onCoverLoaded(Bitmap bitmap) {
                    if (!isDetached) {
                        coverImageTasks.remove(position);           //終了タスクを削除
                        ParamSetCoverImage param = new ParamSetCoverImage(imageView, bitmap);
                        Message message = new Message();
                        message.obj = param;
                        message.what = 1;
                        handler.sendMessageDelayed(message, 0);
                        imageView.setTag(1);
                    }
                }

                @Override
                public void onCoverLoadFailed() {
                    if (!isDetached) {
                        coverImageTasks.remove(position);           //終了タスクを削除
                    }
                    imageView.setTag(null);
                }
            });
            if (!isDetached && (imageView.getTag() == null || (Integer)imageView.getTag() != 1)) { //InflateしたImageViewにすでに画像が設定済みの場合は、タスク生成しない
                coverImageTasks.put(position, coverImageTask);        //タスクリストに新規生成されたタスクを追加
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    coverImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
                } else {
                    coverImageTask.execute(imageUrl);
                }
            }
            return coverImageView;
        }


        /**
         * カバーイメージをURLから取得し引数のコントロールにセットするスレッド
         *
         */
        class LoadCoverImageTask extends AsyncTask<String, Void, Void> {
            /**
             * Invoked from doInBackground, so its methods run on a worker thread.
             */
            public LoadCoverImageListenr listener;
            public LoadCoverImageTask(LoadCoverImageListenr listener) {
                this.listener = listener;
            }

            @Override
            public Void doInBackground(String... params) {
                try {
                    // Downloads and decodes in one pass. The stream is closed even when decoding
                    // throws, and a response that does not decode to a bitmap counts as a failure,
                    // just like a malformed URL or an I/O error.
                    URL url = new URL(params[0]);
                    URLConnection connection = url.openConnection();
                    InputStream imageStream = connection.getInputStream();
                    Bitmap img;
                    try {
                        img = BitmapFactory.decodeStream(imageStream);
                    } finally {
                        imageStream.close();
                    }
                    if (img != null) {
                        listener.onCoverLoaded(img);
                    } else {
                        listener.onCoverLoadFailed();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    listener.onCoverLoadFailed();
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onCoverLoadFailed();
                }
                return null;
            }
        }
    }

    /**
     * 非同期取得したカバーイメージのセット時に使う
     *
     */
    class ParamSetCoverImage {
        /**
         * Holds the target view and its bitmap so one Message can carry both to the handler.
         */
        public ImageView imageView;
        public Bitmap    bitmap;

        public ParamSetCoverImage(ImageView _imageView, Bitmap _bitmap) {
            imageView = _imageView;
            bitmap = _bitmap;
        }
    }

    /**
     * カバーイメージ取得完了時のUIスレッド内の処理
     *
     */
    private class RecommendHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Drops bitmaps that arrive after detach, so no cover changes once the view has left
            // the window.
            if (isDetached) {
                return;
            }
            // Both cover loaders send only message code 1.
            if (msg.what == 1) {
                ParamSetCoverImage param = (ParamSetCoverImage)msg.obj;
                param.imageView.setImageBitmap(param.bitmap);
            }
        }
    }

}
