/*
 * Sends every request to the store's server and returns the answer as an MGResponse. Each request
 * helper builds its parameters with query and encode, then calls sendRequest or downloadFile,
 * which hand them to execute. execute resolves the URL against baseUrl, adds the User-Agent,
 * X-Connection-Key and cookie headers, and records the status, selected headers, body and a result
 * code string. The static fields hold state that all calls share: initialize sets the server,
 * authenticate stores the key that later requests send, and the offline flag stops requests before
 * they start. A download streams a 200 body through DownloadContext into a FileStore or a plain
 * file, reporting progress in percent and polling a cancel check.
 */
package com.talbeza.android.sh_jumpstore.common;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.talbeza.android.sh_jumpstore.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP client of the store's server. Every request goes to {@link #baseUrl}, which comes from the
 * string resource {@code store_server_url} (or the system property {@code store.server.url}); URLs
 * that name the store's own hosts (SLIM.buildStoreUrl and friends, the notice and shop hosts) are
 * sent there too.
 *
 * <p>Result codes: a response carries the server's result code as a string ({@code resultCode}):
 * "000" or "0" for success, "3" for "nothing new" (HTTP 304), negative numbers for server errors
 * taken from the body's {@code {"error":{"code":..}}} (-5 authentication, -24 maintenance, ...),
 * and the local codes "L06" (authentication missing) and "L08" (no connection).
 * {@link #getResultCode(String)} turns them into the integers the callers switch on.</p>
 */
public class MGConnectionManager {

    /** Answer of one request. */
    public static class MGResponse {
        /** HTTP status, 0 when nothing came back. */
        public int statusCode;
        /** Result code string (see the class comment); null when nothing came back. */
        public String resultCode;
        /** Integer result a caller derives from resultCode (AccountAuthConnection.toErrorCode). */
        public int code;
        /** Body bytes. */
        public byte[] body;
        /**
         * Raw values of the Last-Modified and ETag headers, or null when the answer lacks them.
         */
        public String lastModified;
        public String etag;
        /**
         * Only the name=value part of each Set-Cookie header; null when the answer sets no cookie.
         * It is not copied into cookieStore.
         */
        public HashMap<String, String> cookies;
        /** Expiry of a licence answer (header "Expires"), or null. */
        public java.util.Date expireDate;
        /**
         * The X-Extra-Info header, except after downloadFile, which replaces it with its extraInfo
         * argument when that argument is non-null.
         */
        public String extraInfo;
        /** Total count of a list answer (header "X-Total-Count"), or 0. */
        public int totalCount;
        /** Detail text of an error answer ("error.message"). */
        public String detail;
    }

    /** Asked while a download runs; true stops it (CancelCheck is one). */
    public interface CancelCheck {
        /**
         * Polled after each chunk when DownloadContext writes a plain file; with a FileStore it is
         * passed through to saveDownload.
         */
        boolean isCancelRequested();
    }

    /** Where downloads are written (MGFileManager is one). */
    public interface FileStore {
        /**
         * DownloadContext always passes overwrite as true and ignores the returned int.
         */
        int saveDownload(InputStream in, String outPath, boolean overwrite, CancelCheck cancelCheck) throws IOException;
    }

    /** What gives the connection its Context (MGDatabaseManager is one). */
    public interface ContextSource {
        Context getContext();
    }

    /** Progress of a download, 0..100. */
    public interface DownloadProgressNotifycationListener {
        /**
         * Called only when the whole-number percent changes, and only when the answer gave a
         * positive Content-Length.
         */
        void notifyProgress(int percent);
    }

    // ---- settings ----

    /** Base URL of the store's server, e.g. http://127.0.0.1:8080. */
    public static volatile String baseUrl = System.getProperty("store.server.url");
    /**
     * Sent as User-Agent only on requests with withUserAgent set and only while non-null, so the
     * empty default still sends an empty header.
     */
    public static volatile String userAgent = "";
    /** The app's database (a ContextSource: initialize reads the server setting through it). */
    public static volatile Object databaseManager;
    /** Key sent with authenticated requests (set by authenticate). */
    public static volatile String connectionKey;
    /**
     * Joined into one Cookie header on withUserAgent requests. setCookieStore assigns the caller's
     * map itself, so later changes the caller makes to it also appear in requests.
     */
    public static volatile HashMap<String, String> cookieStore;

    public static final String ACCOUNT_URL = "/api/v1/account";
    public static final String CATEGORY_LIST_URL = "/api/v1/categories";
    public static final String FREE_DOWNLOAD_URL = "/api/v1/free_download";
    public static final String FREE_DOWNLOAD_ITEM_URL = "/api/v1/free_download/item";
    /** Format arguments: offset, limit. */
    public static final String LIGHT_CONTENTS_LIST_URL = "/api/v2/contents?offset=%d&limit=%d";
    /** Format arguments: serial name, offset, limit. */
    public static final String SERIAL_CONTENTS_LIST_URL = "/api/v2/contents?serial=%s&offset=%d&limit=%d";
    /** Format arguments: issue name, offset, limit. */
    public static final String ISSUE_CONTENTS_LIST_URL = "/api/v2/issues?issue=%s&offset=%d&limit=%d";
    /** Format argument: meta content id. */
    public static final String SUB_CONTENTS_LIST_URL = "/api/v2/contents/%s/sub_contents";
    /** Format arguments: order, offset, limit, serial name. */
    public static final String SERIAL_SUB_CONTENTS_LIST_URL = "/api/v2/sub_contents?order=%s&offset=%d&limit=%d&serial=%s";
    /** Light list URLs that start with this carry no authors. */
    public static final String NO_AUTHORS_URL_PREFIX = "/api/v2/issues";
    /**
     * These v1 paths take no format arguments and are resolved against baseUrl like the other
     * constants.
     */
    public static final String contentsListUrl = "/api/v1/contents";
    public static final String checkLatestSubContentsUrl = "/api/v1/contents/latest_sub_contents";
    public static final String lookInsideOrderTarget = "/api/v1/look_inside";

    public static final String COIN_PRODUCTS_URL = "/api/v1/coin_products";
    public static final String COIN_CHECKOUTS_URL = "/api/v1/coin_checkouts";
    public static final String CHECK_ORDER_URL = "/api/v1/licenses/check_order";
    public static final String AUTHENTICATE_URL = "/api/v1/account/authenticate";

    /**
     * In milliseconds; used for both the connect and the read timeout whenever a caller passes
     * zero or a negative timeout.
     */
    public static final int DEFAULT_TIMEOUT = 30000;

    /**
     * While set, sendRequest returns null unless waitingForConnection is also set, and
     * downloadFile always returns null.
     */
    private static volatile boolean offline = false;
    /**
     * Raised and lowered around each exchange in execute; isConnectionBusy reports whether it is
     * above zero.
     */
    private static volatile int busyCount = 0;
    /**
     * Set by beginConnection and cleared only by setOffline(false); while it is set, sendRequest
     * still sends requests when offline.
     */
    private static volatile boolean waitingForConnection = false;
    /**
     * The connection of the exchange that started most recently; execute clears it when that
     * exchange ends, so with overlapping requests only one of them can be stopped.
     */
    private static volatile HttpURLConnection currentConnection;
    /**
     * Set from the error message of a "-24" answer in resultCodeOf, or by
     * handleSetServiceResponse.
     */
    private static volatile String maintenanceMessage;

    /**
     * Reads the server address: the system property store.server.url when set, else the string
     * resource store_server_url (through the database manager's context).
     */
    public static void initialize() {
        // The system property takes priority; the resource is read only when databaseManager is a
        // ContextSource with a non-null context. When neither source yields a URL, baseUrl keeps
        // its current value.
        String url = System.getProperty("store.server.url");
        Object source = databaseManager;
        if (url == null && source instanceof ContextSource && ((ContextSource) source).getContext() != null) {
            url = ((ContextSource) source).getContext().getString(R.string.store_server_url);
        }
        if (url != null) {
            baseUrl = url;
        }
        // The offline flag and the busy counter both start again from zero here.
        offline = false;
        busyCount = 0;
    }

    // ---- state ----

    public static boolean isNetworkOffline() {
        return offline;
    }

    public static void setOffline(boolean value) {
        offline = value;
        // Going back online also ends the connection attempt started by beginConnection, so
        // offline blocks requests again the next time it is set.
        if (!value) {
            waitingForConnection = false;
        }
    }

    /** Downloads are held back while offline. */
    public static boolean isDownloadRestricted() {
        // Reads the same flag as isNetworkOffline.
        return offline;
    }

    /** A connection attempt starts: requests that fail meanwhile wait for it. */
    public static void beginConnection() {
        waitingForConnection = true;
    }

    public static boolean isConnectionBusy() {
        return busyCount > 0;
    }

    public static boolean isWaitingForConnection() {
        return waitingForConnection;
    }

    /** Stops the connection that is running now. */
    public static void cancelCurrentConnection() {
        // The field is read once into a local because execute may clear it on another thread. An
        // IOException raised by the disconnected exchange is handled in sendRequest or
        // downloadFile like any other failed try.
        HttpURLConnection c = currentConnection;
        if (c != null) {
            c.disconnect();
        }
    }

    /** Forgets the key and cookies of the last authentication. */
    public static void clearConnectionState() {
        connectionKey = null;
        cookieStore = null;
    }

    public static void setCookieStore(HashMap cookies) {
        cookieStore = cookies;
    }

    public static String getMaintenanceMessage() {
        return maintenanceMessage;
    }

    // ---- result codes ----

    /**
     * Result code string to integer: null → -4 (no answer), "L06" → -5, other local "Lnn" → -4,
     * numbers as they are ("000" → 0), anything else → -1.
     */
    public static int getResultCode(String resultCode) {
        // Local "L" codes are checked before parsing: "L06" gives -5, "L08" gives -4. Otherwise
        // the trimmed text is parsed, so "-24" gives -24, "000" gives 0 and " 3 " gives 3, while
        // "ok" gives -1.
        if (resultCode == null || resultCode.length() == 0) {
            return -4;
        }
        if (resultCode.startsWith("L")) {
            return resultCode.equals("L06") ? -5 : -4;
        }
        try {
            return Integer.parseInt(resultCode.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * HTTP status to result code: 2xx → 0, 304 → 3, no answer → -4, 401/403 → -5, 503 → -24,
     * other → -1.
     */
    public static int getResultCode(int httpStatus) {
        // Any 2xx is a success, e.g. 204 gives 0; 304 gives 3, 401 gives -5, and an unlisted
        // status such as 500 gives -1.
        if (httpStatus >= 200 && httpStatus < 300) {
            return 0;
        }
        switch (httpStatus) {
            case 0:
                return -4;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                return 3;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
                return -5;
            case HttpURLConnection.HTTP_UNAVAILABLE:
                return -24;
            default:
                return -1;
        }
    }

    /** Event requests: like getResultCode, but 404 (no such event) → -30. */
    public static int getEventResultCode(int httpStatus) {
        // 404 gives -30; every other status is mapped as in getResultCode(int), e.g. 200 gives 0.
        return httpStatus == HttpURLConnection.HTTP_NOT_FOUND ? -30 : getResultCode(httpStatus);
    }

    /** True for the codes of a failed connection: no answer (-4) or offline (-1 with offline set). */
    public static boolean isNetworkError(int resultCode) {
        // -1 is also the code of an unrecognised server error, so it counts as a network error
        // only while the offline flag is set.
        return resultCode == -4 || (resultCode == -1 && offline);
    }

    /** Code shown to the user with an error message, e.g. "E-5". */
    public static String getErrorCodeMark(int resultCode) {
        // For example, -5 becomes "E-5" and 0 becomes "E0".
        return "E" + resultCode;
    }

    /** Keeps the maintenance message of a setService answer. */
    public static void handleSetServiceResponse(String resultCode) {
        // The stored value is the result code string passed in (for example "-24"), not the text
        // of the answer.
        if (getResultCode(resultCode) == -24) {
            maintenanceMessage = resultCode;
        }
    }

    // ---- generic requests ----

    /** Turns a path or a store-host URL into a URL on the configured server. */
    public static String resolveUrl(String url) {
        String base = baseUrl == null ? "" : baseUrl;
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (url.startsWith("/")) {
            return base + url;
        }
        String[] hosts = {SLIM_CONFIG.storeHost, SLIM_CONFIG.lightApiHost, SLIM_CONFIG.cdnHost,
                "notice.example", "shop.example"};
        for (String host : hosts) {
            if (host == null) continue;
            for (String scheme : new String[]{"https://", "http://"}) {
                String prefix = scheme + host;
                if (url.startsWith(prefix + "/") || url.equals(prefix)) {
                    return base + url.substring(prefix.length());
                }
            }
        }
        // A relative path without a leading slash gets one, so "api/x" becomes base + "/api/x";
        // any other absolute URL is returned unchanged.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return base + "/" + url;
        }
        return url;
    }

    /**
     * Sends one request. params non-null → POST as a form body, else GET. withUserAgent sends the
     * app's User-Agent and cookies; followRedirects follows 3xx answers. Up to retryCount more
     * tries on an I/O failure (-1: none); timeoutMillis -1 is the default. Returns null when
     * offline (unless a connection attempt is under way, see beginConnection) or when every try
     * failed.
     */
    public static MGResponse sendRequest(String url, String params, boolean withUserAgent,
            boolean followRedirects, int retryCount, long timeoutMillis) {
        // Returns at once, without opening a connection, while offline and not waiting for a
        // connection attempt.
        if (offline && !waitingForConnection) {
            return null;
        }
        // A retryCount of -1 or 0 gives one try, and 2 gives three tries. Only an IOException
        // leads to another try; execute returns an error status such as 500 normally, so that
        // answer comes back at once.
        int tries = Math.max(0, retryCount) + 1;
        for (int i = 0; i < tries; i++) {
            try {
                return execute(params != null ? "POST" : "GET", url, params, withUserAgent, followRedirects, timeoutMillis, null, null);
            } catch (IOException e) {
                Log.e("PUBLIS", "MGConnectionManager:sendRequest failed " + url + " : " + e);
            }
        }
        return null;
    }

    /** Posts body as it is, for the device did. */
    public static MGResponse postData(String url, String body, String did) {
        // DID is added with "&" when the URL already has a query and with "?" otherwise, e.g.
        // "/x?a=1" becomes "/x?a=1&DID=…". A non-null body makes the request a POST, sent as form
        // data exactly as given.
        return sendRequest(url + (url.contains("?") ? "&" : "?") + "DID=" + encode(did), body, true, true, -1, -1);
    }

    /** GET with the given query parameters (name, value, ...), values URL-encoded. */
    public static MGResponse getForm(String path, String... nameValues) {
        return sendRequest(path + query(nameValues), null, true, true, -1, -1);
    }

    /** POST with the given form parameters (name, value, ...). */
    public static MGResponse postForm(String path, String... nameValues) {
        // Drops the leading "?" that query adds, so the same builder produces a form body such as
        // "a=1&b=2".
        return sendRequest(path, query(nameValues).replaceFirst("^\\?", ""), true, true, -1, -1);
    }

    /**
     * Reads the arguments in pairs, skipping any pair whose value is null and ignoring an unpaired
     * name at the end. Names are not encoded, values are. For example ("a","1","b",null,"c","x y")
     * gives "?a=1&c=x+y", and all-null values give "".
     */
    static String query(String... nameValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            if (nameValues[i + 1] == null) continue;
            sb.append(sb.length() == 0 ? '?' : '&').append(nameValues[i]).append('=')
                    .append(encode(nameValues[i + 1]));
        }
        return sb.toString();
    }

    static String encode(String value) {
        try {
            // UTF-8 is a charset every JVM must support, so the fallback to the raw value is not
            // expected to run; URLEncoder encodes a space as "+".
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Runs one HTTP exchange. When outPath is given, a 200 body is written there through the
     * file manager instead of being kept in memory.
     */
    static MGResponse execute(String method, String url, String params, boolean withUserAgent,
            boolean followRedirects, long timeoutMillis, String outPath, DownloadContext download)
            throws IOException {
        String target = resolveUrl(url);
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        // A positive timeoutMillis is narrowed to int and used for both the connect and the read
        // timeout; a zero or negative one gives DEFAULT_TIMEOUT.
        int timeout = timeoutMillis > 0 ? (int) timeoutMillis : DEFAULT_TIMEOUT;
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setInstanceFollowRedirects(followRedirects);
        conn.setRequestMethod(method);
        if (withUserAgent && userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        // Once authenticate has set the key, it is sent on every request, including those without
        // withUserAgent.
        if (connectionKey != null) {
            conn.setRequestProperty("X-Connection-Key", connectionKey);
        }
        HashMap<String, String> cookies = cookieStore;
        // Cookies go only with withUserAgent requests and are joined as "a=1; b=2", in the map's
        // iteration order.
        if (withUserAgent && cookies != null && !cookies.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                if (sb.length() > 0) sb.append("; ");
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
            conn.setRequestProperty("Cookie", sb.toString());
        }
        // The counter and the current connection are set before the body is written, so
        // cancelCurrentConnection can also stop an upload; the finally block undoes both whether
        // the exchange succeeds or throws.
        busyCount++;
        currentConnection = conn;
        try {
            if (params != null) {
                // setDoOutput must be called before getOutputStream, and the whole UTF-8 body is
                // written in one call.
                byte[] data = params.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Not streamed: a streamed POST answered 401 loses the answer's body (its error code).
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(data);
                } finally {
                    os.close();
                }
            }
            MGResponse res = new MGResponse();
            // getResponseCode sends the request if it has not gone yet and blocks until the status
            // arrives; the headers below are read after it.
            res.statusCode = conn.getResponseCode();
            res.lastModified = conn.getHeaderField("Last-Modified");
            res.etag = conn.getHeaderField("ETag");
            // A missing or unparsable Expires header gives the default 0, and expireDate then
            // stays null.
            long expires = conn.getHeaderFieldDate("Expires", 0);
            res.expireDate = expires == 0 ? null : new java.util.Date(expires);
            res.extraInfo = conn.getHeaderField("X-Extra-Info");
            // A missing or non-numeric X-Total-Count gives 0.
            res.totalCount = conn.getHeaderFieldInt("X-Total-Count", 0);
            List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
            if (setCookies != null) {
                res.cookies = new HashMap<>();
                for (String c : setCookies) {
                    // Keeps only the part before the first ";", so "sid=abc; Path=/" stores sid →
                    // abc; a part with no name before "=" is skipped.
                    String pair = c.split(";", 2)[0];
                    int eq = pair.indexOf('=');
                    if (eq > 0) res.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            // For a status of 400 or above the body is read from the error stream, because
            // getInputStream throws there. The error stream may be null, and body then stays null.
            InputStream in = res.statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                try {
                    // Only a 200 answer to a download (outPath set) is streamed to the file. Any
                    // other status, such as 404 or 206, is read into body, so resultCodeOf can
                    // find an error code. download must be non-null whenever outPath is set.
                    if (outPath != null && res.statusCode == HttpURLConnection.HTTP_OK) {
                        // getContentLength is -1 when the length is unknown, and save then reports
                        // no progress.
                        download.save(in, outPath, conn.getContentLength());
                    } else {
                        res.body = readAll(in);
                    }
                } finally {
                    in.close();
                }
            }
            // Derived only after the body is read, because a server error code comes from the
            // body.
            res.resultCode = resultCodeOf(res);
            return res;
        } finally {
            busyCount--;
            currentConnection = null;
            // Disconnecting in the finally block releases the connection even when the exchange
            // throws.
            conn.disconnect();
        }
    }

    /**
     * The result code string of an answer (see the class comment). The body's error code counts
     * only for a non-2xx answer: a 2xx body's code is the caller's to read.
     */
    static String resultCodeOf(MGResponse res) {
        String code = null;
        // Only a non-2xx answer whose body's first byte is '{' is parsed, so a body that starts
        // with whitespace falls through to the status mapping.
        boolean success = res.statusCode >= 200 && res.statusCode < 300;
        if (!success && res.body != null && res.body.length > 0 && res.body[0] == '{') {
            try {
                JSONObject json = new JSONObject(new String(res.body, StandardCharsets.UTF_8));
                JSONObject error = json.optJSONObject("error");
                if (error != null) {
                    // optString turns a numeric code into text, so {"code":-5} gives "-5"; a
                    // missing code leaves the status to decide.
                    code = error.optString("code", null);
                    res.detail = error.optString("message", null);
                    if ("-24".equals(code)) {
                        maintenanceMessage = res.detail;
                    }
                }
            } catch (org.json.JSONException e) {
                // not JSON: the status decides
            }
        }
        if (code != null) {
            return code;
        }
        // Without a body code, the status alone decides: 200 gives "000", and 503 gives "-24"
        // without setting maintenanceMessage.
        int result = getResultCode(res.statusCode);
        return result == 0 ? "000" : String.valueOf(result);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // InputStream.read blocks until it returns at least one byte or -1, so the loop ends at
        // the end of the stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- downloads ----

    /** Where and how a download is written. */
    static final class DownloadContext {
        /**
         * When fileManager is null, save writes outPath as a plain file path.
         */
        final FileStore fileManager;
        final DownloadProgressNotifycationListener listener;
        final CancelCheck cancellable;

        DownloadContext(FileStore fileManager, DownloadProgressNotifycationListener listener,
                CancelCheck cancellable) {
            this.fileManager = fileManager;
            this.listener = listener;
            this.cancellable = cancellable;
        }

        void save(InputStream in, String outPath, final int length) throws IOException {
            // The wrapper overrides only the three-argument read, but FilterInputStream's
            // read(byte[]) calls it, so reads through either method are counted. Single-byte reads
            // are not counted.
            InputStream counted = new java.io.FilterInputStream(in) {
                long read = 0;
                int lastPercent = -1;

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    // With length 2000, reads of 500 and 500 report 25 and then 50. Several small
                    // reads that stay within one percent produce a single call.
                    if (n > 0 && listener != null && length > 0) {
                        read += n;
                        int percent = (int) (read * 100 / length);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            listener.notifyProgress(percent);
                        }
                    }
                    return n;
                }
            };
            if (fileManager != null) {
                // The FileStore decides how outPath is resolved and is the one that handles
                // cancellation.
                fileManager.saveDownload(counted, outPath, true, cancellable);
            } else {
                java.io.File file = new java.io.File(outPath);
                // Creates any missing parent directories before the file is opened.
                if (file.getParentFile() != null) file.getParentFile().mkdirs();
                java.io.FileOutputStream out = new java.io.FileOutputStream(file);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = counted.read(buf)) > 0) {
                        // Checked after each read and before the chunk is written; the IOException
                        // it throws makes downloadFile log the failure and return null.
                        if (cancellable != null && cancellable.isCancelRequested()) {
                            throw new IOException("cancelled");
                        }
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        }
    }

    /**
     * Downloads url into outPath (a path the file manager resolves, or a plain file path without
     * one). Returns null when offline or on an I/O failure.
     */
    public static MGResponse downloadFile(String url, String outPath, String params, boolean withUserAgent,
            boolean followRedirects, DownloadProgressNotifycationListener listener,
            CancelCheck cancellable, FileStore fileManager, int retryCount,
            long timeoutMillis, String extraInfo, boolean overwrite) {
        // Unlike sendRequest, this check ignores waitingForConnection, and there is no retry loop:
        // each download makes one attempt.
        if (offline) {
            return null;
        }
        try {
            MGResponse res = execute(params != null ? "POST" : "GET", url, params, withUserAgent,
                    followRedirects, timeoutMillis, outPath, new DownloadContext(fileManager, listener, cancellable));
            // A non-null extraInfo argument replaces the X-Extra-Info header, which lets a caller
            // tag the answer (downloadContents passes the store id).
            res.extraInfo = extraInfo != null ? extraInfo : res.extraInfo;
            return res;
        } catch (IOException e) {
            Log.e("PUBLIS", "MGConnectionManager:downloadFile failed " + url + " : " + e);
            return null;
        }
    }

    public static MGResponse downloadFile(String url, String outPath, boolean withUserAgent, FileStore fileManager) {
        // A GET that follows redirects, uses the default timeout and writes the file with
        // overwrite true.
        return downloadFile(url, outPath, null, withUserAgent, true, null, null, fileManager, -1, -1, null, true);
    }

    /** Downloads one file of a content, url being the licence's prefix, into contentsId/fileName. */
    public static MGResponse download(String url, String fileName, String contentsId, String account,
            boolean withUserAgent, DownloadProgressNotifycationListener listener,
            CancelCheck cancellable, FileStore fileManager) {
        String params = account == null ? null : "account=" + encode(account);
        return downloadFile(url + fileName, contentsId + java.io.File.separator + fileName, params, withUserAgent, true,
                listener, cancellable, fileManager, -1, -1, null, true);
    }

    /** Downloads a content package: GET url with its store id, download key and payload. */
    public static MGResponse downloadContents(String url, String contentsIdOnStore, String downloadKey,
            String payload, boolean withUserAgent, DownloadProgressNotifycationListener listener,
            CancelCheck cancellable, FileStore fileManager) {
        // null values are left out of the query. The package is saved as "<id>/<id>", and
        // extraInfo is set to the store id.
        String path = url + query("CID", contentsIdOnStore, "KEY", downloadKey, "PAYLOAD", payload);
        return downloadFile(path, contentsIdOnStore + java.io.File.separator + contentsIdOnStore,
                null, withUserAgent, true, listener, cancellable, fileManager, -1, -1, contentsIdOnStore, true);
    }

    /** Downloads a cover image into tmp/coverId, where CoverUtils looks for it. */
    public static MGResponse getCoverImage(String url, String coverId, boolean withUserAgent, FileStore fileManager) {
        // Goes through the short downloadFile overload: a GET, following redirects, with overwrite
        // true.
        return downloadFile(url, com.talbeza.android.sh_jumpstore.util.CoverUtils.getTmpCoverPath(coverId), withUserAgent, fileManager);
    }

    // ---- account ----

    /**
     * mode "AUTH" authenticates, "ADD" registers the device. Answers the key in the body
     * ({"key":..}), which later requests send. serviceId is the device id (MGTaskManager's), sent
     * as DID like the other requests that name the device.
     */
    public static MGResponse authenticate(Context context, String mode, String userId, String password,
            String serverUrl, String packageName, String serviceId, String serviceKey) {
        // postForm leaves out parameters whose value is null, so a missing password or service key
        // is not sent at all.
        MGResponse res = postForm(AUTHENTICATE_URL, "mode", mode, "user_id", userId, "password", password,
                "package", packageName, "DID", serviceId, "service_key", serviceKey);
        // Only a 200 answer with a body replaces connectionKey, and a body without "key" sets it
        // to null. Any other answer keeps the previous key.
        if (res != null && res.statusCode == HttpURLConnection.HTTP_OK && res.body != null) {
            try {
                connectionKey = new JSONObject(new String(res.body, StandardCharsets.UTF_8)).optString("key", null);
            } catch (org.json.JSONException e) {
                Log.e("PUBLIS", "MGConnectionManager:authenticate bad answer");
            }
        }
        return res;
    }

    /**
     * These takeover and migration helpers send plain GET or POST form requests with no device or
     * product parameters.
     */
    public static MGResponse requestTakeoverCode(String userName) {
        return getForm("/api/v1/takeover_codes", "user", userName);
    }

    public static MGResponse postTakeoverCode(String userName, String takeoverCode) {
        return postForm("/api/v1/takeover_codes", "user", userName, "code", takeoverCode);
    }

    public static MGResponse getMigrationInfo(String userKey) {
        return getForm("/api/v1/migrations", "user_key", userKey);
    }

    // ---- licences and orders ----

    /** The callers (LicenseAcquirer, MGTaskManager) pass product code, app version and device id. */
    public static MGResponse checkOrder(Context context, String contentId, String appId, String appVersion,
            String deviceId, int retryCount, String extraData) throws InterruptedException {
        // The form carries CID, AID, AVER and DID; "extra" is left out when extraData is null.
        return postForm(CHECK_ORDER_URL, "CID", contentId, "AID", appId, "AVER", appVersion, "DID", deviceId,
                "extra", extraData);
    }

    /** LicenseAcquirer passes device id, product code and app version, as to checkOrder. */
    public static MGResponse checkOrderForPpv(String deviceId, String appId, String appVersion, int pageNo, int osType) {
        // The numeric page and os values are converted with String.valueOf, so they are always
        // sent, while null string values are dropped.
        return postForm("/api/v1/licenses/check_order_ppv", "DID", deviceId, "AID", appId,
                "AVER", appVersion, "page", String.valueOf(pageNo), "os", String.valueOf(osType));
    }

    public static MGResponse checkOrderForPpvRental(String deviceId, String appId, int ppvPeriod, int osType) {
        return postForm("/api/v1/licenses/check_order_ppv_rental", "DID", deviceId, "AID", appId,
                "period", String.valueOf(ppvPeriod), "os", String.valueOf(osType));
    }

    /**
     * The caller supplies the request path, for example lookInsideOrderTarget; the form fields
     * match those of checkOrder.
     */
    public static MGResponse lookInsideOrder(String target, Context context, String contentId, String appId,
            String appVersion, String deviceId, int retryCount, String extraData) throws InterruptedException {
        return postForm(target, "CID", contentId, "AID", appId, "AVER", appVersion, "DID", deviceId, "extra", extraData);
    }

    public static MGResponse setService(String userId, String productCode, String contentsId) {
        return postForm("/api/v1/services", "user_id", userId, "AID", productCode, "CID", contentsId);
    }

    public static MGResponse verifyReceipt(String userId, String receipt, String signature, String serviceId,
            String productCode, String appVersion) {
        return postForm("/api/v1/receipts/verify", "user_id", userId, "receipt", receipt, "signature", signature,
                "service_id", serviceId, "AID", productCode, "AVER", appVersion);
    }

    public static MGResponse createDeveloperPayload(String productId, String productCode, String appVersion,
            String serviceId, String userId, String consumable, String contentId, String extra) {
        return postForm("/api/v1/developer_payloads", "product_id", productId, "AID", productCode, "AVER", appVersion,
                "service_id", serviceId, "user_id", userId, "consumable", consumable, "CID", contentId, "extra", extra);
    }

    // ---- coins ----

    public static MGResponse requestCoinProducts(String productCode, String appVersion) {
        return getForm(COIN_PRODUCTS_URL, "AID", productCode, "AVER", appVersion);
    }

    /**
     * Buys contents with coins: contentsIds and coins (the price of each content, in the same
     * order) are comma-separated lists.
     */
    public static MGResponse requestCoinCheckouts(String productCode, String appVersion, String contentsDir,
            String contentsIds, String coins) {
        // The server pairs the two comma-separated lists by position, so the first id goes with
        // the first price.
        return postForm(COIN_CHECKOUTS_URL, "AID", productCode, "AVER", appVersion, "dir", contentsDir,
                "CID", contentsIds, "coins", coins);
    }

    public static MGResponse requestCoinHistories(String productCode, String appVersion, String userId,
            String offset, String limit, String sinceId) {
        // offset, limit and since_id are strings, and any that is null is left out of the query.
        return getForm("/api/v1/coin_histories", "AID", productCode, "AVER", appVersion, "user_id", userId,
                "offset", offset, "limit", limit, "since_id", sinceId);
    }

    public static MGResponse requestRewardInfo(String productCode, String appVersion, String userId) {
        return getForm("/api/v1/rewards", "AID", productCode, "AVER", appVersion, "user_id", userId);
    }

    /**
     * The dates and page token are sent as given (URL-encoded); the first call can pass a null
     * token so that page_token is left out.
     */
    public static MGResponse requestAdRewardHistories(String startDate, String productCode, String endDate,
            String pageToken) {
        return getForm("/api/v1/ad_reward_histories", "AID", productCode, "start", startDate, "end", endDate,
                "page_token", pageToken);
    }

    public static MGResponse requestUserEventHistories(String productCode, String userId, String eventId,
            String offset, String limit) {
        return getForm("/api/v1/event_histories", "AID", productCode, "user_id", userId, "event_id", eventId,
                "offset", offset, "limit", limit);
    }

    public static MGResponse requestCustomEventCompletion(String productCode, String appVersion, String userId,
            String contentId, String eventKey) {
        return postForm("/api/v1/events/custom/complete", "AID", productCode, "AVER", appVersion, "user_id", userId,
                "CID", contentId, "event_key", eventKey);
    }

    public static MGResponse requestContinuousLoginBonus(String productCode, String appVersion, String userId) {
        return postForm("/api/v1/events/login_bonus", "AID", productCode, "AVER", appVersion, "user_id", userId);
    }

    public static MGResponse requestReadingContentCompletion(String productCode, String appVersion,
            String userId, String contentId) {
        return postForm("/api/v1/events/reading/complete", "AID", productCode, "AVER", appVersion,
                "user_id", userId, "CID", contentId);
    }

    public static MGResponse requestAlreadyAchieves(String productCode, String appVersion, String userId,
            String contentId) {
        return getForm("/api/v1/events/achieves", "AID", productCode, "AVER", appVersion, "user_id", userId,
                "CID", contentId);
    }

    // ---- pay-per-view rights ----

    public static MGResponse getPpvRights(String userId, String productCode, String appVersion) {
        return getForm("/api/v1/ppv_rights", "user_id", userId, "AID", productCode, "AVER", appVersion);
    }

    public static MGResponse postPpvRights(String userId, String productCode, String appVersion,
            String contentProductCode, String contentFormId) {
        return postForm("/api/v1/ppv_rights", "user_id", userId, "AID", productCode, "AVER", appVersion,
                "product_code", contentProductCode, "content_form_id", contentFormId);
    }

    /**
     * The deletion is a POST to a separate "/delete" path; the right is named by its integer
     * index.
     */
    public static MGResponse deletePpvRights(String userId, String productCode, String appVersion, int rightIndex) {
        return postForm("/api/v1/ppv_rights/delete", "user_id", userId, "AID", productCode, "AVER", appVersion,
                "right_index", String.valueOf(rightIndex));
    }

    public static MGResponse getPpvRentalRights(String userId, String productCode, String groupId, int page,
            int entrySize) {
        // page and per_page are always sent, while a null groupId is left out.
        return getForm("/api/v1/ppv_rental_rights", "user_id", userId, "AID", productCode, "group_id", groupId,
                "page", String.valueOf(page), "per_page", String.valueOf(entrySize));
    }

    public static MGResponse postPpvRentalRight(String userId, String productCode, String rightId, String groupId) {
        return postForm("/api/v1/ppv_rental_rights", "user_id", userId, "AID", productCode, "right_id", rightId,
                "group_id", groupId);
    }

    public static MGResponse updatePpvRentalRight(String userId, String productCode, String rightId, String groupId) {
        return postForm("/api/v1/ppv_rental_rights/update", "user_id", userId, "AID", productCode,
                "right_id", rightId, "group_id", groupId);
    }

    public static MGResponse checkPpvRentalRight(String userId, String productCode, int rightIndex) {
        return getForm("/api/v1/ppv_rental_rights/check", "user_id", userId, "AID", productCode,
                "right_index", String.valueOf(rightIndex));
    }

    // ---- contents, works and lists ----

    /** Contents list (v1): url already holds its query; extraParams is posted when given. */
    /**
     * Fetches a contents list into the file jsonPath; the answer's body is then that path, which
     * the list reader opens (ContentsV1Tool). Without a path the list comes in the body.
     */
    public static MGResponse requestContentsList(String url, String jsonPath, String unused,
            boolean withUserAgent, boolean followRedirects, FileStore fileManager, int retryCount,
            long timeoutMillis) {
        // Without jsonPath the list comes in the body through sendRequest, with its retries. With
        // jsonPath it is downloaded to that file in a single attempt, without the retries.
        if (jsonPath == null) {
            return sendRequest(url, null, withUserAgent, followRedirects, retryCount, timeoutMillis);
        }
        MGResponse res = downloadFile(url, jsonPath, null, withUserAgent, followRedirects, null, null, fileManager,
                retryCount, timeoutMillis, null, true);
        // After a successful download the body holds the file path as UTF-8 bytes instead of the
        // list; other statuses keep whatever error body came back.
        if (res != null && res.statusCode == HttpURLConnection.HTTP_OK) {
            res.body = jsonPath.getBytes(StandardCharsets.UTF_8);
        }
        return res;
    }

    public static MGResponse getContentsList(String productCode, String content, String filter, String sort,
            List<String> ids, int page, int perPage) {
        // ids are joined with commas, e.g. [a, b] gives "a,b"; a null list leaves out the ids
        // parameter.
        return getForm("/api/v1/serials", "AID", productCode, "content", content, "filter", filter, "sort", sort,
                "ids", ids == null ? null : android.text.TextUtils.join(",", ids),
                "page", String.valueOf(page), "per_page", String.valueOf(perPage));
    }

    public static MGResponse getTagGroupList(String productCode, String version, String tagGroup, String sort,
            int page, int perPage) {
        // A null version, tag group or sort is left out, while page and per_page are always sent.
        return getForm("/api/v1/tag_groups", "AID", productCode, "version", version, "tag_group", tagGroup, "sort", sort,
                "page", String.valueOf(page), "per_page", String.valueOf(perPage));
    }

    /**
     * page is always non-null, so the query never comes back empty and starts with "?", which
     * makes appending "&" + params valid. params is appended raw and must already be encoded
     * name=value pairs.
     */
    public static MGResponse requestAuthorsList(String productCode, String version, String params, int offset, int limit,
            String order) {
        // callers count offset in pages from 1 (the page after those loaded)
        return sendRequest("/api/v1/authors" + query("AID", productCode, "version", version, "page", String.valueOf(offset),
                "limit", String.valueOf(limit), "order", order) + (params == null ? "" : "&" + params),
                null, true, true, -1, -1);
    }

    /**
     * forceRefresh is sent as the text "true" or "false".
     */
    public static MGResponse requestWorkDataShow(String productCode, String worksToken, boolean forceRefresh) {
        return getForm("/api/v1/works/show", "AID", productCode, "works_token", worksToken,
                "refresh", String.valueOf(forceRefresh));
    }

    /**
     * offset and count are always sent; a null sort is left out.
     */
    public static MGResponse requestWorkDataList(String productCode, int offset, int count, String sort) {
        return getForm("/api/v1/works", "AID", productCode, "offset", String.valueOf(offset),
                "count", String.valueOf(count), "sort", sort);
    }

    public static MGResponse requestWorkDataByIds(String productCode, List ids, boolean forceRefresh) {
        return getForm("/api/v1/works/by_ids", "AID", productCode,
                "ids", ids == null ? null : android.text.TextUtils.join(",", ids), "refresh", String.valueOf(forceRefresh));
    }

    /**
     * The same episodes path serves requestEpisodeListByVolume, which sends a volume number
     * instead of the paging and sort fields.
     */
    public static MGResponse requestEpisodeList(String productCode, String worksToken, String sortOrder, int page,
            int pageSize, boolean showFromFirst) {
        return getForm("/api/v1/works/episodes", "AID", productCode, "works_token", worksToken, "sort", sortOrder,
                "page", String.valueOf(page), "per_page", String.valueOf(pageSize),
                "from_first", String.valueOf(showFromFirst));
    }

    public static MGResponse requestEpisodeListByVolume(String productCode, String worksToken, int volumeNo) {
        return getForm("/api/v1/works/episodes", "AID", productCode, "works_token", worksToken,
                "volume", String.valueOf(volumeNo));
    }

    /**
     * The volume list is keyed by series_key, not works_token.
     */
    public static MGResponse requestVolumeList(String productCode, String seriesKey, String sortOrder, int page,
            int pageSize) {
        return getForm("/api/v1/works/volumes", "AID", productCode, "series_key", seriesKey, "sort", sortOrder,
                "page", String.valueOf(page), "per_page", String.valueOf(pageSize));
    }

    public static MGResponse requestSeriesEndList(String productCode, String appVersion, String seriesKey,
            String sortOrder, int page, int pageSize) {
        return getForm("/api/v1/series/end", "AID", productCode, "AVER", appVersion, "series_key", seriesKey,
                "sort", sortOrder, "page", String.valueOf(page), "per_page", String.valueOf(pageSize));
    }

    /**
     * The query always contains page, so "&author=" is appended to an existing query; the author
     * name is not encoded again.
     */
    public static MGResponse requestSeriesSearch(String productCode, String appVersion, String authorName,
            String workTitle, int page, int pageSize) {
        // the author name comes URL-encoded from its caller (SeriesSearchFragment): it is sent as given
        return sendRequest("/api/v1/series/search" + query("AID", productCode, "AVER", appVersion,
                "title", workTitle, "page", String.valueOf(page), "per_page", String.valueOf(pageSize))
                + (authorName == null ? "" : "&author=" + authorName), null, true, true, -1, -1);
    }

    /**
     * rankingType and pageSize are always sent; a null period is left out.
     */
    public static MGResponse requestRankingData(String productCode, String appVersion, int rankingType,
            String rankingPeriod, int pageSize) {
        return getForm("/api/v1/rankings", "AID", productCode, "AVER", appVersion, "type", String.valueOf(rankingType),
                "period", rankingPeriod, "per_page", String.valueOf(pageSize));
    }

    /** GET targetUrl for a device. */
    public static MGResponse requestWithUrl(String did, String productCode, String targetUrl) {
        // Both values are encoded and appended to any existing query with "&", or after a new "?".
        return sendRequest(targetUrl + (targetUrl.contains("?") ? "&" : "?") + "DID=" + encode(did)
                + "&AID=" + encode(productCode), null, true, true, -1, -1);
    }

    /**
     * Gson type of an error answer read as a JSON array of objects (CheckLatestSubContentsTask).
     */
    public static class MapListTypeToken extends TypeToken<List<Map>> {
    }
}
