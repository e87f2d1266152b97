package com.talbeza.android.sh_jumpstore.aigent;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * サーバーへのリクエスト
 */
public final class AigentServerConnection$3 extends AsyncTask<Void, Void, Void> {
    public AigentServerConnection$3(String url, AigentServerConnection.AigentServerListener listener) {
        super();
        this.url = url;
        this.listener = listener;
    }

    public final String url;
    public final AigentServerConnection.AigentServerListener listener;

    @Override
    public Void doInBackground(Void... params) {
        // The fourth argument is true here, unlike the click and purchase reports.
        MGConnectionManager.MGResponse response = MGConnectionManager.sendRequest(
                url, "", false, true,
                -1, -1);
        // Category values come back from the request URL so both listener callbacks can report
        // them even when the request fails.
        Uri uri = Uri.parse(url);
        String category = uri.getQueryParameter("cat");
        String excludedCategory = uri.getQueryParameter("xcat");
        // A missing response or any status other than 200 fails at once; the listener is called on
        // the background thread.
        if (response == null || response.statusCode != HttpURLConnection.HTTP_OK) {
            if (listener != null) {
                listener.onRequestFailed(category, excludedCategory);
            }
            return null;
        }

        // JSONデータのパース
        final List<AigentRecommendItem> items = new ArrayList<>();
        AigentServerConnection.GetContentsResult result;
        // A 200 response with no body counts as a failure, not as empty.
        if (response.body == null) {
            result = AigentServerConnection.GetContentsResult.RESULT_NG;
        } else {
            result = AigentServerConnection.GetContentsResult.RESULT_OK;
            JsonReader jsonReader = null;
            try {
                jsonReader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.body)));
                jsonReader.beginObject();
                // spec and rqid must come before items in the object; if they come later, the
                // items receive null for them.
                String spec_ = null;
                String requestId = null;
                try {
                    while (jsonReader.hasNext()) {
                        String name = jsonReader.nextName();
                        if (name.equals("spec")) {
                            spec_ = jsonReader.nextString();
                        } else if (name.equals("rqid")) {
                            requestId = jsonReader.nextString();
                        } else if (name.equals("items")) {
                            boolean isItemEmpty = true;
                            jsonReader.beginArray();
                            try {
                                while (jsonReader.hasNext()) {
                                    // The request id and spec are passed in reversed order
                                    // relative to the parameter names, so each item's spec and
                                    // requestId fields hold the other value.
                                    AigentRecommendItem item = AigentServerConnection.parseRecommendItem(jsonReader, requestId, spec_, category, excludedCategory);
                                    if (null != item) {
                                        items.add(item);
                                        isItemEmpty = false;
                                    }
                                }
                            } finally {
                                jsonReader.endArray();
                            }
                            // If no item was parsed, the result becomes empty, and the listener is
                            // told the request failed.
                            if (isItemEmpty){
                                // 商品が1件も取得できなければ空として扱う
                                result = AigentServerConnection.GetContentsResult.RESULT_CONTENT_EMPTY;
                            }
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                } finally {
                    // If the body throws partway through, this endObject may itself throw and
                    // replace the original exception.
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
        // Both empty and failed results go to onRequestFailed, so listeners cannot tell them
        // apart.
        switch (result) {
            case RESULT_OK:
                if (listener != null) {
                    listener.onRecommendationsLoaded(items, category, excludedCategory);
                }
                break;
            default:
                if (listener != null) {
                    listener.onRequestFailed(category, excludedCategory);
                }
                break;
        }
        return null;
    }
}
