package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for a Google Analytics e-commerce action (see GoogleAnalytics). */
public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    private final Map<String, String> values = new HashMap<>();

    public ProductAction(String action) {
        values.put("&pa", action);
    }

    public ProductAction setTransactionId(String id) { values.put("&ti", id); return this; }
    public ProductAction setTransactionAffiliation(String affiliation) { values.put("&ta", affiliation); return this; }
    public ProductAction setCheckoutStep(int step) { values.put("&cos", Integer.toString(step)); return this; }
    public ProductAction setTransactionRevenue(double revenue) { values.put("&tr", Double.toString(revenue)); return this; }
    public ProductAction setTransactionTax(double tax) { values.put("&tt", Double.toString(tax)); return this; }
    public ProductAction setTransactionShipping(double shipping) { values.put("&ts", Double.toString(shipping)); return this; }

    public Map<String, String> fields() {
        return new HashMap<>(values);
    }
}
