/*
 * Turns the game view into a short text description on a timer. captureAndDescribe, when
 * BotController is in AI mode, StubBuild is available and no job is running, grabs the main
 * framebuffer at a reduced scale and hands the image to a single daemon worker. The worker encodes
 * it as JPEG, passes it with PROMPT to StubBuild.decode, and trims the answer to one sentence
 * stored in description and describedAt. The busy flag keeps at most one capture in flight and is
 * cleared on every way out, and recentDescription lets readers drop answers older than six
 * seconds.
 */
package stream.landmark.minecontrol.snapshot;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

import stream.landmark.minecontrol.MineControl;

public final class RobotEyes {
    private RobotEyes() {}

    /** The latest thing the robot is seeing, trimmed to one short sentence. */
    public static volatile String description = "";
    /** OS time (ms) the description was produced; stale ones are ignored. */
    public static volatile long describedAt = 0L;

    /**
     * Set before a screenshot is requested and cleared in the worker's finally or in the capture
     * catch, so captures never pile up on the worker.
     */
    private static final AtomicBoolean busy = new AtomicBoolean(false);

    // One worker keeps encode + vision off the render/game thread.
    private static final ExecutorService executor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "minecontrol-eyes");
                t.setDaemon(true);
                return t;
            });

    /**
     * Set even when the capture later fails, so failing captures are still tried at most once
     * every 1.5 s.
     */
    private static long lastCaptureAt = 0L;
    /**
     * Only the first capture failure is logged as a warning; later ones are silent.
     */
    private static boolean warned = false;

    /** The latest description, or empty once it is older than six seconds. */
    public static String recentDescription() {
        String d = description;
        if (d == null || d.isEmpty()) return "";
        // Example: an answer produced 6.5 s ago returns empty even though description still holds
        // it.
        return System.currentTimeMillis() - describedAt <= 6000 ? d : "";
    }

    public static void clearDescription() {
        description = "";
        describedAt = 0L;
    }

    // Capture width, JPEG quality and the minimum gap between captures.
    private static final int imageMaxWidth = 448;
    private static final float jpegQuality = 0.80f;
    private static final long captureMinGapMs = 1500;

    private static final String PROMPT =
            "This is what a Minecraft player sees right now. In one short plain "
            + "sentence say what is in front of them: the ground or blocks, trees, "
            + "water, lava, mobs, ore. Ignore menus and numbers. Say only what you can see.";

    /**
     * No-op unless the robot is steering in AI mode: captures the game
     * framebuffer, describes it off-thread with the vision model, and leaves
     * the one-sentence answer for the prompt.
     */
    public static void captureAndDescribe() {
        if (BotController.getMode() != BotController.BotMode.AI) return;
        if (!StubBuild.isAvailable() || busy.get()) return;
        long now = System.currentTimeMillis();
        if (now - lastCaptureAt < captureMinGapMs) return;
        lastCaptureAt = now;

        try {
            RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            int width = main.width;
            int height = main.height;
            // Largest whole downscale factor near width / 448 that divides
            // both dimensions.
            int scale = 1;
            // Example: a 1920 x 1080 target gives wanted 4, which divides both, so the shot is 480
            // x 270; at 1366 x 768 wanted is 3, which does not divide 1366, so the loop settles on
            // 2 for 683 x 384.
            int wanted = Math.max(1, Math.round(width / (float) imageMaxWidth));
            for (int s = wanted; s >= 1; s--) {
                if (width % s == 0 && height % s == 0) { scale = s; break; }
            }

            // busy is set only after every early return, just before the asynchronous screenshot
            // call.
            busy.set(true);
            Screenshot.takeScreenshot(main, scale,
                    image -> executor.submit(() -> {
                        try {
                            byte[] jpeg = encodeJpeg(image);
                            if (jpeg == null) return;
                            String raw = StubBuild.decode(jpeg, PROMPT);
                            if (raw == null) return;
                            // Quotes and line breaks are removed first so the sentence search
                            // below sees a single line.
                            raw = raw.replace("\"", "").replace("\n", " ").trim();
                            // Keep one clean sentence.
                            int end = raw.indexOf(". ");
                            // Example: "A tree. Water nearby." finds ". " at index 6 and keeps "A
                            // tree."; text with no ". " is kept whole, then cut at 160 characters.
                            if (end > 0) raw = raw.substring(0, end + 1);
                            if (raw.length() > 160) raw = raw.substring(0, 160);
                            // An empty answer leaves the previous description in place.
                            if (!raw.isEmpty()) {
                                description = raw;
                                describedAt = System.currentTimeMillis();
                            }
                        } catch (Throwable t) {
                            MineControl.LOGGER.debug("eyes: {}", t.toString());
                        } finally {
                            // Runs on every path, including the early returns above.
                            image.close();
                            busy.set(false);
                        }
                    }));
        } catch (Throwable t) {
            // If the capture call itself throws, no callback will clear busy, so it is cleared
            // here.
            busy.set(false);
            if (!warned) {
                warned = true;
                MineControl.LOGGER.warn("robot vision capture failed: {}", t.toString());
            }
        }
    }

    private static byte[] encodeJpeg(NativeImage image) {
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            // NativeImage pixels are ABGR ints; AWT wants 0xRRGGBB ints.
            int[] abgr = image.getPixelsABGR();
            int[] rgb = new int[abgr.length];
            for (int i = 0; i < abgr.length; i++) {
                int p = abgr[i];
                // Example: ABGR 0xFF112233 has red 0x33, green 0x22 and blue 0x11 and becomes
                // 0x332211; alpha is dropped.
                rgb[i] = (p & 0xFF) << 16 | (p & 0xFF00) | (p >>> 16) & 0xFF;
            }
            BufferedImage buffered = new BufferedImage(
                    width, height, BufferedImage.TYPE_INT_RGB);
            buffered.setRGB(0, 0, width, height, rgb, 0, width);

            // Shots wider than 640 px are scaled down to 448 px wide.
            if (width > 640) {
                // The height keeps the aspect ratio and is at least 2. Example: 1280 x 720 becomes
                // 448 x 252, while the 480-wide shots from the scale step above pass through
                // unscaled.
                int targetHeight = Math.max(2, Math.round(height * (imageMaxWidth / (float) width)));
                BufferedImage scaled = new BufferedImage(
                        imageMaxWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = scaled.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(buffered, 0, 0, imageMaxWidth, targetHeight, null);
                g.dispose();
                buffered = scaled;
            }

            // next throws if no JPEG writer is registered, and the catch below turns that into
            // null.
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
            ImageWriteParam params = writer.getDefaultWriteParam();
            params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            params.setCompressionQuality(jpegQuality);
            ByteArrayOutputStream out = new ByteArrayOutputStream(49152);
            try (MemoryCacheImageOutputStream stream =
                         new MemoryCacheImageOutputStream(out)) {
                writer.setOutput(stream);
                writer.write(null, new IIOImage(buffered, null, null), params);
            } finally {
                writer.dispose();
            }
            return out.toByteArray();
        } catch (Exception e) {
            // Any encoding failure returns null, and the caller then returns without touching the
            // description.
            return null;
        }
    }
}
