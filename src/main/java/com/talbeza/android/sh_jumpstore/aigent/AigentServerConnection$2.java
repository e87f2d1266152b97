package com.talbeza.android.sh_jumpstore.aigent;

import android.content.Context;
import android.os.AsyncTask;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.util.DidUtils;
import com.talbeza.android.util.DateUtils;

/**
 * AIGENT購入証明の送信
 */
public final class AigentServerConnection$2 extends AsyncTask<Void, Void, Void> {
    /**
     * The second argument is the order id and is sent as sku; customerId is sent as price.
     */
    public AigentServerConnection$2(String orderId2, Context context, String customerId) {
        super();
        orderId = orderId2;
        this.context = context;
        this.customerId = customerId;
    }

    public final Context context;
    public final String orderId;
    public final String customerId;

    @Override
    public Void doInBackground(Void... params) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(AigentConfig.baseUrl);
        urlBuilder.append("/pycre5/purchase");
        urlBuilder.append("?");
        urlBuilder.append("merch=");
        urlBuilder.append("jumpbs");
        urlBuilder.append("&");
        urlBuilder.append("sku=");
        urlBuilder.append(orderId);
        urlBuilder.append("&");
        urlBuilder.append("order=");
        // The order value is the device id joined to a Tokyo-time timestamp, so two reports in the
        // same timestamp unit from one device share an order value.
        urlBuilder.append(DidUtils.getDid(context)
                + "_" + DateUtils.formatTokyo(DateUtils.compactPattern));
        urlBuilder.append("&");
        urlBuilder.append("qty=");
        // Quantity is always reported as 1.
        urlBuilder.append("1");
        urlBuilder.append("&");
        urlBuilder.append("price=");
        urlBuilder.append(customerId);
        urlBuilder.append("&");
        urlBuilder.append("cust=");
        urlBuilder.append(DidUtils.getDid(context));
        urlBuilder.append("&");
        urlBuilder.append("cookie=");
        urlBuilder.append(DidUtils.getDid(context));
        urlBuilder.append("&");
        urlBuilder.append("device=");
        urlBuilder.append("a");
        String purchaseUrl = urlBuilder.toString();

        // Fire-and-forget: the response text is read but never used and failures are not reported.
        MGConnectionManager.MGResponse response = MGConnectionManager.sendRequest(
                purchaseUrl, "",
                false, false,
                -1, -1);
        if (response != null) {
            String resultText = response.body == null ? null : new String(response.body, java.nio.charset.StandardCharsets.UTF_8);
        }
        return null;
    }
}
