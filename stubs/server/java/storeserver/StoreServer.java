/*
 * Stand-in (stubs/server): the store's server is not available here. This is a small working
 * store server on 127.0.0.1 for tests and the README's start command. It answers the requests
 * that MGConnectionManager and the connect classes send, computing each answer from the
 * catalogue it holds (stubs/server/data) and the accounts it keeps: a purchase moves coins and
 * rights, a search filters, a list pages, a takeover code moves an account.
 *
 * Purchase and licence checks stay in force: an account starts with no coins and no rights;
 * only a test's own Java call (giveCoins, giveRight) gives some. Licence requests (order checks,
 * free-download licences) are always refused: it makes no content key (an order check of a paid
 * content the account has not bought answers "5", not bought, which the app then buys). Play
 * billing receipts are refused too (billing stays unpaid). Content files it serves are plain.
 */
package storeserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The store stand-in. Typical use in a test:
 * <pre>
 *   StoreServer server = StoreServer.start(0);      // 0: a free port
 *   String base = server.baseUrl();                 // "http://127.0.0.1:PORT"
 *   server.giveCoins(deviceId, 100);                // only a test gives coins or rights
 *   ...
 *   server.stop();
 * </pre>
 * What a test may do besides: {@code giveRight}, {@code setCoinPrice}, {@code setMaintenance}
 * (every answer is then 503 with error -24), and read {@code coins}, {@code hasRight},
 * {@code rights}, {@code ppvRights}, {@code readPosition}, {@code shelfContents}, {@code requests},
 * {@code mailedPassword} (of a user the app registered), {@code inquiries}. Accounts are
 * named by the id the app sends (DID, user_id, user, ACCOUNT_ID, or the key of authenticate).
 * Errors come as {@code {"error":{"code":"-28",...}}} with a 4xx/5xx status (see ERR_*).
 * Run from the command line with {@link #main}.
 */
public final class StoreServer {

    /*
     * The error codes its answers carry in {"error":{"code":...}}: the numbers the app's code
     * switches on (MGConnectionManager reads error.code as the result code of a failed answer).
     */
    /** Authentication missing or not valid (HTTP 401). */
    public static final String ERR_AUTH_INVALID = "-5";
    /** Purchase failed: a billing receipt it does not accept (HTTP 403). */
    public static final String ERR_RECEIPT_REFUSED = "-6";
    /** Unknown content (HTTP 404): the app's "contents id unmatch". */
    public static final String ERR_CONTENT_NOT_FOUND = "-14";
    /** Maintenance (HTTP 503). */
    public static final String ERR_MAINTENANCE = "-24";
    /** Already bought (HTTP 409). */
    public static final String ERR_ALREADY_PURCHASED = "-26";
    /** Coin price changed since the app's list (HTTP 409); the body also lists the contents now. */
    public static final String ERR_COIN_PRICE_CHANGED = "-27";
    /** Too few coins (HTTP 402). */
    public static final String ERR_COIN_SHORTAGE = "-28";
    /** Already received (a bonus) (HTTP 409). */
    public static final String ERR_ALREADY_RECEIVED = "-29";
    /** The purchase holds a content that can't be bought (HTTP 403). */
    public static final String ERR_NOT_PURCHASABLE = "-31";
    /** A read right to this content is held already (HTTP 409). */
    public static final String ERR_PPV_RIGHT_HELD = "-38";
    /** No such takeover code (in a 200 answer's body, where the app reads it). */
    public static final String ERR_TAKEOVER_CODE_NOT_FOUND = "-39";
    /** No licence for the content (HTTP 403): every licence request gets it. */
    public static final String ERR_LICENSE_REFUSED = "-43";
    /** An order check of a paid content the account has not bought (HTTP 403): buy it first. */
    public static final String ERR_NOT_BOUGHT = "5";
    /** A malformed request (HTTP 400). */
    public static final String ERR_BAD_REQUEST = "-1";
    /** No such endpoint or file (HTTP 404). */
    public static final String ERR_NOT_FOUND = "-4";

    /** The date format of its answers, the one the app's DateUtils.isoFormat reads. */
    static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    private final HttpServer http;
    private final ExecutorService executor;
    private final Catalogue catalogue;
    private final Map<String, Account> accounts = new HashMap<>();
    /** Takeover codes issued and not yet used: code → the account that issued it. */
    private final Map<String, String> takeoverCodes = new LinkedHashMap<>();
    /** The inquiries and opinions the app sent, as their form parameters. */
    private final List<Map<String, String>> inquiries = new ArrayList<>();
    /** Store user accounts (sign-in by e-mail and password): e-mail → its password and devices. */
    private final Map<String, StoreUser> users = new LinkedHashMap<>();
    /** Devices registered to a store user: device id → the user's account id. */
    private final Map<String, String> aliases = new HashMap<>();
    /** Keys handed out by authenticate: key → the account it stands for. */
    private final Map<String, String> connectionKeys = new HashMap<>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private final List<Route> routes = new ArrayList<>();
    private final Gson gson = new Gson();
    private volatile String maintenanceMessage;
    private int nextId = 1;

    private StoreServer(int port, Path dataDir) throws IOException {
        catalogue = Catalogue.load(dataDir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // A thread per connection: one that never sends a request line (a TLS hello to this
        // plain-HTTP server) must not hold up the others.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "store-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        addRoutes();
        http.start();
    }

    // ------------------------------------------------------------------ the Java API for tests

    /** Starts the stand-in on 127.0.0.1 with the catalogue of stubs/server/data; port 0 = a free port. */
    public static StoreServer start(int port) throws IOException {
        return start(port, defaultDataDir());
    }

    /** Starts the stand-in on 127.0.0.1 with the catalogue in {@code dataDir}. */
    public static StoreServer start(int port, Path dataDir) throws IOException {
        return new StoreServer(port, dataDir);
    }

    /** The catalogue folder: the system property {@code storeserver.data}, else stubs/server/data. */
    public static Path defaultDataDir() {
        String prop = System.getProperty("storeserver.data");
        if (prop != null) {
            return Paths.get(prop);
        }
        Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        for (Path d = dir; d != null; d = d.getParent()) {
            Path candidate = d.resolve("stubs/server/data");
            if (Files.isRegularFile(candidate.resolve("catalogue.json"))) {
                return candidate;
            }
        }
        return dir.resolve("stubs/server/data");
    }

    /** "http://127.0.0.1:PORT", with no trailing slash. */
    public String baseUrl() {
        return "http://" + host();
    }

    /** "127.0.0.1:PORT". */
    public String host() {
        return "127.0.0.1:" + port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Gives coins to an account (a device id or user id, as the app sends it). */
    public synchronized void giveCoins(String accountId, int coins) {
        Account a = account(accountId);
        a.coins += coins;
        a.history.add(new Account.CoinMove(nextId++, now(), "9", null, coins));
    }

    /** Changes a content's price in coins (a sale ends, say): a purchase at the old price then gets -27. */
    public synchronized void setCoinPrice(String contentId, int coins) {
        requireContent(contentId).priceInCoin = coins;
    }

    /** The account's coins now. */
    public synchronized int coins(String accountId) {
        return account(accountId).coins;
    }

    /** Gives the right to a content (as if bought) to an account. */
    public synchronized void giveRight(String accountId, String contentId) {
        requireContent(contentId);
        account(accountId).rights.put(contentId, now());
    }

    /** True when the account holds the right to the content (bought, or given by a test). */
    public synchronized boolean hasRight(String accountId, String contentId) {
        return account(accountId).rights.containsKey(contentId);
    }

    /** The contents the account holds rights to, in the order it got them. */
    public synchronized List<String> rights(String accountId) {
        return new ArrayList<>(account(accountId).rights.keySet());
    }

    /** The contents the account holds a pay-per-view read right to (bought with coins). */
    public synchronized List<String> ppvRights(String accountId) {
        return new ArrayList<>(account(accountId).ppvRights.values());
    }

    /** The read position the app pushed for a content ("position"), or null. */
    public synchronized String readPosition(String accountId, String contentId) {
        JsonObject o = account(accountId).readPositions.get(contentId);
        return o == null || !o.has("position") ? null : o.get("position").getAsString();
    }

    /** The contents ids of the bookshelf the app pushed (all shelves), or an empty list. */
    public synchronized List<String> shelfContents(String accountId) {
        List<String> ids = new ArrayList<>();
        JsonArray shelves = account(accountId).shelves;
        if (shelves != null) {
            for (JsonElement s : shelves) {
                JsonObject o = s.getAsJsonObject();
                if (o.has("contents")) {
                    for (JsonElement c : o.getAsJsonArray("contents")) {
                        ids.add(c.getAsString());
                    }
                }
            }
        }
        return ids;
    }

    /** The password the store mailed to a user the app registered (as the user reads it), or null. */
    public synchronized String mailedPassword(String email) {
        StoreUser u = users.get(email);
        return u == null ? null : u.password;
    }

    /** The inquiries and opinions the app sent, each its form parameters ("inquiry[message]", ...). */
    public synchronized List<Map<String, String>> inquiries() {
        return new ArrayList<>(inquiries);
    }

    /** Puts the store in maintenance with a message (every API answer is then 503), or ends it with null. */
    public void setMaintenance(String message) {
        maintenanceMessage = message;
    }

    /** The requests received so far, as "METHOD /path?query". */
    public List<String> requests() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /** The catalogue it serves. */
    public Catalogue catalogue() {
        return catalogue;
    }

    /** Runs the stand-in until killed: {@code [port] [dataDir]} (port 0 or none: a free port). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StoreServer server = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("store stand-in at " + server.baseUrl());
    }

    // ------------------------------------------------------------------ HTTP plumbing

    /** One request as the handlers see it. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> params;
        final byte[] body;
        final Map<String, List<String>> headers;
        String[] groups = new String[0];

        Request(String method, String path, Map<String, String> params, byte[] body, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
            this.headers = headers;
        }

        /** The first parameter present of the names given (case-sensitive first, then ignoring case). */
        String param(String... names) {
            for (String n : names) {
                String v = params.get(n);
                if (v != null && !v.isEmpty()) {
                    return v;
                }
            }
            for (String n : names) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(n) && !e.getValue().isEmpty()) {
                        return e.getValue();
                    }
                }
            }
            return null;
        }

        int intParam(int dflt, String... names) {
            String v = param(names);
            if (v == null) {
                return dflt;
            }
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        String group(int i) {
            return groups[i - 1];
        }
    }

    /** One answer. */
    static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    interface Handler {
        Answer handle(Request r) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    private void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler));
    }

    private void serve(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            requestLog.add(method + " " + path + (query == null ? "" : "?" + query));
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(query, params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if ((type != null && type.contains("json")) || text.startsWith("{")) {
                    flattenJson(text, params);
                } else {
                    parseForm(text, params);
                }
            }
            Request r = new Request(method, decode(path), params, body, ex.getRequestHeaders());
            answer = dispatch(r);
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = error(500, ERR_BAD_REQUEST, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", answer.contentType);
        for (Map.Entry<String, String> h : answer.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean noBody = answer.body.length == 0 || answer.status == 304 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(answer.status, noBody ? -1 : answer.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!noBody) {
                os.write(answer.body);
            }
        }
    }

    private Answer dispatch(Request r) throws IOException {
        String path = r.path;
        boolean isStatic = path.startsWith("/covers/") || path.startsWith("/files/");
        if (maintenanceMessage != null && !isStatic && !path.endsWith("/maintenance.json")) {
            return maintenanceAnswer(503);
        }
        for (Route route : routes) {
            if (route.method != null && !route.method.equals(r.method)
                    && !(route.method.equals("GET") && r.method.equals("HEAD"))) {
                continue;
            }
            Matcher m = route.pattern.matcher(path);
            if (m.matches()) {
                r.groups = new String[m.groupCount()];
                for (int i = 0; i < m.groupCount(); i++) {
                    r.groups[i] = m.group(i + 1);
                }
                return route.handler.handle(r);
            }
        }
        return error(404, ERR_NOT_FOUND, "no such endpoint: " + r.method + " " + path);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.put(k, v);
        }
    }

    private static void flattenJson(String text, Map<String, String> into) {
        try {
            JsonElement root = JsonParser.parseString(text);
            if (!root.isJsonObject()) {
                return;
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                if (v.isJsonPrimitive()) {
                    into.put(e.getKey(), v.getAsString());
                } else if (v.isJsonArray()) {
                    List<String> parts = new ArrayList<>();
                    for (JsonElement x : v.getAsJsonArray()) {
                        parts.add(x.isJsonPrimitive() ? x.getAsString() : x.toString());
                    }
                    into.put(e.getKey(), String.join(",", parts));
                } else if (!v.isJsonNull()) {
                    into.put(e.getKey(), v.toString());
                }
            }
        } catch (RuntimeException ignored) {
            // not JSON: the raw body is still there
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // ------------------------------------------------------------------ answers

    private Answer json(JsonElement e) {
        return new Answer(200, "application/json; charset=utf-8", gson.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    /** An error answer: HTTP status and {@code {"error":{"code","message","message_for_client"}}}. */
    static Answer error(int status, String code, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        err.addProperty("message_for_client", message);
        JsonObject o = new JsonObject();
        o.add("error", err);
        return new Answer(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Answer maintenanceAnswer(int status) {
        JsonObject info = new JsonObject();
        info.addProperty("_comment", "store stand-in");
        JsonObject m = new JsonObject();
        m.addProperty("_comment", maintenanceMessage == null ? "no maintenance" : "maintenance");
        if (maintenanceMessage != null) {
            m.addProperty("title", "Maintenance");
            m.addProperty("message", maintenanceMessage);
        }
        JsonObject o = new JsonObject();
        o.add("info", info);
        o.add("maintenance", m);
        if (maintenanceMessage != null) {
            JsonObject err = new JsonObject();
            err.addProperty("code", ERR_MAINTENANCE);
            err.addProperty("message", maintenanceMessage);
            err.addProperty("message_for_client", maintenanceMessage);
            o.add("error", err);
        }
        return new Answer(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String now() {
        return format(new Date());
    }

    static String format(Date d) {
        SimpleDateFormat f = new SimpleDateFormat(ISO_PATTERN, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return f.format(d);
    }

    static Date parse(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(ISO_PATTERN, Locale.US).parse(s);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ accounts

    /**
     * The account of an id; made (empty) on first use. A device registered to a store user
     * stands for the user's account. Caller holds the lock.
     */
    private Account account(String id) {
        return accounts.computeIfAbsent(aliases.getOrDefault(id, id), Account::new);
    }

    /** A store user: signs in with e-mail and password, has up to five devices. */
    private static final class StoreUser {
        final String accountId;
        String password;
        final Map<String, String> devices = new LinkedHashMap<>();

        StoreUser(String accountId, String password) {
            this.accountId = accountId;
            this.password = password;
        }
    }

    /**
     * The account a request names: DID / user id parameters, /users/{id}/ in the path, or the
     * key that authenticate handed out (header X-Connection-Key).
     */
    private String accountIdOf(Request r) {
        String id = r.param("DID", "did", "device_id", "deviceId", "user_id", "userId", "USER_ID",
                "user", "user_name", "userName", "uid", "UDID", "udid", "device_key", "ACCOUNT_ID");
        if (id != null) {
            return id;
        }
        Matcher m = Pattern.compile("/users/([^/]+)/").matcher(r.path);
        if (m.find() && !m.group(1).equals("my")) {
            return m.group(1);
        }
        List<String> h = r.headers.get("X-Connection-Key");
        if (h != null && !h.isEmpty()) {
            synchronized (this) {
                String user = connectionKeys.get(h.get(0));
                if (user != null) {
                    return user;
                }
            }
        }
        // Some requests name the device only by its contents folder.
        return r.param("dir");
    }

    /**
     * Authenticates (mode AUTH) or registers (mode ADD) a user: answers the key later requests send.
     * A user id that names a store user (its e-mail) needs that user's password, else server code
     * "100" (e-mail or password does not match).
     */
    private synchronized Answer authenticate(Request r) {
        String user = r.param("user_id", "userId", "user", "DID");
        if (user == null) {
            return error(401, ERR_AUTH_INVALID, "no user id");
        }
        StoreUser storeUser = users.get(user);
        if (storeUser != null) {
            if (storeUser.password == null || !storeUser.password.equals(r.param("password"))) {
                return error(401, "100", "e-mail or password does not match");
            }
            user = storeUser.accountId;
        }
        account(user);
        String key = "key-" + (nextId++) + "-" + Integer.toHexString(user.hashCode());
        connectionKeys.put(key, user);
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        o.addProperty("user_id", user);
        return json(o);
    }

    private Catalogue.Content requireContent(String contentId) {
        Catalogue.Content c = catalogue.contents.get(contentId);
        if (c == null) {
            throw new IllegalArgumentException("unknown content " + contentId);
        }
        return c;
    }

    // ------------------------------------------------------------------ store user accounts

    /** The user an EMAIL/PIN pair signs in as, or null. Caller holds the lock. */
    private StoreUser signIn(Request r) {
        String email = r.param("EMAIL", "email");
        String pin = r.param("PIN", "password");
        StoreUser u = email == null ? null : users.get(email);
        return u != null && u.password != null && u.password.equals(pin) ? u : null;
    }

    /**
     * Creates a store user (EMAIL, PIN); server code "011" when the e-mail is taken. The app's
     * registration sends no PIN: the store makes the password and mails it (see mailedPassword),
     * and answers server code "001" (mail sent), which the app reads from an error answer's body.
     */
    private synchronized Answer userCreate(Request r) {
        String email = r.param("EMAIL", "email");
        if (email == null) {
            return error(400, ERR_BAD_REQUEST, "no EMAIL");
        }
        if (users.containsKey(email)) {
            return error(409, "011", "the e-mail is taken");
        }
        String pin = r.param("PIN", "password");
        users.put(email, new StoreUser("user:" + email, pin != null ? pin
                : String.format(Locale.US, "%08d", (Math.abs(email.hashCode()) + nextId++) % 100_000_000)));
        return pin != null ? json(new JsonObject()) : error(400, "001", "the password was mailed");
    }

    /**
     * Registers the device (ACCOUNT_ID or DID) to a store user: its coins and rights join the
     * user's account, which it then stands for. Server codes: "100" e-mail or password wrong,
     * "121" five devices registered already.
     */
    private synchronized Answer userRegister(Request r) {
        StoreUser u = signIn(r);
        String device = r.param("ACCOUNT_ID", "DID", "did");
        if (u == null) {
            return error(401, "100", "e-mail or password does not match");
        }
        if (device == null) {
            return error(400, ERR_BAD_REQUEST, "no device id");
        }
        if (!u.devices.containsKey(device)) {
            if (u.devices.size() >= 5) {
                return error(403, "121", "five devices are registered");
            }
            Account own = account(device);
            Account shared = accounts.computeIfAbsent(u.accountId, Account::new);
            if (own != shared) {
                shared.takeOver(own);
            }
            aliases.put(device, u.accountId);
            u.devices.put(device, now());
        }
        return json(new JsonObject());
    }

    /** The devices of a store user: [{device_id, device_model, created_at}]. */
    private synchronized Answer userDevices(Request r) {
        StoreUser u = signIn(r);
        if (u == null) {
            return error(401, "100", "e-mail or password does not match");
        }
        JsonArray arr = new JsonArray();
        for (Map.Entry<String, String> d : u.devices.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("device_id", d.getKey());
            o.addProperty("device_model", "Android");
            o.addProperty("created_at", d.getValue());
            arr.add(o);
        }
        return json(arr);
    }

    /** Unregisters a device (TARGET_DID, else the calling device): it gets an empty account of its own. */
    private synchronized Answer userUnregister(Request r) {
        StoreUser u = signIn(r);
        if (u == null) {
            return error(401, "100", "e-mail or password does not match");
        }
        String device = r.param("TARGET_DID", "ACCOUNT_ID", "DID");
        if (device == null || u.devices.remove(device) == null) {
            return error(404, ERR_NOT_FOUND, "the device is not registered");
        }
        aliases.remove(device);
        return json(new JsonObject());
    }

    /** Changes the password (PIN2) or the e-mail (NEW_EMAIL) of a store user. */
    private synchronized Answer userUpdate(Request r) {
        StoreUser u = signIn(r);
        if (u == null) {
            return error(401, "100", "e-mail or password does not match");
        }
        String pin2 = r.param("PIN2");
        if (pin2 != null) {
            u.password = pin2;
        }
        String newEmail = r.param("NEW_EMAIL");
        if (newEmail != null) {
            if (users.containsKey(newEmail)) {
                return error(409, "011", "the e-mail is taken");
            }
            users.remove(r.param("EMAIL", "email"));
            users.put(newEmail, u);
        }
        return json(new JsonObject());
    }

    /** Deletes a store user; its devices get empty accounts of their own. */
    private synchronized Answer userDestroy(Request r) {
        StoreUser u = signIn(r);
        if (u == null) {
            return error(401, "100", "e-mail or password does not match");
        }
        for (String d : u.devices.keySet()) {
            aliases.remove(d);
        }
        users.values().remove(u);
        accounts.remove(u.accountId);
        return json(new JsonObject());
    }

    /**
     * Whether the device (ACCOUNT_ID or DID) is still registered to a store user: 200, or server
     * code "107" (the app's forced sign-out) once it was unregistered.
     */
    private synchronized Answer userDeviceRegistered(Request r) {
        String device = r.param("ACCOUNT_ID", "DID", "did");
        if (device == null || !aliases.containsKey(device)) {
            return error(403, "107", "the device is not registered");
        }
        return json(new JsonObject());
    }

    // ------------------------------------------------------------------ JSON of catalogue items

    private String url(String relative) {
        return relative == null ? null : baseUrl() + "/" + relative;
    }

    private static JsonArray authorsJson(Catalogue.Work w) {
        JsonArray a = new JsonArray();
        for (Catalogue.Author au : w.authors) {
            JsonObject o = new JsonObject();
            o.addProperty("id", au.id);
            o.addProperty("name", au.name);
            o.addProperty("name_kana", au.nameKana);
            o.addProperty("role", "author");
            a.add(o);
        }
        return a;
    }

    /** The kana row key ("a_gyou" … "wa_gyou") of a romaji reading, by its first letter. */
    static String kanaRow(String reading) {
        if (reading == null || reading.isEmpty()) {
            return null;
        }
        switch (Character.toLowerCase(reading.charAt(0))) {
            case 'a': case 'i': case 'u': case 'e': case 'o': return "a_gyou";
            case 'k': case 'g': return "ka_gyou";
            case 's': case 'z': case 'j': return "sa_gyou";
            case 't': case 'd': case 'c': return "ta_gyou";
            case 'n': return "na_gyou";
            case 'h': case 'b': case 'p': case 'f': return "ha_gyou";
            case 'm': return "ma_gyou";
            case 'y': return "ya_gyou";
            case 'r': case 'l': return "ra_gyou";
            case 'w': return "wa_gyou";
            default: return null;
        }
    }

    private static String authorString(Catalogue.Work w) {
        List<String> names = new ArrayList<>();
        for (Catalogue.Author au : w.authors) {
            names.add(au.name);
        }
        return String.join("/", names);
    }

    /** A content as the contents lists give it (the fields ContentsV1Tool and ContentsV2Tool read). */
    private JsonObject contentJson(Catalogue.Content c) {
        JsonObject o = new JsonObject();
        o.addProperty("content_id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("name2", c.work.titlePronunciation);
        o.addProperty("description", c.work.description);
        o.add("authors", authorsJson(c.work));
        o.addProperty("author", authorString(c.work));
        o.addProperty("cover_url", url(c.cover));
        o.addProperty("cover_timestamp", c.deliverStartDate);
        o.addProperty("price", c.free ? 0 : c.priceInCoin);
        o.addProperty("currency", "COIN");
        // The app lists a priced content only with the product id it is sold under.
        if (!c.free && c.priceInCoin > 0) {
            o.addProperty("android_product_id", c.id);
        }
        o.addProperty("price_in_coin", c.free ? 0 : c.priceInCoin);
        o.addProperty("reward_coin_of_reading", c.rewardCoinOfReading);
        if (c.priceInCoinForPpv != null) {
            o.addProperty("price_in_coin_for_ppv", c.priceInCoinForPpv);
        }
        JsonObject versions = new JsonObject();
        versions.addProperty(c.format, c.version);
        o.add("latest_versions", versions);
        JsonObject tags = new JsonObject();
        for (Map.Entry<String, Map<String, Integer>> g : c.tags.entrySet()) {
            JsonObject inner = new JsonObject();
            for (Map.Entry<String, Integer> t : g.getValue().entrySet()) {
                inner.addProperty(t.getKey(), t.getValue());
            }
            tags.add(g.getKey(), inner);
        }
        o.add("tags", tags);
        o.addProperty("sort_code", c.sortCode);
        o.addProperty("deliver_start_date", c.deliverStartDate);
        if (c.deliverStopDate != null) {
            o.addProperty("deliver_stop_date", c.deliverStopDate);
        }
        o.addProperty("available", c.available);
        o.addProperty("look_inside", c.lookInside);
        o.addProperty("serial_name", c.work.serialName);
        o.addProperty("serial_name_pronunciation", c.work.titlePronunciation);
        o.addProperty("serial_name_abbreviation", c.work.serialName);
        o.addProperty("serial_volume", c.serialVolume);
        o.addProperty("is_episode", c.isEpisode);
        o.addProperty("medal_available", false);
        JsonObject work = new JsonObject();
        work.addProperty("work_id_token", c.work.token);
        work.addProperty("title", c.work.title);
        o.add("work", work);
        if (!c.includedEpisodes.isEmpty()) {
            JsonArray subs = new JsonArray();
            for (String id : c.includedEpisodes) {
                subs.add(id);
            }
            // The contents the volume holds, as the app reads them (ContentsV1Tool: sub_contents).
            o.add("sub_contents", subs);
        }
        return o;
    }

    private JsonObject imageJson(String relative) {
        JsonObject o = new JsonObject();
        o.addProperty("url", url(relative));
        o.addProperty("width", 12);
        o.addProperty("height", 16);
        return o;
    }

    /** A work as WorkDataForGson / WorkDataShowForGson / RankingDataForGson read it. */
    private JsonObject workJson(Catalogue.Work w) {
        JsonObject o = new JsonObject();
        o.addProperty("work_id_token", w.token);
        o.addProperty("title", w.title);
        o.addProperty("description", w.description);
        o.add("authors", authorsJson(w));
        o.addProperty("title_pronunciation", w.titlePronunciation);
        o.addProperty("start_date", w.startDate);
        int lastVolume = 0;
        int episodes = 0;
        for (Catalogue.Content c : catalogue.contentsOf(w)) {
            if (c.isEpisode) {
                episodes++;
            } else {
                lastVolume = Math.max(lastVolume, c.serialVolume);
            }
        }
        o.addProperty("last_serial_volume", String.valueOf(lastVolume));
        o.addProperty("concluded", w.concluded);
        o.add("image", imageJson(w.image));
        o.add("image3", imageJson(w.image));
        o.add("image4", imageJson(w.image));
        o.add("landscape_image", imageJson(w.image));
        o.addProperty("episode_count", episodes);
        JsonObject custom = new JsonObject();
        custom.addProperty("catchphrase", w.catchphrase);
        custom.addProperty("show_list_from_1st", false);
        custom.addProperty("dndn_completion", false);
        o.add("custom_fields", custom);
        if (w.ppvCoinPriceZeroPeriod != null) {
            o.addProperty("ppv_coin_price_zero_period", w.ppvCoinPriceZeroPeriod);
        }
        if (w.medalAvailablePeriod != null) {
            o.addProperty("medal_available_period", w.medalAvailablePeriod);
        }
        return o;
    }

    // ------------------------------------------------------------------ lists: filter, sort, page

    /** Offset and limit from offset/limit or page/per_page (page counted from 1). */
    private static int[] window(Request r, int defaultLimit) {
        int limit = r.intParam(defaultLimit, "limit", "per_page", "perPage", "count", "page_size", "pageSize", "entry_size");
        if (limit <= 0) {
            limit = defaultLimit;
        }
        int offset = r.intParam(-1, "offset");
        if (offset < 0) {
            int page = r.intParam(1, "page");
            offset = Math.max(0, page - 1) * limit;
        }
        return new int[] {offset, limit};
    }

    private static <T> List<T> slice(List<T> all, int[] window) {
        int from = Math.min(window[0], all.size());
        int to = Math.min(all.size(), from + window[1]);
        return all.subList(from, to);
    }

    private static int totalPages(int total, int limit) {
        return limit <= 0 ? 0 : (total + limit - 1) / limit;
    }

    /**
     * Sorts contents by an order string like "deliver_start_date desc,sort_code asc" (the app's
     * sort keys; download counts are the number of accounts holding the content).
     */
    private void sortContents(List<Catalogue.Content> list, String order, List<String[]> tagFilters) {
        if (order == null || order.isEmpty()) {
            return;
        }
        Comparator<Catalogue.Content> cmp = null;
        for (String part : order.split(",")) {
            String[] kd = part.trim().split("[ +]+");
            if (kd[0].isEmpty()) {
                continue;
            }
            Comparator<Catalogue.Content> c;
            switch (kd[0].toLowerCase(Locale.US)) {
                case "deliver_start_date":
                    c = Comparator.comparing(x -> parse(x.deliverStartDate));
                    break;
                case "deliver_stop_date":
                    c = Comparator.comparing(x -> x.deliverStopDate == null ? new Date(Long.MAX_VALUE) : parse(x.deliverStopDate));
                    break;
                case "serial_volume":
                    c = Comparator.comparingInt(x -> x.serialVolume);
                    break;
                case "name":
                case "name2":
                    c = Comparator.comparing(x -> x.work.titlePronunciation + " " + String.format("%05d", x.sortCode));
                    break;
                case "tag_sort_code":
                    c = Comparator.comparingInt(x -> tagOrder(x, tagFilters));
                    break;
                case "download_count":
                case "recent_download_count":
                case "recent_download_count_for_new_category":
                    c = Comparator.comparingInt(this::holders);
                    break;
                default:
                    c = Comparator.comparingInt(x -> x.sortCode);
                    break;
            }
            if (kd.length > 1 && kd[1].equalsIgnoreCase("desc")) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            list.sort(cmp);
        }
    }

    /** The order value of the first filtered tag the content has (else its sort code). */
    private static int tagOrder(Catalogue.Content c, List<String[]> tagFilters) {
        for (String[] f : tagFilters) {
            for (Map.Entry<String, Map<String, Integer>> g : c.tags.entrySet()) {
                if (f[0] == null || g.getKey().equalsIgnoreCase(f[0])) {
                    for (Map.Entry<String, Integer> t : g.getValue().entrySet()) {
                        if (t.getKey().equalsIgnoreCase(f[1])) {
                            return t.getValue();
                        }
                    }
                }
            }
        }
        return c.sortCode;
    }

    /** How many accounts hold the content. */
    private synchronized int holders(Catalogue.Content c) {
        int n = 0;
        for (Account a : accounts.values()) {
            if (a.rights.containsKey(c.id)) {
                n++;
            }
        }
        return n;
    }

    private static boolean containsIgnoreCase(String hay, String needle) {
        return hay != null && hay.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    /**
     * Tag filters as (group, tag) pairs: "tags" holds "group:tag", "group=tag" or bare tags (of
     * the tag_group given), separated by "," or "&"; a parameter named like a tag group of the
     * catalogue holds a tag of that group.
     */
    private List<String[]> tagFilters(Request r, String paramName, boolean withGroupParams) {
        List<String[]> filters = new ArrayList<>();
        String group = r.param("tag_group", "taggroup", "tag_group_name");
        if (group != null && group.startsWith("[")) {
            // the product lists' form: a JSON array of [group, tag] pairs, all of which must match
            if (withGroupParams) {
                for (JsonElement pair : JsonParser.parseString(group).getAsJsonArray()) {
                    filters.add(new String[] {pair.getAsJsonArray().get(0).getAsString(), pair.getAsJsonArray().get(1).getAsString()});
                }
            }
            group = null;
        }
        String tags = r.param(paramName);
        if (tags != null) {
            for (String t : tags.split("[,&]")) {
                String name = t.trim();
                if (name.isEmpty()) {
                    continue;
                }
                int sep = name.indexOf(':') >= 0 ? name.indexOf(':') : name.indexOf('=');
                if (sep >= 0) {
                    filters.add(new String[] {name.substring(0, sep), name.substring(sep + 1)});
                } else {
                    filters.add(new String[] {group, name});
                }
            }
        }
        if (withGroupParams) {
            for (Map.Entry<String, String> e : r.params.entrySet()) {
                if (catalogue.tagGroups.has(e.getKey()) && !e.getValue().isEmpty()) {
                    filters.add(new String[] {e.getKey(), e.getValue()});
                }
            }
        }
        return filters;
    }

    /** True when the content has a tag of every group filtered (any of the tags within a group). */
    private static boolean matchesTags(Catalogue.Content c, List<String[]> filters, boolean all) {
        Map<String, Boolean> byGroup = new LinkedHashMap<>();
        for (String[] f : filters) {
            String key = f[0] == null ? "" : f[0].toLowerCase(Locale.ROOT);
            boolean has;
            if (f[0] != null) {
                has = c.hasTag(f[0], f[1]);
            } else {
                has = false;
                for (String g : c.tags.keySet()) {
                    has |= c.hasTag(g, f[1]);
                }
            }
            byGroup.merge(key, has, Boolean::logicalOr);
        }
        if (byGroup.isEmpty()) {
            return all;
        }
        return all ? !byGroup.containsValue(false) : byGroup.containsValue(true);
    }

    /**
     * The contents a request's filters keep: ids, tags (and excluded_tags), serial, work, keyword,
     * authors, episode/volume, days since delivery start or before its stop; only contents whose
     * delivery has started and not stopped.
     */
    private List<Catalogue.Content> filterContents(Request r) {
        List<Catalogue.Content> list = new ArrayList<>();
        String ids = r.param("ids", "cids", "CID", "cid", "content_ids", "contents_ids", "content_id");
        List<String> idList = ids == null ? null : Arrays.asList(ids.split(","));
        List<String[]> tags = tagFilters(r, "tags", true);
        List<String[]> excluded = tagFilters(r, "excluded_tags", false);
        String tagGroupOnly = tags.isEmpty() ? r.param("tag_group", "taggroup") : null;
        if (tagGroupOnly != null && tagGroupOnly.startsWith("[")) {
            tagGroupOnly = null;
        }
        String serial = r.param("serial_name", "serial", "issue", "issue_name");
        String work = r.param("work_id_token", "works_token", "work");
        String keyword = r.param("q", "keyword", "query", "search", "name");
        String authors = r.param("authors", "author", "author_name");
        String kind = r.param("kind", "type");
        int fromStart = r.intParam(-1, "within_days_from_start_date");
        int beforeStop = r.intParam(-1, "within_days_before_stop_date");
        long now = System.currentTimeMillis();
        long day = 24L * 3600 * 1000;
        for (Catalogue.Content c : catalogue.contents.values()) {
            Date start = parse(c.deliverStartDate);
            Date stop = parse(c.deliverStopDate);
            if (start != null && start.getTime() > now || stop != null && stop.getTime() <= now) {
                continue;
            }
            if (idList != null && !idList.contains(c.id)) {
                continue;
            }
            if (!matchesTags(c, tags, true) || matchesTags(c, excluded, false)) {
                continue;
            }
            if (tagGroupOnly != null && !c.hasTag(tagGroupOnly, null)) {
                continue;
            }
            if (serial != null && !serial.equals(c.work.serialName)) {
                continue;
            }
            if (work != null && !work.equals(c.work.token)) {
                continue;
            }
            if (keyword != null && !containsIgnoreCase(c.name, keyword) && !containsIgnoreCase(c.work.title, keyword)
                    && !containsIgnoreCase(c.work.titlePronunciation, keyword) && !containsIgnoreCase(authorString(c.work), keyword)) {
                continue;
            }
            if (authors != null) {
                boolean any = false;
                for (String a : authors.split("[/,]")) {
                    any |= !a.trim().isEmpty() && containsIgnoreCase(authorString(c.work), a.trim());
                }
                if (!any) {
                    continue;
                }
            }
            if (("episode".equalsIgnoreCase(kind) || "sub".equalsIgnoreCase(kind)) && !c.isEpisode
                    || "volume".equalsIgnoreCase(kind) && c.isEpisode) {
                continue;
            }
            if (fromStart >= 0 && (start == null || start.getTime() < now - fromStart * day)) {
                continue;
            }
            if (beforeStop >= 0 && (stop == null || stop.getTime() > now + beforeStop * day)) {
                continue;
            }
            list.add(c);
        }
        sortContents(list, r.param("order", "sort", "sort_order"), tags);
        return list;
    }

    /** The V1/V2 light contents list: version, totals, the newest delivery date, contents. */
    private Answer contentsList(Request r) {
        List<Catalogue.Content> all = filterContents(r);
        int[] w = window(r, 50);
        int page = r.intParam(-1, "offset");
        if (page >= 0) {
            // the contents list's "offset" is a page number from 1 (the app's product lists count pages)
            w[0] = Math.max(0, page - 1) * w[1];
        }
        JsonObject o = new JsonObject();
        o.addProperty("version", 2);
        o.addProperty("json_version", 1);
        o.addProperty("total_entries", all.size());
        o.addProperty("total_pages", totalPages(all.size(), w[1]));
        String max = null;
        for (Catalogue.Content c : all) {
            if (max == null || parse(c.deliverStartDate).after(parse(max))) {
                max = c.deliverStartDate;
            }
        }
        if (max != null) {
            o.addProperty("max_deliver_start_date", max);
        }
        JsonArray arr = new JsonArray();
        for (Catalogue.Content c : slice(all, w)) {
            arr.add(contentJson(c));
        }
        o.add("contents", arr);
        return json(o);
    }

    /** The sub contents (included episodes) of a volume, as a contents list. */
    private Answer subContents(Request r, String contentId) {
        Catalogue.Content c = catalogue.contents.get(contentId);
        if (c == null) {
            return error(404, ERR_CONTENT_NOT_FOUND, "unknown content " + contentId);
        }
        JsonObject o = new JsonObject();
        o.addProperty("version", 2);
        o.addProperty("total_entries", c.includedEpisodes.size());
        o.addProperty("total_pages", 1);
        JsonArray arr = new JsonArray();
        for (String id : c.includedEpisodes) {
            arr.add(contentJson(catalogue.contents.get(id)));
        }
        o.add("contents", arr);
        return json(o);
    }

    // ------------------------------------------------------------------ works

    private List<Catalogue.Work> filterWorks(Request r) {
        List<Catalogue.Work> list = new ArrayList<>();
        String ids = r.param("ids", "work_ids", "work_id_tokens", "tokens");
        List<String> idList = ids == null ? null : Arrays.asList(ids.split(","));
        String title = r.param("title", "work_title", "q", "keyword");
        String author = r.param("author", "author_name");
        String concluded = r.param("concluded");
        for (Catalogue.Work w : catalogue.works.values()) {
            if (idList != null && !idList.contains(w.token)) {
                continue;
            }
            if (title != null && title.endsWith("_gyou")) {
                // a kana row key ("ka_gyou"): the works whose reading starts in that row
                if (!title.equals(kanaRow(w.titlePronunciation))) {
                    continue;
                }
            } else if (title != null && !containsIgnoreCase(w.title, title) && !containsIgnoreCase(w.titlePronunciation, title)) {
                continue;
            }
            if (author != null && !containsIgnoreCase(authorString(w), author)) {
                boolean kana = false;
                for (Catalogue.Author a : w.authors) {
                    kana |= containsIgnoreCase(a.nameKana, author);
                }
                if (!kana) {
                    continue;
                }
            }
            if (concluded != null && Boolean.parseBoolean(concluded) != w.concluded) {
                continue;
            }
            list.add(w);
        }
        String sort = r.param("sort", "order", "sort_order");
        if (sort != null) {
            boolean desc = sort.toLowerCase(Locale.US).contains("desc");
            Comparator<Catalogue.Work> c = sort.toLowerCase(Locale.US).contains("title")
                    ? Comparator.comparing(w -> w.titlePronunciation == null ? w.title : w.titlePronunciation)
                    : Comparator.comparing(w -> String.format("%020d", parse(w.startDate).getTime()));
            list.sort(desc ? c.reversed() : c);
        }
        return list;
    }

    private Answer worksList(Request r) {
        List<Catalogue.Work> all = filterWorks(r);
        int[] w = window(r, 20);
        int page = r.intParam(-1, "offset");
        if (page >= 0) {
            // the works list's "offset" is a page number from 1 (WorksInfoConnect.getWorkDataList's callers count pages)
            w[0] = Math.max(0, page - 1) * w[1];
        }
        JsonObject o = new JsonObject();
        o.addProperty("total_entries", all.size());
        o.addProperty("total_pages", totalPages(all.size(), w[1]));
        JsonArray arr = new JsonArray();
        for (Catalogue.Work work : slice(all, w)) {
            arr.add(workJson(work));
        }
        o.add("works", arr);
        return json(o);
    }

    private Answer workShow(String token) {
        Catalogue.Work w = catalogue.works.get(token);
        if (w == null) {
            return error(404, ERR_CONTENT_NOT_FOUND, "unknown work " + token);
        }
        return json(workJson(w));
    }

    /** A work's episodes (WorkEpisodeForGson), optionally those of one volume. */
    private Answer episodes(Request r, String token) {
        Catalogue.Work w = catalogue.works.get(token);
        if (w == null) {
            return error(404, ERR_CONTENT_NOT_FOUND, "unknown work " + token);
        }
        List<Catalogue.Content> list = new ArrayList<>();
        int volume = r.intParam(-1, "volume", "volume_no", "volumeNo", "serial_volume");
        List<String> ofVolume = null;
        if (volume >= 0) {
            ofVolume = new ArrayList<>();
            for (Catalogue.Content c : catalogue.contentsOf(w)) {
                if (!c.isEpisode && c.serialVolume == volume) {
                    ofVolume.addAll(c.includedEpisodes);
                }
            }
        }
        for (Catalogue.Content c : catalogue.contentsOf(w)) {
            if (c.isEpisode && (ofVolume == null || ofVolume.contains(c.id))) {
                list.add(c);
            }
        }
        String order = r.param("order", "sort", "sort_order");
        list.sort(Comparator.comparingInt(c -> c.serialVolume));
        if (order != null && order.toLowerCase(Locale.US).contains("desc")) {
            Collections.reverse(list);
        }
        int[] win = window(r, 50);
        JsonObject o = new JsonObject();
        o.addProperty("total_entries", list.size());
        o.addProperty("total_pages", totalPages(list.size(), win[1]));
        JsonArray arr = new JsonArray();
        long weekAgo = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
        for (Catalogue.Content c : slice(list, win)) {
            JsonObject e = new JsonObject();
            e.addProperty("content_id", c.id);
            e.addProperty("name", c.name);
            e.addProperty("cover_url", url(c.cover));
            e.addProperty("serial_volume", c.serialVolume);
            Date start = parse(c.deliverStartDate);
            e.addProperty("is_new", start != null && start.getTime() > weekAgo);
            JsonObject tags = new JsonObject();
            JsonObject included = new JsonObject();
            for (Catalogue.Content v : catalogue.contentsOf(w)) {
                if (v.includedEpisodes.contains(c.id)) {
                    included.addProperty(v.id, 1);
                }
            }
            tags.add("included_volume_content", included);
            e.add("tags", tags);
            e.addProperty("is_free", c.free);
            e.addProperty("reward_coin_of_reading", c.rewardCoinOfReading);
            if (c.priceInCoinForPpv != null) {
                e.addProperty("price_in_coin_for_ppv", c.priceInCoinForPpv);
            }
            e.addProperty("update_notification_date", c.deliverStartDate);
            arr.add(e);
        }
        o.add("contents", arr);
        return json(o);
    }

    /** A work's volumes (WorkVolumeForGson). */
    private Answer volumes(Request r, String token) {
        Catalogue.Work w = catalogue.works.get(token);
        if (w == null) {
            return error(404, ERR_CONTENT_NOT_FOUND, "unknown work " + token);
        }
        List<Catalogue.Content> list = new ArrayList<>();
        for (Catalogue.Content c : catalogue.contentsOf(w)) {
            if (!c.isEpisode) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparingInt(c -> c.serialVolume));
        String order = r.param("order", "sort", "sort_order");
        if (order != null && order.toLowerCase(Locale.US).contains("desc")) {
            Collections.reverse(list);
        }
        int[] win = window(r, 50);
        JsonObject o = new JsonObject();
        o.addProperty("total_entries", list.size());
        o.addProperty("total_pages", totalPages(list.size(), win[1]));
        JsonArray arr = new JsonArray();
        for (Catalogue.Content c : slice(list, win)) {
            JsonObject e = new JsonObject();
            e.addProperty("content_id", c.id);
            e.addProperty("name", c.name);
            e.addProperty("serial_volume", c.serialVolume);
            e.addProperty("cover_url", url(c.cover));
            e.addProperty("price_in_coin", c.priceInCoin);
            arr.add(e);
        }
        o.add("contents", arr);
        return json(o);
    }

    /** Works ranked by a ranking type (RankingDataForGson): the catalogue's rank of each work for that type. */
    private Answer ranking(Request r) {
        String type = r.param("type", "ranking_type", "rankingType");
        final String key = type == null ? "1" : type;
        List<Catalogue.Work> list = new ArrayList<>();
        for (Catalogue.Work w : catalogue.works.values()) {
            if (w.ranking.containsKey(key)) {
                list.add(w);
            }
        }
        list.sort(Comparator.comparingInt(w -> w.ranking.get(key)));
        int[] win = window(r, 20);
        JsonObject o = new JsonObject();
        o.addProperty("total_entries", list.size());
        o.addProperty("total_pages", totalPages(list.size(), win[1]));
        JsonArray arr = new JsonArray();
        for (Catalogue.Work w : slice(list, win)) {
            arr.add(workJson(w));
        }
        o.add("works", arr);
        return json(o);
    }

    /**
     * Recommendations (AigentServerConnection): the delivered contents of the works the spec names
     * (all works when it names none), less the requested product, kept to the category's tag and
     * without the excluded one, by the works' ranking, at most num of them.
     */
    private Answer recommend(Request r) {
        String spec = r.param("spec");
        String prod = r.param("prod");
        String cat = r.param("cat");
        String xcat = r.param("xcat");
        int num = r.intParam(12, "num");
        List<String> specWorks = new ArrayList<>();
        if (spec != null) {
            for (String t : spec.split(",")) {
                if (catalogue.works.containsKey(t.trim())) {
                    specWorks.add(t.trim());
                }
            }
        }
        Date now = new Date();
        List<Catalogue.Content> list = new ArrayList<>();
        for (Catalogue.Content c : catalogue.contents.values()) {
            Date start = parse(c.deliverStartDate);
            if (c.id.equals(prod) || !c.available || (start != null && start.after(now))
                    || (!specWorks.isEmpty() && !specWorks.contains(c.work.token))
                    || (cat != null && !hasAnyTag(c, cat)) || (xcat != null && hasAnyTag(c, xcat))) {
                continue;
            }
            list.add(c);
        }
        list.sort(Comparator.comparingInt((Catalogue.Content c) -> c.work.ranking.getOrDefault("1", Integer.MAX_VALUE))
                .thenComparing(c -> c.work.token).thenComparingInt(c -> c.sortCode));
        JsonArray items = new JsonArray();
        String host = baseUrl().replaceFirst("^https?:", "");
        for (Catalogue.Content c : list.subList(0, Math.min(num, list.size()))) {
            JsonObject item = new JsonObject();
            item.addProperty("_id", c.id);
            item.addProperty("alias_out", c.id);
            item.addProperty("title", c.name);
            item.addProperty("desc", c.work.description);
            item.addProperty("ct_url", baseUrl() + "/pycre5/click?prod=" + c.id);
            if (c.cover != null) {
                item.addProperty("img_url", host + "/" + c.cover);
            }
            item.addProperty("price_string", c.free ? "0" : String.valueOf(c.priceInCoin));
            JsonArray one = new JsonArray();
            one.add(item);
            items.add(one);
        }
        JsonObject o = new JsonObject();
        o.addProperty("spec", spec == null ? "" : spec);
        o.addProperty("rqid", "rq-" + requests().size());
        o.add("items", items);
        return json(o);
    }

    private static boolean hasAnyTag(Catalogue.Content c, String tag) {
        for (Map<String, Integer> g : c.tags.values()) {
            for (String t : g.keySet()) {
                if (t.equalsIgnoreCase(tag)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Authors (AuthorsConnectTools), filtered by name. */
    private Answer authors(Request r) {
        String name = r.param("name", "q", "keyword", "author");
        List<Catalogue.Author> list = new ArrayList<>();
        for (Catalogue.Author a : catalogue.authors.values()) {
            if (name == null || containsIgnoreCase(a.name, name) || containsIgnoreCase(a.nameKana, name)) {
                list.add(a);
            }
        }
        String order = r.param("order", "sort");
        if (order != null && order.endsWith("_gyou")) {
            // a kana row key (AuthorsConnect's order, "ka_gyou"): the authors of that row
            list.removeIf(a -> !order.equals(kanaRow(a.nameKana)));
        }
        if (order != null) {
            list.sort(Comparator.comparing(a -> a.nameKana));
            if (order.toLowerCase(Locale.US).contains("desc")) {
                Collections.reverse(list);
            }
        }
        int[] win = window(r, 20);
        JsonObject o = new JsonObject();
        o.addProperty("total_entries", list.size());
        o.addProperty("total_pages", totalPages(list.size(), win[1]));
        JsonArray arr = new JsonArray();
        for (Catalogue.Author a : slice(list, win)) {
            JsonObject e = new JsonObject();
            e.addProperty("id", a.id);
            e.addProperty("name", a.name);
            e.addProperty("name_kana", a.nameKana);
            e.addProperty("role", "author");
            arr.add(e);
        }
        o.add("authors", arr);
        return json(o);
    }

    /** Serials (SerialsConnectTools): one per work, with its first and latest content. */
    private Answer serials(Request r) {
        String name = r.param("name", "q", "keyword", "serial_name", "filter");
        // a kana row key as the sort (StoreSearchIndexSeriesListView, "ka_gyou"): the works of that row
        String row = r.param("sort");
        if (row != null && !row.endsWith("_gyou")) {
            row = null;
        }
        String ids = r.param("ids");
        List<String> idList = ids == null ? null : Arrays.asList(ids.split(","));
        List<String> tokens = new ArrayList<>(catalogue.works.keySet());
        List<Catalogue.Work> list = new ArrayList<>();
        for (Catalogue.Work w : catalogue.works.values()) {
            if (idList != null && !idList.contains(String.valueOf(tokens.indexOf(w.token) + 1))
                    && Collections.disjoint(idList, Arrays.asList(authorString(w).split("/")))) {
                continue;
            }
            if (row != null && !row.equals(kanaRow(w.titlePronunciation))) {
                continue;
            }
            if (name == null || containsIgnoreCase(w.serialName, name) || containsIgnoreCase(w.titlePronunciation, name)) {
                list.add(w);
            }
        }
        int[] win = window(r, 20);
        JsonObject o = new JsonObject();
        o.addProperty("total_entries", list.size());
        o.addProperty("total_pages", totalPages(list.size(), win[1]));
        JsonArray arr = new JsonArray();
        for (Catalogue.Work w : slice(list, win)) {
            List<Catalogue.Content> cs = catalogue.contentsOf(w);
            JsonObject e = new JsonObject();
            e.addProperty("id", tokens.indexOf(w.token) + 1);
            e.addProperty("name", w.serialName);
            e.addProperty("name_abbreviation", w.serialName);
            e.addProperty("name_pronunciation", w.titlePronunciation);
            if (!cs.isEmpty()) {
                e.add("first_content", contentJson(cs.get(0)));
                Catalogue.Content latest = cs.get(0);
                for (Catalogue.Content c : cs) {
                    if (parse(c.deliverStartDate).after(parse(latest.deliverStartDate))) {
                        latest = c;
                    }
                }
                e.add("latest_content", contentJson(latest));
            }
            arr.add(e);
        }
        o.add("serials", arr);
        return json(o);
    }

    /**
     * The categories of the New and Free tabs (StoreProductListCategoryView): New has one per
     * content type of the catalogue, newest first; Free has the contents tagged free.
     */
    private Answer storeCategories(String tab) {
        JsonArray arr = new JsonArray();
        List<String[]> tags = new ArrayList<>();
        if (tab.equals("new")) {
            for (JsonElement e : catalogue.tagGroups.getAsJsonArray("content_type")) {
                tags.add(new String[]{"content_type", e.getAsString()});
            }
        } else {
            tags.add(new String[]{"content_attribute", "free"});
        }
        for (String[] t : tags) {
            JsonObject tag = new JsonObject();
            tag.addProperty("taggroup", t[0]);
            tag.addProperty("tag_android", t[1]);
            JsonArray tagArray = new JsonArray();
            tagArray.add(tag);
            JsonObject c = new JsonObject();
            c.addProperty("name", t[1]);
            c.addProperty("category_order", String.valueOf(arr.size() + 1));
            c.addProperty("order", tab.equals("new") ? "deliver_start_date desc" : "sort_code asc");
            c.add("tags", tagArray);
            arr.add(c);
        }
        JsonObject o = new JsonObject();
        o.add("categories", arr);
        return json(o);
    }

    /** The tags of a tag group with their content counts (TagGroupListConnect). */
    private Answer tagGroup(Request r, String group) {
        List<String> names = new ArrayList<>();
        if (catalogue.tagGroups.has(group)) {
            for (JsonElement e : catalogue.tagGroups.getAsJsonArray(group)) {
                names.add(e.getAsString());
            }
        }
        int[] win = window(r, 20);
        JsonObject o = new JsonObject();
        o.addProperty("total_entries", names.size());
        o.addProperty("total_pages", totalPages(names.size(), win[1]));
        JsonArray arr = new JsonArray();
        for (String n : slice(names, win)) {
            int count = 0;
            for (Catalogue.Content c : catalogue.contents.values()) {
                if (c.hasTag(group, n)) {
                    count++;
                }
            }
            JsonObject e = new JsonObject();
            e.addProperty("name", n);
            e.addProperty("content_count", count);
            arr.add(e);
        }
        o.add("tags", arr);
        return json(o);
    }

    /**
     * A store screen (the store top, the search bottom): a top_banners section of the works and
     * a scroll_contents section per tag of the store_front group, then the newest contents.
     */
    private Answer storeScreen() {
        JsonArray sections = new JsonArray();
        JsonObject top = new JsonObject();
        top.addProperty("section_type", "top_banners");
        JsonArray banners = new JsonArray();
        for (Catalogue.Work w : catalogue.works.values()) {
            JsonObject b = new JsonObject();
            b.addProperty("image_url", url(w.image));
            // a banner's size (the app's default banner ratio, 720:336)
            b.addProperty("image_width", 720);
            b.addProperty("image_height", 336);
            b.addProperty("title", w.title);
            b.addProperty("description", w.catchphrase);
            // the app's own scheme: UriAction opens the work's screen
            b.addProperty("url", "com-access-store://works?work_id=" + w.token);
            banners.add(b);
        }
        top.add("banners", banners);
        sections.add(top);
        List<String> fronts = new ArrayList<>();
        if (catalogue.tagGroups.has("store_front")) {
            for (JsonElement e : catalogue.tagGroups.getAsJsonArray("store_front")) {
                fronts.add(e.getAsString());
            }
        }
        List<String[]> none = new ArrayList<>();
        for (String tag : fronts) {
            List<Catalogue.Content> list = new ArrayList<>();
            for (Catalogue.Content c : catalogue.contents.values()) {
                if (c.hasTag("store_front", tag) && !isFuture(c)) {
                    list.add(c);
                }
            }
            List<String[]> filter = new ArrayList<>();
            filter.add(new String[] {"store_front", tag});
            sortContents(list, "tag_sort_code asc", filter);
            sections.add(scrollSection(tag, "store_front", tag, list));
        }
        List<Catalogue.Content> newest = new ArrayList<>();
        for (Catalogue.Content c : catalogue.contents.values()) {
            if (!isFuture(c)) {
                newest.add(c);
            }
        }
        sortContents(newest, "deliver_start_date desc", none);
        sections.add(scrollSection("New", null, null, newest.subList(0, Math.min(9, newest.size()))));
        JsonObject o = new JsonObject();
        o.add("sections", sections);
        return json(o);
    }

    private JsonObject scrollSection(String title, String tagGroup, String tagName, List<Catalogue.Content> list) {
        JsonObject sec = new JsonObject();
        sec.addProperty("section_type", "scroll_contents");
        sec.addProperty("title", title);
        if (tagGroup != null) {
            sec.addProperty("tag_group", tagGroup);
            sec.addProperty("tag_name", tagName);
        }
        JsonArray items = new JsonArray();
        for (Catalogue.Content c : list) {
            JsonObject it = new JsonObject();
            it.addProperty("content_id", c.id);
            it.addProperty("name", c.name);
            it.addProperty("cover_url", url(c.cover));
            it.addProperty("cover_timestamp", c.deliverStartDate);
            items.add(it);
        }
        sec.add("contents", items);
        return sec;
    }

    /** The categories of the inquiry form (CategoryDataForGson). */
    private Answer inquiryCategories() {
        JsonObject o = new JsonObject();
        o.add("inquiry_categories", catalogue.inquiryCategories);
        return json(o);
    }

    /**
     * The news as RSS 2.0, newest first. Each title starts with its "[type]", the author is the
     * item's id and the guid its image, as RssParserTask reads them. The answer carries an ETag;
     * a request that sends that ETag back (as its body, or If-None-Match) gets 304 with no body.
     */
    private Answer newsRss(Request r) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
                .append("<title>Store news</title><link>").append(baseUrl()).append("/</link>")
                .append("<description>News of the store stand-in</description>\n");
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : catalogue.news) {
            items.add(e.getAsJsonObject());
        }
        items.sort(Comparator.comparing((JsonObject x) -> parse(x.get("date").getAsString())).reversed());
        for (JsonObject n : items) {
            sb.append("<item><title>[").append(xml(n.get("type").getAsString())).append("] ")
                    .append(xml(n.get("title").getAsString())).append("</title>")
                    .append("<link>").append(xml(n.get("link").getAsString())).append("</link>")
                    .append("<description>").append(xml(n.get("description").getAsString())).append("</description>")
                    .append("<pubDate>").append(rfc822.format(parse(n.get("date").getAsString()))).append("</pubDate>")
                    .append("<author>").append(xml(n.get("id").getAsString())).append("</author>")
                    .append("<guid>").append(xml(url(n.get("image").getAsString()))).append("</guid></item>\n");
        }
        sb.append("</channel></rss>\n");
        byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
        String sent = new String(r.body, StandardCharsets.UTF_8).trim();
        List<String> ifNoneMatch = r.headers.get("If-None-Match");
        Answer answer;
        if (etag.equals(sent) || (ifNoneMatch != null && ifNoneMatch.contains(etag))) {
            answer = new Answer(304, "application/rss+xml; charset=utf-8", new byte[0]);
        } else {
            answer = new Answer(200, "application/rss+xml; charset=utf-8", body);
        }
        answer.headers.put("ETag", etag);
        return answer;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A cover or content file of the catalogue folder; nothing outside it. */
    private Answer staticFile(String relative) throws IOException {
        Path base = catalogue.dir.toAbsolutePath().normalize();
        Path p = base.resolve(relative).normalize();
        if (!p.startsWith(base) || !Files.isRegularFile(p)) {
            return error(404, ERR_NOT_FOUND, "no such file " + relative);
        }
        String type = relative.endsWith(".png") ? "image/png" : relative.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
        return new Answer(200, type, Files.readAllBytes(p));
    }

    // ------------------------------------------------------------------ coins and purchases

    private JsonObject coinBody(int coins) {
        JsonObject cur = new JsonObject();
        cur.addProperty("pay_coin", coins);
        for (String k : new String[] {"free_bonus_coin", "free_ad_coin", "pay_bonus_coin", "pay_log_bonus_coin",
                "game_first_bonus_coin", "game_second_bonus_coin", "log_menu_bonus_coin", "pay_gift_coin", "reward_video_ad_coin"}) {
            cur.addProperty(k, 0);
        }
        return cur;
    }

    /** The account's coins and coin history (CoinManager's CoinHistoriesResponseBody). */
    private synchronized Answer coinHistories(Request r) {
        String id = accountIdOf(r);
        if (id == null) {
            return error(401, ERR_AUTH_INVALID, "no device or user id");
        }
        Account a = account(id);
        JsonObject o = new JsonObject();
        o.add("current", coinBody(a.coins));
        JsonObject recovery = new JsonObject();
        recovery.addProperty("current", 0);
        o.add("recovery_coin_infos", recovery);
        // A rental work (one with medal_available_period) has a medal entry; no medals are given
        // out here, so the account holds none of them.
        JsonArray medals = new JsonArray();
        for (Catalogue.Work w : catalogue.works.values()) {
            if (w.medalAvailablePeriod != null) {
                JsonObject medal = new JsonObject();
                medal.addProperty("id_token", "medal-" + w.token);
                medal.addProperty("coin_type", "medal");
                medal.addProperty("amount", 0);
                JsonObject work = new JsonObject();
                work.addProperty("work_id_token", w.token);
                work.addProperty("title", w.title);
                medal.add("work", work);
                medals.add(medal);
            }
        }
        o.add("work_coin_infos", medals);
        JsonArray hist = new JsonArray();
        List<Account.CoinMove> moves = new ArrayList<>(a.history);
        Collections.reverse(moves);
        for (Account.CoinMove m : moves) {
            JsonObject h = new JsonObject();
            h.addProperty("id", m.id);
            h.addProperty("date", m.date);
            JsonObject event = new JsonObject();
            event.addProperty("type", m.type);
            if (m.contentId != null) {
                event.addProperty("cid", m.contentId);
                event.addProperty("description", catalogue.contents.get(m.contentId).name);
            }
            event.addProperty("count", 1);
            h.add("event", event);
            h.addProperty("transaction_id", m.id);
            h.add("diff", coinBody(m.diff));
            hist.add(h);
        }
        o.add("history", hist);
        return json(o);
    }

    /** The coin products sold through Play billing (an array of {android_product_id, ...}). */
    private Answer coinProducts() {
        JsonArray arr = new JsonArray();
        for (JsonElement e : catalogue.coinProducts) {
            JsonObject p = e.getAsJsonObject();
            JsonObject o = p.deepCopy();
            o.addProperty("android_product_id", p.get("product_id").getAsString());
            arr.add(o);
        }
        return json(arr);
    }

    /**
     * Buys contents with coins: all or none. Errors: unknown content (404), not purchasable (403),
     * already bought (409), coin price changed (409, when the app sent prices that differ; the
     * body then also lists the contents at their prices now), too few coins (402).
     */
    private synchronized Answer coinCheckout(Request r) {
        String id = accountIdOf(r);
        if (id == null) {
            return error(401, ERR_AUTH_INVALID, "no device or user id");
        }
        String ids = r.param("content_ids", "contents_ids", "contentsIds", "cids", "cid", "content_id", "ids", "CID");
        if (ids == null) {
            return error(400, ERR_BAD_REQUEST, "no content ids");
        }
        String prices = r.param("coins", "prices", "price_in_coin", "coin_prices");
        List<String> idList = Arrays.asList(ids.split(","));
        List<String> priceList = prices == null ? null : Arrays.asList(prices.split(","));
        Account a = account(id);
        int total = 0;
        List<Catalogue.Content> items = new ArrayList<>();
        for (int i = 0; i < idList.size(); i++) {
            Catalogue.Content c = catalogue.contents.get(idList.get(i).trim());
            if (c == null) {
                return error(404, ERR_CONTENT_NOT_FOUND, "unknown content " + idList.get(i));
            }
            if (!c.available || isFuture(c)) {
                return error(403, ERR_NOT_PURCHASABLE, "not for sale: " + c.id);
            }
            if (a.rights.containsKey(c.id)) {
                return error(409, ERR_ALREADY_PURCHASED, "already bought: " + c.id);
            }
            if (priceList != null && i < priceList.size() && !priceList.get(i).trim().isEmpty()
                    && !priceList.get(i).trim().equals(String.valueOf(c.free ? 0 : c.priceInCoin))) {
                return priceChanged(idList);
            }
            items.add(c);
            total += c.free ? 0 : c.priceInCoin;
        }
        if (a.coins < total) {
            return error(402, ERR_COIN_SHORTAGE, "needs " + total + " coins, has " + a.coins);
        }
        a.coins -= total;
        for (Catalogue.Content c : items) {
            a.rights.put(c.id, now());
            a.history.add(new Account.CoinMove(nextId++, now(), "8", c.id, c.free ? 0 : -c.priceInCoin));
        }
        JsonObject o = new JsonObject();
        o.add("current", coinBody(a.coins));
        JsonArray bought = new JsonArray();
        for (Catalogue.Content c : items) {
            bought.add(contentJson(c));
        }
        o.add("contents", bought);
        o.addProperty("total_entries", items.size());
        return json(o);
    }

    private Answer priceChanged(List<String> idList) {
        JsonObject o = new JsonObject();
        JsonObject err = new JsonObject();
        err.addProperty("code", ERR_COIN_PRICE_CHANGED);
        err.addProperty("message", "coin price changed");
        err.addProperty("message_for_client", "coin price changed");
        o.add("error", err);
        o.addProperty("version", 2);
        JsonArray arr = new JsonArray();
        for (String cid : idList) {
            Catalogue.Content c = catalogue.contents.get(cid.trim());
            if (c != null) {
                arr.add(contentJson(c));
            }
        }
        o.add("contents", arr);
        return new Answer(409, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isFuture(Catalogue.Content c) {
        Date d = parse(c.deliverStartDate);
        return d != null && d.after(new Date());
    }

    /** The contents the account holds, in the V1 list shape (user contents list). */
    private synchronized Answer userContents(Request r) {
        String id = accountIdOf(r);
        if (id == null) {
            return error(401, ERR_AUTH_INVALID, "no device or user id");
        }
        Account a = account(id);
        // The app reads a list of the contents the account holds (UserContentsJsonTools): each
        // with its price in coins, the date bought and the contents the purchase owns.
        JsonArray arr = new JsonArray();
        for (Map.Entry<String, String> e : a.rights.entrySet()) {
            Catalogue.Content c = catalogue.contents.get(e.getKey());
            JsonObject item = new JsonObject();
            item.addProperty("content_id", c.id);
            item.addProperty("shared", false);
            item.addProperty("available", c.available);
            item.addProperty("content_price", String.valueOf(c.free ? 0 : c.priceInCoin));
            item.addProperty("content_currency", "COIN");
            item.addProperty("reward_coin_of_reading", String.valueOf(c.rewardCoinOfReading));
            item.addProperty("content_purchased_date", e.getValue());
            item.addProperty("associated_with_app", true);
            JsonArray owned = new JsonArray();
            owned.add(c.id);
            for (String episode : c.includedEpisodes) {
                owned.add(episode);
            }
            item.add("owned_contents", owned);
            item.addProperty("issued", false);
            arr.add(item);
        }
        return json(arr);
    }

    /**
     * Pay-per-view: the read right of an episode, bought with its price_in_coin_for_ppv. An account
     * holds one current read right: buying the same content again answers -26 with the right,
     * buying while another is held answers -38 with current_ppv_rights.
     */
    private synchronized Answer ppvBuy(Request r) {
        String id = accountIdOf(r);
        if (id == null) {
            return error(401, ERR_AUTH_INVALID, "no device or user id");
        }
        // The app sends the content id as product_code (PpvManager.postPpvRights).
        String cid = r.param("product_code", "content_id", "cid", "CID", "content_form_id");
        Catalogue.Content c = cid == null ? null : catalogue.contents.get(cid);
        if (c == null) {
            return error(404, ERR_CONTENT_NOT_FOUND, "unknown content " + cid);
        }
        if (c.priceInCoinForPpv == null || !c.available || isFuture(c)) {
            return error(403, ERR_NOT_PURCHASABLE, "no pay-per-view for " + cid);
        }
        Account a = account(id);
        for (Map.Entry<Integer, String> e : a.ppvRights.entrySet()) {
            if (e.getValue().equals(cid)) {
                Answer held = json(ppvJson(e.getKey(), cid));
                return new Answer(409, held.contentType, withError(held.body, ERR_ALREADY_PURCHASED));
            }
        }
        if (!a.ppvRights.isEmpty()) {
            JsonObject o = new JsonObject();
            o.add("current_ppv_rights", ppvArray(a));
            JsonObject err = new JsonObject();
            err.addProperty("code", ERR_PPV_RIGHT_HELD);
            err.addProperty("message", "another read right is held");
            o.add("error", err);
            return new Answer(409, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (a.coins < c.priceInCoinForPpv) {
            return error(402, ERR_COIN_SHORTAGE, "needs " + c.priceInCoinForPpv + " coins, has " + a.coins);
        }
        a.coins -= c.priceInCoinForPpv;
        int rightId = nextId++;
        a.ppvRights.put(rightId, cid);
        a.history.add(new Account.CoinMove(nextId++, now(), "13", cid, -c.priceInCoinForPpv));
        return json(ppvJson(rightId, cid));
    }

    private static byte[] withError(byte[] body, String code) {
        JsonObject o = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", "already held");
        o.add("error", err);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The account's read rights: a JSON array of {id, content_id, content_name}. */
    private synchronized Answer ppvRights(Request r) {
        String id = accountIdOf(r);
        if (id == null) {
            return error(401, ERR_AUTH_INVALID, "no device or user id");
        }
        return json(ppvArray(account(id)));
    }

    /** Gives up a read right (right_index: its id). */
    private synchronized Answer ppvDelete(Request r) {
        String id = accountIdOf(r);
        if (id == null) {
            return error(401, ERR_AUTH_INVALID, "no device or user id");
        }
        String rid = r.param("right_index", "right_id", "id");
        Account a = account(id);
        if (rid == null || !a.ppvRights.keySet().removeIf(k -> String.valueOf(k).equals(rid.trim()))) {
            return error(404, ERR_CONTENT_NOT_FOUND, "no such read right " + rid);
        }
        return json(ppvArray(a));
    }

    private JsonObject ppvJson(int rightId, String cid) {
        JsonObject x = new JsonObject();
        x.addProperty("id", rightId);
        x.addProperty("content_id", cid);
        x.addProperty("content_name", catalogue.contents.get(cid).name);
        return x;
    }

    private JsonArray ppvArray(Account a) {
        JsonArray arr = new JsonArray();
        for (Map.Entry<Integer, String> e : a.ppvRights.entrySet()) {
            arr.add(ppvJson(e.getKey(), e.getValue()));
        }
        return arr;
    }

    /** Rental read rights: none are sold here, so the list is empty and a rental can't be bought. */
    private Answer ppvRentalRights(Request r) {
        if (r.method.equals("POST")) {
            return error(403, ERR_NOT_PURCHASABLE, "the store stand-in rents nothing");
        }
        JsonObject o = new JsonObject();
        o.add("ppv_rental_rights", new JsonArray());
        o.addProperty("total_pages", 0);
        return json(o);
    }

    /**
     * A free-download licence: answers no licence. Contents it knows are listed as
     * license_not_found (the app's own no-licence path, -43), unknown ones as unavailable.
     */
    private Answer freeDownload(Request r) {
        String compressed = r.param("COMPRESSED_JSON");
        List<String> ids = new ArrayList<>();
        if (compressed != null) {
            try {
                byte[] zipped = java.util.Base64.getUrlDecoder().decode(compressed.trim());
                byte[] plain = readAll(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(zipped)));
                JsonObject o = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement e : o.getAsJsonArray("contents")) {
                    ids.add(e.getAsJsonObject().get("content_id").getAsString());
                }
            } catch (IOException | RuntimeException e) {
                return error(400, ERR_BAD_REQUEST, "bad COMPRESSED_JSON");
            }
        }
        String cid = r.param("CID", "content_id");
        if (cid != null) {
            ids.add(cid);
        }
        JsonArray notFound = new JsonArray();
        JsonArray unavailable = new JsonArray();
        for (String id : ids) {
            (catalogue.contents.containsKey(id) ? notFound : unavailable).add(id);
        }
        JsonObject o = new JsonObject();
        o.add("licenses", new JsonArray());
        o.add("license_not_found_content_ids", notFound);
        o.add("unavailable_content_ids", unavailable);
        return json(o);
    }

    /**
     * An order check: a paid content the account holds no right to answers "not bought" (the app
     * then buys it with coins); any other is refused as every licence is. No content key is made.
     */
    private Answer orderCheck(Request r) {
        String id = accountIdOf(r);
        String cid = r.param("CID", "content_id", "cid");
        Catalogue.Content c = cid == null ? null : catalogue.contents.get(cid);
        if (c != null && !c.free && id != null && !hasRight(id, cid)) {
            return error(403, ERR_NOT_BOUGHT, "not bought: " + cid);
        }
        return licenceRefused(r);
    }

    /** A licence (order check, free download, look-inside): always refused; no content key is made. */
    private Answer licenceRefused(Request r) {
        String cid = r.param("content_id", "cid", "CID", "contents_id");
        if (cid != null && !catalogue.contents.containsKey(cid)) {
            return error(404, ERR_CONTENT_NOT_FOUND, "unknown content " + cid);
        }
        return error(403, ERR_LICENSE_REFUSED, "the store stand-in grants no licence");
    }

    /** A Play billing receipt: refused (billing stays unpaid, no coins are added). */
    private Answer receiptRefused() {
        return error(403, ERR_RECEIPT_REFUSED, "the store stand-in accepts no billing receipt");
    }

    // ------------------------------------------------------------------ takeover

    /** Issues a takeover code for the account; a new code replaces the account's earlier one. */
    private synchronized Answer takeoverIssue(Request r) {
        String id = accountIdOf(r);
        if (id == null) {
            return error(401, ERR_AUTH_INVALID, "no device or user id");
        }
        account(id);
        takeoverCodes.values().removeIf(id::equals);
        String code;
        do {
            code = String.format(Locale.US, "%08d", (Math.abs((id + System.nanoTime()).hashCode()) + nextId++) % 100_000_000);
        } while (takeoverCodes.containsKey(code));
        takeoverCodes.put(code, id);
        JsonObject o = new JsonObject();
        o.addProperty("takeover_code", code);
        return json(o);
    }

    /** Uses a takeover code: moves the issuing account into the requesting one. */
    private synchronized Answer takeoverUse(Request r) {
        String id = accountIdOf(r);
        if (id == null) {
            return error(401, ERR_AUTH_INVALID, "no device or user id");
        }
        String code = r.param("takeover_code", "code", "takeoverCode");
        String from = code == null ? null : takeoverCodes.get(code.trim());
        JsonObject o = new JsonObject();
        if (from == null) {
            // The app reads this answer's body for the error, so it comes with status 200.
            JsonObject err = new JsonObject();
            err.addProperty("code", ERR_TAKEOVER_CODE_NOT_FOUND);
            err.addProperty("message", "no such takeover code");
            err.addProperty("message_for_client", "The takeover code was not found.");
            o.add("error", err);
            return json(o);
        }
        takeoverCodes.remove(code.trim());
        Account to = account(id);
        Account source = account(from);
        if (to != source) {
            to.takeOver(source);
        }
        return json(o);
    }

    // ------------------------------------------------------------------ sync

    /** Read positions pushed by the app: changed entries replace older ones. */
    private synchronized Answer bookmarkPush(Request r) {
        String id = accountIdOf(r);
        String data = r.param("json");
        if (id == null) {
            return error(401, ERR_AUTH_INVALID, "no device or user id");
        }
        if (data == null) {
            return error(400, ERR_BAD_REQUEST, "no json");
        }
        Account a = account(id);
        JsonObject pushed = JsonParser.parseString(data).getAsJsonObject();
        if (pushed.has("contents")) {
            for (Map.Entry<String, JsonElement> e : pushed.getAsJsonObject("contents").entrySet()) {
                JsonObject entry = e.getValue().getAsJsonObject();
                if (!entry.has("changed") || entry.get("changed").getAsInt() == 0) {
                    continue;
                }
                JsonObject old = a.readPositions.get(e.getKey());
                Date newDate = parse(Catalogue.str(entry, "date"));
                Date oldDate = old == null ? null : parse(Catalogue.str(old, "date"));
                if (oldDate != null && newDate != null && newDate.before(oldDate)) {
                    continue;
                }
                JsonObject kept = entry.deepCopy();
                kept.remove("changed");
                a.readPositions.put(e.getKey(), kept);
            }
        }
        a.readPositionsTimestamp = now();
        return bookmarkAnswer(a, null);
    }

    /** Read positions of the account, those changed since LAST_SYNC when it is given. */
    private synchronized Answer bookmarkPull(Request r) {
        String id = accountIdOf(r);
        if (id == null) {
            return error(401, ERR_AUTH_INVALID, "no device or user id");
        }
        return bookmarkAnswer(account(id), parse(r.param("LAST_SYNC", "last_sync")));
    }

    private Answer bookmarkAnswer(Account a, Date since) {
        JsonObject o = new JsonObject();
        o.addProperty("timestamp", a.readPositionsTimestamp == null ? now() : a.readPositionsTimestamp);
        JsonObject contents = new JsonObject();
        for (Map.Entry<String, JsonObject> e : a.readPositions.entrySet()) {
            Date d = parse(Catalogue.str(e.getValue(), "date"));
            if (since == null || d == null || d.after(since)) {
                contents.add(e.getKey(), e.getValue());
            }
        }
        o.add("contents", contents);
        return json(o);
    }

    /** The bookshelf pushed by the app (its shelves, and the additional json when sent). */
    private synchronized Answer shelfPush(Request r) {
        String id = accountIdOf(r);
        String data = r.param("json");
        if (id == null) {
            return error(401, ERR_AUTH_INVALID, "no device or user id");
        }
        if (data == null) {
            return error(400, ERR_BAD_REQUEST, "no json");
        }
        Account a = account(id);
        JsonObject pushed = JsonParser.parseString(data).getAsJsonObject();
        JsonArray shelves = new JsonArray();
        for (JsonElement e : pushed.has("shelves") ? pushed.getAsJsonArray("shelves") : new JsonArray()) {
            JsonObject shelf = e.getAsJsonObject();
            // A shelf sent unchanged (its id and "changed":0 only) keeps the version held here.
            if (shelf.has("changed") && shelf.get("changed").getAsInt() == 0) {
                shelf = heldShelf(a, Catalogue.str(shelf, "id"));
            }
            if (shelf != null) {
                shelves.add(shelf);
            }
        }
        a.shelves = shelves;
        String additional = r.param("additional_json");
        if (additional != null) {
            a.shelfAdditional = JsonParser.parseString(additional).getAsJsonObject();
        }
        a.shelfTimestamp = now();
        return shelfAnswer(a, true);
    }

    /** The shelf of that id the account holds, or null. */
    private static JsonObject heldShelf(Account a, String shelfId) {
        if (a.shelves != null) {
            for (JsonElement e : a.shelves) {
                if (e.getAsJsonObject().get("id").getAsString().equalsIgnoreCase(shelfId)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private synchronized Answer shelfPull(Request r) {
        String id = accountIdOf(r);
        if (id == null) {
            return error(401, ERR_AUTH_INVALID, "no device or user id");
        }
        return shelfAnswer(account(id), r.param("RECEIVE_ADDITIONAL_JSON") != null);
    }

    private Answer shelfAnswer(Account a, boolean withAdditional) {
        JsonObject o = new JsonObject();
        o.addProperty("timestamp", a.shelfTimestamp == null ? format(new Date(0)) : a.shelfTimestamp);
        o.addProperty("sync_interval", 3600);
        o.add("shelves", a.shelves == null ? new JsonArray() : a.shelves);
        if (withAdditional && a.shelfAdditional != null) {
            o.add("additional", a.shelfAdditional);
        }
        return json(o);
    }

    // ------------------------------------------------------------------ small account answers

    private synchronized Answer ok(Request r) {
        String id = accountIdOf(r);
        if (id != null) {
            account(id);
        }
        return json(new JsonObject());
    }

    /** An inquiry or opinion sent from the app: kept (see inquiries). */
    private synchronized Answer inquiry(Request r) {
        inquiries.add(new LinkedHashMap<>(r.params));
        return ok(r);
    }

    private synchronized Answer registerPush(Request r) {
        String id = accountIdOf(r);
        if (id == null) {
            return error(401, ERR_AUTH_INVALID, "no device or user id");
        }
        String token = r.param("registration_id", "token", "gcm_id", "fcm_token", "REGID");
        if (token != null) {
            account(id).pushTokens.add(token);
        }
        return json(new JsonObject());
    }

    /** Whether the account got an event's coins already: always, since no bonus coins are given. */
    private Answer achieves(boolean already) {
        JsonObject o = new JsonObject();
        o.addProperty("already_achieves", already);
        return json(o);
    }

    private Answer noHistories() {
        JsonObject o = new JsonObject();
        o.addProperty("total_entries", 0);
        o.add("user_event_histories", new JsonArray());
        o.add("histories", new JsonArray());
        return json(o);
    }

    /**
     * The reward wall settings of an account (CoinManager's RewardInfo): the ad network's user id
     * (the account's) and its SHA-256, and the wall pages, which the stand-in answers itself.
     */
    private synchronized Answer rewards(Request r) {
        String id = accountIdOf(r);
        if (id == null) {
            return error(401, ERR_AUTH_INVALID, "no device or user id");
        }
        String userId = account(id).id;
        StringBuilder hashed = new StringBuilder();
        try {
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(userId.getBytes(StandardCharsets.UTF_8))) {
                hashed.append(String.format("%02x", b));
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        JsonObject ca = new JsonObject();
        ca.addProperty("user_id", userId);
        ca.addProperty("hashed_user_id", hashed.toString());
        ca.addProperty("offerwall_url", baseUrl() + "/reward/offerwall");
        ca.addProperty("detail_url", baseUrl() + "/reward/detail");
        ca.addProperty("anywall_url", baseUrl() + "/reward/anywall");
        JsonObject ad = new JsonObject();
        ad.add("ca_reward", ca);
        JsonObject o = new JsonObject();
        o.add("ad", ad);
        return json(o);
    }

    /**
     * The app's update notice (PublisBackgroundNotificationService, in the NetAd JSON that
     * PublisUpdateNotifEnhancedCreateJsonAd reads): the newest delivered content of the catalogue,
     * so the notice stays the same until the catalogue delivers a newer one.
     */
    private Answer updateNotice() {
        List<Catalogue.Content> delivered = new ArrayList<>();
        for (Catalogue.Content c : catalogue.contents.values()) {
            if (!isFuture(c)) {
                delivered.add(c);
            }
        }
        if (delivered.isEmpty()) {
            return error(404, ERR_NOT_FOUND, "no notice");
        }
        sortContents(delivered, "deliver_start_date desc", new ArrayList<>());
        Catalogue.Content newest = delivered.get(0);
        JsonObject o = new JsonObject();
        o.addProperty("type", "standard");
        o.addProperty("url", "com-access-store://");
        o.addProperty("line1", newest.name + " is out now.");
        o.addProperty("line2", newest.work.title);
        o.addProperty("application", "com.talbeza.android.sh_jumpstore");
        return json(o);
    }

    /** A developer payload for a billing purchase: a token naming the account and product. */
    private synchronized Answer developerPayload(Request r) {
        String id = accountIdOf(r);
        if (id == null) {
            return error(401, ERR_AUTH_INVALID, "no device or user id");
        }
        JsonObject o = new JsonObject();
        o.addProperty("developer_payload", "payload-" + (nextId++) + "-" + r.param("product_id"));
        return json(o);
    }

    /** The newest episode of the work of CID, as a one-element array (CheckLatestSubContentsTask). */
    private Answer latestSubContents(Request r) {
        String cid = r.param("CID", "content_id");
        Catalogue.Content c = cid == null ? null : catalogue.contents.get(cid);
        if (c == null) {
            return error(404, ERR_CONTENT_NOT_FOUND, "unknown content " + cid);
        }
        Catalogue.Content latest = null;
        for (Catalogue.Content x : catalogue.contentsOf(c.work)) {
            if (x.isEpisode && !isFuture(x) && (latest == null || x.serialVolume > latest.serialVolume)) {
                latest = x;
            }
        }
        JsonArray arr = new JsonArray();
        if (latest != null) {
            arr.add(contentJson(latest));
        }
        return json(arr);
    }

    // ------------------------------------------------------------------ the routes

    private void addRoutes() {
        // static files and notices
        route("GET", "/(covers/[^/]+)", r -> staticFile(r.group(1)));
        route("GET", "/(files/[^/]+)", r -> staticFile(r.group(1)));
        route("GET", ".*/maintenance\\.json", r -> maintenanceAnswer(200));
        route(null, ".*/articles/feed\\.rss", this::newsRss);

        // account
        route(null, ".*/account/authenticate", this::authenticate);

        // catalogue: contents lists (v1 and v2), sub contents, works, series, rankings, authors, tags
        route(null, ".*/contents/latest_sub_contents", this::latestSubContents);
        route(null, ".*/contents/([^/]+)/sub_contents", r -> subContents(r, r.group(1)));
        route(null, ".*/sub_contents", r -> {
            r.params.put("kind", "episode");
            return contentsList(r);
        });
        route(null, ".*/(?:light_)?contents(?:/list)?(?:\\.json)?", this::contentsList);
        route(null, ".*/issues(?:/list)?", this::contentsList);
        route(null, ".*/works/show", r -> workShow(r.param("works_token", "work_id_token", "token")));
        route(null, ".*/works/by_ids", this::worksList);
        route(null, ".*/works/episodes", r -> episodes(r, r.param("works_token", "work_id_token", "series_key")));
        route(null, ".*/works/volumes", r -> volumes(r, r.param("series_key", "works_token", "work_id_token")));
        route(null, ".*/works", this::worksList);
        route(null, ".*/series/search", this::worksList);
        route(null, ".*/series/end", r -> {
            r.params.put("concluded", "true");
            return worksList(r);
        });
        route(null, ".*/rankings?", this::ranking);
        route(null, "/pycre5/json/recommend", this::recommend);
        route(null, ".*/authors", this::authors);
        route(null, ".*/serials", this::serials);
        route(null, ".*/tag_groups", r -> tagGroup(r, r.param("tag_group", "taggroup")));
        route(null, ".*/(?:inquiry_)?categories", r -> inquiryCategories());
        route("GET", "/json/categories_of_(new|free)\\.json", r -> storeCategories(r.group(1)));

        // coins, purchases, rights, licences
        route(null, ".*/coin_histories", this::coinHistories);
        route(null, ".*/coin_products", r -> coinProducts());
        route(null, ".*/coin_checkouts", this::coinCheckout);
        route(null, ".*/user_contents/list", this::userContents);
        route(null, ".*/ppv_rights/delete", this::ppvDelete);
        route("POST", ".*/ppv_rights", this::ppvBuy);
        route("GET", ".*/ppv_rights", this::ppvRights);
        route(null, ".*/ppv_rental_rights(?:/.*)?", this::ppvRentalRights);
        route(null, ".*/free_download(?:/item)?", this::freeDownload);
        route(null, ".*/licenses/check_order", this::orderCheck);
        route(null, ".*/(?:licenses/.*|look_inside|checkouts/pnew2)", this::licenceRefused);
        route(null, ".*/(?:android_checkouts|receipts/verify)", r -> receiptRefused());
        route(null, ".*/developer_payloads", this::developerPayload);
        route(null, ".*/services", this::ok);

        // takeover
        route(null, ".*/takeover_codes", r -> r.param("code", "takeover_code") != null ? takeoverUse(r) : takeoverIssue(r));
        route(null, ".*/migrations", this::ok);

        // sync
        route(null, ".*/account_bookmark_info/push", this::bookmarkPush);
        route(null, ".*/account_bookmark_info/pull", this::bookmarkPull);
        route(null, ".*/account_shelf_info/push", this::shelfPush);
        route(null, ".*/account_shelf_info/pull", this::shelfPull);

        // events and bonuses: no coins are given (only a test's own call gives coins)
        route(null, ".*/events/(?:login_bonus|reading/complete|custom/complete)", r -> error(409, ERR_ALREADY_RECEIVED, "no bonus coins here"));
        route(null, ".*/events/achieves", r -> achieves(true));
        route(null, ".*/(?:event_histories|ad_reward_histories)", r -> noHistories());
        route(null, ".*/rewards", this::rewards);
        route("GET", "/reward/(?:offerwall|detail|anywall)", r -> new Answer(200, "text/html; charset=utf-8",
                "<html><body><p>No offers now.</p></body></html>".getBytes(StandardCharsets.UTF_8)));
        route("GET", "/ads", r -> updateNotice());

        // store screens, named by their keys (SLIM_CONFIG.storeTopKey and the like)
        route("GET", "/[A-Z0-9_]+_(?:TOP|BOTTOM)(?:_ANDROID)?", r -> storeScreen());

        // store user accounts (e-mail sign-in)
        route(null, ".*/accounts/create", this::userCreate);
        route(null, ".*/accounts/register", this::userRegister);
        route(null, ".*/accounts/list_devices", this::userDevices);
        route(null, ".*/accounts/unregister", this::userUnregister);
        route(null, ".*/(?:accounts/update|email_reset/create)", this::userUpdate);
        route(null, ".*/accounts/my/soft_destroy", this::userDestroy);
        route(null, ".*/accounts/device_registered", this::userDeviceRegistered);
        route(null, ".*/(?:activate(?:/.*)?|password_resets/create)", this::ok);

        // other small answers
        route(null, ".*/users/[^/]+/register_gcm", this::registerPush);
        route(null, ".*/inquiries/.*", this::inquiry);
        route("GET", ".*/review_popup/popup_setting\\.json", r -> json(catalogue.popupSettings));
    }
}
