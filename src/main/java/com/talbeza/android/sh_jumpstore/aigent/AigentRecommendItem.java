/*
 * Holds one recommendation returned by the recommendation server: display text, link and image
 * addresses, and price text. It also keeps the spec and request ID it was stored with. Instances
 * are built by AigentServerConnection.parseRecommendItem and have no behaviour of their own.
 */
package com.talbeza.android.sh_jumpstore.aigent;

public class AigentRecommendItem {

    // レコメンドタグID
    public String alias;

    // 説明
    public String description;

    // 商品名
    public String title;

    // リンクURL (ct_url)
    public String ctUrl;

    // 商品画像URL
    public String imageUrl;

    // 商品金額
    public String priceString;

    // AIGENTのスペック
    public String spec;

    // AIGENTのリクエストID
    public String requestId;

    // レコメンドアイテムID
    public String itemId;

    /**
     * Assigns the first nine arguments to the fields of the same order.
     */
    public AigentRecommendItem(String aliasIn,
                               String descriptionIn,
                               String titlein,
                               String ctUrlIn,
                               String imageUrlIn,
                               String priceStringIn,
                               String specIn,
                               String requestIdIn,
                               String itemIdIn,
                               String categoryIn,
                               String excludedCategoryIn) {
        alias = aliasIn;
        description = descriptionIn;
        title = titlein;
        ctUrl = ctUrlIn;
        imageUrl = imageUrlIn;
        priceString = priceStringIn;
        spec = specIn;
        requestId = requestIdIn;
        itemId = itemIdIn;
    }


}
