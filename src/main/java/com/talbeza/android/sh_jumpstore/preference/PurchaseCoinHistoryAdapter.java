/*
 * Shows a list of coin history entries, one row per entry, with an event label, a timestamp and
 * the signed coin change. Callers push entries in through addDataList, which appends them to the
 * shared histories list and asks the list to redraw. The list then calls getCount, getItem and
 * getView, which read that same list by position. getView reuses rows through a ViewHolder kept in
 * the row tag, and builds the label text in getMessageOnList from the entry's event type.
 */
package com.talbeza.android.sh_jumpstore.preference;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.CoinHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * コイン履歴一覧のリスト表示に利用するアダプタ.
 */
public class PurchaseCoinHistoryAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, to look up label strings in getMessageOnList and to read the text
     * colours applied in getView.
     */
    public final Context context;
    /**
     * Fetched once in the constructor from the system service and used by getView only when a new
     * row has to be created.
     */
    public final LayoutInflater inflater;
    /** コイン履歴管理情報リスト **/
    public final List<CoinHistory> histories = new ArrayList<>();
    /**
     * The quoted slash and colon are literal text, so a value prints as year/month/day then
     * hour:minute in 24-hour time, each field zero padded.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'/'MM'/'dd HH':'mm");

    /**
     * コンストラクタ.
     * @param contextin コンテキスト
     */
    public PurchaseCoinHistoryAdapter(Context contextin) {
        super();
        this.context = contextin;
        this.inflater =
            (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends to the existing entries rather than replacing them, so calling it twice with the
     * same list shows every entry twice. A null list is logged and ignored with no redraw, while
     * an empty list still triggers notifyDataSetChanged.
     */
    public void addDataList(List<CoinHistory> coinHis) {
        if (coinHis == null) {
            Log.e("PUBLIS", "PurchaseCoinHistoryAdapter::addDataList() coinInfoList is null");
            return;
        }
        for (CoinHistory para : coinHis) {
            histories.add(para);
        }
        // Called once after the loop so the list redraws a single time for the whole batch.
        notifyDataSetChanged();
    }

    @Override
	public int getCount() {
        return histories.size();
    }

    @Override
	public Object getItem(int index) {
		// Guards against positions outside the list: with 3 entries, index 3 or -1 returns null
		// instead of throwing, and getView then only logs that case.
		if (0 <= index && index < this.getCount()) {
			return this.histories.get(index);
		}

		return null;
    }

    @Override
	public long getItemId(int index) {
        // The position itself serves as the id, so an entry's id is just where it sits in the
        // list.
        return index;
    }

    /**
     * View保持クラス(ViewHolder).
     *
     */
    static class CoinHistoryViewHolder {
        /**
         * Holds the three TextViews found in a row, so a reused row skips the findViewById
         * lookups.
         */
        public TextView eventName;
        public TextView eventDate;
        public TextView difference;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        CoinHistoryViewHolder holder;
        // A null convertView means the list has no row to recycle, so a new row is inflated and
        // its holder stored as the tag. A recycled row already carries its holder, which the else
        // branch reads back.
        if (v == null) {
            holder = new CoinHistoryViewHolder();
            v = this.inflater.inflate(R.layout.purchase_coin_history_listitem, null);
            holder.eventName = (TextView) v.findViewById(R.id.purchase_coin_history_event_name);
            holder.eventDate = (TextView) v.findViewById(R.id.purchase_coin_history_event_date);
            holder.difference = (TextView) v.findViewById(R.id.purchase_coin_history_dif);
            v.setTag(holder);
        } else {
            holder = (CoinHistoryViewHolder) v.getTag();
        }
        // May be null for an out-of-range position; the row is then returned with whatever text it
        // last showed.
        CoinHistory coinHistory = (CoinHistory) this.getItem(position);
        if (coinHistory != null) {
            // コインイベント
            TextView eventNameTxt = holder.eventName;
            eventNameTxt.setText(getMessageOnList(coinHistory));
            // 日時
            holder.eventDate.setText(this.dateFormat.format(coinHistory.getDate()));
            // 差分
            if (coinHistory.toCoinInfo().getTotalCoins() < 0) {
                holder.difference.setText(coinHistory.toCoinInfo().getFormattedTotalCoins());
                holder.difference.setTextColor(this.context.getResources().getColor(R.color.lightblue));
            } else {
                holder.difference.setText("+" + coinHistory.toCoinInfo().getFormattedTotalCoins());
                holder.difference.setTextColor(this.context.getResources().getColor(R.color.red));
            }
        } else {
            Log.e("PUBLIS", "PurchaseCoinHistoryAdapter::getView() coinHistory is null");
        }
        return v;
    }

    // 表示名はこちらにまとめています
    private String getMessageOnList(CoinHistory coinHistory) {
        // Stays empty when the event or its type is missing or the type matches no case, so the
        // row shows a blank label.
        String messageOnList = "";
        CoinHistory.HistoryEvent historyEvent = coinHistory.getEvent();
        if (historyEvent == null) {
            Log.e("PUBLIS", "PurchaseCoinHistoryAdapter::getMessageOnList() historyEvent is null");
        } else {
            if (historyEvent.getType() == null) {
                Log.e("PUBLIS", "PurchaseCoinHistoryAdapter::getMessageOnList() historyEvent is null");
            } else {
                // Most types map to a fixed label string. CUSTOM_EVENT shows the event description
                // as is, and several other types insert the description into their label as a
                // format argument.
                switch (historyEvent.getType()) {
                    case CLICK_ADVERTISEMENT:
                        messageOnList = this.context.getString(R.string.coin_history_list_label_advertisement);
                        break;
                    case PURCHASE_COIN:
                        messageOnList = this.context.getString(R.string.coin_history_list_label_charged);
                        break;
                    case CUSTOM_EVENT:
                        messageOnList = historyEvent.getDescription();
                        break;
                    case COLLECT_COIN:
                        messageOnList = this.context.getString(R.string.coin_history_list_label_confiscation);
                        break;
                    case ANSWER_ENQUETE:
                        messageOnList = this.context.getString(R.string.coin_history_list_label_enquete);
                        break;
                    case OVER_LIMIT:
                        messageOnList = this.context.getString(R.string.coin_history_list_label_excess);
                        break;
                    case SEQUENCE_LOGIN:
                        // The event count is passed as the format argument to the login label.
                        messageOnList = this.context.getString(R.string.coin_history_list_label_login, historyEvent.getCount());
                        break;
                    case FINISH_READING:
                        messageOnList = this.context.getString(R.string.coin_history_list_label_view_bonus, historyEvent.getDescription());
                        break;
                    case APPLY_SUBSCRIPTION:
                        messageOnList = this.context.getString(R.string.coin_history_list_label_subscription_application, historyEvent.getDescription());
                        break;
                    case RENEW_SUBSCRIPTION:
                        messageOnList = this.context.getString(R.string.coin_history_list_label_subscription_continues, historyEvent.getDescription());
                        break;
                    case POST_TAKEOVER:
                        messageOnList = this.context.getString(R.string.coin_history_list_label_post_takeover);
                        break;
                    case PRESENT_COIN:
                        messageOnList = this.context.getString(R.string.coin_history_list_label_present);
                        break;
                    case PURCHASE_CONTENT:
                        messageOnList = this.context.getString(R.string.coin_history_list_label_purchase, historyEvent.getDescription());
                        break;
                    case PURCHASE_RENTAL_RIGHT_OF_READING_CONTENT:
                        messageOnList = this.context.getString(R.string.coin_history_list_label_purchase_rental_right_of_reading_content, historyEvent.getDescription());
                        break;
                    case GET_TAKEOVER:
                        messageOnList = this.context.getString(R.string.coin_history_list_label_get_takeover);
                        break;
                    case PAY_PER_VIEW:
                        messageOnList = this.context.getString(R.string.coin_history_list_label_view, historyEvent.getDescription());
                        break;
                    case UNREGISTER:
                        messageOnList = this.context.getString(R.string.coin_history_list_label_withdrawal);
                        break;
                    // Logs any type without a case and leaves the label empty.
                    default:
                        Log.e("PUBLIS", "PurchaseCoinHistoryAdapter::getMessageOnList() HistoryType is incorrect");
                        break;
                }
            }
        }
        return messageOnList;
    }
}
