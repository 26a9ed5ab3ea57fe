/* Stand-in for the bridge API's server: a plain loopback HTTP server holding what it is sent in memory. */
package bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Serves the bridge paths under a base path (e.g. /bridge): the mod's calls are answered from what
 * they and the operator sent; every request is kept in {@link #received}. Viewer events queued by
 * the operator (stdin lines, or POST {base}/operator/event) reach the SSE stream, which is the base
 * path followed directly by the token, and the /events backfill.
 *
 * Usage: java -cp stubs.jar bridge.BridgeServer [port] [token] [basePath]
 * Operator lines on stdin: "redeem SLUG USER [STREAK]", "chat USER TEXT...", "plan JSON",
 * "redeems JSON-ARRAY", "account JSON", "update JSON", "drop" (ends the open streams).
 */
public class BridgeServer {
    public final String token;
    public final String base;
    private final HttpServer http;
    /** Every request seen, as "METHOD path body". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<OutputStream> streams = new CopyOnWriteArrayList<>();
    /** Operator-given answers; null until given. */
    private final Map<String, JsonElement> given = new HashMap<>();
    private final Map<String, byte[]> reskins = new HashMap<>();
    private final List<JsonObject> plans = new ArrayList<>();
    private JsonObject gameConfig = new JsonObject();
    /** Link codes: code -> approved. */
    private final Map<String, Boolean> links = new HashMap<>();
    /** Snapshot uploads and restore runs, per world. */
    public final Map<String, List<JsonObject>> snapshots = new HashMap<>();
    private final Map<String, JsonObject> restores = new HashMap<>();

    public BridgeServer(int port, String token, String base) throws IOException {
        this.token = token;
        this.base = base;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bridge-standin");
            t.setDaemon(true);
            return t;
        }));
        http.createContext(base, this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public String apiBase() { return "http://127.0.0.1:" + port() + base; }

    public void stop() { http.stop(0); }

    /** Queues a viewer event (gets the next id) and pushes it to open streams. */
    public synchronized JsonObject queueEvent(JsonObject ev) {
        ev.addProperty("id", String.valueOf(events.size() + 1));
        events.add(ev);
        byte[] frame = ("id: " + ev.get("id").getAsString() + "\ndata: " + ev + "\n\n").getBytes(StandardCharsets.UTF_8);
        for (OutputStream out : streams) {
            try { out.write(frame); out.flush(); } catch (IOException e) { streams.remove(out); }
        }
        return ev;
    }

    public JsonObject queueRedeem(String slug, String user, int streak) {
        JsonObject ev = new JsonObject();
        ev.addProperty("type", "redeem");
        ev.addProperty("slug", slug);
        ev.addProperty("user", user);
        ev.addProperty("streak", streak);
        return queueEvent(ev);
    }

    public JsonObject queueChat(String user, String text) {
        JsonObject ev = new JsonObject();
        ev.addProperty("type", "chat");
        ev.addProperty("user", user);
        ev.addProperty("text", text);
        return queueEvent(ev);
    }

    /** Applies one operator line; returns false when it is not understood. */
    public boolean operator(String line) {
        String[] p = line.trim().split("\\s+", 3);
        switch (p[0]) {
            case "redeem" -> {
                if (p.length < 3) return false;
                String[] rest = p[2].split("\\s+");
                queueRedeem(p[1], rest[0], rest.length > 1 ? Integer.parseInt(rest[1]) : 1);
            }
            case "chat" -> { if (p.length < 3) return false; queueChat(p[1], p[2]); }
            case "plan" -> plans.add(JsonParser.parseString(line.trim().substring(4)).getAsJsonObject());
            case "drop" -> { // the bridge ends every open stream, as a dropped connection does
                for (OutputStream out : streams) try { out.close(); } catch (IOException e) { }
                streams.clear();
            }
            case "redeems", "account", "update" -> given.put(p[0], JsonParser.parseString(line.trim().substring(p[0].length())));
            default -> { return false; }
        }
        return true;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String full = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
        String rest = full.substring(base.length());
        byte[] bodyBytes = ex.getRequestBody().readAllBytes();
        String body = new String(bodyBytes, StandardCharsets.UTF_8);
        received.add(method + " " + rest + (body.isEmpty() ? "" : " " + body));
        System.out.println("[bridge] " + method + " " + rest);
        String path = rest.contains("?") ? rest.substring(0, rest.indexOf('?')) : rest;
        Map<String, String> query = query(rest);

        if (path.startsWith("/operator/")) {
            JsonObject ev = JsonParser.parseString(body).getAsJsonObject();
            switch (path) {
                case "/operator/event" -> reply(ex, 200, queueEvent(ev));
                case "/operator/reskin" -> {
                    reskins.put(ev.get("slug").getAsString(), java.util.Base64.getDecoder().decode(ev.get("png").getAsString()));
                    reply(ex, 200, new JsonObject());
                }
                default -> reply(ex, 404, null);
            }
            return;
        }
        // The SSE stream: the base followed directly by the token (the path prefix is blank).
        if (!path.startsWith("/")) {
            String tok = URLDecoder.decode(path.split("&")[0], StandardCharsets.UTF_8);
            if (!tok.equals(token)) { reply(ex, 401, null); return; }
            stream(ex, rest);
            return;
        }
        // Linking needs no token: start gives a code and the page that approves it; poll hands the token once approved.
        switch (path) {
            case "/link/start" -> {
                JsonObject out = new JsonObject();
                String code = Integer.toString(links.size() + 1000);
                links.put(code, false);
                out.addProperty("code", code);
                out.addProperty("url", apiBase() + "/link/approve?code=" + code);
                reply(ex, 200, out);
                return;
            }
            case "/link/approve", "/link/poll" -> {
                String code = query.get("code");
                if (!links.containsKey(code)) { reply(ex, 404, null); return; }
                if (path.equals("/link/approve")) links.put(code, true);
                JsonObject out = new JsonObject();
                out.addProperty("status", links.get(code) ? "approved" : "pending");
                if (links.get(code)) out.addProperty("token", token);
                reply(ex, 200, out);
                return;
            }
            case "/update" -> {
                if (!given.containsKey("update")) reply(ex, 404, null);
                else reply(ex, 200, given.get("update").getAsJsonObject());
                return;
            }
            default -> { }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!token.equals(auth)) { reply(ex, 401, null); return; }

        JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        JsonObject out = new JsonObject();
        switch (path) {
            case "/ping" -> out.addProperty("ok", true);
            case "/account" -> { if (!given.containsKey("account")) { reply(ex, 404, null); return; } out = given.get("account").getAsJsonObject(); }
            case "/redeems" -> { if (!given.containsKey("redeems")) { reply(ex, 404, null); return; } out.add("redeems", given.get("redeems")); }
            case "/games/config" -> {
                if (method.equals("POST")) gameConfig = in.getAsJsonObject("config");
                out.add("config", gameConfig);
            }
            case "/session/heartbeat", "/clip", "/games/mine-state", "/games/create-redeem-window" -> out.addProperty("ok", true);
            case "/events" -> {
                if (method.equals("POST")) { out.addProperty("ok", true); break; }
                long cursor = parseId(query.get("cursor"));
                int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 200;
                JsonArray arr = new JsonArray();
                synchronized (this) {
                    for (JsonObject ev : events) if (parseId(ev.get("id").getAsString()) > cursor && arr.size() < limit) arr.add(ev);
                }
                out.add("events", arr);
            }
            case "/snapshots" -> snapshots.computeIfAbsent(in.get("world").getAsString(), w -> new ArrayList<>()).add(in);
            case "/snapshots/restore" -> {
                String world = query.get("world");
                if (!snapshots.containsKey(world)) { reply(ex, 404, null); return; }
                out = restores.computeIfAbsent(world, w -> {
                    JsonObject r = new JsonObject();
                    r.addProperty("run_id", java.util.UUID.randomUUID().toString());
                    r.addProperty("done", false);
                    r.addProperty("mode", 0);
                    r.add("zones_done", new JsonArray());
                    r.addProperty("ground_done", false);
                    r.addProperty("ground_rows_done", 0);
                    return r;
                });
            }
            case "/snapshots/restore/ground", "/snapshots/restore/finish" -> {
                JsonObject r = restores.get(in.get("world").getAsString());
                if (r == null) { reply(ex, 404, null); return; }
                if (path.endsWith("finish")) r.addProperty("done", true);
                if (in.has("rows_done")) r.add("ground_rows_done", in.get("rows_done"));
                if (in.has("ground_done")) r.add("ground_done", in.get("ground_done"));
                out.addProperty("ok", true);
            }
            case "/games/create-redeem" -> {
                if (plans.isEmpty()) { reply(ex, 503, null); return; }
                out.add("plan", plans.remove(0));
            }
            default -> {
                if (path.startsWith("/reskins/")) {
                    byte[] png = reskins.get(URLDecoder.decode(path.substring(9), StandardCharsets.UTF_8));
                    if (png == null) { reply(ex, 404, null); return; }
                    ex.sendResponseHeaders(200, png.length);
                    try (OutputStream os = ex.getResponseBody()) { os.write(png); }
                    return;
                } else { reply(ex, 404, null); return; }
            }
        }
        reply(ex, 200, out);
    }

    private void stream(HttpExchange ex, String rest) throws IOException {
        String since = ex.getRequestHeaders().getFirst("Last-Event-ID");
        if (since == null && rest.contains("&since=")) since = rest.substring(rest.indexOf("&since=") + 7);
        ex.getResponseHeaders().add("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        synchronized (this) {
            // A stream opened without a cursor gets the events queued after it opens; with one, the events after it too.
            long after = since == null ? events.size() : parseId(since);
            for (JsonObject ev : events) {
                if (parseId(ev.get("id").getAsString()) > after)
                    out.write(("id: " + ev.get("id").getAsString() + "\ndata: " + ev + "\n\n").getBytes(StandardCharsets.UTF_8));
            }
            out.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            streams.add(out);
        }
    }

    private static long parseId(String id) {
        try { return id == null ? 0 : Long.parseLong(id); } catch (NumberFormatException e) { return 0; }
    }

    private static Map<String, String> query(String rest) {
        Map<String, String> q = new HashMap<>();
        int i = rest.indexOf('?');
        if (i < 0) return q;
        for (String kv : rest.substring(i + 1).split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void reply(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] b = (json == null ? "{}" : json.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String token = args.length > 1 ? args[1] : "dev-token";
        BridgeServer s = new BridgeServer(port, token, args.length > 2 ? args[2] : "/bridge");
        System.out.println("[bridge] listening at " + s.apiBase() + " token " + token);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            if (!s.operator(line)) System.out.println("[bridge] ? " + line);
        }
        // Input closed: keep serving until killed.
        try { Thread.currentThread().join(); } catch (InterruptedException ignored) { }
    }
}
