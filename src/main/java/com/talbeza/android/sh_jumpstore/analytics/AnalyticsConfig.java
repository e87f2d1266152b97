/*
 * Holds the static analytics settings shared by the app: the app id, the single analytics sender
 * and the mode chosen from the server connection type. The sender is a GoogleAnalyticsAction
 * behind AnalyticsActionInterface, so callers go through analyticsAction and must call its setup
 * before sending. A helper pulls the ga query parameter out of a URL string.
 */
package com.talbeza.android.sh_jumpstore.analytics;

import android.content.Context;
import android.net.Uri;

import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;

public final class AnalyticsConfig {
    enum AnalyticsMode {
        PRODUCT,
        TEST
    }

    public final static String appId = SLIM_CONFIG.productCode;

    public final static AnalyticsActionInterface analyticsAction = new GoogleAnalyticsAction();

    /**
     * PRODUCT only when SERVER_CONNECTION_TYPE is exactly 1; any other value, such as 0 or 2,
     * gives TEST, which GoogleAnalyticsAction.setup turns into the test tracker configuration.
     */
    public final static AnalyticsMode analyticsMode = (SLIM_CONFIG.SERVER_CONNECTION_TYPE == 1 ? AnalyticsMode.PRODUCT : AnalyticsMode.TEST);

    /**
     * Gets ga parameter from specified URL.
     * @param value URL string
     * @return ga parameter. if URL is invalid or ga parameter that doesn't exist, then return null.
     */
    public static String getGaParameter(String value) {
        if(value == null) {
            return null;
        }
        Uri url = Uri.parse(value);
        if(url == null) {
            return null;
        }
        // For a value whose query is ga=abc&x=1 this returns abc; a null input or a query without
        // a ga key gives null.
        return url.getQueryParameter("ga");
    }

    public interface AnalyticsActionInterface {
        void setup(Context context);
        void sendEvent(String category, String action, String label);
        void sendScreenView(String screenName);
        void sendEvent(String category, String action, String label, String screenName, String page, Long value);
        void sendScreenView(String screenName, String page, String referer);
        void sendEcommerce(String productId, String productName, String category, double price, int quantity, String campaginId, String orderId, double totalPrice, String currencyCode);
    }

    /**
     * Implements every method of the interface as a no-op.
     */
    static class DummyAnalyticsAction implements AnalyticsActionInterface {

        @Override
        public void setup(Context context) {}

        @Override
        public void sendEvent(String category, String action, String label) {}

        @Override
        public void sendScreenView(String screenName) {}

        @Override
        public void sendEvent(String category, String action, String label, String screenName, String page, Long value) {}

        @Override
        public void sendEcommerce(String productId, String productName,
                String category, double price, int quantity, String campaginId,
                String orderId, double totalPrice, String currencyCode) {}

        @Override
        public void sendScreenView(String screenName, String page, String referer) {}
    }

}
