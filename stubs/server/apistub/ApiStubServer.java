/*
 * Stand-in for the TV guide API and the postcode lookup. It answers the user API (/user-v5/...)
 * and the guide (/broadcast-v5/...) of both API hosts, the geocoding lookup (/geocode/json) and
 * the images (/images/...) from its own small data set (GuideData), and keeps users, tokens,
 * watchlists, follows and devices in memory. It listens on 127.0.0.1; the app reaches it through
 * the system property tvguide.api.url set to start()'s base URL.
 */
package apistub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Serves every request on one context: handle parses the query string and a form body, then calls
 * route while holding the instance lock, and writes back either PNG bytes or JSON. route tests the
 * path and method in a fixed order and hands off to the guide, user, geocode or image helpers,
 * each of which reads the shared GuideData. The maps tokens, byUdid, byEmail and byFacebook all
 * point at the same Account objects, so a change made through one token is seen through every
 * other token and lookup. A helper ends a request early by throwing Fail, which handle turns into
 * a status code and an {"error": ...} body.
 */
public final class ApiStubServer {

    /**
     * Used only for answers that are not already JsonElements, such as a WatchItem or the
     * watchlist, so fields like programId and channelId come out as program_id and channel_id.
     */
    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    /**
     * The only modes follow accepts, checked after upper-casing; modes ending in _ON also add
     * watchlist entries.
     */
    private static final String[] FOLLOW_MODES = {"ALL_OFF", "ALL_ON", "NEW_OFF", "NEW_ON"};
    /** postcode, town, latitude, longitude */
    private static final String[][] POSTCODES = {{"SW1A 1AA", "London", "51.501009", "-0.141588"},
            {"M1 1AE", "Manchester", "53.479400", "-2.245300"}, {"EH1 1YZ", "Edinburgh", "55.952100", "-3.189300"},
            {"CF10 1EP", "Cardiff", "51.481600", "-3.179100"}, {"B1 1BB", "Birmingham", "52.479600", "-1.902600"}};

    /** An HTTP error answer. */
    private static final class Fail extends RuntimeException {
        /**
         * The HTTP status that handle sends with the error body.
         */
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * One user. A single Account can be reached through several tokens and through one udid, email
     * or Facebook entry at once.
     */
    private static final class Account {
        final String id, created;
        /**
         * Fields stay null until saveInfo or a connect call sets them, and register switches type
         * to "user".
         */
        String type = "anonymous", zip, providerId, selectedChannels, email, password, firstName, lastName, image;
        long adFreeUntil;
        final List<WatchItem> watchlist = new ArrayList<>();
        /**
         * Series id to mode, in the order of first follow; a change of mode keeps the entry where
         * it is, and an unfollow removes it.
         */
        final Map<Long, String> follows = new LinkedHashMap<>();
        /**
         * Device id to device token; posting the same id again overwrites the token.
         */
        final Map<Integer, String> devices = new HashMap<>();

        Account(String id) {
            this.id = id;
            this.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date());
        }
    }

    /** A watchlist entry as sent (times in seconds); source "follow" marks entries a follow added. */
    private static final class WatchItem {
        String programId, title, source;
        long start, notification, seriesId;
        /**
         * notify is 1 when a reminder time was given (always for follow entries), and channelId is
         * -1 when no cid was sent.
         */
        int notify, channelId;
    }

    private HttpServer server;
    /**
     * A cached pool runs exchanges in parallel, but route still runs one call at a time under the
     * instance lock.
     */
    private ExecutorService executor;
    private String baseUrl;

    /**
     * Rebuilt by reset, so the schedule is laid out relative to the moment of the reset.
     */
    private GuideData data;
    /**
     * Holds every token ever issued; older tokens of an account remain valid after a new login.
     */
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Account> byUdid = new HashMap<>();
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> byFacebook = new HashMap<>();
    /**
     * PNGs already made, keyed by path; reset does not clear this cache.
     */
    private final Map<String, byte[]> images = new HashMap<>();
    /**
     * Counters are pre-incremented, so after a reset the first user id is "1001" and the first new
     * device id is 1.
     */
    private int nextUserId, nextDeviceId;

    public ApiStubServer() {
        // Builds the guide data and the counters before any request can arrive.
        reset();
    }

    /** Starts listening on a free port of 127.0.0.1 and returns the base URL, e.g. http://127.0.0.1:40123. */
    public synchronized String start() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single root context sends every path here, and route does all the dispatching.
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        // Uses the port actually bound, because the port requested was 0.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public synchronized String getBaseUrl() {
        return baseUrl;
    }

    public synchronized void stop() {
        // The zero delay closes the server without waiting for exchanges still in progress; users
        // and tokens survive a later start.
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        baseUrl = null;
    }

    /** Forgets every user, token and device, and lays the schedule out again from today. */
    public synchronized void reset() {
        // Leaves the image cache and any running server untouched.
        data = new GuideData();
        tokens.clear();
        byUdid.clear();
        byEmail.clear();
        byFacebook.clear();
        nextUserId = 1000;
        nextDeviceId = 0;
    }

    /** Runs the server until the process is stopped; prints its base URL. */
    public static void main(String[] args) throws IOException {
        System.out.println(new ApiStubServer().start());
    }

    /**
     * Reading the request happens outside the lock, while routing and all state changes happen
     * inside it. A byte[] answer is sent as a PNG and any other answer as JSON.
     */
    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            // Takes the raw query so that form decodes each key and value itself; an encoded &
            // inside a value therefore does not split the pair.
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            // The body is parsed as a form for every method; a GET with no body yields an empty
            // map.
            Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Object answer;
            // This is the same lock the public synchronized methods use, so reset cannot run
            // halfway through a request.
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, params,
                        exchange.getRequestHeaders().getFirst("token"));
            }
            if (answer instanceof byte[]) {
                type = "image/png";
                body = (byte[]) answer;
            } else {
                // JsonElements are already JSON text; other objects go through GSON.
                body = (answer instanceof JsonElement ? answer.toString() : GSON.toJson(answer)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail fail) {
            status = fail.status;
            body = error(fail.getMessage());
        } catch (NumberFormatException e) {
            status = 400;
            body = error("Bad number: " + e.getMessage());
        }
        // The content type stays JSON for error bodies.
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Splits on & and then at the first = of each pair; a key with no = maps to "", and a repeated
     * key keeps its last value. For example, "a=1&b&a=2" gives {a=2, b=""}, and URLDecoder turns +
     * into a space.
     */
    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * A value that is absent, empty or only spaces gives a 400 error; otherwise the trimmed value
     * is returned, so " 5 " becomes "5".
     */
    private static String required(Map<String, String> params, String key) {
        String value = params.get(key);
        if (value == null || value.trim().isEmpty()) throw new Fail(400, "Missing " + key);
        return value.trim();
    }

    /**
     * Earlier tests win. Trailing slashes are stripped before splitting, and the leading slash
     * leaves parts[0] empty, so "/user-v5/watchlist/p1/1700000000" splits into five parts: "",
     * "user-v5", "watchlist", "p1", "1700000000".
     */
    private Object route(String method, String path, Map<String, String> q, Map<String, String> p, String token) {
        String[] parts = path.replaceAll("/+$", "").split("/");
        boolean get = method.equals("GET"), post = method.equals("POST"), delete = method.equals("DELETE");

        // Images, geocoding and the guide need no token.
        if (get && path.startsWith("/images/") && path.endsWith(".png")) return image(path);
        if (get && path.equals("/geocode/json")) return geocode(required(q, "address"));
        // Uses the path as sent, so "/broadcast-v5/program/broadcasts" selects
        // "program/broadcasts".
        if (path.startsWith("/broadcast-v5/") && get) return guide(path.substring("/broadcast-v5/".length()), q);

        // parts[3] is the kind of login, for example "email" in "/user-v5/requestToken/email".
        if (path.startsWith("/user-v5/requestToken/") && post) return login(parts[3], p, token);
        // Each user endpoint calls user(token) first, so an unknown token gets a 401 before
        // anything changes.
        if (path.equals("/user-v5/info") && get) return info(user(token));
        if (path.equals("/user-v5/info") && post) return saveInfo(user(token), p);
        if (path.equals("/user-v5/info/connect_email") && post) return connectEmail(user(token), p);
        if (path.equals("/user-v5/info/connect_facebook") && post) return connectFacebook(user(token), p);
        if (path.equals("/user-v5/watchlist") && get) return watchlist(user(token));
        if (path.equals("/user-v5/watchlist") && post) return addToWatchlist(user(token), p);
        if (path.startsWith("/user-v5/watchlist/") && delete && parts.length == 5) {
            Account a = user(token);
            // parts[3] is the programme id and parts[4] the start in seconds, which must equal the
            // stored start exactly. Every matching entry is removed, and a 404 follows only if
            // nothing matched.
            if (!a.watchlist.removeIf(w -> w.programId.equals(parts[3]) && w.start == Long.parseLong(parts[4]))) {
                throw new Fail(404, "Not on the watchlist");
            }
            return new JsonObject();
        }
        if (path.equals("/user-v5/follows") && get) return follows(user(token));
        if (path.startsWith("/user-v5/follows/") && parts.length == 4 && (post || delete)) {
            // POST must carry a mode; DELETE passes null, which follow treats as an unfollow.
            return follow(user(token), Long.parseLong(parts[3]), post ? required(p, "mode") : null);
        }
        // A device sent with its id keeps it; a new one gets the next id.
        if (path.equals("/user-v5/devices") && post) {
            Account a = user(token);
            String given = p.get("device_id");
            // A missing, zero or negative device_id takes the next counter value, while a positive
            // one is kept as sent and does not advance the counter. Two posts without an id after
            // a reset get 1 and then 2.
            int id = given != null && Integer.parseInt(given) > 0 ? Integer.parseInt(given) : ++nextDeviceId;
            a.devices.put(id, required(p, "device_token"));
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            return o;
        }
        throw new Fail(404, "No such endpoint: " + method + " " + path);
    }

    // ---- the guide ----

    private Object guide(String endpoint, Map<String, String> q) {
        // One clock reading per request; only series and search use it, to drop broadcasts that
        // have already ended.
        long now = System.currentTimeMillis();
        switch (endpoint) {
            case "providers":
                return data.providersJson();
            case "overview": {
                List<GuideData.Channel> channels = providerChannels(q.get("provider"));
                return data.overview(Long.parseLong(required(q, "time")), channels);
            }
            case "filter": {
                List<GuideData.Channel> channels = providerChannels(q.get("provider"));
                int type = Integer.parseInt(required(q, "type"));
                boolean top = "top".equals(q.get("list"));
                long from = Long.parseLong(required(q, "from")), to = Long.parseLong(required(q, "to"));
                // Broadcast starts are in milliseconds (follow compares them with
                // currentTimeMillis), so from and to are too. A broadcast is kept when its start
                // lies within from and to, both ends included, its type matches, it is on the
                // provider's channels, and, for list=top, its imdb rating is at least 7.0.
                return data.broadcasts(b -> b.p.type == type && (!top || b.p.imdb >= 7.0) && channels.contains(b.channel)
                        && b.start >= from && b.start <= to, Integer.MAX_VALUE);
            }
            case "channel": {
                GuideData.Channel channel = data.channels.get(Integer.parseInt(required(q, "id")));
                if (channel == null) throw new Fail(404, "Unknown channel");
                long from = Long.parseLong(required(q, "from")), to = Long.parseLong(required(q, "to"));
                // Unlike filter, the upper bound is excluded here: a broadcast is kept when from ≤
                // start < to.
                return data.broadcasts(b -> b.channel == channel && b.start >= from && b.start < to, Integer.MAX_VALUE);
            }
            case "program": {
                GuideData.Programme programme = programme(q);
                JsonObject o = new JsonObject();
                o.add("program", GuideData.programJson(programme));
                return o;
            }
            case "program/broadcasts": {
                GuideData.Programme programme = programme(q);
                // Compares by identity, which works because broadcasts hold the same Programme
                // objects as data.programmes.
                return data.broadcasts(b -> b.p == programme, Integer.MAX_VALUE);
            }
            case "series": {
                long seriesId = Long.parseLong(required(q, "id"));
                if (!data.seriesTitles.containsKey(seriesId)) throw new Fail(404, "Unknown series");
                return data.broadcasts(b -> b.p.seriesId == seriesId && b.end > now, Integer.MAX_VALUE);
            }
            case "search": {
                String text = required(q, "q");
                return data.broadcasts(b -> b.end > now && GuideData.matches(b.p, text), 50);
            }
            default:
                throw new Fail(404, "No such endpoint: " + endpoint);
        }
    }

    private List<GuideData.Channel> providerChannels(String providerId) {
        List<GuideData.Channel> channels = data.providerChannels(providerId);
        // Turns a null from GuideData, for an unknown or absent provider, into a 404.
        if (channels == null) throw new Fail(404, "Unknown provider " + providerId);
        return channels;
    }

    private GuideData.Programme programme(Map<String, String> q) {
        GuideData.Programme programme = data.programmes.get(required(q, "id"));
        if (programme == null) throw new Fail(404, "Unknown programme");
        return programme;
    }

    // ---- users ----

    private Account user(String token) {
        // A missing token header and an unknown token both give a 401.
        Account account = token == null ? null : tokens.get(token);
        if (account == null) throw new Fail(401, "Unknown token");
        return account;
    }

    /**
     * Each login issues a fresh random token alongside the older ones and returns it with the
     * profile.
     */
    private JsonObject session(Account account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.add("profile", info(account));
        return o;
    }

    /** Anonymous logins keep one user per udid; email and Facebook logins need a known account. */
    private JsonObject login(String kind, Map<String, String> p, String token) {
        switch (kind) {
            case "anonymous":
                // The same udid always returns the same Account with a new token; the first new
                // udid after a reset gets id "1001".
                return session(byUdid.computeIfAbsent(required(p, "udid"), udid -> new Account(Integer.toString(++nextUserId))));
            case "email": {
                // Lower-cased with the same locale as connectEmail, so the lookup ignores case. A
                // missing password parameter is null and fails the comparison with a 401.
                Account account = byEmail.get(required(p, "email").toLowerCase(Locale.UK));
                if (account == null || !account.password.equals(p.get("password"))) throw new Fail(401, "Wrong email or password");
                return session(account);
            }
            case "facebook": {
                Account account = byFacebook.get(required(p, "fb_token"));
                if (account == null) throw new Fail(401, "Unknown Facebook account");
                return session(account);
            }
            default:
                throw new Fail(404, "No such login: " + kind);
        }
    }

    /** Makes the account a registered one; the udid then gets a new anonymous user at its next login. */
    private void register(Account account) {
        account.type = "user";
        byUdid.values().remove(account);
    }

    private JsonObject connectEmail(Account account, Map<String, String> p) {
        String email = required(p, "email").toLowerCase(Locale.UK);
        String password = required(p, "password");
        Account owner = byEmail.get(email);
        // A 409 is given only when another account holds the email; reconnecting the same email
        // just replaces the password.
        if (owner != null && owner != account) throw new Fail(409, "Email already registered");
        // Drops the account's previous email so that only its newest email can log in.
        if (account.email != null) byEmail.remove(account.email);
        account.email = email;
        account.password = password;
        byEmail.put(email, account);
        register(account);
        return info(account);
    }

    private JsonObject connectFacebook(Account account, Map<String, String> p) {
        String fbToken = required(p, "fb_token");
        Account owner = byFacebook.get(fbToken);
        // An earlier fb_token of this account is not removed, so several tokens can log into it.
        if (owner != null && owner != account) throw new Fail(409, "Facebook account already connected");
        byFacebook.put(fbToken, account);
        register(account);
        return info(account);
    }

    /**
     * Null fields are written as JSON null. p_label and p_channels_count appear only when
     * GuideData knows the provider's channels, and the label falls back to "All channels" when
     * data.providers has no entry for that id.
     */
    private JsonObject info(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("usr_id", a.id);
        o.addProperty("type", a.type);
        o.addProperty("created", a.created);
        o.addProperty("zip_code", a.zip);
        o.addProperty("provider_id", a.providerId);
        List<GuideData.Channel> channels = a.providerId == null ? null : data.providerChannels(a.providerId);
        if (channels != null) {
            GuideData.Provider provider = data.providers.get(a.providerId);
            o.addProperty("p_label", provider != null ? provider.name : "All channels");
            o.addProperty("p_channels_count", GuideData.channelsLabel(channels.size()));
        }
        o.addProperty("selected_channels", a.selectedChannels);
        JsonObject profile = new JsonObject();
        profile.addProperty("first_name", a.firstName);
        profile.addProperty("last_name", a.lastName);
        profile.addProperty("email", a.email);
        profile.addProperty("image", a.image);
        profile.addProperty("ad_free_until", a.adFreeUntil);
        o.add("profile", profile);
        return o;
    }

    /**
     * Saves the fields sent. A new provider without selected_channels (or one saved while nothing
     * is selected) selects all its channels.
     */
    private JsonObject saveInfo(Account a, Map<String, String> p) {
        String providerId = p.get("provider_id");
        String selected = p.get("selected_channels");
        // Validation runs before any field is written, so a rejected request changes nothing.
        // Empty items such as the middle of "1,,2" pass the check and are stored as sent.
        if (providerId != null && data.providerChannels(providerId) == null) throw new Fail(404, "Unknown provider " + providerId);
        if (selected != null) {
            for (String id : selected.split(",")) {
                if (!id.trim().isEmpty() && !data.channels.containsKey(Integer.parseInt(id.trim()))) throw new Fail(400, "Unknown channel " + id);
            }
        }
        if (p.containsKey("zip_code")) a.zip = p.get("zip_code");
        if (selected != null) {
            a.selectedChannels = selected;
        } else if (providerId != null && (!providerId.equals(a.providerId) || a.selectedChannels == null || a.selectedChannels.isEmpty())) {
            List<String> ids = new ArrayList<>();
            for (GuideData.Channel channel : data.providerChannels(providerId)) ids.add(Integer.toString(channel.id));
            a.selectedChannels = String.join(",", ids);
        }
        if (providerId != null) a.providerId = providerId;
        return info(a);
    }

    private Object watchlist(Account a) {
        // Sorts the stored list in place by start, earliest first.
        a.watchlist.sort((x, y) -> Long.compare(x.start, y.start));
        return a.watchlist;
    }

    private Object addToWatchlist(Account a, Map<String, String> p) {
        GuideData.Programme programme = data.programmes.get(required(p, "pid"));
        if (programme == null) throw new Fail(404, "Unknown programme");
        long start = Long.parseLong(required(p, "start"));
        WatchItem item = new WatchItem();
        item.programId = programme.id;
        item.title = programme.title;
        item.seriesId = programme.seriesId;
        item.start = start;
        // With no notification parameter the reminder time is 0, and notify is then 0 too.
        item.notification = p.containsKey("notification") ? Long.parseLong(p.get("notification")) : 0;
        item.notify = item.notification > 0 ? 1 : 0;
        item.channelId = p.containsKey("cid") ? Integer.parseInt(p.get("cid")) : -1;
        item.source = p.getOrDefault("source", "android");
        // An existing entry for the same programme and start is replaced, so posting again updates
        // its reminder and channel.
        a.watchlist.removeIf(w -> w.programId.equals(item.programId) && w.start == start);
        a.watchlist.add(item);
        return item;
    }

    private JsonArray follows(Account a) {
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, String> entry : a.follows.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("series_id", entry.getKey());
            o.addProperty("mode", entry.getValue());
            // The title comes from the guide data; the list follows the order of the follows map.
            o.addProperty("title", data.seriesTitles.get(entry.getKey()));
            list.add(o);
        }
        return list;
    }

    /**
     * Follows (mode given) or unfollows a series. A mode ending in _ON puts the series' coming
     * broadcasts on the user's channels onto the watchlist with a reminder (NEW_ON: new episodes
     * only); a change of mode or an unfollow takes those entries off again.
     */
    private JsonObject follow(Account a, long seriesId, String mode) {
        if (!data.seriesTitles.containsKey(seriesId)) throw new Fail(404, "Unknown series");
        if (mode == null && a.follows.remove(seriesId) == null) throw new Fail(404, "Series not followed");
        // Runs for both a change of mode and an unfollow, so follow-made entries are rebuilt from
        // scratch; entries the user added are left alone.
        a.watchlist.removeIf(w -> w.seriesId == seriesId && "follow".equals(w.source));
        if (mode != null) {
            String upper = mode.toUpperCase(Locale.UK);
            if (!List.of(FOLLOW_MODES).contains(upper)) throw new Fail(400, "Unknown mode " + mode);
            a.follows.put(seriesId, upper);
            if (upper.endsWith("_ON")) {
                // With no selected channels nothing matches, so an _ON mode then adds no entries.
                // Channel ids are compared as strings.
                List<String> selected = a.selectedChannels == null ? List.of() : List.of(a.selectedChannels.split(","));
                long now = System.currentTimeMillis();
                for (GuideData.Broadcast b : data.broadcasts) {
                    if (b.p.seriesId == seriesId && b.start > now && selected.contains(Integer.toString(b.channel.id))
                            && (b.isNew || upper.equals("ALL_ON"))
                            && a.watchlist.stream().noneMatch(w -> w.programId.equals(b.p.id) && w.start == b.start / 1000)) {
                        WatchItem item = new WatchItem();
                        item.programId = b.p.id;
                        item.title = b.p.title;
                        item.seriesId = seriesId;
                        item.start = b.start / 1000;
                        // The reminder is five minutes before the start: a broadcast starting at
                        // 1700000000000 ms gets start 1700000000 and notification 1699999700.
                        item.notification = item.start - 5 * 60;
                        item.notify = 1;
                        item.channelId = b.channel.id;
                        item.source = "follow";
                        a.watchlist.add(item);
                    }
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("series_id", seriesId);
        // After an unfollow there is no entry, so mode comes out as JSON null.
        o.addProperty("mode", a.follows.get(seriesId));
        return o;
    }

    // ---- postcodes and images ----

    /**
     * A full postcode gives its postal_code result; an outward code alone (e.g. "SW1A") gives a
     * postal_code_prefix result, as a geocoder does.
     */
    private static JsonObject geocode(String address) {
        // Spaces are removed and letters upper-cased, so "sw1a1aa" matches "SW1A 1AA" in full and
        // "sw1a" matches its outward code. Each row gives at most one result.
        String wanted = address.replace(" ", "").toUpperCase(Locale.UK);
        JsonArray results = new JsonArray();
        for (String[] row : POSTCODES) {
            String outward = row[0].split(" ")[0];
            boolean full = row[0].replace(" ", "").equals(wanted);
            if (!full && !outward.equals(wanted)) continue;
            String code = full ? row[0] : outward;
            JsonObject result = new JsonObject();
            JsonArray types = new JsonArray();
            types.add("postal_code");
            if (!full) types.add("postal_code_prefix");
            result.add("types", types);
            result.addProperty("formatted_address", code + ", " + row[1] + ", UK");
            JsonArray components = new JsonArray();
            components.add(component(code, code, full ? "postal_code" : "postal_code_prefix"));
            components.add(component(row[1], row[1], "postal_town"));
            components.add(component("United Kingdom", "GB", "country", "political"));
            result.add("address_components", components);
            JsonObject location = new JsonObject();
            location.addProperty("lat", Double.parseDouble(row[2]));
            location.addProperty("lng", Double.parseDouble(row[3]));
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            result.add("geometry", geometry);
            results.add(result);
        }
        JsonObject o = new JsonObject();
        o.add("results", results);
        // An address matching no row gives an empty results array with ZERO_RESULTS.
        o.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        return o;
    }

    /**
     * The varargs let the country component carry two types.
     */
    private static JsonObject component(String longName, String shortName, String... types) {
        JsonObject o = new JsonObject();
        o.addProperty("long_name", longName);
        o.addProperty("short_name", shortName);
        JsonArray list = new JsonArray();
        for (String type : types) list.add(type);
        o.add("types", list);
        return o;
    }

    /** A plain PNG of one colour chosen by the path: posters 200x300, fanart 480x270, icons 64x64. */
    private byte[] image(String path) {
        // Cached per path, so the same path always gets the same bytes. A path containing both
        // "poster" and "fanart" gets the poster size.
        return images.computeIfAbsent(path, key -> {
            int width = key.contains("poster") ? 200 : key.contains("fanart") ? 480 : 64;
            int height = key.contains("poster") ? 300 : key.contains("fanart") ? 270 : 64;
            BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            // The hue is the low 16 bits of the path's hashCode divided by 65535, a value from 0
            // to 1, and saturation and brightness are fixed.
            int rgb = Color.HSBtoRGB((key.hashCode() & 0xffff) / 65535f, 0.45f, 0.8f);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) picture.setRGB(x, y, rgb);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture, "png", out);
            } catch (IOException e) {
                // The IOException is rethrown unchecked because the computeIfAbsent lambda cannot
                // throw checked exceptions.
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
    }
}
