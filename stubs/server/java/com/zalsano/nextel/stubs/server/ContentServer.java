// Replacement for the event content server that cannot be had: a small HTTP server on the loopback
// address that serves the app's configuration, content diffs by version, event downloads,
// look-and-feel, public events, images and files from a content file, and keeps what the app sends.
package com.zalsano.nextel.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalsano.nextel.stubs.server.Content.Sections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The content server the app talks to, run from a content file.
 *
 * <h3>Content file (JSON)</h3>
 * <pre>
 * {
 *   "config": { flat S1 keys except the server's own URLs, e.g. "api.eventCode": 4711,
 *               "default-language": "en", "api.syncPeriod": 60, "categories.news.order": 2 },
 *   "externalLogin": true,            // offer api.externalloginurl (only when "users" is not empty)
 *   "users": [ {"id": 1001, "email": "anna@example.org", "password": "secret",
 *               "favoriteSchedules": [51, 53]} ],
 *   "sections": { "&lt;title&gt;": [ {"model": "...", "fields": {"id": 1, ...}} ] },
 *   "events": [ {"id": 501, "code": "VIP2026", "public": false,
 *                "startTimeUtc": "...", "endTimeUtc": "...", "price": "...",
 *                "image": {"id": 31, "url": "..."}, "localization": [...],
 *                "sections": { "&lt;title&gt;": [ {"model", "fields"} ] } } ],
 *   "decor": { the S10 look-and-feel object: "homeScreen", "application", "m_twitter" },
 *   "files": { "floor-1.html": {"type": "text/html", "text": "&lt;html&gt;...&lt;/html&gt;"},
 *              "keynote.pdf": {"pdf": ["first line", "second line"]} }
 * }
 * </pre>
 * Sections hold the records exactly as the diff answer (S4) carries them; a record's id is
 * fields.id (fields.serverId for "beacons"), unique within its title. Records of an event's
 * sections get fields.accountId = the event's id when they have none. The public events are
 * listed by S11 (each event without "sections" and "public"); every event is downloadable by its
 * account code. Every "{server}" in a served string becomes the server's own address,
 * http://&lt;loopback&gt;:&lt;port&gt;. The server makes solid PNGs at {server}/img/RRGGBB.png (64x64)
 * or {server}/img/RRGGBB-WxH.png, and serves "files" at {server}/files/&lt;name&gt; ("pdf" entries
 * as generated one-page PDFs).
 *
 * <h3>Versions</h3>
 * The file's modification time and size are checked on every request. A changed file is loaded
 * again; when its sections (or an event's sections) differ, it becomes the next version (the
 * first load is version 1). A file that does not parse is reported and the last good content
 * stays. The decor's change time is the file time (seconds) at which the decor last changed.
 *
 * <h3>Calls (prefix {@value #V3})</h3>
 * <ul>
 * <li>GET /configurations: S1, "config" plus every URL below.</li>
 * <li>GET /diff-info/&lt;v&gt;: S2 counters from the kept "messages" ({"id"}) and
 * "privateMessages" ({"id","recipient-id"}) newer than the Connect-Last-*-Id headers.</li>
 * <li>GET /last-version/&lt;v&gt;: S3 {"server-data-version"}.</li>
 * <li>GET /update/&lt;v&gt;[?exclude=a,b|?section=x]: S4 diff since version v; a title made live by
 * {@link #liveSection} also carries, whenever selected, what its extension keeps now.</li>
 * <li>GET /update/&lt;v&gt;/account[?onlyPrivate=true]: S5-S7 diff of the events named by the
 * Account-Code header (codes split by commas); 404 for v=0 and no such event.</li>
 * <li>POST /devices: push registration {"registration-id",...}, kept as "devices".
 * POST /devices/account {"deviceId"}: S8, kept as "accountRegistrations" per account code;
 * DELETE /devices/account?deviceId=: removes them.</li>
 * <li>GET /look-and-feel/&lt;code&gt;[?t=&lt;s&gt;]: S10; 304 when t is not older than the decor's
 * change time.</li>
 * <li>GET /public-accounts: S11. PUT /statistics: S12, kept as "statistics".</li>
 * <li>POST /external-login {"email","password","deviceId"}: {"id"} of the matching user, else
 * {"id":-1,"error"}; kept as "logins". POST /password-recovery {"email"}: 200 and kept as
 * "passwordRecoveries" for a known user, else 404. POST /email: kept as "emails".</li>
 * <li>GET /favorite-schedules/&lt;userId&gt;: {"schedules"} of that user (404 for none).
 * POST /favorite-messages/&lt;userId&gt; {"favoriteMessages"}: kept as "favoriteMessages".</li>
 * </ul>
 * Calls under {@value #V3} need an EO-Event-Code header of YOUR_EO_EVENT_CODE, 860 or the
 * configured api.eventCode (as the app reads it, 0 when absent), else 403. Outside it:
 * GET /img/..., GET /files/..., and GET /_state (version, decor time and all kept lists).
 * A wrong method gets 405, a malformed request 400.
 * {@link #route} adds or replaces a call; {@link #keep}/{@link #getKept} hold what calls keep.
 */
public class ContentServer {

    /** Handles one call; a Call.BadRequest becomes its status (400, 405), another exception 500. */
    /**
     * The calls of one part of the app (see the classes named in {@link #EXTENSIONS}): its routes,
     * and the URL keys it adds to the configuration answer (values may start with "{server}").
     */
    public interface Extension {
        void install(ContentServer server);

        void configure(JSONObject config) throws JSONException;
    }

    private static final Extension[] EXTENSIONS = {
            new InfoCalls(), new ProgramCalls(), new DirectoryCalls(), new NetworkingCalls(), new IndoorsCalls(),
            new SignInCalls()
    };

    public interface Handler {
        void handle(Call call) throws Exception;
    }

    /**
     * A section of the diff (S4) that a call extension keeps itself (e.g. the networking users it
     * registers): answers the section as of now, with any sections it needs beside it ("logos").
     */
    public interface LiveSection {
        Map<String, JSONObject> now() throws JSONException;
    }

    public static final String V3 = "/mobile.svc/v3";
    public static final String CONFIGURATIONS = V3 + "/configurations";
    public static final String UPDATE = V3 + "/update/";
    public static final String DIFF_INFO = V3 + "/diff-info/";
    public static final String LAST_VERSION = V3 + "/last-version";
    public static final String DECOR = V3 + "/look-and-feel/";
    public static final String STATISTICS = V3 + "/statistics";
    public static final String PUBLIC_EVENTS = V3 + "/public-accounts";
    public static final String DEVICES = V3 + "/devices";
    public static final String EXTERNAL_LOGIN = V3 + "/external-login";
    public static final String PASSWORD_RECOVERY = V3 + "/password-recovery";
    public static final String SEND_EMAIL = V3 + "/email";
    public static final String FAVORITE_SCHEDULES = V3 + "/favorite-schedules/";
    public static final String FAVORITE_MESSAGES = V3 + "/favorite-messages/";
    public static final String IMAGES = "/img/";
    public static final String FILES = "/files/";
    public static final String STATE = "/_state";

    private static final Pattern PNG_NAME = Pattern.compile("([0-9a-fA-F]{6})(?:-(\\d{1,4})x(\\d{1,4}))?\\.png");

    private static final class Route {
        final boolean needsEventCode;
        final Handler handler;

        Route(boolean needsEventCode, Handler handler) {
            this.needsEventCode = needsEventCode;
            this.handler = handler;
        }
    }

    private final File contentFile;
    private final int requestedPort;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> kept = new LinkedHashMap<>();
    private final Map<String, LiveSection> liveSections = new LinkedHashMap<>();
    private final Versions versions = new Versions();
    private final Map<String, byte[]> pngs = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    private Content content;
    private long fileTime;
    private long fileLength;
    private long decorTime;

    public ContentServer(File content, int port) throws IOException {
        this.contentFile = content;
        this.requestedPort = port;
        this.content = Content.load(content);
        this.fileTime = content.lastModified();
        this.fileLength = content.length();
        this.decorTime = fileTime / 1000;
        versions.add(this.content);
        addRoutes();
        for (Extension e : EXTENSIONS) e.install(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: ContentServer <content.json> [port]");
            System.exit(2);
        }
        ContentServer server = new ContentServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        server.start();
        System.out.println(server.getPort());
        System.out.flush();
    }

    public ContentServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://&lt;loopback address&gt;:&lt;port&gt;, what "{server}" becomes in answers. */
    public String getBaseUrl() {
        return urlOf(server.getAddress());
    }

    private static String urlOf(InetSocketAddress address) {
        String host = address.getAddress().getHostAddress();
        return "http://" + (address.getAddress() instanceof Inet6Address ? "[" + host + "]" : host) + ":" + address.getPort();
    }

    /** The content as of now (the file is checked first). */
    public synchronized Content content() {
        File f = contentFile;
        if (f.lastModified() != fileTime || f.length() != fileLength) {
            fileTime = f.lastModified();
            fileLength = f.length();
            try {
                Content next = Content.load(f);
                if (!next.decor.toString().equals(content.decor.toString())) {
                    decorTime = fileTime / 1000;
                }
                content = next;
                if (versions.add(next)) {
                    log("content file changed: version " + versions.latest());
                }
            } catch (IOException e) {
                log("content file not loaded, keeping version " + versions.latest() + ": " + e.getMessage());
            }
        }
        return content;
    }

    public synchronized int getVersion() {
        content();
        return versions.latest();
    }

    /** Adds (or replaces) the call for paths starting with prefix; the longest prefix wins. */
    public synchronized void route(String prefix, boolean needsEventCode, Handler handler) {
        routes.put(prefix, new Route(needsEventCode, handler));
    }

    /** Adds the live section's records to each diff of the event's content that selects its title. */
    public synchronized void liveSection(String title, LiveSection section) {
        liveSections.put(title, section);
    }

    private synchronized Map<String, LiveSection> liveSections() {
        return new LinkedHashMap<>(liveSections);
    }

    /** Keeps an item the app sent, under a kind ("statistics", "devices"...). */
    public void keep(String kind, JSONObject item) {
        synchronized (kept) {
            List<JSONObject> list = kept.get(kind);
            if (list == null) {
                list = new ArrayList<>();
                kept.put(kind, list);
            }
            list.add(item);
        }
    }

    /** Replaces the kept items of a kind whose key equals the item's, then keeps the item. */
    public void keepReplacing(String kind, final String key, final JSONObject item) {
        synchronized (kept) {
            removeKept(kind, r -> r.optString(key).equals(item.optString(key)));
            keep(kind, item);
        }
    }

    /** Removes the kept items of a kind that the test accepts. */
    public void removeKept(String kind, Predicate<JSONObject> which) {
        synchronized (kept) {
            List<JSONObject> list = kept.get(kind);
            if (list != null) {
                for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) {
                    if (which.test(it.next())) it.remove();
                }
            }
        }
    }

    /** A copy of the kept items of a kind (empty when none). */
    public List<JSONObject> getKept(String kind) {
        synchronized (kept) {
            List<JSONObject> list = kept.get(kind);
            return list == null ? Collections.<JSONObject>emptyList() : new ArrayList<>(list);
        }
    }

    public List<JSONObject> getStatistics() {
        return getKept("statistics");
    }

    public List<JSONObject> getDeviceRegistrations() {
        return getKept("devices");
    }

    public List<JSONObject> getAccountRegistrations() {
        return getKept("accountRegistrations");
    }

    /** What GET /_state answers. */
    public JSONObject getState() throws JSONException {
        JSONObject state = new JSONObject();
        synchronized (this) {
            content();
            state.put("version", versions.latest());
            state.put("decorTime", decorTime);
        }
        JSONObject all = new JSONObject();
        synchronized (kept) {
            for (Map.Entry<String, List<JSONObject>> e : kept.entrySet()) {
                all.put(e.getKey(), new JSONArray(e.getValue()));
            }
        }
        state.put("kept", all);
        return state;
    }

    // ---------------------------------------------------------------------------------- dispatch

    private void dispatch(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        String prefix = null;
        Route route = null;
        synchronized (this) {
            for (Map.Entry<String, Route> e : routes.entrySet()) {
                String p = e.getKey();
                boolean matches = path.startsWith(p) && (p.endsWith("/") || path.length() == p.length()
                        || path.charAt(p.length()) == '/');
                if (matches && (prefix == null || p.length() > prefix.length())) {
                    prefix = p;
                    route = e.getValue();
                }
            }
        }
        Call call = new Call(exchange, urlOf(exchange.getLocalAddress()), prefix == null ? path : prefix);
        try {
            if (route == null) {
                call.error(404, "no such call: " + path);
            } else if (route.needsEventCode && !acceptedEventCodes().contains(call.header("EO-Event-Code"))) {
                call.error(403, "unknown EO-Event-Code: " + call.header("EO-Event-Code"));
            } else {
                route.handler.handle(call);
                if (call.status() == 0) call.error(500, "the handler gave no answer");
            }
        } catch (Call.BadRequest e) {
            answerError(call, e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            answerError(call, 500, String.valueOf(e));
        } finally {
            log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + call.status());
            exchange.close();
        }
    }

    private static void answerError(Call call, int status, String message) {
        if (call.status() != 0) return;
        try {
            call.error(status, message);
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private Set<String> acceptedEventCodes() {
        Set<String> codes = new HashSet<>(Arrays.asList("YOUR_EO_EVENT_CODE", "860"));
        codes.add(String.valueOf(content().config.optInt("api.eventCode")));
        return codes;
    }

    private static void log(String message) {
        System.err.println("[content-server] " + message);
    }

    private static void requireMethod(Call call, String... methods) throws Call.BadRequest {
        if (!Arrays.asList(methods).contains(call.method())) {
            throw new Call.BadRequest(405, call.method() + " is not served here; use " + Arrays.toString(methods));
        }
    }

    private static int intSegment(String text, String what) throws Call.BadRequest {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new Call.BadRequest(what + " is not a number: " + text);
        }
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        if (list == null) return out;
        for (String s : list.split("[,;]")) {
            if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    // ------------------------------------------------------------------------------------ routes

    private void addRoutes() {
        route(CONFIGURATIONS, true, this::configurations);
        route(DIFF_INFO, true, this::diffInfo);
        route(LAST_VERSION, true, call -> {
            requireMethod(call, "GET");
            call.json(200, new JSONObject().put("server-data-version", getVersion()));
        });
        route(UPDATE, true, this::update);
        route(DECOR, true, this::decor);
        route(PUBLIC_EVENTS, true, call -> {
            requireMethod(call, "GET");
            call.json(200, content().publicEvents());
        });
        route(STATISTICS, true, call -> {
            requireMethod(call, "PUT");
            keep("statistics", call.jsonBody());
            call.json(200, new JSONObject().put("stored", getStatistics().size()));
        });
        route(DEVICES, true, this::devices);
        route(EXTERNAL_LOGIN, true, this::externalLogin);
        route(PASSWORD_RECOVERY, true, call -> {
            requireMethod(call, "POST");
            String email = call.jsonBody().optString("email");
            if (content().userByEmail(email) == null) {
                call.error(404, "no user with this e-mail");
                return;
            }
            keep("passwordRecoveries", new JSONObject().put("email", email));
            call.json(200, new JSONObject().put("sent", true));
        });
        route(SEND_EMAIL, true, call -> {
            requireMethod(call, "POST");
            keep("emails", call.jsonBody());
            call.json(200, new JSONObject().put("sent", true));
        });
        route(FAVORITE_SCHEDULES, true, call -> {
            requireMethod(call, "GET");
            JSONObject user = content().userById(intSegment(call.rest(), "user id"));
            if (user == null) {
                call.error(404, "no such user");
                return;
            }
            JSONArray schedules = user.optJSONArray("favoriteSchedules");
            call.json(200, new JSONObject().put("schedules", schedules == null ? new JSONArray() : schedules));
        });
        route(FAVORITE_MESSAGES, true, call -> {
            requireMethod(call, "POST");
            int userId = intSegment(call.rest(), "user id");
            JSONArray ids = call.jsonBody().optJSONArray("favoriteMessages");
            if (ids == null) throw new Call.BadRequest("no favoriteMessages array");
            keepReplacing("favoriteMessages", "userId",
                    new JSONObject().put("userId", String.valueOf(userId)).put("favoriteMessages", ids));
            call.json(200, new JSONObject().put("stored", ids.length()));
        });
        route(IMAGES, false, this::image);
        route(FILES, false, this::file);
        route(STATE, false, call -> call.json(200, getState()));
    }

    private void configurations(Call call) throws Exception {
        requireMethod(call, "GET");
        Content c = content();
        JSONObject out = new JSONObject(c.config.toString());
        String s = "{server}";
        out.put("api.update", s + UPDATE);
        out.put("api.lastver", s + DIFF_INFO);
        out.put("api.last-version-service-link", s + LAST_VERSION);
        out.put("api.lookAndFeelURL", s + DECOR);
        out.put("api.statisticURL", s + STATISTICS);
        out.put("api.get-free-accounts-url", s + PUBLIC_EVENTS);
        out.put("notifications.register-device-link", s + DEVICES);
        out.put("api.sendEmail", s + SEND_EMAIL);
        out.put("mb.userPasswordRecover", s + PASSWORD_RECOVERY);
        out.put("api.userFavoriteSchedules", s + FAVORITE_SCHEDULES + "{Id}");
        out.put("mb.userFavourite", s + FAVORITE_MESSAGES + "{id}");
        if (c.externalLogin && !c.users.isEmpty()) {
            out.put("api.externalloginurl", s + EXTERNAL_LOGIN);
        } else {
            out.remove("api.externalloginurl");
        }
        for (Extension e : EXTENSIONS) e.configure(out);
        call.json(200, out);
    }

    private void diffInfo(Call call) throws Exception {
        requireMethod(call, "GET");
        String user = call.header("Connect-User-Id");
        int lastMessage = call.intHeader("Connect-Last-Message-Id", 0);
        int lastPrivate = call.intHeader("Connect-Last-Private-Message-Id", 0);
        int newMessages = 0;
        int newPrivate = 0;
        int maxMessage = lastMessage;
        int maxPrivate = lastPrivate;
        for (JSONObject m : getKept("messages")) {
            int id = m.optInt("id");
            if (id > lastMessage) newMessages++;
            maxMessage = Math.max(maxMessage, id);
        }
        for (JSONObject m : getKept("privateMessages")) {
            if (user == null || !user.equals(m.optString("recipient-id"))) continue;
            int id = m.optInt("id");
            if (id > lastPrivate) newPrivate++;
            maxPrivate = Math.max(maxPrivate, id);
        }
        call.json(200, new JSONObject()
                .put("connect-messages-amount", newMessages)
                .put("connect-last-message-id", maxMessage)
                .put("connect-private-messages-amount", newPrivate)
                .put("connect-last-private-message-id", maxPrivate));
    }

    private void update(Call call) throws Exception {
        requireMethod(call, "GET");
        String[] parts = call.rest().split("/");
        int since = intSegment(parts[0], "version");
        Content c;
        Versions.Snapshot from;
        int latest;
        synchronized (this) {
            c = content();
            from = versions.since(since);
            latest = versions.latest();
        }
        Map<String, JSONObject> sections;
        if (parts.length == 1) {
            List<String> only = call.query("section") == null ? null : split(call.query("section"));
            sections = Versions.diff(from == null ? null : from.main, c.sections, only, split(call.query("exclude")));
            for (Map.Entry<String, LiveSection> live : liveSections().entrySet()) {
                if (only != null ? only.contains(live.getKey()) : !split(call.query("exclude")).contains(live.getKey())) {
                    Versions.merge(sections, live.getValue().now());
                }
            }
        } else if (parts.length == 2 && "account".equals(parts[1])) {
            boolean onlyPrivate = "true".equalsIgnoreCase(call.query("onlyPrivate"));
            sections = new LinkedHashMap<>();
            boolean known = false;
            for (String code : split(call.header("Account-Code"))) {
                String key = Content.normalizeCode(code);
                Sections now = onlyPrivate && c.publicCodes.contains(key) ? null : c.accounts.get(key);
                Sections then = from == null ? null : from.accounts.get(key);
                if (now == null && (then == null || onlyPrivate)) continue;
                known = true;
                Versions.merge(sections, Versions.diff(then, now == null ? new Sections() : now, null, null));
            }
            if (!known && from == null) {
                call.error(404, "no " + (onlyPrivate ? "private " : "") + "event with account code "
                        + call.header("Account-Code"));
                return;
            }
        } else {
            call.error(404, "no such call: " + call.path());
            return;
        }
        call.json(200, new JSONObject().put("sections", Versions.toArray(sections)).put("last-version", latest));
    }

    private void decor(Call call) throws Exception {
        requireMethod(call, "GET");
        if (!acceptedEventCodes().contains(call.rest())) {
            call.error(404, "no look-and-feel for event " + call.rest());
            return;
        }
        JSONObject decor;
        long changed;
        synchronized (this) {
            decor = content().decor;
            changed = decorTime;
        }
        String t = call.query("t");
        if (t != null) {
            long since;
            try {
                since = Long.parseLong(t.trim());
            } catch (NumberFormatException e) {
                throw new Call.BadRequest("t is not a number: " + t);
            }
            if (since >= changed) {
                call.empty(304);
                return;
            }
        }
        call.json(200, decor);
    }

    private void devices(Call call) throws Exception {
        if (call.rest().isEmpty()) {
            requireMethod(call, "POST");
            JSONObject body = call.jsonBody();
            if (body.optString("registration-id").isEmpty()) throw new Call.BadRequest("no registration-id");
            keepReplacing("devices", "registration-id", body);
            call.json(200, new JSONObject().put("registered", body.optString("registration-id")));
        } else if ("/account".equals(call.rest())) {
            requireMethod(call, "POST", "DELETE");
            boolean register = "POST".equals(call.method());
            List<String> codes = new ArrayList<>();
            for (String code : split(call.header("Account-Code"))) {
                String known = content().canonicalCode(code);
                if (known != null) codes.add(known);
            }
            if (codes.isEmpty()) {
                call.error(404, "no event with account code " + call.header("Account-Code"));
                return;
            }
            final String deviceId = register ? call.jsonBody().optString("deviceId") : call.query("deviceId");
            if (deviceId == null) throw new Call.BadRequest("no deviceId");
            for (final String code : codes) {
                synchronized (kept) {
                    removeKept("accountRegistrations", r -> code.equals(r.optString("accountCode"))
                            && deviceId.equals(r.optString("deviceId")));
                    if (register) {
                        keep("accountRegistrations", new JSONObject().put("accountCode", code).put("deviceId", deviceId));
                    }
                }
            }
            if (register) {
                call.json(200, new JSONObject().put("registered", new JSONArray(codes)));
            } else {
                call.empty(204);
            }
        } else {
            call.error(404, "no such call: " + call.path());
        }
    }

    private void externalLogin(Call call) throws Exception {
        requireMethod(call, "POST");
        JSONObject body = call.jsonBody();
        Content c = content();
        JSONObject user = c.userByEmail(body.optString("email"));
        boolean ok = user != null && user.getString("password").equals(body.optString("password"));
        keep("logins", new JSONObject().put("email", body.optString("email")).put("deviceId", body.optString("deviceId"))
                .put("accepted", ok));
        if (ok) {
            call.json(200, new JSONObject().put("id", user.getInt("id")));
        } else {
            // The app reads only the body: no id (or a negative one) is its "wrong login".
            call.json(200, new JSONObject().put("id", -1).put("error", "wrong e-mail or password"));
        }
    }

    private void image(Call call) throws Exception {
        requireMethod(call, "GET");
        Matcher m = PNG_NAME.matcher(call.rest());
        if (!m.matches()) {
            call.error(404, "images are /img/RRGGBB.png or /img/RRGGBB-WxH.png");
            return;
        }
        int width = m.group(2) == null ? 64 : Integer.parseInt(m.group(2));
        int height = m.group(3) == null ? 64 : Integer.parseInt(m.group(3));
        if (width < 1 || height < 1 || width > 2048 || height > 2048) {
            throw new Call.BadRequest("image size must be 1..2048");
        }
        byte[] png;
        synchronized (pngs) {
            png = pngs.get(call.rest());
            if (png == null) {
                png = Generated.solidPng(Integer.parseInt(m.group(1), 16), width, height);
                pngs.put(call.rest(), png);
            }
        }
        call.send(200, "image/png", png);
    }

    private void file(Call call) throws Exception {
        requireMethod(call, "GET");
        JSONObject entry = content().files.optJSONObject(call.rest());
        if (entry == null) {
            call.error(404, "no file " + call.rest());
            return;
        }
        if (entry.has("pdf")) {
            List<String> lines = new ArrayList<>();
            JSONArray jLines = entry.optJSONArray("pdf");
            if (jLines == null) {
                lines.addAll(Arrays.asList(entry.getString("pdf").split("\n")));
            } else {
                for (int i = 0; i < jLines.length(); i++) lines.add(jLines.getString(i));
            }
            call.send(200, "application/pdf", Generated.pdf(lines));
        } else {
            call.text(200, entry.optString("type", "text/plain") + "; charset=utf-8", entry.getString("text"));
        }
    }
}
