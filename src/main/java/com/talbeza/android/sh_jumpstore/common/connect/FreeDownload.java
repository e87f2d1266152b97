/*
 * Sends a request to download one content item free of charge and returns the server's response.
 * call() looks the item up in MGContentsManager and returns an empty response, without contacting
 * the server, when the item is unknown. Otherwise it picks one of two endpoints and attaches the
 * app id plus a payload from buildCompressedParam. That payload is built from the single-entry
 * array returned by buildContentsJson. All inputs are final fields set by the constructor, and the
 * methods only read them.
 */
package com.talbeza.android.sh_jumpstore.common.connect;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;
import com.talbeza.android.sh_jumpstore.common.MGContentsManager;
import com.talbeza.android.sh_jumpstore.common.MGOnlineContentsListItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 無償ダウンロード。
 */
public final class FreeDownload implements Callable<MGConnectionManager.MGResponse> {
    public final String appId;
    public final String appVersion;
    public final String deviceId;
    public final String contentId;
    public final int contentFormat;
    public final String contentVersion;
    public final int width;
    public final int height;

    public FreeDownload(String appId, String appVersion, String deviceId,
                        String contentId, int contentFormat, String contentVersion,
                        int width, int height) {
        super();

        this.appId = appId;
        this.appVersion = appVersion;
        this.deviceId = deviceId;
        this.contentId = contentId;
        this.contentFormat = contentFormat;
        this.contentVersion = contentVersion;
        this.width = width;
        this.height = height;
    }

    @Override
    public MGConnectionManager.MGResponse call() {
        // The lookup goes by contentId alone; the other fields only shape the request that
        // follows.
        MGOnlineContentsListItem item = MGContentsManager.findItem(this.contentId);
        if (item == null) {
            // サーバへの通信は行わない。
            return new MGConnectionManager.MGResponse();
        }

        boolean hasPreview = item.hasPreview();
        // An item that is both available and has a preview goes to the item endpoint, which gets
        // only AID and the payload. Every other item goes to the general endpoint, which also gets
        // AVER and DID.
        boolean favoriteAppledItem = item.isAvailable() && hasPreview;

        String strUrl;
        if (favoriteAppledItem) {
            strUrl = MGConnectionManager.FREE_DOWNLOAD_ITEM_URL;

            Uri.Builder uriBuilder = Uri.parse(strUrl).buildUpon();

            // The payload is the same in both branches; only the endpoint and the extra plain
            // parameters differ.
            String compressedParam = buildCompressedParam();
            uriBuilder.appendQueryParameter("AID"             , this.appId);
            uriBuilder.appendQueryParameter("COMPRESSED_JSON" , compressedParam);

            strUrl = uriBuilder.build().toString();
        } else {
            strUrl = MGConnectionManager.FREE_DOWNLOAD_URL;

            Uri.Builder uriBuilder = Uri.parse(strUrl).buildUpon();

            String compressedParam = buildCompressedParam();
            uriBuilder.appendQueryParameter("AID"             , this.appId);
            uriBuilder.appendQueryParameter("AVER"            , this.appVersion);
            uriBuilder.appendQueryParameter("DID"             , this.deviceId);
            uriBuilder.appendQueryParameter("COMPRESSED_JSON" , compressedParam);

            strUrl = uriBuilder.build().toString();
        }

        return MGConnectionManager.sendRequest(strUrl, null, true, true, -1, -1);
    }

    /**
     * Builds {"width":w,"height":h,"contents":[...]}, gzips it and Base64-encodes it with URL_SAFE
     * and NO_WRAP, so the result has no line breaks and can go into a query parameter. If a
     * JSONException occurs, it is only logged, and the object keeps the keys put before the
     * failure, for example width and height without contents.
     */
    public final String buildCompressedParam() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("width"    , this.width);
            jobj.put("height"   , this.height);
            JSONArray jarray = buildContentsJson();
            jobj.put("contents" , jarray);
        } catch (JSONException e) {
            Log.w("FreeDownload", "unexpected exception", e);
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            try {
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                gzipOutputStream.write(jobj.toString().getBytes());
            } finally {
                // Closing the gzip stream writes its trailer into the byte array, so it must
                // happen before toByteArray() below. After an IOException, the bytes may be an
                // incomplete gzip stream.
                gzipOutputStream.close();
            }
        } catch (IOException e) {
            Log.w("FreeDownload", "unexpected exception", e);
        }

        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Returns a one-element array holding the id, the format turned into a name, and the parsed
     * version. A JSONException from it propagates to buildCompressedParam, which catches it.
     */
    public final JSONArray buildContentsJson() throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("content_id"      , this.contentId);
        jobj.put("content_format"  , MGContentsManager.contentFormatName(this.contentFormat));
        jobj.put("content_version" , MGContentsManager.parseVersionNumber(this.contentVersion));

        JSONArray array = new JSONArray();
        array.put(jobj);
        return array;
    }

}
