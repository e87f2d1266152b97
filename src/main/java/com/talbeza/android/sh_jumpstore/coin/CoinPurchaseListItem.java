/*
 * Wraps one billing SKU detail for the coin purchase list, deriving display strings from its price
 * and description and tracking a purchase status. The status starts unset and reads as
 * AVAILABE_PURCHASE. setStatus stores a new value and notifies the single registered listener only
 * when the value actually differs.
 */
package com.talbeza.android.sh_jumpstore.coin;

import com.talbeza.android.sh_jumpstore.inapp_billing.BillingSkuDetail;

/**
 * 現在はコイン購入画面で用いられている、購入リストアイテムの実装クラス。
 * 実質的にBillingSkuDetailItemのラッパー
 * 
 *
 */
public final class CoinPurchaseListItem {

	/**
	 * 内部でBillingSkuDetailItemを保持するため、コンストラクタに渡す。
	 * @param skuDetailItem
	 */
	public CoinPurchaseListItem(BillingSkuDetail skuDetailItem) {
		skuDetail = skuDetailItem;
	}
	
	/**
	 * 購入リストアイテムの価格を示す文字列から、最初の数字(カンマを含む)部分だけ取り出す。
	 * @return 切り出し後の文字列(見つからない場合は空文字)
	 */
	public String getPrice() {
		String formatPrice = "";
		String fullPrice = skuDetail.getPrice();
		// Every character other than a digit or a comma becomes a space, and the first non-empty
		// token wins. "¥1,200" becomes " 1,200", splits into "" and "1,200", and returns "1,200".
		// A price with no digits or commas returns "".
		String priceCheck = fullPrice.replaceAll("[^0-9,]", " ");
		String[] splanPrice = priceCheck.split(" ");
		
		for (String part : splanPrice) {
			if (part.length() > 0) {
				formatPrice = part;
				break;
			}
		}
		
		return formatPrice;
	}

	/**
	 * 購入リストアイテムの説明文を取得する
	 * @return 説明テキスト(見つからない場合は blank("")が返却されます。)
	 */
	public String getDescription() {
		String description = skuDetail.getDescription();
		// Returns the text between the first "(" and the first ")". For example, "100 coins
		// (bonus)" gives "bonus". A null description, or one missing either bracket, gives "".
		boolean isExistKakko = ((description == null) || (description.indexOf("(") == -1) || (description.indexOf(")") == -1)) ? false : true;
		return isExistKakko ? description.substring(description.indexOf("(") + 1, description.indexOf(")")) : "";
	}

	/**
	 * このCoinPurchaseListItemが内部で保持している、
	 * BillingSkuDetail(購入商品の個々のデータ情報)を返却する
	 * 
	 * @return BillingSkuDetail(購入商品の個々のデータ情報)
	 */
	public BillingSkuDetail getSkuDetail() {
		return skuDetail;
	}

	// ステータスの変化を受け取るリスナー
	interface OnListItemListener {
		void onStatusChanged(CoinPurchaseListItem item);
	}


	// インスタンス内で保持するBillingSkuDetail(購入商品の個々のデータ情報)
	public BillingSkuDetail skuDetail;

	public OnListItemListener listener;

	// 現在のステータス(未設定時は購入着手可能として扱う)
	public CoinPurchaseListItemStatus status;

	// リスナーを設定する。
	public void setListener(OnListItemListener newListener) {
		listener = newListener;
	}
	
	// 現在のステータスを取得する。
	public CoinPurchaseListItemStatus getStatus() {
		return (status == null)? CoinPurchaseListItemStatus.AVAILABE_PURCHASE: status;
	}
	
	// ステータスを更新する。
	// ステータスに変化があった場合、リスナーに通知を行う。
	public void setStatus(CoinPurchaseListItemStatus newStatus) {
		if (status != newStatus) {
			status = newStatus;
			
			// リスナーを登録していた場合は内部状態の変化を通知
			if(listener != null) {
				listener.onStatusChanged(this);
			}
		}
	}
	
	/**
	 * 購入リストアイテムのステータス
	 */
	public static enum CoinPurchaseListItemStatus {
		AVAILABE_PURCHASE,		// 購入着手可能
		BUY_IN_COIN_PRODUCT,	// コイン購入着手状態
	}
}
