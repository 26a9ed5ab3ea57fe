package stream.landmark.minecontrol.snapshot;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.StringDecoder;

/**
 * HTTP client for the bridge API: authenticated JSON requests plus an SSE
 * listener with reconnect and missed-event backfill.
 */
public class ApiClient {
    private final ModConfig settings;
    private final HttpClient httpClient;
    private final Gson gson = new Gson();
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile Thread sseThread;
    private volatile String lastEventId = null;
    private volatile boolean connected = false;
    private volatile Runnable onUnauthorized;
    // Throttle for re-auth checks so a stream of 401s doesn't reload the token in a tight loop.
    private volatile long lastAuthCheckMillis = 0L;

    // De-dupe across the SSE stream and the backfill: both can deliver the
    // same event. Track delivered ids and only dispatch each event once.
    // Capped so it can't grow unbounded.
    private static final int MAX_SEEN_IDS = 512;
    private final LinkedHashMap<String, Boolean> seenIds =
            new LinkedHashMap<String, Boolean>(MAX_SEEN_IDS + 1, 0.75f, false) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    return size() > MAX_SEEN_IDS;
                }
            };

    /** @return true if this id was NOT seen before (caller should dispatch). */
    private synchronized boolean markSeen(String id) {
        return seenIds.put(id, Boolean.TRUE) == null;
    }

    // ── Resume / missed-event handling ───────────────────────────────────────
    /** Cap backfill to this many pages per reconnect. */
    private static final int MAX_BACKFILL_PAGES = 10;
    /** Backfill page size; a full page means more events may remain. */
    private static final int EVENTS_PAGE_SIZE = 200;
    public static volatile ApiClient instance;

    public void setOnUnauthorized(Runnable cb) { this.onUnauthorized = cb; }

    /** Called on auth failures. If a new token was loaded, returns true so
     *  the caller retries. Throttled to one check every 3 seconds. */
    private boolean tryReauth() {
        long now = System.currentTimeMillis();
        if (now - lastAuthCheckMillis < 3000) return false;
        lastAuthCheckMillis = now;
        boolean changed = settings.reloadToken();
        if (changed) MineControl.LOGGER.info(StringDecoder.decode(""));
        return changed;
    }

    public boolean isConnected() { return connected; }

    public ApiClient(ModConfig settings) {
        this.settings = settings;
        ApiClient.instance = this;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    private String getBaseUrl() {
        String base = settings.apiBase.trim();
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    private String buildUrl(String path) {
        return getBaseUrl() + StringDecoder.decode("") + path;
    }

    private HttpRequest.Builder authedRequest(String url) {
        if (settings.token == null || settings.token.isBlank())
            throw new IllegalStateException("not linked");
        return HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", StringDecoder.decode("") + settings.token)
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15));
    }

    /** GET {apiBase}/ping — checks that this install can authenticate. */
    public JsonObject ping() {
        return getJson(buildUrl("/ping"));
    }

    /** GET {apiBase}/account. */
    public JsonObject fetchAccount() { return getJson(buildUrl("/account")); }

    /** Redeem list for this account. Null means the request did not return a
     *  redeem response; a missing or malformed list reads as empty. */
    public JsonArray fetchRedeems() {
        JsonObject response = fetchRedeemsObject();
        if (response == null) return null;
        JsonElement redeems = response.get("redeems");
        return redeems != null && redeems.isJsonArray()
                ? redeems.getAsJsonArray() : new JsonArray();
    }

    /** Fetch the redeem list and coerce a failed request to an explicit
     *  empty one. */
    public JsonArray fetchRedeemsOrEmpty() {
        JsonArray redeems = fetchRedeems();
        return redeems == null ? new JsonArray() : redeems;
    }

    /** Raw redeem response for the Minecraft surface. */
    public JsonObject fetchRedeemsObject() {
        return getJson(buildUrl("/redeems?surface=" + encode("game:minecraft")));
    }

    /** GET {apiBase}/games/config — cloud game config, or null on failure. */
    public JsonObject fetchGameConfig() {
        return getJson(buildUrl("/games/config"));
    }

    /** POST {apiBase}/games/config — store the game config. */
    public JsonObject pushGameConfig(JsonObject config) {
        JsonObject body = new JsonObject();
        body.add("config", config != null ? config : new JsonObject());
        return postJsonLogged(buildUrl("/games/config"), body);
    }

    public JsonObject sendHeartbeat(String status, Map<String, Object> stats) {
        JsonObject body = new JsonObject();
        body.addProperty("game_slug", "minecraft");
        body.addProperty("action", status);
        // Running mod version on every beat.
        body.addProperty("mod_version", ModConfig.getRunningVersion());
        // AI availability is only reported when the AI component is present.
        if (AiService.enabled) {
            body.addProperty("ai_installed", AiService.hasModel() && AiService.isRunning());
        }
        body.addProperty("ai_free", BotController.isStopped());
        // Current game mode; key omitted while unknown.
        String mode = this.gameMode;
        if (mode != null) body.addProperty("game_mode", mode);
        body.add("ai_health", StubBuild.statusInfo());
        if (stats != null && !stats.isEmpty()) body.add("stats", gson.toJsonTree(stats));
        return postJsonLogged(buildUrl("/session/heartbeat"), body);
    }

    /** POST {apiBase}/games/robot-voice. */
    public JsonObject postRobotVoice(JsonObject body) {
        return postJsonLogged(buildUrl("/games/robot-voice"), body);
    }

    /** Fire a redeem by slug. */
    public JsonObject fireRedeem(String slug, String user, String text) {
        JsonObject body = new JsonObject();
        if (user != null) body.addProperty("user", user);
        if (text != null) body.addProperty("text", text);
        return postJsonLogged(buildUrl("/redeems/" + encode(slug) + "/fire"), body);
    }

    /** Fire a test redemption in the streamer's name; never throws. */
    public JsonObject fireTestRedeem(String slug, String text) {
        JsonObject body = new JsonObject();
        String streamer = null;
        try {
            streamer = Minecraft.getInstance().getUser().getName();
        } catch (Throwable ignored) { /* not in a session — default below */ }
        body.addProperty("user", (streamer != null && !streamer.isBlank() ? streamer : "Streamer") + " (test)");
        if (text != null && !text.isBlank()) body.addProperty("text", text);
        // test: true marks it as a preview.
        JsonObject payload = new JsonObject();
        payload.addProperty("test", true);
        body.add("payload", payload);
        return postJson(buildUrl("/redeems/" + encode(slug) + "/fire"), body);
    }

    /** POST a JSON body and return the parsed response object, or null on any
     *  failure. */
    private JsonObject postJson(String url, JsonObject body) {
        try {
            HttpResponse<String> resp = httpClient.send(
                    authedRequest(url).POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body))).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Stale/revoked token: raise the relink prompt unless a new token was found.
            if (resp.statusCode() == 401 && !tryReauth() && onUnauthorized != null) {
                onUnauthorized.run();
            }
            JsonElement parsed = JsonParser.parseString(resp.body());
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (Exception e) {
            MineControl.LOGGER.debug("POST {} failed: {}", url, e.toString());
            return null;
        }
    }

    /** Simulate a viewer redeem: POST /redeems/simulate. Null on any failure. */
    public JsonObject simulateRedeem(String platform, double amount, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("game_slug", "minecraft");
        body.addProperty("platform", platform);
        body.addProperty("amount", amount);
        if (message != null && !message.isBlank()) body.addProperty("message", message);
        return postJsonLogged(buildUrl("/redeems/simulate"), body);
    }

    /** Fetch the reskin image bytes for {@code slug}, or {@code null} when
     *  there is none or the request fails. */
    public byte[] fetchReskin(String slug) {
        try {
            HttpResponse<byte[]> resp = httpClient.send(
                    authedRequest(buildUrl("/reskins/" + encode(slug))).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            if (resp.statusCode() / 100 != 2) return null; // no image yet → skip
            byte[] body = resp.body();
            return (body == null || body.length == 0) ? null : body;
        } catch (Exception e) {
            return null; // no image / network → skip the reskin
        }
    }

    /** Custom redeem: POST /games/create-redeem {prompt, price_cents}.
     *  Returns the "plan" object of the response, or null on any failure. */
    public JsonObject createRedeem(String prompt, int priceCents) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("prompt", prompt);
            body.addProperty("price_cents", priceCents);
            // Longer timeout than the 15s default: the bridge designs the redeem before answering.
            HttpRequest req = HttpRequest.newBuilder(URI.create(buildUrl("/games/create-redeem")))
                    .header("Authorization", StringDecoder.decode("") + settings.token)
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(200))
                    .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body))).build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() / 100 != 2) {
                if (resp.statusCode() == 401 || resp.statusCode() == 403) tryReauth();
                String bodyText = resp.body() == null ? "" : resp.body();
                MineControl.LOGGER.warn("create-redeem -> {} {}", resp.statusCode(),
                        bodyText.substring(0, Math.min(200, bodyText.length())));
                return null;
            }
            JsonElement parsed = JsonParser.parseString(resp.body());
            if (!parsed.isJsonObject()) return null;
            JsonObject out = parsed.getAsJsonObject();
            return out.has("plan") && out.get("plan").isJsonObject()
                    ? out.getAsJsonObject("plan") : null;
        } catch (Exception e) {
            MineControl.LOGGER.warn("create-redeem failed: {}", e.toString());
            return null;
        }
    }

    /** Open or close the create-redeem window; "off" sends no duration. */
    public JsonObject setRedeemWindow(String action, int seconds) {
        JsonObject body = new JsonObject();
        body.addProperty("action", action);
        if (!"off".equals(action)) body.addProperty("seconds", seconds);
        return postJsonLogged(buildUrl("/games/create-redeem-window"), body);
    }

    public void sendEvent(String action, JsonObject payload) {
        if (!settings.isApiReady()) return;
        JsonObject body = new JsonObject();
        body.addProperty("game_slug", "minecraft");
        body.addProperty("action", action);
        if (payload != null) body.add("payload", payload);

        try {
            httpClient.sendAsync(authedRequest(buildUrl("/events"))
                            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                            .build(),
                    HttpResponse.BodyHandlers.discarding());
        } catch (Exception ignored) {
            // fire-and-forget
        }
    }

    public void sendClip(String redeemSlug, String viewer) {
        JsonObject body = new JsonObject();
        body.addProperty("redeem_slug", redeemSlug == null ? "" : redeemSlug);
        if (viewer != null && !viewer.isBlank()) body.addProperty("viewer", viewer);
        body.addProperty("source", "auto_redeem");
        try {
            httpClient.sendAsync(authedRequest(buildUrl("/clip"))
                            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                            .build(),
                    HttpResponse.BodyHandlers.discarding());
        } catch (Exception ignored) {
            // fire-and-forget
        }
    }

    /** POST /games/mine-state — publish in-world state to the bridge. */
    public void sendMineState(JsonObject state) {
        if (state == null) return;
        try {
            httpClient.sendAsync(authedRequest(buildUrl("/games/mine-state"))
                            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(state)))
                            .build(),
                    HttpResponse.BodyHandlers.discarding());
        } catch (Exception ignored) {
            // fire-and-forget
        }
    }

    /** Current game mode reported with each heartbeat; null when unknown. */
    public volatile String gameMode;

    /** Start the SSE listener in its own daemon thread. */
    public void start(Consumer<ChatEvent> onEvent) {
        if (running.getAndSet(true)) return;
        sseThread = new Thread(() -> runSseLoop(onEvent), "minecontrol-sse");
        sseThread.setDaemon(true);
        sseThread.start();
    }

    public void stop() {
        running.set(false);
        connected = false;
        Thread t = sseThread;
        if (t != null) t.interrupt();
    }

    // ── SSE loop with reconnect + missed-event backfill ───────────────────────
    private void runSseLoop(Consumer<ChatEvent> onEvent) {
        long backoff = 1000;
        while (running.get()) {
            try {
                // Catch up over plain HTTP on events missed while disconnected.
                if (lastEventId != null) backfill(onEvent);
                // Snapshot the cursor used for both the URL and Last-Event-ID.
                String since = lastEventId;
                String suffix = since != null
                        ? "&since=" + encode(since)
                        : "";
                HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(
                                buildUrl(StringDecoder.decode("")
                                        + encode(settings.token) + suffix)))
                        .header("Accept", "text/event-stream")
                        .timeout(Duration.ofMinutes(35));
                if (since != null) rb.header("Last-Event-ID", since);
                HttpRequest req = rb.GET().build();
                HttpResponse<InputStream> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofInputStream());

                if (resp.statusCode() != 200) {
                    connected = false;
                    MineControl.LOGGER.warn("SSE /stream returned {}", resp.statusCode());
                    if (resp.statusCode() == 401 || resp.statusCode() == 403) {
                        // Retry soon if a new token was loaded; otherwise raise
                        // the relink prompt on 401.
                        if (tryReauth()) {
                            backoff = 1000;
                            sleep(backoff);
                            continue;
                        }
                        Runnable cb = this.onUnauthorized;
                        if (cb != null && resp.statusCode() == 401) cb.run();
                    }
                    sleep(backoff);
                    backoff = Math.min(backoff * 2, 30000);
                    continue;
                }

                backoff = 1000;
                connected = true;
                readSseStream(resp.body(), onEvent);
                // Stream ended; mark disconnected and loop to reconnect.
                connected = false;
            } catch (Exception e) {
                connected = false;
                if (!running.get()) break;
                MineControl.LOGGER.warn("SSE loop error: {}", e.toString());
                sleep(backoff);
                backoff = Math.min(backoff * 2, 30000);
            }
        }
    }

    // Parse the SSE stream: "data:" lines accumulate until a blank line ends the frame.
    private void readSseStream(InputStream body, Consumer<ChatEvent> onEvent) throws Exception {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(body, StandardCharsets.UTF_8))) {
            StringBuilder dataBuf = new StringBuilder();
            String line;
            while (running.get() && (line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    // Blank line ends an event frame; flush accumulated data.
                    if (dataBuf.length() > 0) {
                        dispatchEvent(dataBuf.toString(), onEvent);
                        dataBuf.setLength(0);
                    }
                    continue;
                }
                if (line.startsWith(":")) {
                    // Comment / keepalive; ignore.
                    continue;
                }
                if (line.startsWith("data:")) {
                    dataBuf.append(line.substring(5).trim());
                }
                if (line.startsWith("")) {
                    // Advance the stream cursor from this line.
                    updateLastEventId(line.substring(3).trim());
                }
            }
        }
    }

    private void dispatchEvent(String json, Consumer<ChatEvent> onEvent) {
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (parsed.isJsonObject()) {
                ChatEvent ev = ChatEvent.fromJson(parsed.getAsJsonObject());
                // Id de-dupe first so a replayed event is not dispatched twice.
                if (ev.id != null) {
                    updateLastEventId(ev.id);
                    if (!markSeen(ev.id)) return;
                }
                onEvent.accept(ev);
            }
        } catch (Exception e) {
            MineControl.LOGGER.debug(StringDecoder.decode(""), json);
        }
    }

    /** Fetches events missed while disconnected, page by page from the
     *  current cursor, and dispatches them through the same pipeline. Stops
     *  on failure, a short page, a cursor that didn't advance, or after
     *  {@link #MAX_BACKFILL_PAGES} pages. */
    private void backfill(Consumer<ChatEvent> onEvent) {
        try {
            int pages = 0;
            while (pages < MAX_BACKFILL_PAGES) {
                String cursor = lastEventId;
                JsonObject resp = getJson(buildUrl("/events?limit=" + EVENTS_PAGE_SIZE
                        + "&cursor=" + encode(cursor)));
                if (resp == null) return;
                JsonElement arrEl = resp.get("events");
                if (arrEl == null || !arrEl.isJsonArray()) return;
                JsonArray arr = arrEl.getAsJsonArray();
                for (JsonElement el : arr) {
                    if (el.isJsonObject()) {
                        ChatEvent ev = ChatEvent.fromJson(el.getAsJsonObject());
                        if (ev.id != null) {
                            updateLastEventId(ev.id);
                            if (!markSeen(ev.id)) continue;
                        }
                        onEvent.accept(ev);
                    }
                }
                if (arr.size() < EVENTS_PAGE_SIZE) return;
                String newId = lastEventId;
                if (newId == null || newId.equals(cursor)) return;
                pages++;
            }
        } catch (Exception e) {
            MineControl.LOGGER.debug("backfill failed: {}", e.toString());
        }
    }

    private JsonObject getJson(String url) {
        try {
            HttpResponse<String> resp = httpClient.send(
                    authedRequest(url).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() / 100 != 2) {
                MineControl.LOGGER.debug("GET {} -> {}", url, resp.statusCode());
                if (resp.statusCode() == 401 || resp.statusCode() == 403) {
                    if (!tryReauth() && resp.statusCode() == 401 && onUnauthorized != null) {
                        onUnauthorized.run();
                    }
                }
                return null;
            }
            JsonElement parsed = JsonParser.parseString(resp.body());
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (Exception e) {
            MineControl.LOGGER.debug("GET {} failed: {}", url, e.toString());
            return null;
        }
    }

    /** POST a JSON body and return the parsed response object, or null on any
     *  failure (never throws). Non-2xx responses are logged. */
    private JsonObject postJsonLogged(String url, JsonObject body) {
        try {
            HttpResponse<String> resp = httpClient.send(
                    authedRequest(url).POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body))).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() / 100 != 2) {
                MineControl.LOGGER.debug("POST {} -> {} {}", url, resp.statusCode(), resp.body());
                if (resp.statusCode() == 401 || resp.statusCode() == 403) {
                    if (!tryReauth() && resp.statusCode() == 401 && onUnauthorized != null) {
                        onUnauthorized.run();
                    }
                }
                return null;
            }
            JsonElement parsed = JsonParser.parseString(resp.body());
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (Exception e) {
            MineControl.LOGGER.debug("POST {} failed: {}", url, e.toString());
            return null;
        }
    }

    /** Remember the newest numeric event id. Non-numeric ids are ignored, and
     *  an id not greater than the current one does not move the cursor back;
     *  ids too large to compare as longs are accepted. */
    private void updateLastEventId(String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c < '0' || c > '9') return;
        }
        String currentRaw = lastEventId;
        if (currentRaw != null) {
            try {
                if (Long.parseLong(raw) <= Long.parseLong(currentRaw)) return;
            } catch (NumberFormatException overflow) {
                // not comparable as longs; take the new id
            }
        }
        lastEventId = raw;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    /** Builds the stats map sent with a heartbeat. */
    public static Map<String, Object> buildStats(long blocksBroken,
                                                  long score,
                                                  int wins,
                                                  long blocksTotal) {
        Map<String, Object> m = new HashMap<>();
        m.put("blocks_broken", blocksBroken);
        m.put("score", score);
        m.put("wins", wins);
        m.put("blocks_total", blocksTotal);
        return m;
    }
}
