/*
 * Fetches one ad from the URL held in AdManager.requestUrl, parses the JSON reply into an Ad,
 * downloads its image when needed, and caches the result in Config under that same URL. run, on a
 * worker thread, first replays any cached ad and then calls fetchAd. fetchAd reports through
 * sendAd, sendError and scheduleRefresh, which post Handler messages with what codes 1, -1 and 2,
 * and dispatchMessage turns each one into AdListener calls. The volatile aborted flag is checked
 * both when posting and when dispatching, so once it is set the client produces no further
 * callbacks. abortHandle lets dispatch cancel the connection still in progress.
 */
package com.talbeza.netad;

import app.common.util.log.LogHelper;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.talbeza.android.sh_jumpstore.common.MGConnectionManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NetAdRestClient implements Runnable {
    public static final Xml.Encoding ENCODING = Xml.Encoding.UTF_8;

    /**
     * Fixed to JSON, so fetchAd always takes the JSON parsing branch.
     */
    public static final ContentType CONTENT_TYPE = ContentType.JSON;

    private enum ContentType {
        XML, JSON;
    }

    /**
     * skip loops until byteCount bytes have been skipped or the wrapped stream skips nothing. For
     * example, a request of 100 where the wrapped stream skips 60 and then 40 returns 100, while
     * 60 followed by 0 returns 60.
     */
    class PatchInputStream
            extends FilterInputStream {

        @Override
        public long skip(long byteCount)
                throws IOException {
            long realSkip = 0;
            for (;;) {
                if (realSkip < byteCount) {
                    long skip = this.in.skip(byteCount - realSkip);
                    if (skip == 0) {
                        break;
                    }
                    realSkip += skip;
                    continue;
                }
                break;
            }
            return realSkip;
        }

        protected PatchInputStream() {
            super(null);
        }
    }

    /**
     * Cancels the request in flight. fetchStream registers one implementation before each request.
     */
    interface InlineAbortInterface {
        abstract void abort();
    }

    /**
     * When set, createJsonAd hands the entire parse to this creator instead of reading the JSON
     * itself.
     */
    public Ad.EnhancedCreateJsonAd enhancedAdCreator = null;

    /**
     * Volatile because fetchStream sets it on the worker thread while dispatchMessage invokes and
     * clears it on the handler's thread.
     */
    public volatile InlineAbortInterface abortHandle = null;

    public final Context context;

    public final String adKey;

    public final Handler handler;

    public final AdListener listener;

    /**
     * Once true, sendAd, sendError and scheduleRefresh post nothing, and dispatchMessage ignores
     * messages that are already queued.
     */
    public volatile boolean aborted = false;

    /**
     * Controls whether fetched ads are saved to Config, and whether an unchanged image slot may
     * skip a forced download.
     */
    public volatile boolean cacheEnabled = true;
    /**
     * When non-null, this value is applied with setCacheKey to every ad parsed by fetchAd.
     */
    public volatile String extraParam = null;

    public NetAdRestClient(Context context, Handler handler, AdListener listener) {
        this.context = context;
        this.handler = handler;
        this.listener = listener;
        // The request URL doubles as the Config key for the cached ad. It is read once here, so
        // later changes to AdManager.requestUrl do not affect this client.
        this.adKey = AdManager.requestUrl;
    }

    /**
     * An OutOfMemoryError during dispatch goes to the listener stored in Config under
     * "OutOfMemoryErrorListener". If no such listener exists, the error is swallowed.
     */
    public void handleMessage(Message msg) {
        try {
            dispatchMessage(msg);
        } catch (OutOfMemoryError e) {
            OutOfMemoryErrorListener listener = (OutOfMemoryErrorListener) Config.getInstance().getOrElse("OutOfMemoryErrorListener", null);
            if (listener != null) {
                listener.onOutOfMemory();
            }
        }
    }

    public final void dispatchMessage(Message msg) {
        if (msg == null) {
            return;
        } else if (aborted) {
            return;
        } else {
            // The arrival of any message cancels the connection registered by fetchStream and
            // drops the handle.
            if (abortHandle != null) {
                abortHandle.abort();
                abortHandle = null;
            }
            // Code 1 carries an ad, which is delivered only if verifyPackage accepts it. arg1 is 1
            // only for ads fresh from the network, so only those schedule a refresh and call
            // onAdFinished. A cached replay (arg1 0) only shows the ad.
            if (msg.what == 1) {
                Ad ad = (Ad) msg.obj;
                if (ad != null && ad.verifyPackage(context)) {
                    listener.onAdReceived(ad);
                }
                if (msg.arg1 != 0) {
                    scheduleRefresh();
                    listener.onAdFinished(null);
                }
            } else if (msg.what == 2) {
                // Code 2 is the refresh timer. It asks the listener to request an ad, and the
                // boolean result has no effect.
                if (listener.requestAd()) {
                }
            } else if (msg.what == -1) {
                // Code -1 is an error. The listener is told the cycle finished, and a refresh is
                // scheduled so another attempt follows after the interval.
                listener.onAdFinished(null);
                scheduleRefresh();
            } else {
                Log.e("PUBLIS", "unknown handle message.");
                return;
            }
        }
    }

    /**
     * Returns the cached ad's content, or adKey when nothing is cached. fetchStream uses the
     * result to derive its cookie and lastModified Config keys.
     */
    public final String getCachedUrl() {
        Ad previousAd = (Ad) Config.getInstance().getOrElse(adKey, null);
        return previousAd != null ? previousAd.content : adKey;
    }

    public final boolean fetchAd() {
        Config config = Config.getInstance();
        // fetchAlways is true, so the JSON request never sends a stored lastModified value. Any
        // non-2xx reply or failure yields a null stream.
        InputStream is = fetchStream(adKey, getCachedUrl(), true);
        String stringOnWeb = null;
        if (is == null) {
            Log.e("PUBLIS", "getStringOnWeb: is = null.");
        } else {
            // Lines are joined without separators. That is harmless for JSON, whose only line
            // breaks are whitespace between tokens.
            InputStreamReader isReader = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isReader);
            StringBuilder strBuilder = new StringBuilder();
            try {
                for (;;) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    strBuilder.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // After a read error the partial text read so far is still kept and parsed.
            stringOnWeb = strBuilder.toString();
        }
        // stringOnWeb is null only when no stream came back, and that case becomes an error
        // message.
        if (stringOnWeb == null) {
            sendError();
            return false;
        }
        Ad ad = null;
        if (CONTENT_TYPE == ContentType.JSON) {
            ad = createJsonAd(context, adKey, stringOnWeb, enhancedAdCreator);
        } else if (CONTENT_TYPE == ContentType.XML) {
            // XML responses are not parsed.
        } else {
            Log.e("PUBLIS", "Unknown content type.");
            sendError();
            return false;
        }
        if (ad == null) {
            sendError();
            return false;
        }
        if (extraParam != null) {
            ad.setCacheKey(extraParam);
        }
        // An image is downloaded only for types other than HTML and STANDARD that carry an image
        // URL. Among the types createJsonAd builds, that means BANNER.
        if ((ad.adType != Ad.AdType.HTML) && (ad.adType != Ad.AdType.STANDARD) && (ad.imageUrl != null)) {
            Ad previousAd = (Ad) config.getOrElse(adKey, null);
            String previousSlot = null;
            if (previousAd != null) {
                String previousImageUrl = previousAd.imageUrl;
                if (previousImageUrl != null) {
                    Uri uri = Uri.parse(previousImageUrl);
                    // The "u" query parameter of the image URL identifies the image slot compared
                    // between fetches.
                    previousSlot = uri.getQueryParameter("u");
                }
            }
            Uri uri = Uri.parse(ad.imageUrl);
            String nextSlot = uri.getQueryParameter("u");

            boolean slotChanged = false;
            // Re-use is allowed only when a cached ad exists, has its bitmap, caching is on and
            // its image URL had a slot. For example, u=a before and u=a now gives false, so the
            // request may send lastModified. u=a before and u=b now gives true.
            if (((previousAd == null) || (previousAd.hasBitmap())) &&
                    (cacheEnabled) && (previousSlot != null)) {
                slotChanged = !previousSlot.equals(nextSlot);
            } else {
                slotChanged = true;
            }
            // When slotChanged is false, the stored lastModified is sent, so an unchanged image
            // can come back as non-2xx with a null stream.
            InputStream imageStream = fetchStream(ad.imageUrl, getCachedUrl(), slotChanged);
            boolean cachingSucceeded = false;
            System.gc();
            if (imageStream != null) {
                cachingSucceeded = ad.saveStream(imageStream);
                try {
                    imageStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                System.gc();
            }
            // A download or save failure is fatal only when the slot changed. With an unchanged
            // slot the ad still goes through.
            if ((slotChanged) && (!cachingSucceeded)) {
                sendError();
                return false;
            }
        }
        if (cacheEnabled) {
            config.putAndSave(adKey, ad);
        }
        // isNew is true, so dispatch schedules the next refresh and calls onAdFinished.
        sendAd(ad, true);
        return true;
    }

    /**
     * Maps JSON to Ad fields as follows: "url" goes to body, "application" to packageName,
     * "publisher" to caption, "line1" to linkUrl and "line2" to clickUrl. A missing "type" counts
     * as "standard". A null adKey, an unknown type or any missing required key returns null.
     */
    private Ad createJsonAd(Context context, String adKey, String stringOnWeb, Ad.EnhancedCreateJsonAd enhancedCreator) {
        Ad.AdType adType = Ad.AdType.NONE;
        String url = null;
        String imageUrl = null;
        String line1 = null;
        String line2 = null;
        Ad.AdType type = null;
        String appName = null;
        String publisher = null;
        if (adKey != null) {
            if (enhancedCreator != null) {
                return enhancedCreator.createAd(context, adKey, stringOnWeb);
            }
            try {
                JSONObject json = new JSONObject(stringOnWeb);
                String adTypeName;
                if (json.has("type")) {
                    adTypeName = json.getString("type");
                } else {
                    adTypeName = "standard";
                }
                if (adTypeName == null) {
                    Log.e("PUBLIS", "Can not get adtype.");
                } else {
                    try {
                        type = Ad.AdType.fromName(adTypeName);
                    } catch (IllegalArgumentException e) {
                        Log.e("PUBLIS", "Unknown adtype.");
                        return null;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        return null;
                    }
                    // STANDARD requires url, line1 and line2, with image_url optional. BANNER
                    // requires url and image_url. HTML requires only url.
                    if (type == Ad.AdType.STANDARD) {
                        url = json.getString("url");
                        if (json.has("image_url")) {
                            imageUrl = json.getString("image_url");
                        } else {
                            imageUrl = null;
                        }
                        line1 = json.getString("line1");
                        line2 = json.getString("line2");
                    } else if (type == Ad.AdType.BANNER) {
                        url = json.getString("url");
                        imageUrl = json.getString("image_url");
                    } else if (type == Ad.AdType.HTML) {
                        url = json.getString("url");
                    } else {
                        Log.e("PUBLIS", "Unknown adtype.");
                        return null;
                    }
                    // Every type also requires application and publisher. If either is absent, a
                    // JSONException is thrown and the catch below voids the type.
                    appName = json.getString("application");
                    publisher = json.getString("publisher");
                    if (appName == null) {
                        type = null;
                        Log.e("PUBLIS", "Can not get application name from NetAd.");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                type = null;
            }
        }
        Ad ad = null;
        // A null type at this point means parsing failed, and fetchAd turns the null result into
        // an error.
        if (type != null) {
            ad = new Ad();
            ad.context = context;
            ad.adType = type;
            ad.packageName = appName;
            ad.caption = publisher;
            ad.body = url;
            ad.imageUrl = imageUrl;
            ad.linkUrl = line1;
            ad.clickUrl = line2;

        }
        return ad;
    }

    public final void sendError() {
        // Any pending error is removed first, so at most one error message stays queued.
        cancelMessages(-1);
        if (aborted) {
            return;
        }
        Message msg = new Message();
        msg.what = -1;
        handler.sendMessage(msg);
    }

    public final void scheduleRefresh() {
        // Replaces any pending refresh, so only one timer is ever outstanding.
        cancelMessages(2);
        if (aborted) {
            return;
        }
        Message msg = handler.obtainMessage(2);
        msg.what = 2;
        int interval = listener.getRefreshInterval();
        // The interval is in seconds, for example 30 becomes a delay of 30000 ms.
        long time = interval * 1000;
        handler.sendMessageDelayed(msg, time);
    }

    @Override
    public void run() {
        try {
            Config config = Config.getInstance();

            // The cached ad is posted first with isNew false, so it shows at once without starting
            // the refresh cycle.
            synchronized (this) {
                Ad cachedAd = (Ad) config.getOrElse(adKey, null);
                if (cachedAd != null) {
                    sendAd(cachedAd, false);
                }
            }
            // The class-wide lock serializes network fetches across all client instances, while
            // the lock above covers only this instance.
            synchronized (NetAdRestClient.class) {
                if (!aborted) {
                    fetchAd();
                }
            }
        } catch (OutOfMemoryError e) {
            OutOfMemoryErrorListener listener = (OutOfMemoryErrorListener) Config.getInstance().getOrElse("OutOfMemoryErrorListener", null);
            if (listener != null) {
                listener.onOutOfMemory();
            }
        }
    }

    public final void cancelMessages(int what) {
        if (handler.hasMessages(what)) {
            handler.removeMessages(what);
        }
    }

    /**
     * Any ad message not yet delivered is replaced, so the handler sees only the latest one. arg1
     * carries isNew for dispatchMessage.
     */
    public final void sendAd(Ad ad, boolean isNew) {
        cancelMessages(1);
        if (aborted) {
            return;
        }
        Message msg = new Message();
        msg.what = 1;
        if (isNew) {
            msg.arg1 = 1;
        } else {
            msg.arg1 = 0;
        }
        msg.obj = ad;
        handler.sendMessage(msg);
    }

    /**
     * Downloads targetUrl and returns its body only for a 2xx status, and returns null on any
     * other status or exception. The cookie and lastModified entries are keyed from cachedUrl
     * through LogHelper.concat. The stored lastModified is sent only when fetchAlways is false.
     * New cookies and lastModified values are saved only after a successful response.
     */
    public final InputStream fetchStream(String targetUrl, String cachedUrl, boolean fetchAlways) {
        InputStream inputStream = null;

        String cookieKey = LogHelper.concat(cachedUrl, "CookieStore");
        String modifiedKey = LogHelper.concat(cachedUrl, "lastModified");

        String modifiedValue = null;
        if (!fetchAlways) {
            modifiedValue = (String) Config.getInstance().getOrElse(modifiedKey, null);
        }
        Config config = Config.getInstance();
        try {
            // Registered before the request starts, so a message dispatched while this call blocks
            // can cancel the connection.
            abortHandle = new InlineAbortInterface() {
                public void abort() {
                    MGConnectionManager.cancelCurrentConnection();
                }
            };

            config = Config.getInstance();
            HashMap cookieCache = null;
            try {
                cookieCache = (HashMap) config.getOrElse(cookieKey, null);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            MGConnectionManager.setCookieStore(cookieCache);

            MGConnectionManager.MGResponse response = MGConnectionManager.sendRequest(targetUrl, modifiedValue, true, false, 60000, 60000);

            if (response == null) {
                // A null response is replaced with a default one, so the status check below runs
                // on it instead of throwing.
                response = new MGConnectionManager.MGResponse();
            }
            int statusCode = response.statusCode;
            if ((200 <= statusCode) && (statusCode < 300)) {
                if (response.lastModified != null) {
                    config.putAndSave(modifiedKey, response.lastModified);
                }
                if (response.cookies != null) {
                    config.putAndSave(cookieKey, response.cookies);
                }
                inputStream = response.body == null ? null : new ByteArrayInputStream(response.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            inputStream = null;
        }
        return inputStream;
    }
}
