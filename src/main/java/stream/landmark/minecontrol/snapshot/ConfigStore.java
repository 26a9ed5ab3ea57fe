/*
 * One poller thread at a time carries a link. startLink cancels any earlier one, and the running
 * thread keeps polling only while the static poller field still points at it. So cancelLink or a
 * newer startLink retires it by swapping that field and interrupting it. The state and approval
 * URL are volatile statics that the UI reads through the getters. On success the token and
 * linkedOnce flag are saved before onLinked runs, on the poller thread itself.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.Blaze3D;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stream.landmark.minecontrol.MineControl;

/**
 * Links this install to an account: the bridge hands out a code and an approval page, the page
 * opens in the browser, and the code is polled until the bridge answers with a token, which is
 * saved in the config.
 */
public final class ConfigStore {
    /**
     * IDLE means no link is running, or the last one succeeded or was cancelled. WAITING means a
     * poller is running. FAILED means the last poller gave up or hit an error.
     */
    public enum LinkState { IDLE, WAITING, FAILED }

    private static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static volatile LinkState state = LinkState.IDLE;
    private static volatile String linkUrl;
    private static volatile Thread poller;

    private ConfigStore() {}

    public static LinkState getLinkState() { return state; }

    public static String getLinkUrl() { return linkUrl; }

    /** Starts a new link (dropping one already running); onLinked runs once the token is saved. */
    public static synchronized void startLink(ModConfig config, Runnable onLinked) {
        cancelLink();
        state = LinkState.WAITING;
        Thread t = new Thread(() -> runLink(config, onLinked), "minecontrol-link");
        t.setDaemon(true);
        poller = t;
        t.start();
    }

    private static void runLink(ModConfig config, Runnable onLinked) {
        Thread self = Thread.currentThread();
        try {
            // Trailing slashes are stripped so each path joins with exactly one slash; a base
            // ending in two slashes loses both.
            String base = config.apiBase.trim().replaceAll("/+$", "");
            JsonObject start = send(HttpRequest.newBuilder(URI.create(base + "/link/start"))
                    .POST(HttpRequest.BodyPublishers.ofString("{}")));
            String code = start.get("code").getAsString();
            linkUrl = start.get("url").getAsString();
            openBrowser();
            // With a 2 s sleep per round, the ten-minute deadline allows at most about 300 polls.
            long deadline = System.currentTimeMillis() + 10 * 60_000L;
            while (poller == self && System.currentTimeMillis() < deadline) {
                Thread.sleep(2000);
                JsonObject poll = send(HttpRequest.newBuilder(URI.create(base + "/link/poll?code="
                        + URLEncoder.encode(code, StandardCharsets.UTF_8))).GET());
                JsonElement token = poll.get("token");
                // A blank token counts as not yet approved and polling goes on.
                if (token != null && !token.getAsString().isBlank()) {
                    config.token = token.getAsString();
                    config.linkedOnce = true;
                    config.save();
                    poller = null;
                    linkUrl = null;
                    state = LinkState.IDLE;
                    if (onLinked != null) onLinked.run();
                    return;
                }
                // Any status other than pending (for example expired or denied) ends the loop, and
                // the link is marked FAILED.
                if (poll.has("status") && !"pending".equals(poll.get("status").getAsString())) break;
            }
            // The state is only set while this thread is still the poller, so a cancelled or
            // replaced thread cannot overwrite the state of a newer link.
            if (poller == self) state = LinkState.FAILED;
        } catch (InterruptedException e) {
            // cancelled
        } catch (Exception e) {
            MineControl.LOGGER.warn("link failed: {}", e.toString());
            if (poller == self) state = LinkState.FAILED;
        }
    }

    private static JsonObject send(HttpRequest.Builder req) throws Exception {
        HttpResponse<String> resp = http.send(req.header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15)).build(), HttpResponse.BodyHandlers.ofString());
        // A non-2xx status throws and lands in runLink's general catch, which marks the link
        // FAILED.
        if (resp.statusCode() / 100 != 2) throw new IllegalStateException("HTTP " + resp.statusCode());
        return JsonParser.parseString(resp.body()).getAsJsonObject();
    }

    public static void openBrowser() {
        String url = linkUrl;
        // Does nothing when no link URL is pending, so it is harmless to call after a link ends.
        if (url != null) Blaze3D.openUri(URI.create(url));
    }

    public static synchronized void cancelLink() {
        Thread t = poller;
        poller = null;
        // The interrupt wakes the thread from sleep into the InterruptedException branch, which
        // leaves the state that this method sets untouched.
        if (t != null) t.interrupt();
        linkUrl = null;
        state = LinkState.IDLE;
    }

    /** Forgets the token: the install is unlinked until a new link. */
    public static void clearLink(ModConfig config) {
        cancelLink();
        // An empty token is what is saved; isApiReady is what callers consult afterwards.
        config.token = "";
        config.save();
    }
}
