package stream.landmark.minecontrol.snapshot;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.StringDecoder;

/**
 * AI Distort bridge client.
 *
 * <p>Talks to the distort relay. While a session is armed or live the mod sends captured game
 * frames upstream as JPEG and receives styled frames back, which are drawn as a full-screen
 * feed over the game.
 *
 * <p>Capture runs on the main thread; the JPEG encode and the styled-frame decode run on their
 * own single-thread executors. The WebSocket callbacks share the volatile phase fields with the
 * tick loop.
 */
public final class DistortFeed implements DistortBridge.Listener {

    /** Dynamic feed texture, re-uploaded each time a styled frame lands. */
    public static final Identifier FEED_TEXTURE =
            Identifier.fromNamespaceAndPath("minecontrol", "distort_feed");

    /** Watermark asset, drawn only when the relay says {@code watermark} is on. */
    private static final Identifier WATERMARK_TEXTURE =
            Identifier.fromNamespaceAndPath("minecontrol", "textures/gui/ai_watermark.png");

    /** Width-to-height ratio of the watermark, used to size its on-screen box. */
    private static final float WATERMARK_ASPECT = 8.484694f;

    /** Minimum interval between captures (~15 fps). */
    private static final long FRAME_INTERVAL_MS = 66L;

    /** JPEG quality for the upload; the encode runs on {@link #encodeExecutor}. */
    private static final float JPEG_QUALITY = 0.62f;

    /** Slack added past the session length before the backstop drops a live feed. */
    private static final long LIVE_GRACE_MS = 5_000L;
    /** The overlay stops drawing after this much time without a new frame. */
    private static final long ONE_SECOND_MS = 1_000L;

    /** A pixel whose brightest channel is above this counts as lit. */
    private static final int DARK_PIXEL_LEVEL = 24;
    /** A styled frame with a lit fraction below this counts as black. */
    private static final float BLACK_FRAME_RATIO = 0.03f;
    /** Lit fraction the latest capture frame must show before a black styled reply is dropped,
     *  so a dark scene's genuine black frames still render. */
    private static final float MIN_BRIGHT_RATIO = 0.15f;
    /** How recent that capture reading must be to count. */
    private static final long BRIGHT_HOLD_MS = 1_500L;

    private final DistortBridge relay;
    private final Consumer<String> messageSink;

    enum State { IDLE, CONNECTING, LIVE }

    /** Mutated by the WebSocket client thread, read by the tick thread. */
    private volatile State phase = State.IDLE;
    private volatile boolean linked = false;
    /** Relay asked for frames ({@code want}). */
    private volatile boolean wantFrames = false;
    private volatile String promptId = "";
    private volatile String style = "";
    private volatile String user = "";
    private volatile int seconds = 30;
    private volatile boolean watermarkOn = true;
    private volatile boolean disclosureOn = false;
    /** Wall-clock backstop set from the session seconds plus slack. */
    private volatile long deadlineMs = 0L;

    /** Backlog depth pushed by the relay's {@code queue} frame. */
    private volatile int pendingCount = 0;

    /** Hold state last sent upstream; only changes are forwarded. */
    private volatile boolean holding = false;

    /** prompt_id of the session released for rendering. */
    private volatile String livePromptId = "";

    /** prompt_id whose {@code live} frame this client already acted on; a repeat is ignored. */
    private volatile String activePromptId = "";

    /** Last capture submission, for the capture cadence. */
    private volatile long lastCaptureMs = 0L;

    /** Lit fraction of the latest capture frame, read on the decode thread by the black-frame
     *  check (see {@link #MIN_BRIGHT_RATIO}). -1 until the first frame is measured. */
    private volatile float brightRatio = -1f;
    private volatile long brightSampleMs = 0;

    /** One-shot warn flags so a failure mode logs once per session, not once per frame. */
    private final AtomicBoolean blackWarned = new AtomicBoolean(false);
    private final AtomicBoolean captureFailWarned = new AtomicBoolean(false);
    private final AtomicBoolean uploadFailWarned = new AtomicBoolean(false);
    private final AtomicBoolean decodeFailWarned = new AtomicBoolean(false);
    /** One-shot confirmation line when a styled frame is first rendered. */
    private final AtomicBoolean renderLogged = new AtomicBoolean(false);
    /** Count of frames sent to the relay. */
    private volatile long framesSent = 0;

    /** At most one capture screenshot in flight. */
    private final AtomicBoolean capturing = new AtomicBoolean(false);
    /** At most one decode in flight; a frame arriving while busy is dropped, not queued. */
    private final AtomicBoolean decoding = new AtomicBoolean(false);
    /** Newest decoded frame, consumed (uploaded) on the render thread. */
    private final java.util.concurrent.atomic.AtomicReference<NativeImage> pendingFrame =
            new java.util.concurrent.atomic.AtomicReference<>();
    /** Single-thread JPEG encoder: the capture lands on the main thread, only the encode is off it. */
    private final java.util.concurrent.ExecutorService encodeExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> newDaemonThread(r, "minecontrol-distort-enc"));
    /** Single-thread styled-frame decoder, off the socket and render threads. */
    private final java.util.concurrent.ExecutorService decodeExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> newDaemonThread(r, "minecontrol-distort-dec"));

    private static Thread newDaemonThread(final Runnable r, final String name) {
        final Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private DynamicTexture feedTexture;
    private boolean registered = false;
    /** A styled frame has been uploaded into {@link #feedTexture}; the overlay can render. */
    private boolean feedShown = false;
    /** Wall-clock of the most recent upload, so {@link #renderOverlay} stops drawing once the
     *  feed goes stale. */
    private volatile long lastRenderMs = 0L;

    public DistortFeed(final int bridgePort, final Consumer<String> messageSink) {
        this.messageSink = messageSink;
        this.relay = new DistortBridge(bridgePort, this, DistortFeed::isAllowedUrl, "AI Distort bridge");
    }

    /**
     * URL guard handed to the bridge: only https or http to the allowed hosts passes; any other
     * scheme, a missing host or an unparsable URL is rejected.
     */
    static boolean isAllowedUrl(final String url) {
        try {
            final java.net.URI uri = new java.net.URI(url);
            final String scheme = uri.getScheme();
            final String host = uri.getHost();
            if (scheme == null || host == null) return false;
            final String h = host.toLowerCase(java.util.Locale.ROOT);
            return switch (scheme.toLowerCase(java.util.Locale.ROOT)) {
                case "https" -> h.equals(StringDecoder.decode("")) || h.equals(StringDecoder.decode(""));
                case "http" -> h.equals(StringDecoder.decode("")) || h.equals(StringDecoder.decode(""));
                default -> false;
            };
        } catch (final Exception e) {
            return false;
        }
    }

    public void start() { relay.start(); }

    public void stop() {
        relay.stop();
        encodeExecutor.shutdownNow();
        decodeExecutor.shutdownNow();
    }

    /** Drop the live feed and the cooldown pin. */
    public void resetSession() { resetFeed(); }

    /**
     * Whether a session is open (connecting or live) or the relay reports a pending backlog.
     */
    public boolean isActive() {
        return phase != State.IDLE || pendingCount > 0;
    }

    /**
     * Forward the hold state upstream. Only fires on change.
     */
    public void setHolding(final boolean hold) {
        if (hold == holding) return;
        holding = hold;
        relay.sendText("{\"type\":\"hold\",\"value\":" + hold + "}");
    }

    @Override
    public void onOpen() {
        linked = true;
        MineControl.LOGGER.info("AI Distort relay linked");
    }

    @Override
    public void onClose() {
        linked = false;
        wantFrames = false;
        // The relay is gone: drop the live feed and the cooldown pin.
        resetFeed();
    }

    @Override
    public void onText(final String text) {
        try {
            final JsonObject obj = JsonParser.parseString(text).getAsJsonObject();
            final String type = jsonString(obj, "type");

            if ("frames".equals(type)) {
                wantFrames = obj.has("want") && obj.get("want").getAsBoolean();
                return;
            }

            // Backlog depth, clamped so a negative wire value reads as zero.
            if ("queue".equals(type)) {
                pendingCount = obj.has("pending")
                        ? Math.max(0, obj.get("pending").getAsInt()) : 0;
                return;
            }

            // Status text from the relay, shown as a chat line.
            if ("status".equals(type)) {
                final String msg = jsonString(obj, "text");
                if (!msg.isBlank()) messageSink.accept("\u00a77[AI Distort] " + msg);
                return;
            }

            if (!"session".equals(type)) return;

            final String state = jsonString(obj, "state");
            if ("connecting".equals(state) || "live".equals(state)) {
                promptId = jsonString(obj, "prompt_id");
                if (obj.has("style")) style = jsonString(obj, "style");
                if (obj.has("user")) user = jsonString(obj, "user");
                if (obj.has("seconds")) seconds = Math.max(1, obj.get("seconds").getAsInt());
                if (obj.has("watermark")) watermarkOn = obj.get("watermark").getAsBoolean();
                if (obj.has("disclosure")) disclosureOn = obj.get("disclosure").getAsBoolean();
            }

            switch (state == null ? "" : state) {
                case "connecting" -> {
                    phase = State.CONNECTING;
                    wantFrames = true;
                    // Fresh session — re-arm the once-per-session warnings and render confirmation.
                    captureFailWarned.set(false);
                    decodeFailWarned.set(false);
                    renderLogged.set(false);
                    blackWarned.set(false);
                    // The backstop allows a minute beyond the session length for the warmup.
                    deadlineMs = System.currentTimeMillis() + seconds * 1000L + 60_000L;
                }
                case "live" -> {
                    // A repeated `live` for the same session is a no-op.
                    if (promptId.equals(activePromptId)) {
                        break;
                    }
                    activePromptId = promptId;
                    livePromptId = promptId;
                    phase = State.LIVE;
                    wantFrames = true;
                    deadlineMs = System.currentTimeMillis() + seconds * 1000L + LIVE_GRACE_MS;
                    Cooldowns.lastSlug = style;
                    Cooldowns.lastLabel = user;
                    Cooldowns.reset("ai_distort");
                    Cooldowns.startOrExtend("ai_distort", seconds * 1000L);
                    messageSink.accept("\u00a7d" + "AI Distort: "
                            + (style == null || style.isBlank() ? "restyling" : style) + ""
                            + (user == null || user.isBlank() ? "viewer" : user)
                            + ", " + seconds + "");
                }
                case "ended" -> resetFeed();
                case "failed" -> {
                    resetFeed();
                    messageSink.accept("\u00a7c[AI Distort] Couldn't connect to the restyle model. No charge.");
                }
                case "blocked" -> {
                    resetFeed();
                    messageSink.accept("\u00a7c[AI Distort] The restyle model turned down that style. Unused time refunded.");
                }
            }

        } catch (final Exception e) {
            MineControl.LOGGER.debug("distort control parse: {}", e.toString());
        }
    }

    @Override
    public void onBinary(final byte[] data) {
        // At most one decode in flight; a frame arriving mid-decode is dropped.
        if (!decoding.compareAndSet(false, true)) return;

        decodeExecutor.submit(() -> {
            try {
                final BufferedImage bi = ImageIO.read(new ByteArrayInputStream(data));
                if (bi == null) {
                    // ImageIO has no reader for the payload; surface it once instead of silently rendering nothing.
                    throw new IllegalStateException("ImageIO returned null (not a decodable image)");
                }
                final int w = bi.getWidth(), h = bi.getHeight();
                final int[] argb = bi.getRGB(0, 0, w, h, null, 0, w);
                // Drop an almost-black styled frame while the captured world was recently lit, so the
                // last good frame holds; in a dark scene black frames are kept.
                if (measureBrightness(argb) < BLACK_FRAME_RATIO && isRecentlyBright()) {
                    if (blackWarned.compareAndSet(false, true)) {
                        MineControl.LOGGER.info("AI Distort: dropping black styled frames (game shows its own view)");
                    }
                    return;
                }
                final NativeImage img = new NativeImage(NativeImage.Format.RGBA, w, h, false);
                for (int y = 0; y < h; y++) {
                    final int row = y * w;
                    for (int x = 0; x < w; x++) {
                        final int p = argb[row + x];
                        // BufferedImage is ARGB, NativeImage is ABGR — swap the red/blue channels.
                        img.setPixel(x, y, (p & 0xFF00FF00) | ((p & 0xFF) << 16) | ((p >>> 16) & 0xFF));
                    }
                }
                final NativeImage stale = pendingFrame.getAndSet(img);
                if (stale != null) stale.close();
            } catch (final Exception e) {
                // Once per session — a mid-stream bad frame would otherwise spam the log.
                if (decodeFailWarned.compareAndSet(false, true)) {
                    MineControl.LOGGER.warn("AI Distort styled-frame decode failed (nothing will render): ", e);
                    messageSink.accept("\u00a7c[AI Distort] Couldn't decode the styled video. Check latest.log.");
                }
            } finally {
                decoding.set(false);
            }
        });
    }

    private void resetFeed() {
        phase = State.IDLE;
        wantFrames = false;
        activePromptId = "";
        feedShown = false;
        Cooldowns.reset("ai_distort");
        final NativeImage stale = pendingFrame.getAndSet(null);
        if (stale != null) stale.close();
    }

    // ===== Main-thread work ================================================================

    public void tick() {
        final Minecraft mc = Minecraft.getInstance();
        final long now = System.currentTimeMillis();

        if (phase != State.IDLE && deadlineMs > 0 && now > deadlineMs) {
            // Backstop for a frozen relay — drop the feed.
            resetFeed();
        }

        // Capture while a session is armed/live or the relay asks for frames, and only with a
        // connected relay and no capture already in flight.
        if ((phase != State.IDLE || wantFrames) && linked && relay.isConnected() && now - lastCaptureMs >= FRAME_INTERVAL_MS
                && !capturing.get()) {
            lastCaptureMs = now;
            try {
                final var main = mc.gameRenderer.mainRenderTarget();
                // Downscale toward 1280 wide with an integer scale that divides the target evenly.
                int scale = Math.max(1, Math.round(main.width / 1280f));
                while (scale > 1 && (main.width % scale != 0 || main.height % scale != 0)) scale--;
                capturing.set(true);
                // The JPEG encode and the send run on the encoder thread; the image is always closed.
                Screenshot.takeScreenshot(main, scale, shot -> {
                    encodeExecutor.submit(() -> {
                        try {
                            final byte[] jpg = encodeJpeg(shot);
                            if (jpg != null && relay.isConnected()) {
                                relay.sendBinary(jpg);
                                framesSent++;
                            }
                        } finally {
                            shot.close();
                            capturing.set(false);
                        }
                    });
                });
            } catch (final Throwable t) {
                capturing.set(false);
                // Warn once per session, then keep retrying quietly.
                if (captureFailWarned.compareAndSet(false, true)) {
                    MineControl.LOGGER.warn("AI Distort capture failed (frames will not flow): ", t);
                    messageSink.accept("\u00a7c[AI Distort] Frame capture failed. Check latest.log.");
                }
            }
        }

        if (phase != State.LIVE) {
            return;
        }
        final NativeImage frame = pendingFrame.getAndSet(null);
        if (frame == null) return;
        try {
            if (feedTexture == null) {
                feedTexture = new DynamicTexture(() -> "minecontrol distort feed", frame);
            } else {
                // Reuse the texture; copy the pixels when the size matches, otherwise swap the image in.
                final NativeImage existing = feedTexture.getPixels();
                if (existing != null && existing.getWidth() == frame.getWidth()
                        && existing.getHeight() == frame.getHeight()) {
                    existing.copyFrom(frame);
                    frame.close();
                } else {
                    feedTexture.setPixels(frame);
                }
            }
            feedTexture.upload();
            if (!registered) {
                mc.getTextureManager().register(FEED_TEXTURE, feedTexture);
                registered = true;
            }
            feedShown = true;
            lastRenderMs = now;
            // One-shot confirmation that a styled frame reached the texture.
            if (renderLogged.compareAndSet(false, true)) {
                MineControl.LOGGER.info("AI Distort rendering styled feed {}x{}", frame.getWidth(), frame.getHeight());
            }
        } catch (final Throwable t) {
            // The upload can throw; keep the last good frame instead of crashing, and warn once.
            try { frame.close(); } catch (Exception ignored) {}
            if (uploadFailWarned.compareAndSet(false, true)) {
                MineControl.LOGGER.warn("AI Distort styled-frame upload failed: ", t);
            }
        }
    }

    public void renderOverlay(GuiGraphicsExtractor ctx) {
        final Minecraft mc = Minecraft.getInstance();
        if (phase != State.LIVE) return;

        // Draw only while the feed is fresh.
        if (!feedShown) return;
        if (System.currentTimeMillis() - lastRenderMs > ONE_SECOND_MS) return;

        final int sw = ctx.guiWidth(), sh = ctx.guiHeight();
        // Full-screen stretch of the styled frame.
        ctx.blit(FEED_TEXTURE, 0, 0, sw, sh, 0.0f, 1.0f, 0.0f, 1.0f);

        final net.minecraft.client.gui.Font font = mc.font;
        int y = sh - 6;
        if (watermarkOn) {
            final int wmW = Math.max(120, Math.min(240, Math.round(sw * 0.34f)));
            final int wmH = Math.max(10, Math.round(wmW / WATERMARK_ASPECT));
            // Dark backdrop behind the watermark.
            ctx.fill(sw - wmW - 10, sh - wmH - 10, sw - 2, sh - 2, 0x59000000);
            ctx.blit(WATERMARK_TEXTURE, sw - wmW - 6, sh - wmH - 6, sw - 6, sh - 6, 0.0f, 1.0f, 0.0f, 1.0f);
            y = sh - wmH - 12;
        }
        if (disclosureOn) {
            final String txt = "AI-GENERATED";
            final int tw = font.width(txt);
            ctx.fill(sw - tw - 12, y - font.lineHeight - 6, sw - 2, y, 0x99000000);
            ctx.text(font, txt, sw - tw - 8, y - font.lineHeight - 3, 0xFFFFFFFF, false);
        }
    }

    /** Fraction of sampled pixels (every 7th) whose brightest channel is above
     *  {@link #DARK_PIXEL_LEVEL}; -1 for a null or empty array. */
    static float measureBrightness(final int[] argb) {
        if (argb == null || argb.length == 0) return -1f;
        int lit = 0, sampled = 0;
        for (int i = 0; i < argb.length; i += 7, sampled++) {
            final int p = argb[i];
            final int v = Math.max((p >>> 16) & 0xFF, Math.max((p >>> 8) & 0xFF, p & 0xFF));
            if (v > DARK_PIXEL_LEVEL) lit++;
        }
        return sampled == 0 ? -1f : lit / (float) sampled;
    }

    private boolean isRecentlyBright() {
        return brightRatio >= MIN_BRIGHT_RATIO
                && System.currentTimeMillis() - brightSampleMs <= BRIGHT_HOLD_MS;
    }

    /** Encode the capture to JPEG. Runs on {@link #encodeExecutor}; the caller closes the image. */
    private byte[] encodeJpeg(final NativeImage shot) {
        try {
            final int w = shot.getWidth(), h = shot.getHeight();
            final int[] px = shot.getPixelsABGR(); // single bulk read of the pixels
            var bi = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
            final int[] out = new int[px.length];
            for (int i = 0; i < px.length; i++) {
                final int p = px[i]; // ABGR
                out[i] = ((p & 0xFF) << 16) | (p & 0xFF00) | ((p >>> 16) & 0xFF);
            }
            // Record the capture's brightness for the black-frame check on the decode thread.
            brightRatio = measureBrightness(out);
            brightSampleMs = System.currentTimeMillis();
            bi.setRGB(0, 0, w, h, out, 0, w);

            // Frames wider than 1400 are scaled down to 1280 wide.
            if (w > 1400) {
                final int nw = 1280, nh = Math.max(2, Math.round(h * (1280f / w)));
                final var sc = new java.awt.image.BufferedImage(nw, nh, java.awt.image.BufferedImage.TYPE_INT_RGB);
                final java.awt.Graphics2D g = sc.createGraphics();
                g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                        java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(bi, 0, 0, nw, nh, null);
                g.dispose();
                bi = sc;
            }
            final var writers = ImageIO.getImageWritersByFormatName("jpg");
            final var writer = writers.next();
            final var param = writer.getDefaultWriteParam();
            param.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(JPEG_QUALITY);
            final var out2 = new ByteArrayOutputStream(96 * 1024);
            try (final var ios = new javax.imageio.stream.MemoryCacheImageOutputStream(out2)) {
                writer.setOutput(ios);
                writer.write(null, new javax.imageio.IIOImage(bi, null, null), param);
            } finally {
                writer.dispose();
            }
            return out2.toByteArray();
        } catch (final Exception e) {
            MineControl.LOGGER.debug("distort encode: {}", e.toString());
            return null;
        }
    }

    private static String jsonString(final JsonObject obj, final String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() && obj.get(key).isJsonPrimitive() ? obj.get(key).getAsString() : "";
    }
}
