/*
 * Serves StatsData as JSON through the JDK's HTTP server. The GET endpoints hand on to the data
 * views, POST /api/login redeems a one-time code from /weblogin into a signed session cookie, and
 * /api/me, /api/privacy and /api/logout work on that session. The viewer of a request is the uuid
 * of a cookie that Session.verify accepts, else null. Errors answer {"error": "..."} with their
 * status.
 */
package de.galvedor.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/** Web-API der Stats-Seite (JSON). */
final class WebServer {

    /** Einstellungen aus web.* der Config. */
    record Config(String bind, int port, String publicUrl, boolean behindProxy,
                  List<String> trustedProxies, String secureCookies) { }

    /** Loest einen Anmelde-Code aus /weblogin ein (einmalig). */
    interface Host {
        /**
         * Returns null when the code is unknown, already used or expired; login turns that null
         * into a 401.
         */
        LoginCodes.Entry redeem(String code);
    }

    /** Beendet eine Anfrage mit Fehlerstatus und Meldung. */
    private static final class Fail extends RuntimeException {
        /**
         * The HTTP status that handle sends, together with the message, as {"error": ...}.
         */
        final int status;

        Fail(int status, String message) {
            // Suppression and the stack trace are switched off, so each Fail is a cheap
            // control-flow exception that carries only a status and a message.
            super(message, null, false, false);
            this.status = status;
        }
    }

    /**
     * Allowed values of the punishments type parameter. Any other value answers 400.
     */
    private static final List<String> TYPES = List.of("all", "ban", "mute", "warn", "kick");
    /** Nulls bleiben erhalten, das Frontend liest fehlende Werte als null. */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final Config config;
    private final StatsData data;
    private final Session session;
    private final Host host;
    private final Logger log;
    /**
     * Set by start and reset to null by stop. Requests are handled on the threads of pool.
     */
    private HttpServer server;
    private ExecutorService pool;

    WebServer(Config config, StatsData data, Session session, Host host, Logger log) {
        this.config = config;
        this.data = data;
        this.session = session;
        this.host = host;
        this.log = log;
    }

    /** Wirft IOException, wenn der Port belegt ist. */
    void start() throws IOException {
        // Backlog 0 leaves the queue length to the system default. If the address is taken, create
        // throws before server is assigned, so a later stop sees null.
        server = HttpServer.create(new InetSocketAddress(config.bind(), config.port()), 0);
        // One context takes every path under /api/. route then dispatches on the exact path.
        server.createContext("/api/", this::handle);
        // At most four requests are handled at the same time. Further ones wait in the pool's
        // queue.
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.start();
        log.info("Webserver laeuft auf " + config.bind() + ":" + config.port() + ".");
    }

    void stop() {
        // Null after a start that failed to bind.
        if (server == null) return;
        // Delay 0 stops the listener at once. shutdownNow then interrupts any handler still
        // running.
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    /**
     * Every answer, success or error, goes out as JSON that must not be cached. A Fail supplies
     * its own status. Any other RuntimeException is logged and answered with 500 and a generic
     * message instead of its own text.
     */
    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            body = route(ex);
        } catch (Fail f) {
            status = f.status;
            body = Map.of("error", f.getMessage());
        } catch (RuntimeException e) {
            log.warning("Webanfrage " + ex.getRequestURI().getPath() + " fehlgeschlagen: " + e);
            status = 500;
            body = Map.of("error", "Interner Fehler");
        }
        // The length is taken from the encoded bytes, not the string, because non-ASCII characters
        // such as umlauts take more than one byte in UTF-8.
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        // A missing, unverifiable or expired cookie gives null, which the routes treat as an
        // anonymous viewer.
        Session.Data who = session(ex);
        String viewer = who == null ? null : who.uuid().toString();
        // POST is dispatched first, so the leaderboard login rule below never applies to it. Every
        // other method, not only GET, reaches the read-only switch.
        if (ex.getRequestMethod().equals("POST")) {
            return switch (path) {
                case "/api/login" -> login(ex);
                case "/api/logout" -> {
                    // An empty value with Max-Age 0 makes the browser drop the session cookie.
                    cookie(ex, "", 0);
                    yield Map.of("ok", true);
                }
                case "/api/privacy" -> privacy(ex, who);
                default -> throw new Fail(404, "Nicht gefunden");
            };
        }
        // /api/leaderboards, /api/leaderboards/home and /api/leaderboard
        if (path.startsWith("/api/leaderboard") && data.leaderboardConfig().requireLogin() && who == null) {
            throw new Fail(401, "Bestenlisten nur nach Anmeldung");
        }
        return switch (path) {
            case "/api/status" -> data.status();
            case "/api/punishments" -> punishments(q);
            case "/api/search" -> data.search(q.get("q"));
            case "/api/profile" -> found(data.getProfile(required(q, "name"), viewer));
            case "/api/detail" -> {
                Object detail = found(data.getDetail(required(q, "name"), viewer));
                // getDetail marks a private profile by returning the string "private" instead of
                // data. That becomes 403 here, while null already became 404 in found.
                if ("private".equals(detail)) throw new Fail(403, "Dieses Profil ist privat");
                yield detail;
            }
            case "/api/leaderboards" -> data.getLeaderboardMenu();
            case "/api/leaderboards/home" -> data.getLeaderboardHome();
            case "/api/leaderboard" -> {
                // platform is passed on as given and may be null. Only stat is checked.
                String stat = q.get("stat"), platform = q.get("platform");
                if (!data.leaderboardAllowed(stat)) throw new Fail(404, "Unbekannte Bestenliste");
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("entries", data.getLeaderboard(stat, platform));
                // For an anonymous request viewer is null, so getLeaderboardMe gets no viewer to
                // place.
                body.put("me", data.getLeaderboardMe(stat, platform, viewer));
                yield body;
            }
            case "/api/recent" -> data.getRecent();
            case "/api/me" -> {
                Map<String, Object> me = new LinkedHashMap<>();
                // loggedIn throws 401 before who.name() is reached, so who is non-null on the next
                // line.
                me.put("uuid", loggedIn(who).uuid().toString());
                me.put("name", who.name());
                me.put("privacy", privacyValue(viewer));
                yield me;
            }
            default -> throw new Fail(404, "Nicht gefunden");
        };
    }

    private Object punishments(Map<String, String> q) {
        // A missing type means all. A value such as type=bans is not in TYPES and answers 400.
        String type = q.getOrDefault("type", "all");
        if (!TYPES.contains(type)) throw new Fail(400, "Unbekannte Strafart");
        int page;
        try {
            page = Integer.parseInt(q.getOrDefault("page", "1"));
        } catch (NumberFormatException e) {
            // A non-number such as page=abc becomes 0, so the range check below rejects it with
            // the same 400 as page=0.
            page = 0;
        }
        if (page < 1) throw new Fail(400, "Ungueltige Seite");
        // Only the exact string true filters to active punishments. active=1 or a missing
        // parameter does not.
        return data.getPunishments(type, page, "true".equals(q.get("active")));
    }

    private Object login(HttpExchange ex) {
        // The rate limit is consumed before the body is read, so malformed and wrong attempts
        // count against it too.
        if (!session.rateLimit(clientIp(ex), System.currentTimeMillis())) {
            throw new Fail(429, "Zu viele Versuche, bitte spaeter erneut");
        }
        JsonElement body = json(ex);
        // A body that is valid JSON but not an object, such as an array, is treated like a missing
        // code.
        JsonElement code = body.isJsonObject() ? body.getAsJsonObject().get("code") : null;
        // Any JSON primitive passes this check. A number such as 123456 would be redeemed as the
        // string "123456".
        if (code == null || !code.isJsonPrimitive()) throw new Fail(400, "Code fehlt");
        LoginCodes.Entry entry = host.redeem(code.getAsString());
        if (entry == null) throw new Fail(401, "Code ungueltig oder abgelaufen");
        // The cookie's Max-Age is the token lifetime converted from milliseconds to seconds.
        cookie(ex, session.sign(entry.uuid(), entry.name(), System.currentTimeMillis()), Session.SESSION_MS / 1000);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("uuid", entry.uuid().toString());
        out.put("name", entry.name());
        return out;
    }

    private Object privacy(HttpExchange ex, Session.Data who) {
        // This check runs before the body is parsed, so a signed-out request answers 401 even when
        // its body is bad.
        loggedIn(who);
        PrivacyRules.Value value = PrivacyRules.validate(json(ex));
        if (value == null) throw new Fail(400, "Ungueltige Datenschutz-Einstellung");
        data.setPrivacy(who.uuid(), new PrivacyView.Priv(value.isPrivate(), value.hidden()));
        // The answer is read back from data, so it shows the stored setting.
        return privacyValue(who.uuid().toString());
    }

    private Map<String, Object> privacyValue(String uuid) {
        PrivacyView.Priv p = data.privacyOf(uuid);
        // Converting to PrivacyRules.Value reuses its toMap, so /api/me and /api/privacy return
        // the same shape.
        return new PrivacyRules.Value(p.isPrivate(), p.hidden()).toMap();
    }

    private static Session.Data loggedIn(Session.Data who) {
        if (who == null) throw new Fail(401, "Nicht angemeldet");
        return who;
    }

    private static Object found(Object value) {
        if (value == null) throw new Fail(404, "Spieler nicht gefunden");
        return value;
    }

    private static String required(Map<String, String> q, String name) {
        String v = q.get(name);
        // A blank value such as name=%20 counts as missing.
        if (v == null || v.isBlank()) throw new Fail(400, "Parameter " + name + " fehlt");
        return v;
    }

    private static JsonElement json(HttpExchange ex) {
        try (Reader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            // The body is decoded as UTF-8 whatever charset the request headers name.
            return JsonParser.parseReader(r);
        } catch (IOException | JsonParseException e) {
            // Unreadable and malformed bodies both become 400 rather than the generic 500.
            throw new Fail(400, "Ungueltiges JSON");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        // With no query string the map is empty, so lookups return null and the getOrDefault
        // defaults apply.
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            // Keys and values are decoded separately, so an encoded = or & inside a value
            // survives. putIfAbsent keeps the first occurrence, so page=2&page=3 gives page 2. A
            // bare flag maps to an empty value.
            out.putIfAbsent(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    // --- Sitzung und Client-Adresse --------------------------------------

    private Session.Data session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String c = part.trim();
                // Only the first cookie with the session name is checked. Its result, null or not,
                // is returned without looking at later cookies.
                if (c.startsWith(Session.COOKIE + "=")) {
                    // The text after name= is the token. verify checks its signature and age
                    // against the current time.
                    return session.verify(c.substring(Session.COOKIE.length() + 1), System.currentTimeMillis());
                }
            }
        }
        return null;
    }

    private void cookie(HttpExchange ex, String value, long maxAgeSeconds) {
        // HttpOnly keeps the token away from page scripts, and SameSite=Lax keeps it off
        // cross-site POSTs. Secure is added when secure says so.
        ex.getResponseHeaders().add("Set-Cookie", Session.COOKIE + "=" + value + "; Path=/; Max-Age="
                + maxAgeSeconds + "; HttpOnly; SameSite=Lax" + (secure(ex) ? "; Secure" : ""));
    }

    /** web.secure-cookies: true, false oder auto (https laut public-url oder Proxy). */
    private boolean secure(HttpExchange ex) {
        // Case is ignored, so TRUE works. Any value other than true or false, including auto,
        // falls to the https check.
        return switch (config.secureCookies().toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            // X-Forwarded-Proto is only believed when the socket peer passes fromTrustedProxy,
            // since any client can send that header.
            default -> config.publicUrl().startsWith("https")
                    || (fromTrustedProxy(ex) && "https".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-Forwarded-Proto")));
        };
    }

    /** Ohne eingetragene Proxys gilt nur Loopback als vertrauenswuerdig. */
    private boolean fromTrustedProxy(HttpExchange ex) {
        InetAddress socket = ex.getRemoteAddress().getAddress();
        // With behindProxy false nothing is trusted. With it true and an empty list, only loopback
        // peers count. With a list, the peer's textual address must match an entry exactly.
        return config.behindProxy() && (config.trustedProxies().isEmpty()
                ? socket.isLoopbackAddress() : config.trustedProxies().contains(socket.getHostAddress()));
    }

    /** Hinter einem Proxy zaehlt der letzte Eintrag: den hat der Proxy selbst angehaengt. */
    private String clientIp(HttpExchange ex) {
        String forwarded = ex.getRequestHeaders().getFirst("X-Forwarded-For");
        return forwarded != null && fromTrustedProxy(ex) ? forwarded.substring(forwarded.lastIndexOf(',') + 1).trim()
                : ex.getRemoteAddress().getAddress().getHostAddress();
    }
}
