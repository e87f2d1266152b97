/*
 * Backs a list of a series' episodes offered for rental, where each row is an episode, a bottom
 * spacer or an error message. The `items` list holds only row markers: an episode id String, the
 * Integer footer marker, or an ErrorViewItem. The full EpisodeItem data lives in `episodesById`,
 * so calling `updateEpisodes` can refresh a row without moving it. `getItemViewType` works out
 * each row's type from the class of its marker, and `getView` inflates or reuses the matching
 * layout. The episode rows also read the shared `readEpisodeIds`, `currentEpisodeId` and
 * `volumeContents` state, and hand taps on to `seriesCommon`, `coinManager` and the listeners.
 */
package com.talbeza.android.sh_jumpstore.store;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.talbeza.android.sh_jumpstore.BrowserStarter;
import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinInfo;
import com.talbeza.android.sh_jumpstore.common.CoinManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_jumpstore.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_jumpstore.store.model.EpisodeItem;
import com.talbeza.android.sh_jumpstore.store.view.DrawableCenterButton;
import com.talbeza.android.sh_jumpstore.util.StringUtils;
import com.talbeza.android.util.DateUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Every method that changes the rows calls notifyDataSetChanged itself, so callers only need to
 * call notifyDataSetChanged after setting readEpisodeIds, currentEpisodeId or seriesCommon
 * directly.
 */
public class SeriesRentalAdapter extends BaseAdapter {

    /**
     * Used for inflating layouts, reading resources, showing toasts and starting the content
     * detail activity.
     */
    public final Context                      context;
    public CoinManager coinManager;

    /**
     * VIEW_TYPE_NORMAL: fallback for a missing or unknown item
     */
    private static final int VIEW_TYPE_NORMAL         =  0;

    /**
     * VIEW_TYPE_SERIES_CELL: episode row
     */
    private static final int VIEW_TYPE_SERIES_CELL    =  1;

    /**
     * VIEW_TYPE_FOOTER_SPACING: spacing at the end of the list
     */
    private static final int VIEW_TYPE_FOOTER_SPACING =  2;

    /**
     * VIEW_TYPE_ERROR: Show error message.
     */
    private static final int VIEW_TYPE_ERROR          =  3;

    /**
     * The rows shown, in order, as markers of mixed types: episode id Strings, the boxed footer
     * constant, and ErrorViewItem objects.
     */
    public final List<Object> items = new ArrayList<>();
    /**
     * Episode data keyed by episode id. A row only shows an episode if its id is in `items` and
     * also in this map.
     */
    public Map<String, EpisodeItem> episodesById = new HashMap<>();
    /**
     * When null, no row gets the already-read background.
     */
    public List<String> readEpisodeIds = null;
    /**
     * The one episode whose row shows the dog-ear mark. When null, no row shows it.
     */
    public String currentEpisodeId = null;

    /**
     * Keyed by episode id and filled by setVolumeContents. An entry makes that episode's row show
     * a tappable cover of another content.
     */
    public Map<String, IncludedVolumeContentInfo> volumeContents = new HashMap<>();

    public SeriesCommon seriesCommon;

    /**
     * Told about every episode tap that gets past the loading and viewer-starting checks, before
     * any link or purchase is handled.
     */
    public SeriesBaseAdapter.OnItemClickListener itemClickListener;

    // 巻数表記コンテンツボタン押下時処理
    public onClickVolumeListener volumeListener;

    /**
     * Row marker for an error message. A negative imageRes hides the image.
     */
    private static class ErrorViewItem {
        public final String message;
        public final int    imageRes;

        public ErrorViewItem(String message, int imageRes) {
            this.message  = message;
            this.imageRes = imageRes;
        }
    }

    /**
     * The adapter starts with no rows. Callers add them with addEpisodes, addFooterSpacing or
     * showError.
     */
    public SeriesRentalAdapter(Context context,
                               SeriesCommon seriesCommon,
                               CoinManager coinManager) {
        this.context = context;
        this.seriesCommon = seriesCommon;
        this.coinManager = coinManager;
    }

    public void setSeriesCommon(SeriesCommon seriesCommon) {
        this.seriesCommon = seriesCommon;
    }

    public void setCurrentEpisodeId(String currentEpisodeId) {
        this.currentEpisodeId = currentEpisodeId;
    }

    /**
     * Rows out of range or of an unexpected class are logged and drawn as VIEW_TYPE_NORMAL, which
     * getView hands back as the recycled view.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item == null) {
            LogHelper.logWithValue("SeriesRentalAdapter:getItemViewType() no item. position = ", position, "PUBLIS");
            return VIEW_TYPE_NORMAL;
        } else if (item instanceof Integer) {
            // The only Integer marker ever added is the footer constant, so the marker is its own
            // view type (2 gives VIEW_TYPE_FOOTER_SPACING).
            return (Integer)item;
        } else if (item instanceof String) {
            return VIEW_TYPE_SERIES_CELL;
        } else if (item instanceof ErrorViewItem) {
            return VIEW_TYPE_ERROR;
        } else {
            LogHelper.logWithValue("SeriesRentalAdapter:getItemViewType() Unknown ViewType. position = ", position, "PUBLIS");
            return VIEW_TYPE_NORMAL;
        }
    }

    /**
     * Caches the error row's text and image views so a recycled error row doesn't need
     * findViewById again.
     */
    private static class ErrorViewHolder {
        public final TextView  textView;
        public final ImageView imageView;

        public ErrorViewHolder(View view) {
            this.textView  = (TextView)view.findViewById(R.id.error_text);
            this.imageView = (ImageView)view.findViewById(R.id.error_image);
        }
    }

    /**
     * The constant is boxed to Integer for the lookup, so it only matches the footer marker and
     * never an episode id.
     */
    public void removeFooterSpacing() {
        if (!items.contains(VIEW_TYPE_FOOTER_SPACING)) {
            return;
        }

        int index = items.indexOf(VIEW_TYPE_FOOTER_SPACING);
        // `index` is a primitive int, so this calls remove(int) and removes by position rather
        // than by value.
        items.remove(index);

        notifyDataSetChanged();
    }

    /**
     * The contains check keeps the list to at most one footer row.
     */
    public void addFooterSpacing() {
        if (items.contains(VIEW_TYPE_FOOTER_SPACING)) {
            return;
        }

        items.add(VIEW_TYPE_FOOTER_SPACING);
        notifyDataSetChanged();
    }

    /**
     * Looks up the string resource, then shows it through showError.
     */
    public void showErrorText(int str_id, int id_of_drawable) {
        String text = getContext().getString(str_id);
        showError(text, id_of_drawable);
    }

    /**
     * Replaces every row, footer included, with the single error row. episodesById is left as it
     * is.
     */
    public void showError(String str, int id_of_drawable) {
        items.clear();
        items.add(new ErrorViewItem(str, id_of_drawable));
        notifyDataSetChanged();
    }

    public void removeErrorItems() {
        // Removing through the iterator lets the list shrink during the loop without a
        // ConcurrentModificationException.
        for (Iterator<Object> itr = items.iterator(); itr.hasNext(); ) {
            Object item = itr.next();
            if (item instanceof ErrorViewItem) {
                itr.remove();
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Keeps the footer and error rows in their order but drops every episode row. episodesById is
     * not cleared, so hasPriceStatus still sees those episodes.
     */
    public void removeStringItems() {
        List<Object> newItems = new ArrayList<>();
        for (Object item : items) {
            if (!(item instanceof String)) {
                newItems.add(item);
            }
        }
        this.items.clear();
        this.items.addAll(newItems);
        notifyDataSetChanged();
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns null for a position outside 0..getCount()-1 instead of throwing, and getItemViewType
     * relies on that.
     */
    @Override
    public Object getItem(int position) {
        if (    0 <= position
                && position < getCount()) {

            return items.get(position);
        } else {
            return null;
        }
    }

    /**
     * The position is used as the id, so ids are not stable once rows are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    // 巻数表記ありコンテンツからの受取通知
    interface onClickVolumeListener {
        void onVolumeClick();
    }
    /**
     * The listener is called with no null check when a volume-content cover is tapped. It must be
     * set before such covers can load.
     */
    public void setVolumeListener(onClickVolumeListener listener){
        this.volumeListener = listener;
    }

    // 同巻記載コンテンツ情報格納用変数
    class IncludedVolumeContentInfo {
        public final String contentId;
        public final String coverUrl;

        /**
         * Copies only the id and cover URL out of the list item.
         */
        public IncludedVolumeContentInfo(MGOnlineContentsListItem includedContent){
            this.contentId = includedContent.getContentsId();
            this.coverUrl = includedContent.getCoverUrl();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_SERIES_CELL:
            {
                EpisodeItemViewHolder viewHolder;
                // A recycled view is reused only when its id shows it is an episode row. Any other
                // view is dropped and a new row is inflated with its holder attached as the tag.
                if (convertView != null && convertView.getId() == R.id.list_item_series_episode) {
                    viewHolder = (EpisodeItemViewHolder) convertView.getTag();
                    view = convertView;
                } else {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_series_episode_with_rental, parent, false);
                    viewHolder = new EpisodeItemViewHolder(view);
                    view.setTag(viewHolder);
                }
                // The row marker is the episode id, and the data is looked up in episodesById on
                // every bind, so updateEpisodes changes what the row shows.
                final String episodeId = (String) getItem(position);
                final EpisodeItem item = episodesById.get(episodeId);
                final EpisodeItemViewHolder tag = viewHolder;
                // Clears the cover left over from the row this view showed before, so it doesn't
                // flash while the new one loads.
                tag.episodeCover.setImageBitmap(null);
                tag.episodeCover.setImageDrawable(null);

                // Before its first layout the view has a width of 0, so loading the cover waits
                // for a global layout pass.
                if (tag.episodeCover.getWidth() == 0) {
                    tag.episodeCover.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            bindCover(tag, item);
                            // The listener removes itself so the cover is bound only once per
                            // layout wait.
                            tag.episodeCover.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                } else {
                    bindCover(tag, item);
                }

                // The volume label shows only the text that StoreUtils.extractBracketText pulls
                // out. A null source or a null result hides the label.
                String serialVolume = item.serialVolume;
                if (serialVolume == null) {
                    tag.serialVolumeText.setVisibility(View.GONE);
                } else {
                    String extracted = StoreUtils.extractBracketText(serialVolume);
                    if (extracted == null) {
                        tag.serialVolumeText.setVisibility(View.GONE);
                    } else {
                        tag.serialVolumeText.setVisibility(View.VISIBLE);
                        tag.serialVolumeText.setText(extracted);
                    }
                }

                // The row's click listener is set again on every bind, so it always refers to the
                // episode currently shown.
                tag.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Taps are ignored while the series is loading or a viewer is starting,
                        // which stops repeat taps from starting a second purchase or viewer.
                        if (seriesCommon.isLoading()) {
                            return;
                        }

                        if (StoreUtils.isViewerStarting()) {
                            return;
                        }

                        if (itemClickListener != null) {
                            itemClickListener.onEpisodeClick(item.episodeId, item.serialVolume);
                        }

                        // An episode with a non-empty linkUrl is opened from the link instead of
                        // being bought, and it is then stored as the series' last read episode.
                        if (    item.linkUrl != null
                                && item.linkUrl.length() != 0) {
                            // http and https links open in the browser. Any other scheme goes to
                            // ExtensionSchemeUtils.handleUri.
                            if (    item.linkUrl.startsWith("http://")
                                    || item.linkUrl.startsWith("https://")) {
                                BrowserStarter.openBrowser(getContext(), item.linkUrl, BrowserStarter.BrowserType.DEFAULT, null);
                            } else {
                                ExtensionSchemeUtils.handleUri(getContext(), item.linkUrl);
                            }
                            seriesCommon.getDatabaseManager().saveLastReadEpisode(item.episodeId, seriesCommon.getSeriesId());
                        } else {
                            // Episodes that are not ENABLE_RENTAL go straight to the purchase
                            // flow. Rental episodes first fetch the coin info from the server.
                            if (item.priceStatus != EpisodeItem.PriceStatus.ENABLE_RENTAL) {
                                seriesCommon.verifyPpvRights();
                                seriesCommon.startPurchase(item.episodeId, null);
                            } else {
                                coinManager.loadCoinInfoFromServer(new CoinManager.GetCoinInfoListener() {
                                    @Override
                                    public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
                                        // A null CoinInfo is taken to mean the fetch failed. The
                                        // offline toast is shown and no purchase starts.
                                        if (coinInfo == null) {
                                            Toast.makeText(context, R.string.coin_purchase_offline_message, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        CoinInfo.WorkMedalInfo medal = coinInfo.findWorkMedal(seriesCommon.getSeriesId());

                                        //  If the user has no medals, display the guide message.
                                        //  ユーザがメダルを持っていない場合は案内メッセージを表示します。
                                        if (    medal == null
                                                || medal.getProgress() == 0) {
                                            Toast.makeText(context, R.string.series_list_notification_button_error, Toast.LENGTH_LONG).show();
                                        }

                                        // The purchase still starts after the no-medal toast. The
                                        // toast only informs and does not block.
                                        seriesCommon.verifyPpvRights();
                                        seriesCommon.startPurchase(item.episodeId, null);
                                    }
                                });
                            }
                        }
                    }
                });

                String episodeId1 = item.episodeId;
                boolean bgWasSet = false;
                // The background is set on every bind either way, so a recycled row never keeps
                // the read background from the episode it showed before.
                if (readEpisodeIds != null && readEpisodeIds.contains(episodeId1)) {
                    tag.episodeCell.setBackgroundResource(R.drawable.series_screen_already_read_episode_selector);
                    bgWasSet = true;
                }

                if (! bgWasSet) {
                    tag.episodeCell.setBackgroundDrawable(null);
                }

                // Only the row whose id equals currentEpisodeId shows the dog-ear.
                if (currentEpisodeId != null && currentEpisodeId.equals(episodeId1)) {
                    tag.dogEars.setVisibility(View.VISIBLE);
                } else {
                    tag.dogEars.setVisibility(View.GONE);
                }

                // 同巻コンテンツ表記ここから
                tag.volumeContentsCover.setImageBitmap(null);
                tag.volumeContentsCover.setImageDrawable(null);

                // INVISIBLE rather than GONE keeps the area's space in the layout while the cover
                // loads. It only becomes visible once Glide delivers the image.
                tag.volumeContentsLayout.setVisibility(View.INVISIBLE);
                IncludedVolumeContentInfo  info = volumeContents.get(item.episodeId);
                // 巻数表記コンテンツがあるときの処理
                // 巻数表記コンテンツがあるときのカバー表示処理
                if (info != null) {
                    // The source image is cached on disk. The area's visibility and click handler
                    // are set from the listener, so a failed load leaves the area hidden and not
                    // tappable.
                    Glide.with(getContext())
                            .load(info.coverUrl)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    // Returning true marks the failure as handled, so Glide does
                                    // not go on to its own failure handling for the target.
                                    return true;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    // The area is shown and made tappable only once an image is
                                    // ready.
                                    tag.volumeContentsLayout.setVisibility(View.VISIBLE);

                                    // カバータップ時の処理
                                    tag.volumeContentsLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The volume listener is told first, then the content
                                            // detail screen opens with the content id in the
                                            // "content_id" extra.
                                            volumeListener.onVolumeClick();

                                            Intent intent = new Intent(context, ContentsDetailViewActivity.class);
                                            intent.putExtra("content_id", info.contentId);
                                            context.startActivity(intent);
                                        }
                                    });
                                    // Returning false lets Glide go on and place the image into
                                    // volumeContentsCover.
                                    return false;
                                }
                            })
                            .into(tag.volumeContentsCover);
                } else {
                    // Cancels any load still running for this recycled view so that a cover meant
                    // for the previous episode doesn't appear.
                    Glide.clear(tag.volumeContentsCover);
                }
                // 同巻コンテンツ表記ここまで

                String externalStoreUrl = item.linkUrl;
                // Rows with an external link hide the coin reward, the new label and the price
                // button. Only rows without a link show them.
                if (externalStoreUrl == null || externalStoreUrl.length() == 0) {
                    if (item.rewardCoin > 0) {
                        tag.getCoinText.setVisibility(View.VISIBLE);
                        // The reward is formatted with StringUtils.formatNumber into the get-coin
                        // format string.
                        tag.getCoinText.setText(String.format(getContext().getString(R.string.string_format_get_coin), StringUtils.formatNumber(item.rewardCoin)));
                    } else {
                        tag.getCoinText.setVisibility(View.GONE);
                    }

                    if (item.isNew) {
                        tag.newLabel.setVisibility(View.VISIBLE);
                    } else {
                        tag.newLabel.setVisibility(View.GONE);
                    }

                    // The price button is made visible again here because a recycled linked row
                    // may have left it GONE.
                    tag.priceButton.setVisibility(View.VISIBLE);

                    String priceString;
                    // The button style is chosen by the ordinal of the price status
                    switch (item.priceStatus.ordinal()) {
                        case 2:
                            // Ordinal 2 shows the coin price with a coin icon on the left, laid
                            // out as one line.
                            int point = item.coinPrice;
                            priceString = StringUtils.formatNumber(point);
                            tag.priceButton.setText(priceString);
                            tag.priceButton.setTextColor(ContextCompat.getColor(context, R.color.default_thema_button_text_color));
                            tag.priceButton.setBackgroundResource(R.drawable.series_list_price_button_non_free_on_rental);
                            tag.priceButton.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.coin_ic_coin_for_price), null, null, null);
                            tag.priceButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                            // The padding between the coin icon and the price text is given in
                            // pixels.
                            tag.priceButton.setCompoundDrawablePadding(10);
                            setButtonStyle(tag.priceButton, true);
                            break;
                        case 5:
                            Date freeUntil = item.rentalEndDate;
                            long remainingHours = 0;
                            // Remaining hours, rounded up and kept within 0..99
                            if (freeUntil != null) {
                                // The remaining time is measured against the current time from
                                // DateUtils.currentTokyoDate.
                                long now = DateUtils.currentTokyoDate().getTime();
                                long milliSeconds = freeUntil.getTime() - now;
                                // toHours truncates, so a leftover part minute adds one hour. For
                                // example, 90 minutes left gives 1 hour plus 30 leftover minutes,
                                // shown as 2, and exactly 120 minutes gives 2 with nothing
                                // leftover. Seconds below a minute don't round up: 60 minutes 30
                                // seconds shows 1.
                                long hours = TimeUnit.MILLISECONDS.toHours(milliSeconds);
                                long minute = milliSeconds / (1000 * 60);
                                long restOfMinutes = minute % 60;
                                if (restOfMinutes > 0) {
                                    hours++;
                                }

                                // An end date in the past gives a negative difference. Minus 90
                                // minutes gives -1 hour, which is raised to 0, and minus 30
                                // minutes truncates to 0 with a negative leftover, so it stays 0.
                                if (hours < 0) {
                                    hours = 0;
                                }

                                // Caps the value at 99 so the number keeps at most two digits. For
                                // example, 200 hours shows as 99.
                                if (99 < hours) {
                                    hours = 99;
                                }
                                remainingHours = hours;
                            }
                            tag.priceButton.setText(String.format(getContext().getString(R.string.button_remaining_time), String.valueOf(remainingHours)));
                            tag.priceButton.setTextColor(ContextCompat.getColor(context, R.color.series_list_free_button));
                            tag.priceButton.setBackgroundResource(R.drawable.series_list_price_button_enabled_reading_on_rental);
                            tag.priceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            tag.priceButton.setGravity(Gravity.CENTER);
                            setButtonStyle(tag.priceButton, false);
                            break;
                        case 4:
                            // Ordinal 4 shows the wait-for-free label in the two-line style.
                            tag.priceButton.setText(getContext().getString(R.string.button_wait_free));
                            tag.priceButton.setTextColor(ContextCompat.getColor(context, R.color.default_thema_button_text_color));
                            tag.priceButton.setBackgroundResource(R.drawable.series_list_price_button_non_free_on_rental);
                            tag.priceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            tag.priceButton.setGravity(Gravity.CENTER);
                            setButtonStyle(tag.priceButton, false);
                            break;
                        case 1:
                            // Ordinals 1 and 3 both show the free label on one line and differ
                            // only in background.
                            tag.priceButton.setText(getContext().getString(R.string.free_price));
                            tag.priceButton.setTextColor(ContextCompat.getColor(context, R.color.default_thema_button_text_color));
                            tag.priceButton.setBackgroundResource(R.drawable.series_list_price_button_free);
                            tag.priceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            tag.priceButton.setGravity(Gravity.CENTER);
                            setButtonStyle(tag.priceButton, true);
                            break;
                        case 3:
                            tag.priceButton.setText(getContext().getString(R.string.free_price));
                            tag.priceButton.setTextColor(ContextCompat.getColor(context, R.color.default_thema_button_text_color));
                            tag.priceButton.setBackgroundResource(R.drawable.ibbutton_read);
                            tag.priceButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            tag.priceButton.setGravity(Gravity.CENTER);
                            setButtonStyle(tag.priceButton, true);
                            break;
                    }
                } else {
                    tag.getCoinText.setVisibility(View.GONE);
                    tag.newLabel.setVisibility(View.GONE);
                    tag.priceButton.setVisibility(View.GONE);
                }
                break;
            }

            case VIEW_TYPE_FOOTER_SPACING:
                // A spacer row is reused only when the recycled view's id marks it as the spacer
                // layout.
                if (    convertView != null
                        && convertView.getId() == R.id.list_item_series_footer_spacing) {
                    view = convertView;
                } else {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_series_footer_spacing, parent, false);
                }
                break;

            case VIEW_TYPE_ERROR:
            {
                ErrorViewHolder tag;
                // An error row is reused only when its id matches the error layout. Its holder
                // comes from the tag, and new views get a fresh holder.
                if (    convertView != null
                        && convertView.getId() == R.id.store_error_view) {
                    tag = (ErrorViewHolder)convertView.getTag();
                    view = convertView;
                } else {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.store_error_view, parent, false);
                    tag = new ErrorViewHolder(view);
                    view.setTag(tag);
                }

                ErrorViewItem errorViewItem = (ErrorViewItem)getItem(position);
                tag.textView.setText(errorViewItem.message);
                // A negative resource id hides the image. Any other value is loaded as a drawable
                // and set on the image view.
                if (errorViewItem.imageRes < 0) {
                    tag.imageView.setVisibility(View.GONE);
                } else {
                    Drawable   d = getContext().getResources().getDrawable(errorViewItem.imageRes);

                    tag.imageView.setImageDrawable(d);
                }

                break;
            }

            default:
                // Unknown types return the recycled view unchanged, which may be null.
                view = convertView;
                LogHelper.logWithValue("SeriesRentalAdapter:getView() non-supported view type : ", viewType, "PUBLIS");
                break;
        }

        return view;
    }

    /** 表示中の行(話・エラー表示など)をすべて消す */
    public void clearItems() {
        // Only the rows and episode data are cleared. volumeContents, readEpisodeIds and
        // currentEpisodeId stay as they are.
        items.clear();
        episodesById.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds a row for each episode in list order. Adding an id a second time adds a second row,
     * while the map keeps the last item given for that id.
     */
    public void addEpisodes(List<EpisodeItem> epItems) {
        for (EpisodeItem r : epItems) {
            items.add(r.episodeId);
            episodesById.put(r.episodeId, r);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces episode data in place without adding rows, so ids that have no row don't appear in
     * the list.
     */
    public void updateEpisodes(List<EpisodeItem> epItems) {
        for (EpisodeItem r : epItems) {
            episodesById.put(r.episodeId, r);
        }

        notifyDataSetChanged();

    }

    /**
     * Checks every episode in episodesById, including ones whose rows were removed by
     * removeStringItems or showError.
     */
    public boolean hasPriceStatus(EpisodeItem.PriceStatus status) {
        for (Map.Entry<String, EpisodeItem> entry : episodesById.entrySet()) {
            if (entry.getValue().priceStatus == status) {
                return true;
            }
        }
        return false;
    }

    /**
     * The list is kept as given and checked on each bind. The caller has to call
     * notifyDataSetChanged to redraw rows.
     */
    public void setReadEpisodeIds(List<String> readEpisodeIds) {
        this.readEpisodeIds = readEpisodeIds;
    }

    static class EpisodeItemViewHolder {
        public View rootView;
        public ImageView episodeCover;
        public TextView serialVolumeText;
        public DrawableCenterButton priceButton;
        public View episodeCell;
        public ImageView dogEars;
        public TextView getCoinText;
        public ImageView newLabel;
        // 同巻コンテンツ情報用viewFinder
        public ImageView volumeContentsCover;
        // 巻数表記コンテンツ領域
        public View volumeContentsLayout;

        /**
         * Looks up every child view once, when the row layout is inflated.
         */
        public EpisodeItemViewHolder(View rootView) {
            this.rootView = rootView;

            // 同巻記載コンテンツ
            this.volumeContentsLayout = rootView.findViewById(R.id.detail_episode_volume_contents_layout);
            this.volumeContentsCover = (ImageView)rootView.findViewById(R.id.detail_episode_volume_contents_cover);

            this.episodeCover     = (ImageView)rootView.findViewById(R.id.detail_episode_item_cover);
            this.serialVolumeText = (TextView)rootView.findViewById(R.id.detail_episode_item_serial_volume);
            this.priceButton      = (DrawableCenterButton)rootView.findViewById(R.id.detail_episode_item_price_button);
            this.episodeCell      = rootView.findViewById(R.id.detail_episode_item_cell);
            this.dogEars          = (ImageView)rootView.findViewById(R.id.detail_episode_item_dog_ears);
            this.getCoinText= (TextView)rootView.findViewById(R.id.detail_episode_item_get_coin);
            this.newLabel = (ImageView)rootView.findViewById(R.id.detail_episode_item_new_label);
        }
    }

    /**
     * Entries are added to or replace the existing map, and none are removed. Null values are
     * skipped, so those episodes keep their earlier entry, if any.
     */
    public void setVolumeContents(Map<String, MGOnlineContentsListItem> volumeInstallations) {

        for (Map.Entry<String, MGOnlineContentsListItem> entry : volumeInstallations.entrySet()) {
            MGOnlineContentsListItem value = entry.getValue();
            if (value == null) {
                continue;
            }
            IncludedVolumeContentInfo info = new IncludedVolumeContentInfo(value);
            volumeContents.put(entry.getKey(), info);
        }

        notifyDataSetChanged();
    }

    /**
     * A non-null thumbnailUrl is loaded through seriesCommon.loadThumbnail. Otherwise the
     * episode's bundled coverResId is shown.
     */
    public final void bindCover(EpisodeItemViewHolder viewHolder, EpisodeItem episode) {
        if (episode.thumbnailUrl != null) {
            this.seriesCommon.loadThumbnail(getContext(), viewHolder.episodeCover, episode.thumbnailUrl);
        } else {
            viewHolder.episodeCover.setImageResource(episode.coverResId);
        }
    }

    // 表示するボタンが2行か1行かの判断処理
    public final void setButtonStyle(DrawableCenterButton button, boolean isButtonText1Line) {
        // Works on the button's existing layout params, so it must only be called on a button
        // already in a layout. Setting them back applies the new height.
        ViewGroup.LayoutParams buttonLP = button.getLayoutParams();
        if (isButtonText1Line) {                // 表示文字列が1行の場合
            buttonLP.height = getContext().getResources().getDimensionPixelSize(R.dimen.purchase_button_height_at_one_line_on_series_rental);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.9f);// 文字サイズ[dp]を指定
        } else {// 表示文字列が2行の場合
            buttonLP.height = getContext().getResources().getDimensionPixelSize(R.dimen.purchase_button_height_at_two_line_on_series_rental);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);// 文字サイズ[dp]を指定
        }
        button.setLayoutParams(buttonLP);
    }


}
