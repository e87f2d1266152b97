/*
 * Decodes a JSON array of purchased-content records from raw bytes and hands them out one at a
 * time as immutable items. The constructor decodes the whole array with Gson into generic maps.
 * parseNextItem converts the map at the cursor, checks required keys and normalizes price and
 * currency; hasNext and reset control the cursor. A record missing a required key or holding a
 * date the formatter rejects yields null but still uses up its position, so a loop on hasNext
 * moves past it.
 */
package com.talbeza.android.sh_jumpstore.common.util;

import android.text.TextUtils;
import android.util.Log;

import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 購入済みコンテンツ情報を含むJSONを処理するメソッドの集合.<br>
 */
public class UserContentsJsonTools {

    /**
     * 購入済みコンテンツ情報を含むJSON形式のバイト配列を簡素化して処理するクラス
     */
    public static class UserContentsDependedListParser {

            public static class UserContentsDependedItem {
                    public final boolean shared;
                    /**
                     * The parser sets 1 for "USD", 2 for "COIN", and 0 for any other, empty or
                     * missing currency.
                     */
                    public final int currency;
                    public final String contentId;
                    public final String price;
                    /**
                     * Holds the price only for COIN items, whose price field is then "0";
                     * otherwise it is null.
                     */
                    public final String coinPrice;
                    public final String rewardCoinOfReading;
                    public final String priceInCoinForPpv;
                    public final Date purchasedDate;
                    public final boolean associatedWithApp;
                    public final List<String> ownedContents;
                    public final String parentId;
                    public final boolean available;
                    public final boolean purchasedExternally;
                    public final Date subscribeOriginalPurchaseDate;
                    public final Date subscribeExpiresDate;
                    public final boolean issued;

                    public UserContentsDependedItem(String contentId,
                                    boolean shared, boolean available, String price, int currency, String coinPrice, String rewardCoinOfReading, String priceInCoinForPpv,
                                    Date purchasedDate, boolean associatedWithApp,
                                    List<String> ownedContents, String parentId,
                                    boolean purchasedExternally,
                                    Date subscribeOriginalPurchaseDate,
                                    Date subscribeExpiresDate,
                                    boolean issued, boolean accountHolden) {
                         this.contentId = contentId;
                         this.shared = shared;
                         this.available = available;
                         this.price = price;
                         this.currency = currency;
                         this.coinPrice = coinPrice;
                         this.rewardCoinOfReading = rewardCoinOfReading;
                         this.priceInCoinForPpv = priceInCoinForPpv;
                         this.purchasedDate = purchasedDate;
                         this.associatedWithApp = associatedWithApp;
                         this.ownedContents = ownedContents;
                         this.parentId = parentId;
                         this.purchasedExternally = purchasedExternally;
                         this.subscribeOriginalPurchaseDate = subscribeOriginalPurchaseDate;
                         this.subscribeExpiresDate = subscribeExpiresDate;
                         this.issued = issued;
                    }
            }

            /**
             * Decoded with a TypeToken of ArrayList<Object>, so Gson gives JSON objects as maps,
             * numbers as Double, and arrays as lists; the casts below rely on this.
             */
            public final ArrayList<Object> items;
            public final Gson gson = new Gson();
            public final Type listType = new TypeToken<ArrayList<Object>>() {}.getType();
            /**
             * Position of the next element to convert; it only moves forward until reset.
             */
            public int index;

            public UserContentsDependedListParser(byte[] jsonBytes) {
                    // The whole input is decoded up front. The top level must be a JSON array, and
                    // each element is later cast to a Map.
                    items = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(jsonBytes)), listType);
                    index = 0;
            }

            public UserContentsDependedItem parseNextItem() {
                    // The end of the list also returns null, the same as a rejected record, so
                    // callers should use hasNext rather than null to detect the end.
                    if (!hasNext()) {
                            return null;
                    }

                    @SuppressWarnings("unchecked")
                    Map<String, Object> item = (Map<String, Object>) items.get(index++);

                    // containsKey tests only that the key is present, not that its value is
                    // non-null.
                    if (! item.containsKey("content_id")) {
                            Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() content_id=null");
                            return null;
                    }
                    String contentId = (String) item.get("content_id");

                    if (! item.containsKey("shared")) {
                            Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() shared=null"
                                    + " cid=" + contentId);
                            return null;
                    }
                    // Unboxing cast: the value must be a JSON boolean.
                    boolean shared = (Boolean)(item.get("shared"));

                    if (! item.containsKey("available")) {
                            Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() available=null"
                                    + " cid=" + contentId);
                            return null;
                    }
                    boolean available = (Boolean)(item.get("available"));

                    String coinPrice = null;

                    String price;
                    // A missing price is logged but not fatal; a missing or empty price becomes
                    // "0".
                    if (! item.containsKey("content_price")) {
                            Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() content_price=null"
                                    + " cid=" + contentId);
                            price = "0";
                    } else {
                            price = (String) item.get("content_price");
                            if (TextUtils.isEmpty(price)) {
                                    price = "0";
                            }
                    }

                    // For example, price "120" with currency "COIN" gives currency 2, coinPrice
                    // "120" and price "0". A code such as "JPY" leaves currency 0 and the price
                    // unchanged.
                    int currency = 0;
                    if (! item.containsKey("content_currency")) {
                            Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() content_currency=null"
                                    + " cid=" + contentId);
                    } else {
                            String content_currency = (String) item.get("content_currency");
                            if (! TextUtils.isEmpty(content_currency)) {
                                    if ("USD".equals(content_currency)) {
                                            currency = 1;
                                    } else if ("COIN".equals(content_currency)) {
                                            currency = 2;
                                            coinPrice = price;
                                            price = "0";
                                    }
                            }
                    }

                    String rewardCoinOfReading = null;
                    // Optional: stays null when the key is absent.
                    if (item.containsKey("reward_coin_of_reading")) {
                    	    rewardCoinOfReading = (String) item.get("reward_coin_of_reading");
                    }

                    String priceInCoinForPpv = null;
                    if (item.containsKey("price_in_coin_for_ppv") && item.get("price_in_coin_for_ppv") != null) {
                            // String.valueOf is used because the value may be a number. A JSON 30
                            // arrives as Double and becomes "30.0", while the string "30" stays
                            // "30".
                            priceInCoinForPpv = String.valueOf(item.get("price_in_coin_for_ppv"));
                    }

                    Date purchasedDate;
                    if (! item.containsKey("content_purchased_date")) {
                            Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() content_purchased_date=null"
                                    + " cid=" + contentId);
                            return null;
                    }
                    try {
                            // Required date: a string DateUtils.isoFormat cannot parse rejects the
                            // whole record.
                            purchasedDate = DateUtils.isoFormat.parse((String) (item.get("content_purchased_date")));
                    } catch (ParseException e) {
                            e.printStackTrace();
                            return null;
                    }

                    boolean associatedWithApp;
                    if (! item.containsKey("associated_with_app")) {
                            Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() associated_with_app=null"
                                    + " cid=" + contentId);
                            return null;
                    }
                    associatedWithApp = (Boolean)(item.get("associated_with_app"));

                    @SuppressWarnings("unchecked")
                    List<String> ownedContents;
                    if (! item.containsKey("owned_contents")) {
                            Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() owned_contents=null"
                                    + " cid=" + contentId);
                            return null;
                    }
                    // Unchecked cast: the element types of the list are not verified here.
                    ownedContents = (List<String>)item.get("owned_contents");

                    boolean purchasedExternally = false;
                    // Optional flag that defaults to false when absent.
                    if (item.containsKey("purchase_in_external_store")) {
                            purchasedExternally = ((Boolean)item.get("purchase_in_external_store")).booleanValue();
                    }

                    Date subscribeOriginalPurchaseDate;
                    // Optional date: an absent or null value gives null, while a present but
                    // unparsable value rejects the whole record.
                    String subscribeOriginalPurchaseDateStr = (String) item.get("subscribe_original_purchase_date");
                    if (subscribeOriginalPurchaseDateStr != null) {
                            try {
                                    subscribeOriginalPurchaseDate = DateUtils.isoFormat.parse(subscribeOriginalPurchaseDateStr);
                            } catch (ParseException e) {
                                    e.printStackTrace();
                                    Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() subscribe_original_purchase_date ParseException:" + e + " cid=" + contentId);
                                    return null;
                            }
                    } else {
                            subscribeOriginalPurchaseDate = null;
                    }

                    Date subscribeExpiresDate;
                    String subscribeExpiresDateStr = (String) item.get("subscribe_expires_date");
                    if (subscribeExpiresDateStr != null) {
                            try {
                                    subscribeExpiresDate = DateUtils.isoFormat.parse(subscribeExpiresDateStr);
                            } catch (ParseException e) {
                                    e.printStackTrace();
                                    Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() subscribe_expires_date ParseException:" + e + " cid=" + contentId);
                                    return null;
                            }
                    } else {
                            subscribeExpiresDate = null;
                    }

                    if (! item.containsKey("issued")) {
                            Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() issued=null"
                                    + " cid=" + contentId);
                            return null;
                    }
                    boolean issued = (Boolean)(item.get("issued"));

                    boolean accountHolden = false;
                    // Gson reads numbers as Double. Only an exact 0 sets the flag, so 0 gives
                    // true, while 1, null or an absent key leave it false.
                    Double subscribe_account_holden = (Double) item.get("subscribe_account_holden");
                    if (subscribe_account_holden != null && subscribe_account_holden == 0d) {
                    	accountHolden = true;
                    }

                    // parentId is always the constant "PARENT_ID_NONE" for items built here.
                    return new UserContentsDependedItem(contentId,
                            shared, available, price, currency, coinPrice, rewardCoinOfReading, priceInCoinForPpv, purchasedDate,
                            associatedWithApp, ownedContents,
                            "PARENT_ID_NONE", purchasedExternally,
                            subscribeOriginalPurchaseDate,
                            subscribeExpiresDate,
                            issued, accountHolden);
            }

            /**
             * False once index reaches the list size, so an empty array reports no items at all.
             */
            public boolean hasNext() {
                    if (index >= items.size()) {
                            return false;
                    }
                    return true;
            }

            /**
             * Rewinds the cursor so the decoded list can be read again without decoding the bytes
             * a second time.
             */
            public void reset() {
                    index = 0;
            }
    }
}
