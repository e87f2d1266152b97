/*
 * A ListView adapter that draws coin purchase items into recycled rows. Each row shows the price
 * digits, a shrunk description with struck-through parts, a purchase button, and an icon for one
 * particular SKU. The button's look follows the item's status. Tapping an available item while the
 * adapter is enabled moves it to BUY_IN_COIN_PRODUCT, which reaches the parent through the item's
 * own listener and not through the adapter. setItems swaps the backing list without notifying,
 * while setEnabled changes the flag and redraws.
 */
package com.talbeza.android.sh_jumpstore.coin;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;

import java.util.ArrayList;
import java.util.List;

public class CoinPurchaseListAdapter extends BaseAdapter {
	public Context context;
	public List<CoinPurchaseListItem> items;
	
	// このリストの状態が更新可能な場合はtrue、そうでない場合はfalseとする。
	public boolean enabled = true;
	
	// ListViewの項目の表示に使用するレイアウトのリソースID。コンストラクタで受け取っておく
	public final int itemLayoutRes;

	// getViewメソッドから呼び出すLayoutInflater
	public final LayoutInflater inflater;

	public CoinPurchaseListAdapter(Context context, int resId) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
		itemLayoutRes = resId;
	}
	
	public void setItems(List<CoinPurchaseListItem> newItems) {
		// Nothing is notified here, so the caller must call notifyDataSetChanged after replacing
		// the list, or the view keeps stale rows.
		items = newItems;
	}

	@Override
	public int getCount() {
		return (items != null) ? items.size(): 0;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions, or a missing list, give null. getView then leaves the recycled
		// row's contents as they were.
		return (items != null && position >= 0 && position < items.size()) ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// このAdapterが扱うItemにはIdという概念はないので、
		// ListItemの位置と同じを返却する。
		return position;
	}
	
	/**
	 * 購入リスト項目の各ViewへのReferenceの参照のキャッシュ用クラス。
	 */
	static class CoinPurchaseViewHolder {
		public TextView priceText;
		public TextView descriptionText;
		public Button purchaseButton;
		public View popularIcon;

		public CoinPurchaseViewHolder() {}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertViewの初期化
		if (convertView == null) {
			// Inflated only for new rows. A recycled row reuses the holder kept in its tag, so the
			// findViewById lookups run once per row view.
			convertView = inflater.inflate(itemLayoutRes, null);
			CoinPurchaseViewHolder viewHolder = new CoinPurchaseViewHolder();
			viewHolder.priceText = (TextView)convertView.findViewById(R.id.coin_purchase_price);
			viewHolder.descriptionText = (TextView)convertView.findViewById(R.id.coin_purchase_price_description);
			// 購入リストでステータス切り替えのためのButtonを参照しておく
			viewHolder.purchaseButton = (Button)convertView.findViewById(R.id.coin_purchase_btn);
			viewHolder.popularIcon = convertView.findViewById(R.id.coin_purchase_special_popular_icon);
			
			convertView.setTag(viewHolder);
		}
		
		// 表示項目の設定
		// 項目のStatusをみて、購入用ボタンの状態も更新。するとともに、状態の変化時にはListener経由でステータスの変化を親にも知らせる。
		final CoinPurchaseViewHolder viewHolder = (CoinPurchaseViewHolder)convertView.getTag();
		final CoinPurchaseListItem item = (CoinPurchaseListItem)getItem(position); 
		if (item != null) {
			Context context = this.context;
			
			final Button button = viewHolder.purchaseButton;
			CoinPurchaseListItem.CoinPurchaseListItemStatus status = item.getStatus();
			// Available items get an opaque, enabled button showing the price with currency.
			// In-progress items get a dimmed, disabled button.
			if (status == CoinPurchaseListItem.CoinPurchaseListItemStatus.AVAILABE_PURCHASE) {
				
				// 購入着手可能な状態を示すボタンの外観
				button.setText(item.getSkuDetail().getPriceCurrency());
				button.setTextSize(14f);
				button.setBackgroundResource(R.drawable.ibbutton_coin_purchase);
				button.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));
				setButtonState(button, true);
			} else if (status == CoinPurchaseListItem.CoinPurchaseListItemStatus.BUY_IN_COIN_PRODUCT) {
				button.setTextSize(14f);
				button.setBackgroundResource(R.drawable.ibbutton_coin_purchase);
				button.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));
				setButtonState(button, false);
				button.setDrawingCacheEnabled(true);
				button.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
			}
			
			// 現在のステータスを明示的に設定し直す
			// 購入ボタン押下時の自身のViewへの反映と、親へのイベント通知の処理
			item.setStatus(item.getStatus());
			// The status re-set just before this turns an unset status (read as AVAILABE_PURCHASE)
			// into a stored one and notifies the listener once. Otherwise it changes nothing. The
			// click reads the adapter flag at tap time, so setEnabled(false) also blocks rows
			// drawn earlier. The button only looks dimmed after the next getView.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isEnabled() && item.getStatus() == CoinPurchaseListItem.CoinPurchaseListItemStatus.AVAILABE_PURCHASE) {
						// 購入処理の着手ともとれるので、購入着手状態としてステータスを更新
						item.setStatus(CoinPurchaseListItem.CoinPurchaseListItemStatus.BUY_IN_COIN_PRODUCT);
					}
				}
			});

			// 表示項目自体の設定
			viewHolder.priceText.setText(item.getPrice());
			
			if(item.getDescription() != null) {
				String descriptionText = item.getDescription();
				CharSequence description = descriptionText;
				if (description != null && !descriptionText.isEmpty()) {
					List<Pair<Integer, Integer>> setPositionList = new ArrayList<Pair<Integer, Integer>>();
					String targetStr = new String(descriptionText);
					int sta = 0;
					int fin = 0;
					int sta2 = sta;
					int fin2 = fin;
					// Each pass removes the first two hyphens left in the text and records the
					// range between them. For "abc-100-def": sta=3 and fin=7, the text becomes
					// "abc100def", and the pair (3, 6) covers "100", since fin moves down one when
					// the first hyphen is removed. Indices are taken from the already-shortened
					// text, so they match the final string. A last unpaired hyphen stays in the
					// text.
					while (sta >= 0 && sta < targetStr.length() - 1) {
						sta = targetStr.indexOf("-");
						if (sta < 0 || !(sta < targetStr.length() - 1)) {
							// 切り出し不可の場合はここで終了
							break;
						}
						fin = targetStr.indexOf("-", sta + 1);
						if (fin > sta && fin < targetStr.length()) {
							// 切り出し可能
							sta2 = sta;
							fin2 = fin;
							targetStr = targetStr.replaceFirst("-", "");
							targetStr = targetStr.replaceFirst("-", "");
							setPositionList.add(new Pair<Integer, Integer>(sta2, fin2 - 1));
						} else {
							// 切り出し不可の場合はここで終了
							break;
						}
					}

					// 文字全体のサイズ変更
					SpannableStringBuilder strBuilder = SpannableStringBuilder.valueOf(targetStr);
					description = strBuilder;
					int Len = strBuilder.length();
					strBuilder.setSpan(new RelativeSizeSpan(0.75f), 0, Len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					// ハイフンで囲まれていた範囲に取消し線を付ける
					if (!setPositionList.isEmpty()) {
						for (Pair<Integer, Integer> posPare : setPositionList) {
							// 取消し線対象文字列の範囲指定
							strBuilder.setSpan(new StrikethroughSpan(), posPare.first, posPare.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}

				// An empty description is set as a plain string without spans, which clears a
				// recycled row's text.
				viewHolder.descriptionText.setText(description);
			}

			// 人気アイコンの表示/非表示
			if (item.getSkuDetail() != null && item.getSkuDetail().getSku()!= null && item.getSkuDetail().getSku().equals("special_coin_1000_shst01a")) {
				// Shown for exactly one SKU id. The else branch hides it so recycled rows never
				// keep a stale icon.
				viewHolder.popularIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.popularIcon.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	/**
	 * このListの状態を更新可能にするかどうかを設定する。
	 * Listの状態を更新可能にする場合はtrue、しない場合はfalseを設定すること。
	 * 
	 * @param newValue
	 */
	public void setEnabled(boolean newValue) {
		enabled = newValue;
		notifyDataSetChanged();
	}

	/**
	 * このListの状態が更新可能であるかどうかを取得する。
	 * 
	 * @return このListの状態が更新可能な場合 true、そうでない場合 false
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * ボタンの有効/無効と外観を切り替える。
	 */
	public final void setButtonState(Button btn, boolean enable) {
		if(enable) {
			// Alpha 255 is fully opaque and 100 gives the dimmed look. Only the enabled flag
			// decides whether clicks arrive.
			btn.getBackground().setAlpha(255);
			btn.setEnabled(true);
		} else {
			btn.getBackground().setAlpha(100);
			btn.setEnabled(false);
		}
	}
}
