package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for a Google Analytics e-commerce product (see GoogleAnalytics). */
public class Product {
    private final Map<String, String> values = new HashMap<>();

    public Product setId(String id) { values.put("id", id); return this; }
    public Product setName(String name) { values.put("nm", name); return this; }
    public Product setCategory(String category) { values.put("ca", category); return this; }
    public Product setPrice(double price) { values.put("pr", Double.toString(price)); return this; }
    public Product setQuantity(int quantity) { values.put("qt", Integer.toString(quantity)); return this; }
    public Product setVariant(String variant) { values.put("va", variant); return this; }

    /** This product's fields under the given prefix, for HitBuilders. */
    public Map<String, String> fields(String prefix) {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            out.put(prefix + e.getKey(), e.getValue());
        }
        return out;
    }
}
