/*
 * Talks to the recommendation server over plain GET requests whose query strings are built from
 * AigentConfig.baseUrl. The device ID from DidUtils is sent as customer and cookie.
 * requestRecommendations fills in defaults and delegates to requestRecommendationsFull, which
 * builds the URL and starts a RecommendRequestTask. That task fetches the response, walks the JSON
 * object with a JsonReader, collects items through parseRecommendItem, and reports to an
 * AigentServerListener. reportClick and PurchaseReportTask send one-way notifications on
 * background threads and act on no reply.
 */
package com.talbeza.android.sh_jumpstore.aigent;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.util.DidUtils;
import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AigentServerConnection {
    /**
     * サーバーへのリクエスト結果の種類
     */
    enum GetContentsResult {
        RESULT_OK,            // 取得成功(1つ以上の商品情報が存在)
        RESULT_CONTENT_EMPTY, // データが帰ってはきているが, 中身がない(0件)
        RESULT_NG             // 取得失敗
    }

    /**
     * Both callbacks are invoked from RecommendRequestTask.doInBackground, so they run on the
     * AsyncTask worker thread, not the main thread; implementations must hand UI work back to the
     * main thread themselves.
     */
    public interface AigentServerListener {
        /**
         * レコメンドリクエストが成功したときに通知する。
         * @param recommendItems 取得した商品
         * @param category
         * @param excludedCategory
         */
        void onRecommendationsLoaded(List<AigentRecommendItem> recommendItems,
                                     String category, String excludedCategory);

        /**
         * リクエストに失敗したとき、または結果が0件のときに通知する。
         * @param category
         * @param excludedCategory
         */
        void onRequestFailed(String category, String excludedCategory);
    }

    /**
     * サーバへAIGENTリクエスト
     */
    public static void requestRecommendations(Context context, String spec, String category, String excludedCategory,
                                       AigentServerListener listener) {
        // A null prodId makes requestRecommendationsFull leave the prod parameter out entirely.
        String prodId = null;
        String maxNum = "12"; // 最大12個
        requestRecommendationsFull(context, prodId, spec, category, excludedCategory, maxNum, listener);
    }

    /**
     * AIGENTレコメンドリクエストの実行
     * @param prodId リクエストアイテムId（省略可）
     * @param spec 呼び出し元の商品ページをあらわすスペック
     * @param category 対象カテゴリ
     * @param excludedCategory 除外カテゴリ
     * @param maxNum 結果の最大商品数
     */
    public static void requestRecommendationsFull(Context context, String prodId, String spec,
                                           String category, String excludedCategory,
                                           String maxNum, AigentServerListener listener) {

        // Parameters are joined in a fixed order with '&'; values are appended exactly as given.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(AigentConfig.baseUrl);
        urlBuilder.append("/pycre5/json/recommend");
        urlBuilder.append("?");

        if (prodId != null) {
            urlBuilder.append("prod=");
            urlBuilder.append(prodId);
            urlBuilder.append("&");
        }
        urlBuilder.append("merch=");
        urlBuilder.append("jumpbs");
        urlBuilder.append("&");
        urlBuilder.append("spec=");
        urlBuilder.append(spec);
        urlBuilder.append("&");
        urlBuilder.append("num=");
        urlBuilder.append(maxNum);
        // cat and xcat are sent only when non-empty, so RecommendRequestTask later reads them back
        // as null when absent.
        if (!TextUtils.isEmpty(category)) {
            urlBuilder.append("&");
            urlBuilder.append("cat=");
            urlBuilder.append(category);
        }
        if (!TextUtils.isEmpty(excludedCategory)) {
            urlBuilder.append("&");
            urlBuilder.append("xcat=");
            urlBuilder.append(excludedCategory);
        }

        // The same device ID is sent twice, once as cust and once as cookie.
        urlBuilder.append("&");
        urlBuilder.append("cust=");
        urlBuilder.append(DidUtils.getDid(context));

        urlBuilder.append("&");
        urlBuilder.append("cookie=");
        urlBuilder.append(DidUtils.getDid(context));

        urlBuilder.append("&");
        urlBuilder.append("device=");
        urlBuilder.append("a");

        String requestUrl = urlBuilder.toString();
        // Returns at once; the result arrives later through the listener.
        new RecommendRequestTask(requestUrl, listener).execute();
    }

    /**
     * AIGENTクリック通知のサーバーへの送信
     * @param context
     * @param alias
     * @param spec
     * @param cref
     */
    public static void reportClick(final Context context, final String alias, final String spec,
                            final String cref) {
        // Fire-and-forget: the request runs on a worker thread and nothing is reported back to the
        // caller.
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(AigentConfig.baseUrl);
                urlBuilder.append("/pycre5/click");
                urlBuilder.append("?");
                urlBuilder.append("prod=");
                urlBuilder.append(alias);
                urlBuilder.append("&");
                urlBuilder.append("merch=");
                urlBuilder.append("jumpbs");
                urlBuilder.append("&");
                urlBuilder.append("spec=");
                urlBuilder.append(spec);
                urlBuilder.append("&");
                urlBuilder.append("cookie=");
                urlBuilder.append(DidUtils.getDid(context));
                urlBuilder.append("&");
                urlBuilder.append("cref=");
                urlBuilder.append(cref);
                urlBuilder.append("&");
                urlBuilder.append("device=");
                urlBuilder.append("a");
                String requestUrl = urlBuilder.toString();

                // Runs synchronously inside doInBackground, so the main thread is not blocked.
                MGConnectionManager.MGResponse response = MGConnectionManager.sendRequest(
                        requestUrl, "",
                        false, false,
                        -1, -1);
                if (response != null) {
                    String resultText = response.body == null ? null : new String(response.body, java.nio.charset.StandardCharsets.UTF_8);
                }
                return null;
            }
        }.execute();
    }

    /**
     * サーバーから取得したレコメンド商品をパースするメソッド
     *
     * @param reader
     */
    public static AigentRecommendItem parseRecommendItem(JsonReader reader, String spec, String requestId,
                                                  String category, String excludedCategory) throws IOException {

        // Each element of the inner array is read as a generic object: a JSON object becomes a
        // Map, true or false a Boolean, and null a null reference.
        Gson gson = new Gson();
        AigentRecommendItem item = null;
        // The caller is positioned just before one element of the items array, which must itself
        // be an array; any other token makes beginArray throw IllegalStateException.
        reader.beginArray();
        try {
            while (reader.hasNext()) {
                Object parsed = gson.fromJson(reader, Object.class);
                // Boolean entries carry no item data and are passed over.
                if (parsed instanceof Boolean) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Map<String, String> object = (Map<String, String>) parsed;
                if (object == null) {
                    continue;
                }
                // A non-string value, such as a number that Gson reads as Double, fails the
                // implicit cast at the get call with ClassCastException. RecommendRequestTask
                // catches this and treats the whole response as failed.
                String itemId = object.get(("_id"));
                String alias = object.get(("alias_out"));
                String description = object.get(("desc"));
                String title = object.get(("title"));
                String ctUrl = object.get(("ct_url"));
                String imageUrl = object.get(("img_url"));
                // A protocol-relative value starting with // becomes an https address; null or
                // empty values are kept as they are.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    imageUrl = "https:" + imageUrl;
                }
                String priceString = object.get(("price_string"));

                // Each map replaces item, so the result is built from the last map in the array.
                // It is null when the array holds only booleans or nulls.
                item = new AigentRecommendItem(
                        alias, description, title, ctUrl, imageUrl, priceString,
                        spec, requestId, itemId, category, excludedCategory);
            }
        } finally {
            // Runs even when the loop throws, consuming the closing bracket before the exception
            // moves on.
            reader.endArray();
        }
        return item;
    }

    /**
     * AIGENT購入証明の送信
     */
    public static final class PurchaseReportTask extends AsyncTask<Void, Void, Void> {
        /**
         * The first argument is the contents id and is sent as sku; customerId is sent as price.
         */
        public PurchaseReportTask(String contentsId, Context context, String customerId) {
            super();
            this.contentsId = contentsId;
            this.context = context;
            this.customerId = customerId;
        }

        public final Context context;
        public final String contentsId;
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
            urlBuilder.append(contentsId);
            urlBuilder.append("&");
            urlBuilder.append("order=");
            // The order ID is the device ID, an underscore, and the current Tokyo time in the
            // compact pattern, so two reports in the same time unit share an order ID.
            urlBuilder.append(DidUtils.getDid(context)
                    + "_" + DateUtils.formatTokyo(DateUtils.compactPattern));
            urlBuilder.append("&");
            urlBuilder.append("qty=");
            // Each report counts as exactly one unit.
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

    /**
     * サーバーへのリクエスト
     */
    public static final class RecommendRequestTask extends AsyncTask<Void, Void, Void> {
        public RecommendRequestTask(String url, AigentServerConnection.AigentServerListener listener) {
            super();
            this.url = url;
            this.listener = listener;
        }

        public final String url;
        public final AigentServerConnection.AigentServerListener listener;

        @Override
        public Void doInBackground(Void... params) {
            // Runs on the worker thread and blocks until the server answers or the request fails.
            MGConnectionManager.MGResponse response = MGConnectionManager.sendRequest(
                    url, "", false, true,
                    -1, -1);
            // cat and xcat are read back from the built URL so that both callbacks get the same
            // values that were sent, or null when they were left out.
            Uri uri = Uri.parse(url);
            String category = uri.getQueryParameter("cat");
            String excludedCategory = uri.getQueryParameter("xcat");
            // A missing response or any status other than 200 goes straight to onRequestFailed,
            // without parsing.
            if (response == null || response.statusCode != HttpURLConnection.HTTP_OK) {
                if (listener != null) {
                    listener.onRequestFailed(category, excludedCategory);
                }
                return null;
            }

            // JSONデータのパース
            final List<AigentRecommendItem> items = new ArrayList<>();
            AigentServerConnection.GetContentsResult result;
            if (response.body == null) {
                result = AigentServerConnection.GetContentsResult.RESULT_NG;
            } else {
                // Starts as success. If the object has no items key at all, it stays success, and
                // onRecommendationsLoaded receives an empty list.
                result = AigentServerConnection.GetContentsResult.RESULT_OK;
                JsonReader jsonReader = null;
                try {
                    jsonReader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.body)));
                    // The body must be a JSON object at the top level; an array or scalar throws
                    // IllegalStateException, caught below as failure.
                    jsonReader.beginObject();
                    String spec_ = null;
                    String requestId = null;
                    try {
                        while (jsonReader.hasNext()) {
                            String name = jsonReader.nextName();
                            // spec and rqid are read as they are met. They have values when items
                            // are parsed only if they come before items in the object.
                            if (name.equals("spec")) {
                                spec_ = jsonReader.nextString();
                            } else if (name.equals("rqid")) {
                                requestId = jsonReader.nextString();
                            } else if (name.equals("items")) {
                                boolean isItemEmpty = true;
                                jsonReader.beginArray();
                                try {
                                    while (jsonReader.hasNext()) {
                                        // Each element of items is itself an array and yields at
                                        // most one item. Elements yielding null are skipped, so
                                        // ten elements can give fewer than ten items.
                                        AigentRecommendItem item = AigentServerConnection.parseRecommendItem(jsonReader, requestId, spec_, category, excludedCategory);
                                        if (null != item) {
                                            items.add(item);
                                            isItemEmpty = false;
                                        }
                                    }
                                } finally {
                                    jsonReader.endArray();
                                }
                                // Covers both an empty items array and one where every element
                                // yielded null.
                                if (isItemEmpty){
                                    // 商品が1件も取得できなければ空として扱う
                                    result = AigentServerConnection.GetContentsResult.RESULT_CONTENT_EMPTY;
                                }
                            } else {
                                // Unknown keys are skipped whole, including nested objects or
                                // arrays.
                                jsonReader.skipValue();
                            }
                        }
                    } finally {
                        // Consumes the closing brace; if the loop threw, this runs first and the
                        // exception then goes to the handlers below.
                        jsonReader.endObject();
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "AigentServerConnection : parseRecomenderItemContentJson() JsonSyntaxException");
                    result = AigentServerConnection.GetContentsResult.RESULT_NG;
                } catch (JsonIOException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "AigentServerConnection : parseRecomenderItemContentJson() JsonIOException");
                    result = AigentServerConnection.GetContentsResult.RESULT_NG;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "AigentServerConnection : parseRecomenderItemContentJson() IllegalStateException");
                    result = AigentServerConnection.GetContentsResult.RESULT_NG;
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "AigentServerConnection : parseRecomenderItemContentJson() IOException");
                    result = AigentServerConnection.GetContentsResult.RESULT_NG;
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "AigentServerConnection : parseRecomenderItemContentJson() ClassCastException");
                    result = AigentServerConnection.GetContentsResult.RESULT_NG;
                } finally {
                    // The reader wraps an in-memory byte stream, so a failure here is only logged
                    // and does not change result.
                    if (jsonReader != null) {
                        try {
                            jsonReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.w("PUBLIS", "AigentServerConnection :  parseRecomenderItemContentJson() IOException when JsonReaer closes.");
                        }
                    }
                }
            }
            // Only RESULT_OK reaches onRecommendationsLoaded; a list is passed even when the parse
            // stopped partway, because a failure sets RESULT_NG.
            switch (result) {
                case RESULT_OK:
                    if (listener != null) {
                        listener.onRecommendationsLoaded(items, category, excludedCategory);
                    }
                    break;
                // Both RESULT_CONTENT_EMPTY and RESULT_NG land here, so the listener cannot tell
                // an empty answer from a failed one.
                default:
                    if (listener != null) {
                        listener.onRequestFailed(category, excludedCategory);
                    }
                    break;
            }
            return null;
        }
    }
}
