/*
 * Plays menu card animations from sprite sheets. load registers one cache entry per clip name and
 * starts a background job that reads the JSON sidecar, decodes the JPG into a NativeImage and
 * checks the layout. isAvailable, called when a card is drawn, turns a finished job into a texture
 * and stamps uploadedAt, and fadeAlpha and draw then work out opacity and the current frame from
 * the time since that stamp. The static clips map is the only shared state: only these methods and
 * the task releaseAll queues read or write it, and the background job touches only its own locals
 * and hands back a ClipSheet. Every entry ends with either a texture or the failed flag, and only
 * releaseAll empties the map so names can load again.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Util;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import stream.landmark.minecontrol.MineControl;

/**
 * Sprite-sheet animation for menu cards.
 *
 * <p>Each clip is a JPG sheet of frames tiled left-to-right, top-to-bottom,
 * with a JSON sidecar describing the layout. Sheets are decoded asynchronously,
 * uploaded on the render thread only when first shown, and neighbouring frames
 * are crossfaded on the render clock, so the animation runs at the same speed
 * whatever the framerate.
 */
final class MenuClips {

    private MenuClips() {}

    /**
     * One entry in the clip cache: the async load plus, once it lands, the
     * uploaded {@link DynamicTexture}. {@code texture == null} means the still
     * keeps showing. A {@code failed} entry never retries.
     */
    static final class ClipEntry {
        final String clipName;
        /**
         * Null when load gave up before starting a job, and set back to null by upload once the
         * result is taken, so releaseAll only finds a live future for sheets that were decoded but
         * never uploaded.
         */
        CompletableFuture<ClipSheet> loading;
        DynamicTexture texture;
        boolean failed;

        // Layout and stats, copied from the decoded sheet at upload time.
        int cols;
        int rows;
        int cellWidth;
        int cellHeight;
        int frameCount;
        int imageWidth;
        int imageHeight;
        double fps;
        /** Render-clock ns at upload; drives the fade-in and the frame clock. */
        long uploadedAt;

        ClipEntry(String clipName) {
            this.clipName = clipName;
        }
    }

    /**
     * Result of the background decode: the RGBA sheet plus the checked sidecar values, with cw and
     * ch the cell size in pixels and frames the number of cells in use, which may be fewer than
     * cols * rows.
     */
    record ClipSheet(NativeImage image, int cols, int rows, int cw, int ch, int frames, double fps) {}

    /** Fade-in length of a freshly uploaded clip, in seconds. */
    private static final float clipScale = 0.45f;

    /**
     * Keyed by clip name; holding an entry, even a failed one, is what makes load a no-op for that
     * name until releaseAll clears the map. The background job never reads or writes it.
     */
    private static final Map<String, ClipEntry> clips = new HashMap<>();

    /** {@code MINECONTROL_NOCLIPS=1} renders every card with its still instead. */
    private static final boolean noClips = "1".equals(System.getenv("MINECONTROL_NOCLIPS"));

    /** Prepare the clip sheet for {@code name}. No-op once per name. */
    static void load(Minecraft minecraft, String name) {
        // Null arguments return without caching anything, so a later call with real values still
        // loads.
        if (minecraft == null || name == null) return;
        if (clips.get(name) != null) return;

        // The entry is stored before any check, so noClips, a missing resource or a later failure
        // is remembered and never retried.
        ClipEntry entry = new ClipEntry(name);
        clips.put(name, entry);
        if (noClips) {
            entry.failed = true;
            return;
        }

        ResourceManager resourceManager = minecraft.getResourceManager();
        Identifier sheetId = Identifier.fromNamespaceAndPath("minecontrol", "clips/" + name + ".jpg");
        Identifier metaId = Identifier.fromNamespaceAndPath("minecontrol", "clips/" + name + ".json");
        // Both the sheet and its sidecar must exist; if either is missing the entry fails at once
        // and no background job starts.
        if (resourceManager.getResource(sheetId).isEmpty() || resourceManager.getResource(metaId).isEmpty()) {
            entry.failed = true;
            return;
        }

        // JSON parsing and the STB decode run on the background pool. The GPU
        // upload happens later, on the render thread, when the card is first drawn.
        entry.loading = CompletableFuture.supplyAsync(() -> {
            long started = System.nanoTime();
            // Both streams close when the block exits, whether it succeeds or fails.
            try (InputStream metaIn = resourceManager.open(metaId); InputStream sheetIn = resourceManager.open(sheetId)) {
                JsonObject meta = JsonParser.parseString(
                        new String(metaIn.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                // A missing key makes meta.get return null and the chained getAsInt throw, which
                // reaches the catch below like any other failure.
                int cols = meta.get("cols").getAsInt();
                int rows = meta.get("rows").getAsInt();
                int cellWidth = meta.get("w").getAsInt();
                int cellHeight = meta.get("h").getAsInt();
                int frameCount = meta.get("frames").getAsInt();
                double fps = meta.get("fps").getAsDouble();
                NativeImage image = decodeSheet(sheetIn.readAllBytes());

                // The sidecar must describe the sheet it belongs to.
                if (cols * cellWidth > image.getWidth()
                        || rows * cellHeight > image.getHeight()
                        || frameCount < 1 || frameCount > cols * rows
                        || fps <= 0) {
                    // The decoded image is closed here because nothing else holds it once the
                    // exception is thrown. Example: cols 4 with w 160 needs a sheet at least 640
                    // px wide, and frames must be 1 to 16 for a 4 x 4 grid.
                    image.close();
                    throw new IllegalStateException("clip layout does not match its sheet");
                }
                MineControl.LOGGER.info("menu clip {}: decoded {}x{} sheet, {} frames, in {} ms",
                        pathOf(sheetId), image.getWidth(), image.getHeight(), frameCount,
                        (System.nanoTime() - started) / 1_000_000L);
                return new ClipSheet(image, cols, rows, cellWidth, cellHeight, frameCount, fps);
            } catch (Throwable t) {
                // Any failure, checked or not, is wrapped so the future completes exceptionally;
                // upload sees it later when join throws and marks the entry failed.
                throw new RuntimeException(t);
            }
        }, Util.backgroundExecutor());
    }

    private static String pathOf(Identifier identifier) {
        return identifier.getPath();
    }

    /** Decode a JPG sheet with stb_image into an RGBA {@link NativeImage}. */
    private static NativeImage decodeSheet(byte[] bytes) throws IOException {
        // The encoded bytes are copied into off-heap memory because stb reads from a direct
        // buffer; the finally block frees that copy whether decoding works or not.
        ByteBuffer file = MemoryUtil.memAlloc(bytes.length);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            file.put(bytes).flip();
            IntBuffer x = stack.mallocInt(1);
            IntBuffer y = stack.mallocInt(1);
            IntBuffer channels = stack.mallocInt(1);
            // The last argument 4 asks stb for four channels per pixel, so a JPG without alpha
            // still comes back as RGBA; channels receives the file's own count and is not used
            // further.
            ByteBuffer pixels = STBImage.stbi_load_from_memory(file, x, y, channels, 4);
            if (pixels == null) {
                throw new IOException("Could not decode the sheet: " + STBImage.stbi_failure_reason());
            }
            // The image wraps the stb pixel buffer by its address instead of copying it, so that
            // memory belongs to the NativeImage from here on.
            return new NativeImage(NativeImage.Format.RGBA, x.get(0), y.get(0), true, MemoryUtil.memAddress(pixels));
        } finally {
            MemoryUtil.memFree(file);
        }
    }

    /** Release every texture and finished sheet, scheduled on the render thread. */
    static void releaseAll() {
        Minecraft minecraft = Minecraft.getInstance();
        // The work is queued through minecraft.execute, so releaseAll returns before anything is
        // closed; a failure closing one texture is logged and the loop moves on.
        minecraft.execute(() -> {
            int released = 0;
            for (ClipEntry entry : clips.values()) {
                if (entry.texture != null) {
                    try {
                        entry.texture.close();
                        released++;
                    } catch (Throwable t) {
                        MineControl.LOGGER.warn("menu clip {}: release failed: {}", entry.clipName, t.toString());
                    }
                    // Cleared even when close threw, so the check below and any later pass see no
                    // texture.
                    entry.texture = null;
                }
                // A decode that landed but was never uploaded still owns a
                // CPU NativeImage; close it so it is not stranded until exit.
                if (entry.loading != null && entry.loading.isDone() && !entry.loading.isCompletedExceptionally() && entry.texture == null) {
                    try { entry.loading.join().image().close(); } catch (Throwable ignored) {}
                } else if (entry.loading != null && entry.texture == null) {
                    // A decode still running closes its sheet once it lands, since the entry is gone.
                    entry.loading.thenAccept(sheet -> sheet.image().close());
                }
            }
            // Emptying the map means the next load for any name starts from scratch, including
            // names that had failed.
            clips.clear();
            if (released > 0) {
                MineControl.LOGGER.info("menu clips released ({} textures)", released);
            }
        });
    }

    /**
     * True once the sheet is available to draw, uploading its texture on first
     * call. Always false in {@code noClips} mode, so the still keeps drawing.
     */
    static boolean isAvailable(String name) {
        // While the job is still running, upload changes nothing and this returns false, so the
        // still shows and the check repeats on the next call.
        ClipEntry entry = clips.get(name);
        if (entry == null || entry.failed) return false;
        if (entry.texture == null) upload(entry);
        return entry.texture != null;
    }

    private static void upload(ClipEntry entry) {
        CompletableFuture<ClipSheet> loading = entry.loading;
        // Nothing happens until the future is done; the future is then dropped before join so a
        // second call cannot upload the same sheet again.
        if (loading == null || !loading.isDone()) return;
        entry.loading = null;
        try {
            // join throws for a job that failed, which lands in the catch and marks the entry
            // failed for good.
            ClipSheet sheet = loading.join();
            entry.cols = sheet.cols();
            entry.rows = sheet.rows();
            entry.cellWidth = sheet.cw();
            entry.cellHeight = sheet.ch();
            entry.frameCount = sheet.frames();
            entry.fps = sheet.fps();
            // The image size is kept so blitFrame can turn pixel cells into UV fractions without
            // touching the sheet.
            entry.imageWidth = sheet.image().getWidth();
            entry.imageHeight = sheet.image().getHeight();

            long started = System.nanoTime();
            // The texture is built only after the layout fields are filled, so draw never sees a
            // texture whose entry still has zero columns or frames.
            entry.texture = new DynamicTexture(
                    () -> "minecontrol menu clip " + entry.clipName, sheet.image());
            // uploadedAt is taken after the texture exists, so the fade and the frame clock both
            // start from frame 0 at this moment.
            entry.uploadedAt = System.nanoTime();
            MineControl.LOGGER.info("menu clip {}: uploaded in {} ms",
                    entry.clipName, (entry.uploadedAt - started) / 1_000_000L);
        } catch (Throwable t) {
            // A failure here also keeps the still for good; the entry stays in the map, so load
            // will not retry it.
            entry.failed = true;
            MineControl.LOGGER.warn("menu clip {} unavailable, keeping the still: {}", entry.clipName, t.toString());
        }
    }

    /**
     * Blend-in of a freshly uploaded clip over {@code now} (render clock, ns).
     * 0 until the texture lands, then 0 -> 1 over 0.45 s.
     */
    static float fadeAlpha(String name, long now) {
        ClipEntry entry = clips.get(name);
        if (entry == null || entry.texture == null) {
            return 0f;
        }
        // Example: 225 ms after upload t is 0.5; a now earlier than uploadedAt gives a negative t,
        // which is clamped to 0.
        float t = (now - entry.uploadedAt) / (450_000_000f /* ns */);
        return t >= 1f ? 1f : Math.max(0f, t);
    }

    /**
     * Draw the clip inside {@code (x, y, w, h)}, showing the part of each frame
     * picked by {@code u}, {@code v} and {@code uv}, with a crossfade between its
     * two nearest frames. Frame advance is {@code (now - uploadedAt) * fps}, so
     * speed and loop length are identical whatever the framerate.
     * {@code alphaByte} (0..255) is the opacity of the whole clip.
     */
    static void draw(GuiGraphicsExtractor graphics, String name, int x, int y, int w, int h, float u, float v, float uv, int alphaByte, long now) {
        ClipEntry entry = clips.get(name);
        // Nothing is drawn for an unknown name, a clip that has not uploaded yet, or zero opacity.
        if (entry == null || entry.texture == null || alphaByte <= 0) return;

        // phase counts frames since upload as a real number. Example: fps 12 and 2.55 s elapsed
        // give phase 30.6, so whole is 30 and blend 0.6; with 24 frames current is 30 % 24 = 6 and
        // next is 7.
        double phase = ((now - entry.uploadedAt) * 1e-9) * entry.fps;
        long whole = (long) phase;
        float blend = (float) (phase - whole);
        int current = (int) (whole % entry.frameCount);
        // After the last frame next wraps to 0, so the loop crossfades straight back to the start.
        int next = (current + 1 == entry.frameCount) ? 0 : current + 1;

        GpuTextureView view = entry.texture.getTextureView();
        // Linear filtering with clamp-to-edge; the half-texel inset in blitFrame keeps this filter
        // from sampling the neighbouring cell.
        GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);

        // The current frame is drawn at full clip opacity and the next one on top at blend times
        // that opacity, so the picture shifts smoothly as blend runs from 0 to 1. In the example
        // above, with alphaByte 255, the second layer gets alpha round(0.6 * 255) = 153.
        blitFrame(graphics, view, sampler, entry, current, x, y, w, h, u, v, uv, (alphaByte & 0xFF) << 24 | 0xFFFFFF);
        int nextAlpha = Math.round(blend * alphaByte);
        // Layers with alpha 3 or less are skipped, saving a draw that would barely show at the
        // start of each frame.
        if (nextAlpha > 3) {
            blitFrame(graphics, view, sampler, entry, next, x, y, w, h, u, v, uv, nextAlpha << 24 | 0xFFFFFF);
        }
    }

    /**
     * One frame, cropped in UVs with the classic half-texel inset so linear
     * filtering never bleeds in the next cell.
     */
    private static void blitFrame(GuiGraphicsExtractor graphics, GpuTextureView view, GpuSampler sampler, ClipEntry entry, int frame,
                                  int x, int y, int w, int h, float u, float v, float uSpan, int color) {
        // Frames count across each row first. Example: with 4 columns frame 5 is column 1, row 1;
        // with cells 160 wide on a 640 px sheet u0 is 160.5 / 640 and u1 is 319.5 / 640.
        int col = frame % entry.cols;
        int row = frame / entry.cols;
        float u0 = (col * entry.cellWidth + 0.5f) / entry.imageWidth;
        float u1 = ((col + 1) * entry.cellWidth - 0.5f) / entry.imageWidth;
        float v0 = (row * entry.cellHeight + 0.5f) / entry.imageHeight;
        float v1 = ((row + 1) * entry.cellHeight - 0.5f) / entry.imageHeight;
        float cuSpan = u1 - u0;
        float cvSpan = v1 - v0;
        // u and v place the crop as fractions of the inset cell and uSpan sets its size on both
        // axes, so u 0, v 0, uSpan 1 shows the whole frame and uSpan 0.5 shows the quarter of it
        // nearest that corner.
        graphics.innerBlit(RenderPipelines.GUI_TEXTURED, view, sampler,
                x, y, w, h,
                u0 + cuSpan * u, u0 + cuSpan * (u + uSpan),
                v0 + cvSpan * v, v0 + cvSpan * (v + uSpan),
                color);
    }
}
