/*
 * Sends analytics hits through one static Google Analytics Tracker that every instance shares.
 * setup builds that tracker once, and each send method logs an error and drops the hit while it is
 * still null, so setup must run first. The short overloads forward to the long ones with null for
 * the missing values. Per-hit title, page, screen name and currency are written onto the shared
 * tracker just before send and reset to null right after, so they do not carry into later hits.
 */
package com.talbeza.android.sh_jumpstore.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

public final class GoogleAnalyticsAction implements AnalyticsConfig.AnalyticsActionInterface {

    /**
     * Static, so it is shared across instances; null until setup creates it.
     */
    public static Tracker tracker;

    @Override
    public void setup(Context context) {
        // A second call logs and returns, keeping the first tracker and its settings.
        if(tracker != null) {
            Log.e("PUBLIS", "GoogleAnalyticsAction:setupAnalyticsTool() tracker has already been initialized.");
            return;
        }
        GoogleAnalytics analyticsInstance = GoogleAnalytics.getInstance(context);
        analyticsInstance.getLogger().setLogLevel(3);
        // The XML configuration follows AnalyticsConfig.analyticsMode: PRODUCT uses
        // R.xml.analytics, TEST uses R.xml.analytics_test.
        int configId = (AnalyticsConfig.analyticsMode == AnalyticsConfig.AnalyticsMode.PRODUCT ? R.xml.analytics : R.xml.analytics_test);
        tracker = analyticsInstance.newTracker(configId);
        tracker.setAppId(AnalyticsConfig.appId);
        tracker.setAppName("JumpBookStore");
        tracker.enableAdvertisingIdCollection(true);
        // The tracker is already assigned, so if the package lookup fails only the app version
        // stays unset and later hits are still sent.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            String version = packageInfo.versionName;
            tracker.setAppVersion(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param category イベントカテゴリ。
     * @param action アクション名。
     * @param label 対象。具体的な操作対象(Buttonの場合はボタン名、PageViewの場合はURL等)を設定する。
     */
    @Override
    public void sendEvent(String category, String action, String label) {
        // The extra fields are null, so the event has no value and its title and page are null.
        sendEvent(category, action, label, null, null, null);
    }

    /**
     * スクリーン/画面の参照時の比較分析用
     * @param screenName 画面名
     */
    @Override
    public void sendScreenView(String screenName) {
        sendScreenView(screenName, null, null);
    }

    /**
     * スクリーンビューを送信する。送信後、画面名・タイトル・ページはクリアされる。
     * @param screenName 画面名
     * @param page タイトルとして設定する値
     * @param referer ページとして設定する値
     */
    @Override
    public void sendScreenView(String screenName, String page, String referer) {
        if(tracker == null) {
            Log.e("PUBLIS", "GoogleAnalyticsAction:sendScreenView() tracker has not been initialized yet.");
            return;
        }
        // Note the mapping: page becomes the tracker title and referer becomes the tracker page.
        tracker.setTitle(page);
        tracker.setPage(referer);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Reset after send so the next hit does not reuse this screen name, title or page.
        tracker.setScreenName(null);
        tracker.setTitle(null);
        tracker.setPage(null);
    }

    /**
     * @param category イベントカテゴリ (null 可)
     * @param action アクション名 (null 可)
     * @param label 対象 (null 可)
     * @param screenName タイトルとして設定する画面名
     * @param page 画面名(+params)
     * @param value アクション値 (null 可)
     */
    @Override
    public void sendEvent(String category, String action, String label, String screenName, String page, Long value) {
        if(tracker == null) {
            Log.e("PUBLIS", "GoogleAnalyticsAction:sendEvent() tracker has not been initialized yet.");
            return;
        }
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        // Each field is set only when non-null; value is a Long, so null means the event carries
        // no value at all.
        if(category != null) {
            builder.setCategory(category);
        }
        if(action != null) {
            builder.setAction(action);
        }
        if(label != null) {
            builder.setLabel(label);
        }
        if(value != null) {
            builder.setValue(value);
        }
        // screenName is sent as the title, not as the screen name.
        tracker.setTitle(screenName);
        tracker.setPage(page);
        tracker.send(builder.build());
        tracker.setTitle(null);
        tracker.setPage(null);
    }

    /**
     * Ecommerceによる発注完了のレポート
     * @param productId 商品ID。
     * @param productName 本のタイトル。
     * @param category 作品種別。
     * @param price 販売価格。
     * @param quantity 数量
     * @param campaginId 購入アクションが発生した経緯を表す情報を設定。
     * @param orderId “購入”アクションのコードを設定。トランザクションを追跡するためのユニークな ID が該当。nullの場合は"DUMMY"を設定する。
     * @param totalPrice 販売合計
     * @param currencyCode 通貨コード。
     */
    @Override
    public void sendEcommerce(String productId, String productName,
            String category, double price, int quantity, String campaginId,
            String orderId, double totalPrice, String currencyCode) {
        if(tracker == null) {
            Log.e("PUBLIS", "GoogleAnalyticsAction:sendEcommerce() tracker has not been initialized yet.");
            return;
        }
        // A null order id becomes DUMMY, so the purchase always has a transaction id.
        if(orderId == null){
            orderId = "DUMMY";
        }
        
        Product product = new Product();
        product.setId(productId);            //商品ID
        product.setName(productName);        //名称
        product.setCategory(category);       //カテゴリ
        product.setPrice(price);             //販売価格
        product.setQuantity(quantity);       //販売数
        // The campaign id is stored in the product variant field.
        product.setVariant(campaginId);      //値種別:キャンペーンコード

        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE);
        productAction.setTransactionId(orderId);                 //取引ID
        productAction.setTransactionAffiliation("Google Play");  //affiliation
        productAction.setCheckoutStep(1);
        // Revenue is totalPrice as given, not price times quantity: price 400, quantity 2 and
        // totalPrice 700 report 700.
        productAction.setTransactionRevenue(totalPrice);         //売上合計金額
        productAction.setTransactionTax(0);                      //税は0を設定
        productAction.setTransactionShipping(0);                 //配送料は0を設定

        // Sent as an event hit whose action is the purchase action, with no category or label.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setAction(ProductAction.ACTION_PURCHASE);
        builder.setProductAction(productAction);
        builder.addProduct(product);

        // The currency applies only to this hit and is cleared after sending.
        tracker.set("&cu", currencyCode);     //通貨コード
        tracker.send(builder.build());
        tracker.set("&cu", null);
    }

}
