/*
 * Turns submission keys into texture identifiers that the renderer can bind right away, and loads
 * the real images in the background. resolveTexture is the entry point. An unregistered key gets
 * the shared "test" texture and triggers requestReskin. requestReskin reads the disk cache, or
 * downloads through the API client, on a background thread. Downloads are fitted to a square and
 * written back to the cache, and registration is handed to the client thread through
 * Minecraft.execute. Three concurrent key sets hold the shared state: a key is meant to move from
 * pending to either registered or failed. PNG encoding is done by hand with java.util.zip.
 */
package stream.landmark.minecontrol.snapshot;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.client.MineControlClient;

/**
 * Client-side cache and texture registry for submission reskins. Downloaded
 * images are resized to a {@link #TEXTURE_SIZE} square, re-encoded as PNG,
 * cached under config/minecontrol/reskins/, and registered as Minecraft
 * DynamicTextures under {@code minecontrol:reskin/<key>}.
 */
public final class ReskinTextures {

    /** Edge length of every registered reskin texture. */
    public static final int TEXTURE_SIZE = 1024;
    /** Largest accepted source edge; bigger images are rejected. */
    public static final int MAX_DIMENSION = 4096;

    private ReskinTextures() {}

    /**
     * Cache files are named "<safe name>.png" in this directory; readCache and writeCache both
     * pass keys through toSafeName, so both sides must keep that mapping.
     */
    private static final Path reskinDir = FabricLoader.getInstance().getGameDir()
            .resolve("config").resolve("minecontrol").resolve("reskins");

    /** Registry keys whose texture has registered successfully. */
    private static final Set<String> registeredKeys = ConcurrentHashMap.newKeySet();
    /** Registry keys with a load in flight (not yet registered or failed). */
    private static final Set<String> pendingKeys = ConcurrentHashMap.newKeySet();
    /** Registry keys whose load failed; they are not requested again. */
    private static final Set<String> failedKeys = ConcurrentHashMap.newKeySet();

    /**
     * Keys are sanitised first, so keys that differ only in characters outside letters, digits,
     * '.', '_' and '-' share one identifier and one cache file; for example "a b" and "a/b" both
     * become reskin/a_b.
     */
    public static Identifier textureId(String key) {
        return Identifier.fromNamespaceAndPath("minecontrol", "reskin/" + toSafeName(key));
    }

    /**
     * Resolve the texture for a box of the named submission. Keys that are not
     * registered yet render the shared "test" pattern; the real texture is
     * requested from the cache / network and registered asynchronously.
     */
    public static Identifier resolveTexture(String key) {
        // Null and blank keys fall back to the test pattern, so the test pattern itself is loaded
        // through the same path below.
        if (key == null || key.isBlank()) key = "test";
        // The renderer calls this every frame. Once registration lands on the client thread, the
        // next frame switches from the test pattern to the real texture.
        if (registeredKeys.contains(key)) return textureId(key);
        // requestReskin deduplicates through pendingKeys, so calling this every frame starts at
        // most one load per key. Failed keys are skipped and stay on the test pattern for the rest
        // of the session.
        if (!failedKeys.contains(key)) requestReskin(key);
        return textureId("test");
    }

    /**
     * Decode a downloaded image, resize it to {@link #TEXTURE_SIZE} x
     * {@link #TEXTURE_SIZE} and re-encode it as PNG. Throws when the image is
     * unreadable or an edge is empty or larger than {@link #MAX_DIMENSION}.
     */
    public static byte[] fitToTextureSize(byte[] data) throws IOException {
        try (NativeImage source = NativeImage.read(data)) {
            int width = source.getWidth();
            int height = source.getHeight();
            // Either edge alone can reject the image; for example, 5000x300 is rejected.
            if (width > MAX_DIMENSION || height > MAX_DIMENSION || width <= 0 || height <= 0) {
                throw new IOException("image " + width + "x" + height
                        + " outside " + MAX_DIMENSION + "px bound");
            }
            // Each edge goes to TEXTURE_SIZE independently, so the aspect ratio is not kept, and
            // images smaller than 1024 are enlarged by repeating source pixels.
            try (NativeImage fitted = downscale(source, TEXTURE_SIZE, TEXTURE_SIZE)) {
                return encodePng(fitted);
            }
        }
    }

    /** Decode cached image bytes into a DynamicTexture under {@code minecontrol:reskin/<key>}. */
    public static boolean registerTexture(String key, byte[] imageBytes) {
        // Returning early avoids registering a second DynamicTexture under the same id.
        if (registeredKeys.contains(key)) return true;
        try {
            NativeImage image = NativeImage.read(imageBytes);
            // This must run on the client thread; requestReskin reaches it only through
            // Minecraft.execute.
            Minecraft.getInstance().getTextureManager().register(
                    textureId(key), new DynamicTexture(() -> "minecontrol reskin " + key, image));
            // The key is added only after register succeeds, so an exception leaves it
            // unregistered.
            registeredKeys.add(key);
            failedKeys.remove(key);
            return true;
        } catch (Throwable t) {
            MineControl.LOGGER.warn("reskin texture {} register failed: {}", key, t.toString());
            return false;
        }
    }

    /** Fire-and-forget write of downloaded texture bytes into the cache directory. */
    public static void writeCache(String key, byte[] imageBytes) {
        // The write runs on the common pool and the caller does not wait. A failed write only
        // logs, so the image is simply fetched again next time.
        CompletableFuture.runAsync(() -> {
            try {
                Files.createDirectories(reskinDir);
                Files.write(reskinDir.resolve(toSafeName(key) + ".png"), imageBytes);
            } catch (Throwable t) {
                MineControl.LOGGER.warn("reskin texture {} cache write failed: {}", key, t.toString());
            }
        });
    }

    private static void requestReskin(String key) {
        // The test pattern is generated locally instead of being loaded.
        if ("test".equals(key)) {
            // add returns false while an earlier attempt is still queued, which keeps the pattern
            // from being built twice.
            if (pendingKeys.add(key)) {
                try {
                    // The pattern is built synchronously on the calling render path; only
                    // registration is deferred.
                    byte[] pattern = createTestPattern();
                    Minecraft.getInstance().execute(() -> {
                        registerTexture("test", pattern);
                        pendingKeys.remove("test");
                    });
                } catch (Throwable t) {
                    // The key is marked failed so resolveTexture stops requesting a pattern that
                    // could not be built.
                    pendingKeys.remove(key);
                    failedKeys.add(key);
                    MineControl.LOGGER.warn("reskin test pattern failed: {}", t.toString());
                }
            }
            // The test key never touches the cache or the network.
            return;
        }
        // add returns false while the key is in flight, so repeated frames do not start duplicate
        // downloads.
        if (!pendingKeys.add(key)) return; // already in flight
        CompletableFuture.runAsync(() -> {
            try {
                // Cached bytes are registered as they are, without refitting.
                byte[] data = readCache(key);
                if (data == null) {
                    MineControlClient mc = MineControlClient.instance;
                    // Without a client instance or API client, downloaded stays null, and the key
                    // ends up in failedKeys through the exception below.
                    byte[] downloaded = (mc != null && mc.getApiClient() != null)
                            ? mc.getApiClient().fetchReskin(key) : null;
                    // Fit to the texture size before caching/registering.
                    if (downloaded != null) {
                        // Only fitted bytes are written, so cache entries created here are already
                        // TEXTURE_SIZE squares.
                        data = fitToTextureSize(downloaded);
                        writeCache(key, data);
                    }
                }
                // Throwing sends a missing image through the same failure handling as download and
                // decode errors.
                if (data == null) throw new IOException("no image for submission " + key);
                final byte[] finalData = data;
                // If registerTexture returns false, the key is marked failed before it leaves
                // pending, so resolveTexture does not request it again this session.
                Minecraft.getInstance().execute(() -> {
                    if (!registerTexture(key, finalData)) failedKeys.add(key);
                    pendingKeys.remove(key);
                });
            } catch (Throwable t) {
                // Marking the key failed stops resolveTexture from retrying it this session.
                pendingKeys.remove(key);
                failedKeys.add(key);
                MineControl.LOGGER.warn("reskin texture {} unavailable: {}", key, t.toString());
            }
        });
    }

    /** Null means cache miss or read error. */
    private static byte[] readCache(String key) {
        try {
            Path path = reskinDir.resolve(toSafeName(key) + ".png");
            // Anything that is not a regular file, such as a directory, counts as a miss.
            return Files.isRegularFile(path) ? Files.readAllBytes(path) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Restrict keys to path-safe chars. */
    private static String toSafeName(String key) {
        // Each disallowed character becomes one underscore; for example, "abc/def?" becomes
        // "abc_def_". Slashes cannot survive, so every name resolves directly inside reskinDir.
        return key.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Generates a test pattern texture — a black-and-magenta checkerboard.
     */
    public static byte[] createTestPattern() throws IOException {
        try (NativeImage image = new NativeImage(TEXTURE_SIZE, TEXTURE_SIZE, false)) {
            // 1024 / 128 = 8 cells per edge.
            final int cellSize = 128; // 8x8 grid for 1024x1024
            for (int y = 0; y < TEXTURE_SIZE; y++) {
                for (int x = 0; x < TEXTURE_SIZE; x++) {
                    // Cell (0,0) has an even sum and is black; the pixel at x=130, y=0 lies in
                    // cell (1,0), which has an odd sum and is magenta.
                    boolean checker = ((x / cellSize + y / cellSize) % 2 == 0);
                    image.setPixel(x, y, checker ? 0xFF000000 : 0xFFFF00FF);
                }
            }
            return encodePng(image);
        }
    }

    /** Encode PNG via java.util.zip. */
    static byte[] encodePng(NativeImage image) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();

        // Raw RGBA scanlines.
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // duplicate gives an independent position, so reading rows does not move the image's own
        // buffer position.
        ByteBuffer raw = image.getPixelBytes().duplicate();
        // Four bytes per pixel are assumed, so a 1024-wide image has 4096-byte rows.
        byte[] row = new byte[width * 4];
        // DeflaterOutputStream produces zlib-wrapped data, the form PNG image data takes. Closing
        // it flushes the last block before compressed is read.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            for (int y = 0; y < height; y++) {
                // Every PNG scanline starts with a filter-type byte, so a 1024x1024 image feeds
                // 1024 x 4097 = 4,195,328 bytes to the deflater.
                deflater.write(0); // filter: None
                raw.get(row);
                deflater.write(row);
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fixed PNG signature must come before the first chunk.
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A });

        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        // The IHDR body is 13 bytes: width, height, then the five bytes below.
        writeInt(ihdr, width);
        writeInt(ihdr, height);
        // Bit depth 8, color type 6 (RGBA), compression/filter/interlace 0.
        ihdr.write(new byte[] { 8, 6, 0, 0, 0 });
        // PNG requires IHDR first and IEND last; all pixel data goes into a single IDAT.
        writeChunk(out, "IHDR", ihdr.toByteArray());
        writeChunk(out, "IDAT", compressed.toByteArray());
        writeChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        // Bytes are written big-endian, as PNG requires; 1024 becomes 00 00 04 00.
        out.write((value >>> 24) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) {
        // The length counts only the data, not the type or the CRC.
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes, 0, typeBytes.length);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        // The CRC covers the type and data but not the length.
        crc.update(typeBytes, 0, typeBytes.length);
        crc.update(data, 0, data.length);
        // The cast keeps the low 32 bits of the unsigned CRC, which writeInt writes unchanged.
        writeInt(out, (int) crc.getValue());
    }

    /** Area-average resize to an opaque image of the given size. */
    static NativeImage downscale(NativeImage source, int width, int height) {
        NativeImage result = new NativeImage(width, height, false);
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        for (int y = 0; y < height; y++) {
            // Source rows y0 up to y1 (exclusive) feed output row y; shrinking 4096 to 1024 gives
            // rows 0 to 3 for y=0.
            int y0 = (y * sourceHeight) / height;
            // The max guarantees at least one source row, so count is never zero. Enlarging 512 to
            // 1024 gives y0=0, y1=1 for both y=0 and y=1.
            int y1 = Math.max(y0 + 1, ((y + 1) * sourceHeight) / height);
            for (int x = 0; x < width; x++) {
                int x0 = (x * sourceWidth) / width;
                int x1 = Math.max(x0 + 1, ((x + 1) * sourceWidth) / width);
                // Long sums rule out overflow over large blocks; each channel is averaged
                // separately.
                long r = 0L, g = 0L, b = 0L;
                int count = 0;
                for (int sy = y0; sy < y1; sy++) {
                    for (int sx = x0; sx < x1; sx++) {
                        // Alpha is read but ignored, because the output is forced opaque below.
                        int argb = source.getPixel(sx, sy);
                        r += (argb >>> 16) & 0xFF;
                        g += (argb >>> 8) & 0xFF;
                        b += argb & 0xFF;
                        count++;
                    }
                }
                // Integer division truncates; for example, red values 10, 11, 11, 11 average to
                // 10.
                result.setPixel(x, y, 0xFF000000 | (((int) (r / count)) << 16)
                        | (((int) (g / count)) << 8) | ((int) (b / count)));
            }
        }
        return result;
    }
}
