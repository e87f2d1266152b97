/*
 * Backs the series episode list with one mixed item list that holds episode rows, error rows and
 * Integer markers for extra rows such as footer spacing. getItemViewType maps each entry to a view
 * type, and getView inflates or recycles the matching layout and binds it. Episode rows bind
 * cover, title, read-state background, reward-coin label, release date, new label and a price or
 * preview button. Tapping an episode opens its deep link if it has one; otherwise it offers the
 * click to the OnItemClickListener and, if that does not consume it, starts a purchase through
 * SeriesCommon. Every mutator calls notifyDataSetChanged, and setErrorView replaces the whole
 * list.
 */
package com.talbeza.android.sh_jumpstore.store;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.BrowserStarter;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.store.model.EpisodeItem;
import com.talbeza.android.sh_jumpstore.store.view.DrawableCenterButton;
import com.talbeza.android.sh_jumpstore.util.StringUtils;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;

public class SeriesBaseAdapter extends BaseAdapter {
    //-------------------------------------------------------------------------------------
    //	fields
    //-------------------------------------------------------------------------------------
    public final Context context;
    /**
     * Entries are EpisodeItem, ErrorViewItem or a boxed Integer equal to a view type constant;
     * position in this list is the row position.
     */
    public final List<Object> items = new ArrayList<Object>();
    /**
     * Episode ids that get the "already read" background; null means no episode is shown as read.
     */
    public List<String> readEpisodeIds = null;
    public SeriesCommon seriesCommon;
    public OnItemClickListener itemClickListener;

    //-------------------------------------------------------------------------------------
    //  public interface
    //-------------------------------------------------------------------------------------
    public static interface OnItemClickListener {
        /**
         * Called when user tapped episode in this adapter.
         * @param episodeId episode's content id.
         * @param episodeTitle episode's title.
         * @return true: if has a handle for this event. false: doesn't have.
         */
        public boolean onEpisodeClick(String episodeId, String episodeTitle);
    }

    //-------------------------------------------------------------------------------------
    //  public constructor
    //-------------------------------------------------------------------------------------
    public SeriesBaseAdapter(Context context, OnItemClickListener itemClickListener, SeriesCommon seriesCommon) {
        super();
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.seriesCommon = seriesCommon;
    }


    //-------------------------------------------------------------------------------------
    //  private static const enum
    //-------------------------------------------------------------------------------------
    private static final int VIEW_TYPE_EPISODE  = 1;
    /**
     * Markers are stored as boxed Integers, so items.contains(VIEW_TYPE_FOOTER_SPACING) autoboxes
     * to 2 and matches by equals; 0 is returned for unknown entries.
     */
    private static final int VIEW_TYPE_FOOTER_SPACING = 2;
    private static final int VIEW_TYPE_ERROR = 3;

    //-------------------------------------------------------------------------------------
    //  private static class
    //-------------------------------------------------------------------------------------
    private static class ErrorViewHolder {
        public final TextView text;
        public final ImageView image;
        public ErrorViewHolder(View v) {
            text = (TextView)v.findViewById(R.id.error_text);
            image = (ImageView)v.findViewById(R.id.error_image);
        }
    }

    /**
     * iconResId below zero means "no icon" and hides the image in getView.
     */
    private static class ErrorViewItem {
        public final String message;
        public final int iconResId;
        public ErrorViewItem(String message, int iconResId) {
            this.message = message;
            this.iconResId = iconResId;
        }
    }

    /**
     * Cached on the row view's tag so recycled episode rows skip the findViewById lookups.
     */
    private static class EpisodeItemViewHolder {
        public View itemView;
        public ImageView cover;
        public TextView title;
        public TextView releaseDate;
        public DrawableCenterButton priceButton;
        public TextView getCoinLabel;
        public View cell;
        public ImageView newLabel;

        public EpisodeItemViewHolder(View view) {
            itemView = view;
            cover = (ImageView)view.findViewById(R.id.detail_episode_item_cover);
            title = (TextView)view.findViewById(R.id.detail_episode_item_title);
            releaseDate = (TextView)view.findViewById(R.id.detail_episode_item_release_date);
            priceButton = (DrawableCenterButton)view.findViewById(R.id.detail_episode_item_price_button);
            cell = (View)view.findViewById(R.id.detail_episode_item_cell);
            getCoinLabel = (TextView)view.findViewById(R.id.detail_episode_item_get_coin);
            newLabel = (ImageView)view.findViewById(R.id.detail_episode_item_new_label);
        }
    }

    //-------------------------------------------------------------------------------------
    //  public methods
    //-------------------------------------------------------------------------------------

    /** Clear footer spacing */
    public void removeFooterSpacing() {
        // At most one spacing marker exists, since addFooterSpacing refuses duplicates.
        if (!items.contains(VIEW_TYPE_FOOTER_SPACING)) {
            return;
        }
        // indexOf returns an int position, so removeItem removes by index rather than by value.
        int index = items.indexOf(VIEW_TYPE_FOOTER_SPACING);
        removeItem(index);
    }

    /** Clear error message */
    public void removeErrorView() {
        // Iterator removal is used because removing from items inside a for-each loop would throw
        // ConcurrentModificationException.
        Iterator<Object> iterator = items.iterator();
        while(iterator.hasNext()) {
            if (iterator.next() instanceof ErrorViewItem) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    /** Gets context. */
    public Context getContext() {
        return context;
    }

    /** Clear episodes. */
    public void removeEpisodes() {
        // Rebuilds the list keeping every non-episode entry in its original order, so error rows
        // and footer markers survive.
        List<Object> list = new ArrayList<Object>();
        for (Object obj : items) {
            if (!(obj instanceof EpisodeItem)) {
                list.add(obj);
            }
        }
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    //-------------------------------------------------------------------------------------
    //  public override methods
    //-------------------------------------------------------------------------------------
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing; getItemViewType treats null as
        // type 0.
        if (position >= 0 && position < getCount()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so ids change when entries are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Integer entries are themselves the view type, e.g. a footer marker 2 yields
        // VIEW_TYPE_FOOTER_SPACING.
        Object object = getItem(position);
        if (object == null) {
            LogHelper.logWithValue("SeriesBaseAdapter:getItemViewType() no item. position = ", position, "PUBLIS");
            return 0;
        }
        if (object instanceof Integer) {
            return ((Integer) object).intValue();
        }
        else if (object instanceof EpisodeItem) {
            return VIEW_TYPE_EPISODE;
        }
        else if (object instanceof  ErrorViewItem) {
            return VIEW_TYPE_ERROR;
        }
        else {
            LogHelper.logWithValue("SeriesBaseAdapter:getItemViewType() Unknown ViewType. position = ", position, "PUBLIS");
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each branch checks the recycled view's id, because the list may hand back a row of a
        // different type.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_EPISODE: {
                final EpisodeItemViewHolder vh;
                // A recycled view is reused only when it is an episode row; any other row is
                // replaced by a new inflation.
                if (convertView == null || convertView.getId() != R.id.list_item_series_episode) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_series_episode, parent, false);
                    vh = new EpisodeItemViewHolder(convertView);
                    convertView.setTag(vh);
                } else {
                    vh = (EpisodeItemViewHolder)convertView.getTag();
                }

                final EpisodeItem item = (EpisodeItem)getItem(position);

                // Cover
                vh.cover.setImageBitmap(null);
                // Clearing both bitmap and drawable stops a recycled row from showing the previous
                // episode's cover while the new one loads.
                vh.cover.setImageDrawable(null);
                if (item.thumbnailUrl != null) {
                    seriesCommon.loadThumbnail(getContext(), vh.cover, item.thumbnailUrl);
                } else {
                    vh.cover.setImageResource(item.coverResId);
                }

                // Title
                vh.title.setText(item.title);

                // Item click
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while loading.
                        if (seriesCommon.isLoading()) return;

                        // Rapid double taps are dropped so one tap starts only one browser, scheme
                        // or purchase action.
                        if (StoreUtils.isRepeatedClick()) {
                            return;
                        }

                        // A non-empty linkUrl bypasses the listener and purchase: http and https
                        // links open in the browser, any other scheme goes to
                        // ExtensionSchemeUtils.
                        if (item.linkUrl != null && item.linkUrl.length() != 0) {
                           // The episode item contains "deep link URL".
                            if (item.linkUrl.startsWith("http://") || item.linkUrl.startsWith("https://")) {
                                // ...and it's web URL.
                               BrowserStarter.openBrowser(getContext(), item.linkUrl, BrowserStarter.BrowserType.DEFAULT, null);
                            } else {
                                ExtensionSchemeUtils.handleUri(getContext(), item.linkUrl);
                            }
                            // The episode is recorded as last read for this series even though
                            // only a link was opened.
                            seriesCommon.getDatabaseManager().saveLastReadEpisode(item.episodeId, seriesCommon.getSeriesId());
                            return;
                        }

                        // let the listener handle the episode first
                        if (itemClickListener != null && itemClickListener.onEpisodeClick(item.episodeId, item.episodeTitle)) {
                            return;
                        }

                        // Reached only when no listener is set or the listener returned false;
                        // rights are verified before the purchase flow starts.
                        seriesCommon.verifyPpvRights();
                        seriesCommon.startPurchase(item.episodeId, null);
                    }
                });

                // Background
                String episodeId = item.episodeId;
                // A null readEpisodeIds means no row gets the read background, and the else branch
                // clears any background left on a recycled cell.
                boolean isReadEpisode = readEpisodeIds != null ? readEpisodeIds.contains(episodeId) : false;
                if (isReadEpisode) {
                    vh.cell.setBackgroundResource(R.drawable.series_screen_already_read_episode_selector);
                } else {
                    vh.cell.setBackgroundDrawable(null);
                }

                // Link rows hide the coin label, release date, new label and price button entirely
                // with GONE.
                if (item.linkUrl != null && item.linkUrl.length() != 0) {
                    // if the episode item contains "deep link URL", don't show purchase button, release date.
                    vh.getCoinLabel.setVisibility(View.GONE);
                    vh.releaseDate.setVisibility(View.GONE);
                    vh.newLabel.setVisibility(View.GONE);
                    vh.priceButton.setVisibility(View.GONE);
                } else {
                    // Get Coin Label
                    if (item.rewardCoin > 0) {
                        // The label shows only for a positive reward, formatted with grouping
                        // through StringUtils.formatNumber.
                        vh.getCoinLabel.setVisibility(View.VISIBLE);
                        vh.getCoinLabel.setText(String.format(getContext().getString(R.string.string_format_get_coin), StringUtils.formatNumber(item.rewardCoin)));
                    } else {
                        vh.getCoinLabel.setVisibility(View.GONE);
                    }

                    // Release date.
                    String date =  item.releaseDate;
                    if (date != null && !date.isEmpty()) {
                        vh.releaseDate.setVisibility(View.VISIBLE);
                        // Only the part before "T" is used, and it is expected to be
                        // year-month-day separated by "-"; a shorter value would fail at ymd[1] or
                        // ymd[2].
                        String[] str = date.split("T", 0);
                        String format = getContext().getString(R.string.string_format_update_notification_date);
                        Formatter formatter = new Formatter();
                        // year-month-day, month and day without a leading zero
                        String[] ymd = str[0].split("-", 0);
                        // One leading zero is stripped: a month part "07" becomes "7", while "10"
                        // stays "10".
                        String month = ymd[1].startsWith("0") ? ymd[1].substring(ymd[1].indexOf("0") + 1) : ymd[1];
                        String day = ymd[2].startsWith("0") ? ymd[2].substring(ymd[2].indexOf("0") + 1) : ymd[2];
                        formatter.format(format, ymd[0], month, day);
                        vh.releaseDate.setText(formatter.toString());
                    } else {
                        // keep the label occupied, but hide
                        vh.releaseDate.setVisibility(View.INVISIBLE);
                    }

                    // New label.
                    if (item.isNew) {
                        vh.newLabel.setVisibility(View.VISIBLE);
                    } else {
                        vh.newLabel.setVisibility(View.GONE);
                    }

                    // Link rows hide this button, so it is made visible again here in case the
                    // recycled row came from a link item.
                    vh.priceButton.setVisibility(View.VISIBLE);
                    // Purchase button
                    if (item.coinPrice > 0 && !item.free) {
                        // paid, show price
                        vh.priceButton.setText(StringUtils.formatNumber(item.coinPrice));
                        // Paid rows use left gravity with the coin icon and 10px icon padding; the
                        // free branch removes the icon and centers the text.
                        vh.priceButton.setBackgroundResource(R.drawable.series_list_price_button_non_free);
                        vh.priceButton.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.coin_ic_coin_for_price), null, null, null);
                        vh.priceButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        vh.priceButton.setCompoundDrawablePadding(10);
                    } else {
                        // not paid, show preview label
                        vh.priceButton.setText(getContext().getString(R.string.button_preview));
                        // Also covers a positive price with free set, which shows the preview
                        // label instead of the price.
                        vh.priceButton.setBackgroundResource(R.drawable.series_list_price_button_free);
                        vh.priceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        vh.priceButton.setGravity(Gravity.CENTER);
                    }
                }
                break;
            }
            case VIEW_TYPE_FOOTER_SPACING: {
                // Spacing rows have no data to bind, so only the layout is inflated.
                if (convertView == null || convertView.getId() != R.id.list_item_series_footer_spacing) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_series_footer_spacing, parent, false);
                }
                break;
            }
            case VIEW_TYPE_ERROR: {
                final ErrorViewHolder vh;
                // Same recycling rule as episode rows, keyed on the error layout's id.
                if (convertView == null || convertView.getId() != R.id.store_error_view) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.store_error_view, parent, false);
                    vh = new ErrorViewHolder(convertView);
                    convertView.setTag(vh);
                } else {
                    vh = (ErrorViewHolder)convertView.getTag();
                }
                final ErrorViewItem item = (ErrorViewItem)getItem(position);
                vh.text.setText(item.message);
                // A negative icon id hides the image; any other value is loaded as a drawable
                // resource.
                if (item.iconResId < 0) {
                    vh.image.setVisibility(View.GONE);
                }
                else {
                    Drawable icon = getContext().getResources().getDrawable(item.iconResId);
                    vh.image.setImageDrawable(icon);
                }
                break;
            }
            default: {
                LogHelper.logWithValue("SeriesBaseAdapter:getView() non-supported view type : ", viewType, "PUBLIS");
            }
        }
        // For unsupported types convertView is returned as passed in, which may be null.
        return convertView;
    }

    public void setErrorViewFromResource(int textResId, int iconResId) {
        String message = getContext().getString(textResId);
        setErrorView(message, iconResId);
    }

    public void setErrorView(String message, int iconResId) {
        // Clearing first leaves the error row as the only entry, dropping episodes and footer
        // spacing.
        items.clear();
        items.add(new ErrorViewItem(message, iconResId));
        notifyDataSetChanged();
    }

    public void removeItem(int index) {
        // Removes by position; an index outside the list throws IndexOutOfBoundsException.
        items.remove(index);
        notifyDataSetChanged();
    }

    public void addFooterSpacing() {
        // Keeps at most one footer spacing marker in the list.
        if (items.contains(VIEW_TYPE_FOOTER_SPACING)) {
            return;
        }

        addViewType(VIEW_TYPE_FOOTER_SPACING);
    }

    public void addViewType(int viewType) {
        // Appends the marker at the end, so it appears after every episode already added.
        items.add(Integer.valueOf(viewType));
        notifyDataSetChanged();
    }

    public void addEpisode(EpisodeItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void setReadEpisodeIds(List<String> itemIds) {
        // Stores the given list directly and does not notify the adapter, so the read state shows
        // only after the next redraw or data change.
        this.readEpisodeIds = itemIds;
    }
}
