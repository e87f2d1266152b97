/*
 * Holds the single shared Facebook logging object and derives, from a contents list item, the
 * content id that is reported with events.
 */
package com.talbeza.android.sh_jumpstore.facebook_analytics;

import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

/**
 * <p>
 * <b>FacebookAnalyticsSDK利用に使う設定値群をまとめたクラス</b>
 * </p>
 */
public final class FacebookAnalyticsConfig {
	/**
	 * Facebookへのログ送信を行うオブジェクト
	 */
	public static final FacebookAnalyticsAction action = new FacebookAnalyticsAction();

	/**
	 * contentIdを求める<br>
	 * @param numberItem コンテンツ項目
	 * @return 中身なし : ""<br>
	 *		   プレビューあり : numberRaw<br>
	 *		   プレビュー無し、購入可能 : issue
	 */
	public static String getContentId(MGOnlineContentsListItem numberItem) {
		if (numberItem == null) {
			return "";
		}
		String contentId = "";
		// A preview takes priority, so an item with a preview reports its number even if it is
		// also payable; an item with neither gives the empty string.
		if (numberItem.hasPreview()) {
			contentId = numberItem.getNumber();
		} else if (numberItem.isPayable()) {
			contentId = numberItem.getIssueSafe();
		}
		return contentId;
	}
}
