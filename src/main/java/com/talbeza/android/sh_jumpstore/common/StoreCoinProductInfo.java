/*
 * Holds one store coin product's Android ID, filled by Gson from the android_product_id field.
 */
package com.talbeza.android.sh_jumpstore.common;

import com.google.gson.annotations.SerializedName;

/**
 * ストアコイン商品情報
 */
public final class StoreCoinProductInfo {
  /**
   * Android 向け商品ID
   */
  @SerializedName("android_product_id")
  public        String productId;

  public String getProductId(){
    return productId;
  }
}
