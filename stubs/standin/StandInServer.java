/*
 * Stand-in for the app's servers, which cannot be reached here: the app's backend (behind
 * UrlHelper.getBaseUrl()), its firmware API (getBaseUrl(true)), the lichess API (LichessStandIn)
 * and the OpenAI chat API. One HTTP server on 127.0.0.1 answers the endpoints the app calls, from
 * what it was sent and what it holds in memory; start() points the app's settings at it.
 *
 * Paths are read with repeated slashes collapsed and an optional "api/" prefix dropped, since the
 * callers join the base URL both with "/api/x" and with "x". The base URL ends in "standin/" (a
 * prefix that paths may also lack) so that such a join keeps the "//x" inside the path: a
 * request for "//x" alone would name host x and reach no handler.
 * Replies that the app reads with protobuf (search, headtohead, gamehistory) are written in the
 * wire format; field numbers are listed at playerProto, gameProto and headToHead.
 * Data that no call of the app sends (other players, games, firmware releases, user configs,
 * notifications, registered boards, coins and item prices, purchases, lichess bots and cloud
 * evaluations) is given to it with hold(kind, record).
 * The purchase check of VerifyPurchaseAsync is the form POST that carries "merchantid", at the
 * path its caller names; it answers status 0 (valid) only for a held purchase with those values.
 */
package standin;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    /** The settings that UrlHelper (via ApiKeyProvider) and the other clients read. */
    public static final String[] URL_PROPERTIES = {"backend.url", "firmware.url", "lichess.url", "openai.url"};
    private static final int PAGE_SIZE = 10;
    private static final int START_ELO = 1200;
    /** Fields without which a stored report is refused (400). */
    private static final Map<String, String[]> REQUIRED = Map.of("failurereport", new String[]{"player_id"},
            "gptfeedback", new String[]{"player_id", "likestatus"}, "promotion", new String[]{"gameid", "promotion"});
    private static StandInServer instance;

    private final HttpServer server;
    private final LichessStandIn lichess;
    private final Map<String, List<JsonObject>> held = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Set<String> favourites = new HashSet<>();
    private final Map<String, Integer> fwProgress = new HashMap<>();
    private int counter;

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        lichess = new LichessStandIn(this);
        server.start();
    }

    public static synchronized StandInServer start() {
        if (instance == null) {
            try {
                instance = new StandInServer();
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        // each Robolectric sandbox has its own server: the caller's takes the settings
        String[] urls = {instance.baseUrl(), instance.baseUrl(), instance.baseUrl() + "lichess/",
                instance.baseUrl() + "openai/v1/"};
        for (int i = 0; i < URL_PROPERTIES.length; i++)
            System.setProperty(URL_PROPERTIES[i], urls[i]);
        return instance;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/standin/";
    }

    public void stop() {
        synchronized (StandInServer.class) {
            lichess.close();
            server.stop(0);
            for (String p : URL_PROPERTIES)
                System.clearProperty(p);
            if (instance == this)
                instance = null;
        }
    }

    /**
     * Gives the server data that the app never sends it. Kinds: "player" (playerId, userName,
     * displayName, country, photoUrl, userType, elo), "game" (gameid, p1, p2 as players, gameType,
     * isP1White, pgn, posname, postitle, result 0 white/1 draw/2 black, subresult, status,
     * timestamp), "firmware" (boardtype, version, data as base64; held without data, its file is missing), "userconfig" (player_id plus
     * the config), "notification" (player_id, or none for everyone), "board" (board_id; boardtype to be
     * offered its newest "firmware" by appversion),
     * "item" (sku, price in coins; coins are the database stand-in's wallet), "purchase" (the form fields of
     * the purchase check and their values), "bot" and "lichessuser" (id, username), "cloudeval"
     * (fen, depth, knodes, pvs as [{moves, cp}]).
     */
    public void hold(String kind, JsonObject record) {
        if (kind.equals("bot") || kind.equals("lichessuser")) {
            lichess.holdUser(record, kind.equals("bot"));
            return;
        }
        if (kind.equals("cloudeval")) {
            lichess.holdEval(record);
            return;
        }
        synchronized (held) {
            if (kind.equals("player"))
                merge(record);
            else
                list(kind).add(record.deepCopy());
        }
    }

    // ---- plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/").replaceFirst("^/standin/", "/");
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/lichess/")) {
                lichess.handle(ex, path.substring("/lichess/".length()), q);
            } else if (path.startsWith("/openai/")) {
                openAi(ex, path);
            } else {
                String key = path.replaceFirst("^/(api/)?", "");
                synchronized (held) {
                    backend(ex, key, q);
                }
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    static JsonObject jsonBody(HttpExchange ex) throws IOException {
        JsonElement e = JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    static void json(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void text(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject o, String key, int def) {
        String s = str(o, key);
        try {
            return s.isEmpty() ? def : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private List<JsonObject> list(String kind) {
        return held.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /** The held player with this id, made when first seen. */
    private JsonObject player(String playerId) {
        for (JsonObject p : list("player"))
            if (str(p, "playerId").equals(playerId))
                return p;
        JsonObject p = obj("playerId", playerId);
        list("player").add(p);
        return p;
    }

    /** The first held record of the kind whose field has this value, or null. */
    private JsonObject find(String kind, String field, String value) {
        for (JsonObject o : list(kind))
            if (str(o, field).equals(value))
                return o;
        return null;
    }

    /** Copies the record's non-empty values onto the held player of its playerId. */
    private void merge(JsonObject record) {
        String id = str(record, "playerId");
        if (id.isEmpty())
            return;
        JsonObject p = player(id);
        for (Map.Entry<String, JsonElement> e : record.entrySet())
            if (!e.getValue().isJsonNull() && !str(record, e.getKey()).isEmpty() && !"null".equals(str(record, e.getKey())))
                p.add(e.getKey(), e.getValue().deepCopy());
    }

    // ---- the app's backend ----

    private void backend(HttpExchange ex, String key, Map<String, String> q) throws IOException {
        switch (key) {
            case "appversion": {
                String board = q.getOrDefault("board_id", "");
                merge(obj("playerId", q.get("player_id")));
                boolean registered = list("board").stream().anyMatch(b -> str(b, "board_id").equalsIgnoreCase(board));
                JsonObject config = obj("connected", !board.isEmpty(), "warnings", new JsonArray());
                // A held board of a type with a newer held firmware than the board runs is offered it.
                JsonObject held = list("board").stream().filter(b -> str(b, "board_id").equalsIgnoreCase(board)).findFirst().orElse(null);
                JsonObject fw = held == null ? null : latestFirmware(str(held, "boardtype"));
                boolean newer = fw != null && compareVersions(str(fw, "version"), q.getOrDefault("sw_version", "")) > 0;
                json(ex, 200, obj("config", config, "register", !board.isEmpty() && !registered,
                        "lastversion", newer ? str(fw, "version") : null, "toolsversion", newer ? q.get("hw_version") : null));
                return;
            }
            case "getuserconfig": {
                String id = q.getOrDefault("player_id", "");
                merge(obj("playerId", id, "country", q.get("country")));
                JsonObject reply = new JsonObject();
                for (JsonObject c : list("userconfig"))
                    if (str(c, "player_id").equals(id))
                        reply = c.deepCopy();
                reply.remove("player_id");
                json(ex, 200, reply);
                return;
            }
            case "migratetoken": {
                JsonObject b = jsonBody(ex);
                if (str(b, "playerid").isEmpty() || str(b, "provider").isEmpty()) {
                    json(ex, 400, obj("error", "playerid and provider are needed"));
                    return;
                }
                merge(obj("playerId", str(b, "playerid"), "email", str(b, "email"), "provider", str(b, "provider")));
                json(ex, 200, obj("playerid", str(b, "playerid"), "provider", str(b, "provider")));
                return;
            }
            case "create_referral_app": {
                String id = q.getOrDefault("player_id", "");
                merge(obj("playerId", id, "displayName", q.get("name"), "email", q.get("email")));
                JsonObject ref = null;
                for (JsonObject r : list("referral"))
                    if (str(r, "player_id").equals(id))
                        ref = r;
                if (ref == null) {
                    ref = obj("player_id", id, "referral_code", "R" + (++counter) + Integer.toHexString(id.hashCode()));
                    list("referral").add(ref);
                }
                json(ex, 200, ref);
                return;
            }
            case "errorlog": {
                JsonObject b = jsonBody(ex);
                b.addProperty("id", ++counter);
                list("errorlog").add(b);
                text(ex, 200, String.valueOf(counter));
                return;
            }
            case "betauser": {
                JsonObject b = jsonBody(ex);
                String k = UUID.randomUUID().toString();
                list("betauser").add(obj("key", k, "user", b));
                text(ex, 200, k);
                return;
            }
            case "betauserkey": {
                String k = str(jsonBody(ex), "key");
                boolean known = list("betauser").stream().anyMatch(u -> str(u, "key").equals(k));
                text(ex, known ? 200 : 404, known ? k : "unknown key");
                return;
            }
            case "registerboard": {
                JsonObject b = jsonBody(ex);
                if (str(b, "player_id").isEmpty() || str(b, "board_id").isEmpty()) {
                    json(ex, 400, obj("error", "player_id and board_id are needed"));
                    return;
                }
                list("board").removeIf(x -> str(x, "board_id").equalsIgnoreCase(str(b, "board_id")));
                list("board").add(b);
                json(ex, 200, obj("board_id", str(b, "board_id"), "player_id", str(b, "player_id")));
                return;
            }
            case "failurereport":
            case "gptfeedback":
            case "promotion":
            case "gamestats":
            case "autoresetstats": {
                JsonObject b = jsonBody(ex);
                q.forEach(b::addProperty);
                for (String field : REQUIRED.getOrDefault(key, new String[0]))
                    if (str(b, field).isEmpty()) {
                        json(ex, 400, obj("error", field + " is needed"));
                        return;
                    }
                b.addProperty("id", ++counter);
                list(key).add(b);
                json(ex, 200, obj("id", counter));
                return;
            }
            case "unlocktheme":
            case "purchasetheme":
                buyItem(ex, jsonBody(ex));
                return;
            case "gamecount": {
                String id = q.getOrDefault("playerid", "");
                int[] r = results(id, null);
                json(ex, 200, obj("playedCnt", r[0] + r[1] + r[2], "wonCnt", r[0], "lostcount", r[1], "drawCnt", r[2],
                        "elo", num(player(id), "elo", START_ELO)));
                return;
            }
            case "":
                eventPage(ex, q);
                return;
            case "dfustatus": {
                JsonObject b = jsonBody(ex);
                list("dfustatus").add(b);
                json(ex, 200, obj("received", list("dfustatus").size()));
                return;
            }
            case "favgame": {
                String side = q.getOrDefault("gameid", "") + ("true".equals(q.get("isp1")) ? ":p1" : ":p2");
                if ("1".equals(q.get("action"))) favourites.add(side);
                else if ("2".equals(q.get("action"))) favourites.remove(side);
                else {
                    text(ex, 400, "action must be 1 or 2");
                    return;
                }
                json(ex, 200, obj("gameid", q.get("gameid"), "favourite", favourites.contains(side)));
                return;
            }
            case "gamereport": {
                JsonObject b = jsonBody(ex);
                boolean ok = !str(b, "playerid").isEmpty() && !str(b, "gameid").isEmpty();
                if (ok) list("gamereport").add(b);
                json(ex, ok ? 200 : 400, obj("code", ok ? 200 : 400));
                return;
            }
            case "notifications": {
                String id = q.getOrDefault("playerid", "");
                JsonArray items = new JsonArray();
                for (JsonObject n : list("notification"))
                    if (str(n, "player_id").isEmpty() || str(n, "player_id").equals(id))
                        items.add(n);
                json(ex, 200, obj("code", 200, "notificationList", items));
                return;
            }
            case "search": {
                boolean byType = q.containsKey("usertype");
                String term = q.getOrDefault("term", "").toLowerCase(Locale.ROOT);
                List<byte[]> found = new ArrayList<>();
                for (JsonObject p : list("player")) {
                    boolean match = str(p, "userName").toLowerCase(Locale.ROOT).contains(term)
                            || str(p, "displayName").toLowerCase(Locale.ROOT).contains(term);
                    if (match && (!byType || String.valueOf(num(p, "userType", 0)).equals(q.get("usertype"))))
                        found.add(playerProto(p));
                }
                send(ex, 200, "application/x-protobuf", message(1, found));
                return;
            }
            case "headtohead":
                send(ex, 200, "application/x-protobuf", headToHead(q.getOrDefault("playerid", ""), q.getOrDefault("oppplayerid", "")));
                return;
            case "gamehistory": {
                String id = q.getOrDefault("playerid", "");
                long before = Long.parseLong(q.getOrDefault("timestamp", "0"));
                List<JsonObject> games = new ArrayList<>();
                for (JsonObject g : list("game"))
                    if (isIn(g, id) && (before == 0 || time(g) < before))
                        games.add(g);
                games.sort((a, b) -> Long.compare(time(b), time(a)));
                List<byte[]> page = new ArrayList<>();
                for (JsonObject g : games.subList(0, Math.min(PAGE_SIZE, games.size())))
                    page.add(gameProto(g, id));
                send(ex, 200, "application/x-protobuf", message(1, page));
                return;
            }
            case "imageupload": {
                String id = q.getOrDefault("playerid", "");
                if (id.isEmpty()) {
                    text(ex, 400, "playerid is needed");
                    return;
                }
                String file = q.get("filename");
                byte[] b = body(ex);
                if (file != null && b.length > 0) {
                    images.put(file, Base64.getMimeDecoder().decode(b));
                    merge(obj("playerId", id, "photoUrl", baseUrl() + "images/" + file));
                }
                merge(obj("playerId", id, "userName", q.get("username"), "displayName", q.get("displayname"),
                        "country", q.get("country"), "age", q.get("age"), "mobile", q.get("mobile"), "dob", q.get("dob")));
                json(ex, 200, player(id));
                return;
            }
            case "fetchUpdateTest": {
                JsonObject fw = latestFirmware(q.getOrDefault("boardtype", ""));
                boolean newer = fw != null && compareVersions(str(fw, "version"), q.getOrDefault("currentFW", "")) > 0;
                json(ex, 200, obj("updateAvailable", newer, "version", newer ? str(fw, "version") : null,
                        "firmwareUrl", newer ? firmwareUrl(fw) : null));
                return;
            }
            case "logFwUpdate":
                logFwUpdate(ex, q);
                return;
            default:
                if (key.startsWith("images/") && images.containsKey(key.substring(7))) {
                    send(ex, 200, "image/png", images.get(key.substring(7)));
                } else if (key.startsWith("firmware/")) {
                    firmware(ex, key.substring(9), q.get("updationId"));
                } else {
                    Map<String, String> form = params(new String(body(ex), StandardCharsets.UTF_8));
                    if (form.containsKey("merchantid")) verifyPurchase(ex, form);
                    else text(ex, 404, "no such endpoint: " + key);
                }
        }
    }

    /** Status 0 when a held purchase has all its values in the form, else 1 (nothing bought). */
    private void verifyPurchase(HttpExchange ex, Map<String, String> form) throws IOException {
        boolean bought = false;
        for (JsonObject p : list("purchase")) {
            boolean match = p.size() > 0;
            for (String field : p.keySet())
                match &= str(p, field).equals(form.get(field));
            bought |= match;
        }
        json(ex, 200, obj("status", bought ? 0 : 1));
    }

    /**
     * Pays a held item with the player's coins, which live where WalletManager keeps them (the
     * database stand-in's users/<playerid>/wallet): 404 unknown sku, 400 too few coins.
     */
    private void buyItem(HttpExchange ex, JsonObject b) throws IOException {
        String id = str(b, "playerid"), sku = str(b, "sku");
        JsonObject item = find("item", "sku", sku);
        if (item == null) {
            json(ex, 404, obj("error", "unknown sku " + sku));
            return;
        }
        boolean owned = list("owned").stream().anyMatch(o -> str(o, "playerid").equals(id) && str(o, "sku").equals(sku));
        DatabaseReference wallet = FirebaseDatabase.getInstance().getReference("users").child(id).child("wallet").child("coins");
        int coins = readCoins(wallet), price = owned ? 0 : num(item, "price", 0);
        if (coins < price) {
            json(ex, 400, obj("error", "not enough coins", "coins", coins, "price", price));
            return;
        }
        wallet.setValue(coins - price);
        if (!owned)
            list("owned").add(obj("playerid", id, "sku", sku));
        json(ex, 200, obj("sku", sku, "coins", coins - price));
    }

    /** The coins at ref, read as the database stand-in answers: on the main looper. */
    private static int readCoins(DatabaseReference ref) throws IOException {
        CompletableFuture<Integer> coins = new CompletableFuture<>();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                coins.complete(snapshot.getValue() instanceof Number ? ((Number) snapshot.getValue()).intValue() : 0);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        try {
            return coins.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IOException("wallet not read", e);
        }
    }

    /** The event web page: a chat link (chat?playerId=&name=, read by ChatUrlHandler) per held player. */
    private void eventPage(HttpExchange ex, Map<String, String> q) throws IOException {
        StringBuilder page = new StringBuilder("<html lang=\"" + html(q.getOrDefault("lang", "")) + "\"><body><h1>"
                + html(q.getOrDefault("utm_campaign", "")) + "</h1>");
        for (JsonObject p : list("player")) {
            String name = str(p, "displayName").isEmpty() ? str(p, "userName") : str(p, "displayName");
            page.append("<p><a href=\"chat?playerId=").append(html(URLEncoder.encode(str(p, "playerId"), StandardCharsets.UTF_8)))
                    .append("&amp;name=").append(html(URLEncoder.encode(name, StandardCharsets.UTF_8))).append("\">")
                    .append(html(name)).append("</a></p>");
        }
        send(ex, 200, "text/html; charset=utf-8", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private void logFwUpdate(HttpExchange ex, Map<String, String> q) throws IOException {
        if ("1".equals(q.get("getprogress"))) {
            Integer progress = fwProgress.get(q.getOrDefault("updationID", ""));
            text(ex, progress == null ? 404 : 200, progress == null ? "" : String.valueOf(progress));
            return;
        }
        String id = q.get("updationId");
        if ("0".equals(q.get("status"))) {
            id = "U" + (++counter);
            fwProgress.put(id, 0);
        } else if (id == null || !fwProgress.containsKey(id)) {
            json(ex, 404, obj("error", "unknown updationId"));
            return;
        }
        JsonObject log = new JsonObject();
        q.forEach(log::addProperty);
        log.addProperty("updationId", id);
        list("fwupdate").add(log);
        // the id is handed out once, when the update is logged as started
        json(ex, 200, "0".equals(q.get("status")) ? obj("updationId", id, "status", q.get("status")) : obj("status", q.get("status")));
    }

    private JsonObject latestFirmware(String boardType) {
        JsonObject best = null;
        for (JsonObject fw : list("firmware"))
            if (str(fw, "boardtype").equalsIgnoreCase(boardType)
                    && (best == null || compareVersions(str(fw, "version"), str(best, "version")) > 0))
                best = fw;
        return best;
    }

    private String firmwareUrl(JsonObject fw) {
        return baseUrl() + "firmware/" + str(fw, "boardtype") + "/" + str(fw, "version");
    }

    /** Sends a held firmware file; a download for an update marks that update as done. */
    private void firmware(HttpExchange ex, String name, String updationId) throws IOException {
        for (JsonObject fw : list("firmware")) {
            if ((str(fw, "boardtype") + "/" + str(fw, "version")).equals(name) && fw.has("data")) {
                send(ex, 200, "application/octet-stream", Base64.getDecoder().decode(str(fw, "data")));
                if (updationId != null && fwProgress.containsKey(updationId))
                    fwProgress.put(updationId, 100);
                return;
            }
        }
        // a release held without its file: the board's fetch fails and its update ends there (as the board reports it)
        if (updationId != null && fwProgress.containsKey(updationId))
            fwProgress.put(updationId, 100);
        text(ex, 404, "no such firmware: " + name);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? leadingInt(x[i]) : 0, i < y.length ? leadingInt(y[i]) : 0);
            if (d != 0)
                return d;
        }
        return 0;
    }

    private static int leadingInt(String s) {
        Matcher m = Pattern.compile("^\\d+").matcher(s);
        return m.find() ? Integer.parseInt(m.group()) : 0;
    }

    private static long time(JsonObject game) {
        return game.has("timestamp") ? game.get("timestamp").getAsLong() : 0;
    }

    private static boolean isIn(JsonObject game, String playerId) {
        return str(game.getAsJsonObject("p1"), "playerId").equals(playerId)
                || str(game.getAsJsonObject("p2"), "playerId").equals(playerId);
    }

    /** PlayerProto: 1 playerId, 2 userName, 3 displayName, 4 country, 5 photoUrl, 6 regToken (strings), 7 userType (int32), 8 elo (int64). */
    private static byte[] playerProto(JsonObject p) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CodedOutputStream c = CodedOutputStream.newInstance(out);
        String[] names = {"playerId", "userName", "displayName", "country", "photoUrl", "regToken"};
        for (int i = 0; i < names.length; i++)
            if (!str(p, names[i]).isEmpty())
                c.writeString(i + 1, str(p, names[i]));
        if (num(p, "userType", 0) != 0) c.writeInt32(7, num(p, "userType", 0));
        if (num(p, "elo", 0) != 0) c.writeInt64(8, num(p, "elo", 0));
        c.flush();
        return out.toByteArray();
    }

    /**
     * GameProto: 1 gameid, 2 p1, 3 p2 (PlayerProto), 4 gameType, 5 isFavorite (bool, for the asking
     * player's side), 6 isP1White, 7 pgn, 8 posname, 9 postitle, 10 result, 11 subresult, 12 status
     * (int32 but for the strings), 13 timestamp (int64).
     */
    private byte[] gameProto(JsonObject g, String forPlayer) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CodedOutputStream c = CodedOutputStream.newInstance(out);
        boolean isP1 = str(g.getAsJsonObject("p1"), "playerId").equals(forPlayer);
        if (!str(g, "gameid").isEmpty()) c.writeString(1, str(g, "gameid"));
        c.writeBytes(2, ByteString.copyFrom(playerProto(g.getAsJsonObject("p1"))));
        c.writeBytes(3, ByteString.copyFrom(playerProto(g.getAsJsonObject("p2"))));
        c.writeInt32(4, num(g, "gameType", 0));
        c.writeBool(5, favourites.contains(str(g, "gameid") + (isP1 ? ":p1" : ":p2")));
        c.writeInt32(6, num(g, "isP1White", 0));
        String[] names = {"pgn", "posname", "postitle"};
        for (int i = 0; i < names.length; i++)
            if (!str(g, names[i]).isEmpty())
                c.writeString(7 + i, str(g, names[i]));
        c.writeInt32(10, num(g, "result", 0));
        c.writeInt32(11, num(g, "subresult", 0));
        c.writeInt32(12, num(g, "status", 0));
        c.writeInt64(13, time(g));
        c.flush();
        return out.toByteArray();
    }

    /** A message holding only repeated sub-messages in one field (PlayerListProto, AnalysisList). */
    private static byte[] message(int field, List<byte[]> items) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CodedOutputStream c = CodedOutputStream.newInstance(out);
        for (byte[] item : items)
            c.writeBytes(field, ByteString.copyFrom(item));
        c.flush();
        return out.toByteArray();
    }

    /**
     * HeadToHeadStats (all int32): 1 won, 2 lost, 3 draw (the player's results against the
     * opponent in the held games), 4 userRating, 5 oppoRating, 6 userRatingIfWin,
     * 7 userRatingIfLost, 8 userRatingIfDraw, 9 oppoRatingIfWin, 10 oppoRatingIfLost,
     * 11 oppoRatingIfDraw (Elo, K = 32; "IfWin" means if the user wins).
     */
    private byte[] headToHead(String user, String opp) throws IOException {
        int[] r = results(user, opp);
        int won = r[0], lost = r[1], draw = r[2];
        int ru = num(player(user), "elo", START_ELO), ro = num(player(opp), "elo", START_ELO);
        double eu = 1 / (1 + Math.pow(10, (ro - ru) / 400.0));
        int[] v = {won, lost, draw, ru, ro,
                ru + (int) Math.round(32 * (1 - eu)), ru + (int) Math.round(32 * (0 - eu)), ru + (int) Math.round(32 * (0.5 - eu)),
                ro + (int) Math.round(32 * (eu - 1)), ro + (int) Math.round(32 * eu), ro + (int) Math.round(32 * (eu - 0.5))};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CodedOutputStream c = CodedOutputStream.newInstance(out);
        for (int i = 0; i < v.length; i++)
            c.writeInt32(i + 1, v[i]);
        c.flush();
        return out.toByteArray();
    }

    /** The user's won, lost and drawn held games (against opp, or anyone when opp is null). */
    private int[] results(String user, String opp) {
        int[] r = new int[3];
        for (JsonObject g : list("game")) {
            int result = num(g, "result", 3);
            if (!isIn(g, user) || result > 2 || opp != null && (!isIn(g, opp) || user.equals(opp)))
                continue;
            boolean userWhite = str(g.getAsJsonObject("p1"), "playerId").equals(user) == (num(g, "isP1White", 0) == 1);
            r[result == 1 ? 2 : (result == 0) == userWhite ? 0 : 1]++;
        }
        return r;
    }

    // ---- OpenAI chat completions ----

    private static final Pattern SAN = Pattern.compile("\\b(O-O(?:-O)?|[KQRBN]?[a-h]?[1-8]?x?[a-h][1-8](?:=[QRBN])?[+#]?)");

    /** Answers with a short reply made from the last user message: the moves it holds, or its opening words. */
    private void openAi(HttpExchange ex, String path) throws IOException {
        if (!path.endsWith("/chat/completions")) {
            json(ex, 404, obj("error", obj("message", "Unknown path " + path)));
            return;
        }
        // Any non-empty bearer token passes this check in this stub; the OpenAI API answers 401
        // for a key it does not recognise.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.replaceFirst("^Bearer", "").trim().isEmpty()) {
            json(ex, 401, obj("error", obj("message", "No API key provided.", "type", "invalid_request_error")));
            return;
        }
        // The request's "model" is never checked here, so a request without one still gets a
        // reply; the OpenAI API refuses such a request with 400.
        JsonObject req = jsonBody(ex);
        String content = "";
        // Only the last message with role "user" is read, and a content given as an array of parts
        // is taken as its JSON text; the OpenAI API reads the whole conversation.
        for (JsonElement m : req.has("messages") ? req.getAsJsonArray("messages") : new JsonArray())
            if ("user".equals(str(m.getAsJsonObject(), "role")))
                content = str(m.getAsJsonObject(), "content");
        if (content.isEmpty()) {
            json(ex, 400, obj("error", obj("message", "messages must hold a user message", "type", "invalid_request_error")));
            return;
        }
        // The reply is built from the text, not produced by a model as the OpenAI API does. Each
        // token that looks like a SAN move counts as one half-move. For "1. e4 e5 2. Nf3" the
        // matches are e4, e5 and Nf3, so the reply is "3 half-moves read; the game ends with Nf3."
        // Move numbers such as "1." never match.
        Matcher m = SAN.matcher(content);
        int moves = 0;
        String last = null;
        while (m.find()) {
            moves++;
            last = m.group(1);
        }
        String[] words = content.trim().split("\\s+");
        String reply = moves > 0
                ? String.format(Locale.ROOT, "%d half-moves read; the game ends with %s.%s", moves, last,
                content.contains("White") ? " You had White." : content.contains("Black") ? " You had Black." : "")
                : "About \"" + String.join(" ", java.util.Arrays.copyOf(words, Math.min(8, words.length))) + "\": "
                + words.length + " words, no moves found.";
        JsonArray choices = new JsonArray();
        choices.add(obj("index", 0, "message", obj("role", "assistant", "content", reply), "finish_reason", "stop"));
        int id;
        synchronized (held) {
            id = ++counter;
        }
        // This stub's reply has no "usage" object with token counts, which the OpenAI API
        // includes. "model" here repeats the request's value, where the OpenAI API names the model
        // that answered.
        json(ex, 200, obj("id", "chatcmpl-" + id, "object", "chat.completion",
                "created", System.currentTimeMillis() / 1000, "model", str(req, "model"), "choices", choices));
    }
}
