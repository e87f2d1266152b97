/*
 * Turns a list of RssItem into rows of the layout given at construction, putting each item's title
 * and message in text views and hiding the icon. Recycled row views are reused, and each item's ID
 * is its position. A null list gives a count of 0 and null items. The list is kept by reference,
 * so changes made by the caller appear once the adapter is notified.
 */
package com.talbeza.android.sh_jumpstore.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;

import java.util.ArrayList;

/**
 * RSSフィードを表示するアダプター
 */
public class NewsPvListAdapter extends BaseAdapter {

	public final LayoutInflater inflator;
	public ArrayList<RSSTextView.RssItem> items;
	public final int layoutResId;
	/**
	 * These three view fields are overwritten on every getView call, so they only ever point at
	 * the last row that was bound.
	 */
	public ImageView iconView;	// コミックアイコン的なイメージ
	public TextView titleView;
	public TextView descriptionView;

	/**
	 * コンストラクタ
	 * @param context 生成元のコンテキスト
	 * @param layoutResId 描画に使用するレイアウトのリソースID
	 * @param dataItems 描画するアイテム
	 */
	public NewsPvListAdapter(Context context,
                      int layoutResId,
                      ArrayList<RSSTextView.RssItem> dataItems) {
		this.items = dataItems;
		this.layoutResId = layoutResId;
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 提供するデータセットの要素数を取得する
	 * @return  提供するデータセットの要素数
	 */
	@Override
	public int getCount() {

		//対象がNULLの場合は処理終了
		if (null == items) return 0;

		return items.size();
	}

	/**
	 * 提供するデータセットの指定位置の要素を取得する
	 * @return  提供するデータセットの指定位置の要素
	 */
	@Override
	public Object getItem(int position) {

		//対象がNULL場合は処理終了
		if (null == items) return null;

		return items.get(position);
	}

	/**
	 * 提供するデータセットの指定IDのアイテムのID取得
	 * @return  アイテムのID
	 */
	@Override
	public long getItemId(int position) {

		//今回は指定位置を返す
		return position;
	}

	/**
	 * 行ごとのレイアウトを形成します
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItemView = convertView;

		if (listItemView == null) {
			listItemView = inflator.inflate(layoutResId, null);
		}

		//当該データの取得
		RSSTextView.RssItem item = items.get(position);

		//対象がNULL以外の場合は処理実行
		if(null != item) {

			//レイアウト上のコントロール取得
			iconView = (ImageView) listItemView.findViewById(R.id.news_pv_list_item_Icon);	//アイコン

			titleView = (TextView) listItemView.findViewById(R.id.news_pv_title); 	//タイトル
			descriptionView = (TextView) listItemView.findViewById(R.id.news_pv_list_item_description);	//本文

			// newsPvでは画像を使わないので先頭のアイコンは非表示
			iconView.setVisibility(View.GONE);

			// Only title and message text are shown; the item's URL and type are read by the
			// view's click listener, not by the adapter.
			titleView.setText(item.getTitle());
			descriptionView.setText(item.getMessage());
		}
		return listItemView;
	}
}
