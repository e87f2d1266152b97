/*
 * Backs a grid of rental works with an ordered list of work id tokens and a map from each token to
 * a DisplayInfo that wraps the work data. Items enter through replaceItems or appendItems, both
 * going through addWorks, which then calls applyMedalInfo to read each work's stored status from
 * the local database and set its last-read date and notification mark. sortItems reorders the
 * token list with the comparator that matches sortType. onCreateViewHolder sizes every cell from
 * the screen width and columnCount, and onBindViewHolder fills it with the cover, title and mark
 * and opens SeriesRentalActivity on click.
 */
package com.talbeza.android.sh_jumpstore.store;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.MGDatabaseManager;
import com.talbeza.android.sh_jumpstore.common.WorksInfo;
import com.talbeza.android.sh_jumpstore.store.model.RentalWorkStatus;
import com.talbeza.android.sh_jumpstore.store.screen.SeriesRentalListView;
import com.talbeza.android.sh_jumpstore.store.view.CoverImageView;
import com.talbeza.android.util.DateUtils;
import com.talbeza.android.util.ScreenUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeriesRentalRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared ISO format from DateUtils, used only to parse the last-read date strings kept in the
     * local database.
     */
    public static final SimpleDateFormat dateFormat = DateUtils.isoFormat;

    /**
     * Parses new-arrival strings; the 'T' and 'Z' are quoted literals, so 'Z' is matched as a
     * letter rather than read as a zone, and the result uses the formatter's default time zone.
     */
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    // 各アイテムを表示する際に使う情報をまとめたクラス
    class DisplayInfo {

        /**
         * Starts with no last-read date and the mark hidden; both stay so until applyMedalInfo
         * finds this work's token in the medal list.
         */
        public DisplayInfo(WorksInfo.WorkData wd) {
            workData = wd;

            lastReadDate = null;
            notificationVisible = false;
        }

        // DBに格納されている、workTokenに関連する各種ステータス情報を使ってlastReadDateを更新する。
        public void updateLastReadDate(RentalWorkStatus rws) {
            // Reset first so that a missing status row, a missing string or an unparsable string
            // all leave the date null, which the last-read comparator places after every dated
            // item.
            lastReadDate = null;

            if (rws == null) {
                return;
            }

            String lastReadDateString = rws.getLastReadDate();

            if (lastReadDateString == null) {
                return;
            }

            // On a parse failure the stack trace is printed and the date remains null.
            try {
                lastReadDate = dateFormat.parse(lastReadDateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        public Date getLastReadDate() {
            return lastReadDate;
        }

        /**
         * Parsed again on every call rather than stored, so each comparison during a new-arrival
         * sort parses both items' strings; a parse failure yields null.
         */
        public Date getNewArrivalDate() {
            Date newArrivalDate = null;

            try {
                newArrivalDate = isoDateFormat.parse(workData.getNewArrivalDateString());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return newArrivalDate;
        }

        public String getTitle() {
            return workData.getTitle();
        }

        /**
         * The title pronunciation is returned here, and titleComparator orders by this value, not
         * by the displayed title.
         */
        public String getSubtitle() {
            return workData.getTitlePronunciation();
        }

        public WorksInfo.WorkData getWorkData() {
            return workData;
        }

        public boolean isNotificationVisible() {
            return notificationVisible;
        }

        // WorkMedalInfoと、ローカルDBに格納されている、workTokenに関連する各種ステータス情報を使って、
        // イベントマークの表示/非表示状態を更新する。
        public void updateNotificationVisible(RentalWorkStatus rws, int associationType) {
            // Visible only when the medal progress is nonzero, a status row exists, its latest
            // volume number and latest episode URL are both non-null, and its latest index
            // progress is exactly 1; for example progress 2 with index progress 1 shows the mark,
            // while index progress 0 hides it.
            notificationVisible = false;

            if (associationType == 0) {
                return;
            }

            if (rws == null) {
                return;
            }

            String latestVolumeNumber = rws.getLatestVolumeNumber();
            if (latestVolumeNumber == null) {
                return;
            }

            String latestEpisodeUrl = rws.getLatestEpisodeUrl();
            if (latestEpisodeUrl == null) {
                return;
            }

            int latestIndexProgress = rws.getLatestIndexProgress();

            // 進捗が1の場合のみイベントマークを表示する
            if (latestIndexProgress != 1) {
                return;
            }

            notificationVisible = true;
        }

        public String getCoverUrl() {
            return workData.getCoverUrl();
        }

        public WorksInfo.WorkData workData;
        public Date lastReadDate;
        public boolean notificationVisible;
    }

    /**
     * Caches the cover, title and mark views of one item_series_rental_content cell so binding
     * does not search the layout again.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder {

        public ContentViewHolder(View itemView) {
            super(itemView);
            coverImage = (CoverImageView) itemView.findViewById(R.id.item_series_rental_content_cover);
            titleView = (TextView) itemView.findViewById(R.id.item_series_rental_content_title);
            notificationIcon = (ImageView) itemView.findViewById(R.id.item_series_rental_content_notification);
        }

        public CoverImageView coverImage;
        public TextView titleView;
        public ImageView notificationIcon;
    }

    public interface OnContentItemsSortListener {
        void onSorted();
    }

    /**
     * Every token in workIdTokens is expected to have an entry in displayInfos, because the
     * comparators and onBindViewHolder look tokens up there.
     */
    public MGDatabaseManager databaseManager;
    public Map<String, DisplayInfo> displayInfos;
    public List<String> workIdTokens;
    /**
     * Fixed at construction and used only for cell sizing in onCreateViewHolder.
     */
    public int columnCount;
    /**
     * Read by sortItems; it must be set before sorting a non-empty list.
     */
    public SeriesRentalListView.SortType sortType;

    /**
     * Each comparator compares tokens by looking up their DisplayInfo, so sorting reorders tokens
     * while the map stays as is.
     */
    public Comparator<String> lastReadTitleComparator;
    public Comparator<String> lastReadDateComparator;
    public Comparator<String> titleComparator;
    public Comparator<String> newArrivalTitleComparator;
    public Comparator<String> newArrivalComparator;

    public Context context;

    public SeriesRentalRecyclerAdapter(int columnCount, Context context) {
        super();

        databaseManager = MGDatabaseManager.getInstance(context);
        displayInfos = new HashMap<>();
        workIdTokens = new ArrayList<String>();
        this.columnCount = columnCount;
        this.context = context;

        this.lastReadTitleComparator = new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {
                // Newest first: a later date compared to an earlier one gives 1, negated to -1, so
                // the later item sorts ahead; items with no last-read date go after all dated
                // ones.
                Date lastReadDateS = displayInfos.get(s).getLastReadDate();
                Date lastReadDateT1 = displayInfos.get(t1).getLastReadDate();

                if (lastReadDateS == null && lastReadDateT1 == null) {
                    return 0;
                }
                else if (lastReadDateS == null) {
                    return 1;
                }
                else if (lastReadDateT1 == null) {
                    return -1;
                }
                else {
                    return (lastReadDateS.compareTo(lastReadDateT1) * -1);
                }
            }
        };
        // Dates decide first; equal dates, including two missing ones, fall back to pronunciation
        // order.
        this.lastReadDateComparator = new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {
                int dateComp = lastReadTitleComparator.compare(s, t1);

                if (dateComp == 0) {
                    return titleComparator.compare(s, t1);
                }
                else {
                    return dateComp;
                }
            }
        };
        // String.compareTo orders by UTF-16 code units rather than locale collation; items without
        // a pronunciation go last.
        this.titleComparator = new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {
                String subtitleS = displayInfos.get(s).getSubtitle();
                String subtitleT1 = displayInfos.get(t1).getSubtitle();

                if (subtitleS == null && subtitleT1 == null) {
                    return 0;
                }
                else if (subtitleS == null) {
                    return 1;
                }
                else if (subtitleT1 == null) {
                    return -1;
                }
                else {
                    return (subtitleS.compareTo(subtitleT1));
                }
            }
        };
        // Same scheme as the last-read comparison: newest arrival first, undated or unparsable
        // items last.
        this.newArrivalTitleComparator = new Comparator<String>() {
            @Override
            public int compare(String s, String t) {
                Date newArrivalDateS = displayInfos.get(s).getNewArrivalDate();
                Date newArrivalDateT = displayInfos.get(t).getNewArrivalDate();

                if (newArrivalDateS == null && newArrivalDateT == null) {
                    return 0;
                }
                else if (newArrivalDateS == null) {
                    return 1;
                }
                else if (newArrivalDateT == null) {
                    return -1;
                }
                else {
                    return (newArrivalDateS.compareTo(newArrivalDateT) * -1);
                }
            }
        };
        // Equal arrival dates, including two missing ones, fall back to pronunciation order.
        this.newArrivalComparator = new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {
                int dateComp = newArrivalTitleComparator.compare(s, t1);

                if (dateComp == 0) {
                    return titleComparator.compare(s, t1);
                }
                else {
                    return dateComp;
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        return workIdTokens.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The adapter position indexes the current order of workIdTokens.
        final String workIdToken = workIdTokens.get(position);

        // On a missing token or DisplayInfo the holder is left showing whatever it bound before.
        if (workIdToken == null) {
            Log.e("PUBLIS", "SeriesRentalRecyclerAdapter: onBindViewHolder() workIdToken is null.");
            return;
        }

        final DisplayInfo displayInfo = displayInfos.get(workIdToken);

        if (displayInfo == null) {
            Log.e("PUBLIS", "SeriesRentalRecyclerAdapter: onBindViewHolder() displayInfo is null.");
            return;
        }

        final ContentViewHolder vh = (ContentViewHolder) holder;

        // Without a cover URL the else branch shows the loading image instead.
        if (displayInfo.getCoverUrl() != null) {
            Context context = getContext();
            final CoverImageView coverImage = vh.coverImage;
            String imageUrl = displayInfo.getCoverUrl();

            Glide.with(context).load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // Returning true marks the failure as handled, so Glide sets no error
                            // drawable and the placeholder stays.
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                            // Returning true below means Glide does not set the resource itself;
                            // only bitmap drawables are placed into the view here.
                            if (resource instanceof GlideBitmapDrawable) {

                                Bitmap image = ((GlideBitmapDrawable) resource).getBitmap();
                                // The height follows the image's aspect ratio at the view's
                                // current width: a 300-pixel-wide view and a 400 by 600 image give
                                // 300 * 600 / 400 = 450.
                                int height = (int) (coverImage.getWidth() *
                                        ((float) image.getHeight()) / image.getWidth());
                                ViewGroup.LayoutParams params = coverImage.getLayoutParams();
                                params.height = height;
                                coverImage.setLayoutParams(params);

                                coverImage.setImageDrawable(resource);

                            }
                            return true;
                        }
                    })
                    .placeholder(R.drawable.loading)
                    .into(coverImage);
        }
        else {
            // Clearing stops any pending load, so a recycled holder cannot later receive another
            // item's cover.
            Glide.clear(vh.coverImage);
            vh.coverImage.setBackgroundResource(R.drawable.loading);
        }

        vh.titleView.setText(displayInfo.getTitle());

        // Exactly two lines keeps every cell the same height as the two text lines reserved in
        // onCreateViewHolder.
        vh.titleView.setMaxLines(2);
        vh.titleView.setMinLines(2);

        // Both branches set the visibility because holders are reused between items.
        if (displayInfo.isNotificationVisible()) {
            vh.notificationIcon.setVisibility(View.VISIBLE);
        }
        else {
            vh.notificationIcon.setVisibility(View.GONE);
        }

        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The token and the work data travel as extras under the keys SeriesRentalActivity
                // reads.
                Intent toSeriesRentalActivity = new Intent(SeriesRentalRecyclerAdapter.this.context, SeriesRentalActivity.class);
                toSeriesRentalActivity.putExtra("KEY_WORK_ID_TOKEN", workIdToken);
                toSeriesRentalActivity.putExtra("KEY_WORK_DATA", displayInfo.getWorkData());

                SeriesRentalRecyclerAdapter.this.context.startActivity(toSeriesRentalActivity);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_series_rental_content, parent, false);

        // With a 1080-pixel screen and 3 columns, the margin is (int) 32.4 = 32 and the item size
        // is (1080 - 32 * 4) / 3 = 317; the left margin subtracts a quarter of
        // rental_content_margin_left from 32.
        int screenWidth = ScreenUtils.getScreenWidth(parent.getContext());

        // テキスト部分に表示する2行分の高さを確保する
        int rentalTitleHeight = (int) this.context.getResources().getDimension(R.dimen.text_size_item_list_recommend_screen) * 2;

        // アイテム間のマージン
        int margin = (int) (screenWidth * 0.03);
        // アイテムのサイズ
        int itemSize = (screenWidth - margin * (columnCount + 1)) / columnCount;
        // 左マージン
        int leftMargin = margin - (int) (this.context.getResources().getDimension(R.dimen.rental_content_margin_left) / (columnCount + 1));
        // アイテムの高さ
        int itemHeight = itemSize + leftMargin + rentalTitleHeight +
                (int) this.context.getResources().getDimension(R.dimen.rental_content_title_margin_top) +
                (int) this.context.getResources().getDimension(R.dimen.rental_content_title_margin_bottom);

        // The cast requires the inflated view's params to be margin params; only the left margin
        // is set, and the height adds the left margin as spacing below the cover.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.width = itemSize;
        lp.height = itemHeight;
        lp.setMargins(leftMargin, 0, 0 , 0);
        v.setLayoutParams(lp);

        return new ContentViewHolder(v);
    }

    /**
     * The listener is called on both the empty and the sorted path, so callers can rely on one
     * callback per call.
     */
    public void sortItems(OnContentItemsSortListener listener) {
        int itemCount = workIdTokens.size();

        if (itemCount == 0) {
            listener.onSorted();
            return;
        }

        // A removal of every item is reported before sorting, and a full data change afterwards,
        // so the grid redraws in the new order.
        notifyItemRangeRemoved(0, itemCount);

        // A sortType other than the three handled cases leaves the order unchanged.
        switch (sortType) {
            case NEW_ARRIVAL:
                Collections.sort(workIdTokens, newArrivalComparator);
                break;
            case LAST_READ_DATE:
                Collections.sort(workIdTokens, lastReadDateComparator);
                break;
            case TITLE:
                Collections.sort(workIdTokens, titleComparator);
                break;
        }

        notifyDataSetChanged();

        listener.onSorted();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Only the token list is cleared; DisplayInfo entries for works no longer listed stay in the
     * map until clearItems.
     */
    public void replaceItems(List<WorksInfo.WorkData> workDataList,
                             List<CoinInfo.WorkMedalInfo> workMedalInfoList) {

        workIdTokens.clear();

        addWorks(workDataList, workMedalInfoList);

        notifyDataSetChanged();
    }

    /**
     * Appends tokens in the given order without notifying; callers send the change notification. A
     * token seen twice is listed twice but shares one DisplayInfo, built from the last WorkData
     * given for it.
     */
    public final void addWorks(List<WorksInfo.WorkData> workDataList,
                               List<CoinInfo.WorkMedalInfo> workMedalInfoList) {

        for (WorksInfo.WorkData wd : workDataList) {
            String workIdToken = wd.getWorkIdToken();
            workIdTokens.add(workIdToken);

            DisplayInfo displayInfo = new DisplayInfo(wd);
            displayInfos.put(workIdToken, displayInfo);
        }

        applyMedalInfo(workMedalInfoList);
    }

    public void appendItems(List<WorksInfo.WorkData> workDataList,
                            List<CoinInfo.WorkMedalInfo> medalInfoList) {

        // -1 marks an empty list before adding, which gets a full refresh; otherwise the new range
        // starts at the old size, so 20 items plus 10 notifies an insert at 20 of 10 items.
        int startIndex = -1;

        if (!workIdTokens.isEmpty()) {
            startIndex = workIdTokens.size();
        }

        addWorks(workDataList, medalInfoList);

        if (startIndex == -1) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(startIndex, workDataList.size());
        }
    }

    /**
     * Both collections are cleared, so the map keeps no entries from earlier loads.
     */
    public void clearItems() {
        workIdTokens.clear();
        displayInfos.clear();

        notifyDataSetChanged();
    }

    /**
     * Only works named in the medal list get updated; the rest keep their current date and mark.
     */
    public void applyMedalInfo(List<CoinInfo.WorkMedalInfo> workMedalInfoList) {
        // マイメダル情報を取得できなかった場合は、アイテムの状態を更新せずに、そのまま返す。
        if (workMedalInfoList == null) {
            return;
        }

        // 各workTokenに関連する、ローカルDBに保存されているステータス情報をもとに最終閲覧日時と通知マークの表示/非表示を更新。
        for (CoinInfo.WorkMedalInfo medalInfo : workMedalInfoList) {
            // このアダプタに存在しないIDだった場合は処理を行わず処理を進める。
            DisplayInfo displayInfo = displayInfos.get(medalInfo.getMedalKey());
            // The medal key is used as the work id token, so keys for works not in this adapter
            // are skipped.
            if (displayInfo == null) {
                continue;
            }

            // The status may be null; both update methods then reset their value to null or
            // hidden, and the medal progress is passed as the association type.
            RentalWorkStatus rws = databaseManager.getRentalWorkStatus(medalInfo.getMedalKey());
            displayInfo.updateLastReadDate(rws);
            displayInfo.updateNotificationVisible(rws, medalInfo.getProgress());
        }
    }
}
