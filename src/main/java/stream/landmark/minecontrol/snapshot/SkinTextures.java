/*
 * Produces base64-encoded RGBA icons for the map from skin and texture images. getFaceBase64 asks
 * fetchSkinBytes for the player's skin. That method takes the skin URL from the profile's textures
 * property, or from a remote profile lookup through fetchTexturesProperty, and downloads the image
 * with the shared HttpClient. Failing that, it falls back to the bundled Steve skin through
 * readResource. getEntityTextureBase64 maps a name to a bundled texture path and resamples it.
 * Every failure surfaces as a null result rather than an exception.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.StringDecoder;

/**
 * Small pixel-art icons for the world map, as raw RGBA bytes encoded in
 * base64. Entity icons come from the local resource pack; the player face
 * comes from the user's own skin, fetched from the profile's texture URL,
 * with the default Steve skin as fallback.
 */
final class SkinTextures {

    private SkinTextures() {
    }

    /**
     * One client serves both HTTP calls; it has an 8-second connect timeout, and each request adds
     * its own 10-second overall timeout.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    /**
     * The local player's face as an 8x8 RGBA payload, or null if no skin
     * image could be read. Composites the face region with its hat overlay
     * and forces full opacity.
     */
    static String getFaceBase64() {
        byte[] bytes = null;
        try {
            // Any network, decoding or JSON error is only logged at debug level and leaves bytes
            // null, so the bundled skin is used instead.
            bytes = fetchSkinBytes();
        } catch (Throwable t) {
            MineControl.LOGGER.debug("[snapshots] skin fetch failed: {}", t.toString());
        }

        try {
            if (bytes == null) {
                bytes = readResource(Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png"));
            }
            if (bytes == null) {
                return null;
            }
            try (NativeImage src = NativeImage.read(bytes)) {
                // At least 64x16 is needed so that rows 8..15 and columns up to 47, which hold the
                // head and hat, exist at scale 1.
                if (src.getWidth() < 64 || src.getHeight() < 16) {
                    return null;
                }
                // Scale for high-resolution skins: a 128-wide skin gives s=2, so face texel (8,8)
                // is read at pixel (16,16), the top-left of each 2x2 block.
                int s = src.getWidth() / 64;
                byte[] buf = new byte[8 * 8 * 4];
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        // The head sits at texel (8,8) and the hat
                        // overlay at (40,8), both 8x8, in the 64-wide skin
                        // layout the vanilla player model uses.
                        int base = src.getPixel((8 + x) * s, (8 + y) * s);
                        int overlay = src.getPixel((40 + x) * s, (8 + y) * s);
                        // The hat pixel replaces the face pixel when its alpha is at least 128;
                        // alpha 0x80 picks the overlay, 0x7F keeps the base.
                        int c = ((overlay >>> 24) & 0xFF) >= 128 ? overlay : base;
                        // Row-major with 4 bytes per pixel: pixel x=3, y=2 starts at (2*8+3)*4 =
                        // 76.
                        int i = (y * 8 + x) * 4;
                        buf[i] = (byte) ((c >> 16) & 0xFF);
                        buf[i + 1] = (byte) ((c >> 8) & 0xFF);
                        buf[i + 2] = (byte) (c & 0xFF);
                        buf[i + 3] = (byte) 0xFF;
                    }
                }
                // 256 bytes encode to a 344-character string.
                return Base64.getEncoder().encodeToString(buf);
            }
        } catch (Throwable t) {
            MineControl.LOGGER.debug("[snapshots] face read failed: {}", t.toString());
            return null;
        }
    }

    /**
     * A 16x16 RGBA payload for an entity type (or an {@code item/} name) from
     * the local resource pack, or null if no image exists for it.
     * {@code name} must match {@code (item/)?[a-z0-9_]{1,48}} and only has a
     * fixed set of texture prefixes prepended, so it can never traverse the
     * resource manager.
     */
    static String getEntityTextureBase64(String name) {
        // The name must match this pattern; anything else, including null or names over 48
        // characters after the optional prefix, returns null without any resource lookup.
        if (name == null || !name.matches("(item/)?[a-z0-9_]{1,48}")) {
            return null;
        }
        String path;
        if (name.startsWith("item/")) {
            // "item/apple" becomes textures/item/apple.png.
            path = "textures/item/" + name.substring(5) + ".png";
        } else {
            path = switch (name) {
                case "tnt" -> "textures/block/tnt_side.png";
                case "fireball", "small_fireball", "dragon_fireball" -> "textures/item/fire_charge.png";
                case "arrow", "spectral_arrow", "snowball", "egg", "ender_pearl", "wind_charge" -> "textures/item/" + name + ".png";
                // These names have no image and return null.
                case "falling_block", "block_display", "item_display", "lightning_bolt" -> null;
                // Any other name is treated as a mob with a spawn egg: "zombie" maps to
                // textures/item/zombie_spawn_egg.png; if no such resource exists, readResource
                // gives null.
                default -> "textures/item/" + name + "_spawn_egg.png";
            };
        }
        if (path == null) {
            return null;
        }
        try {
            byte[] bytes = readResource(Identifier.withDefaultNamespace(path));
            if (bytes == null) {
                return null;
            }
            try (NativeImage src = NativeImage.read(bytes)) {
                int w = src.getWidth();
                int h = src.getHeight();
                if (w < 1 || h < 1) {
                    return null;
                }
                byte[] buf = new byte[16 * 16 * 4];
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        // Nearest-neighbour resample to 16x16. For a 32-wide source, x=5 reads
                        // column 5*32/16 = 10; for an 8-wide source, each column is repeated
                        // twice. The source alpha is kept.
                        int c = src.getPixel(x * w / 16, y * h / 16);
                        int i = (y * 16 + x) * 4;
                        buf[i] = (byte) ((c >> 16) & 0xFF);
                        buf[i + 1] = (byte) ((c >> 8) & 0xFF);
                        buf[i + 2] = (byte) (c & 0xFF);
                        buf[i + 3] = (byte) ((c >>> 24) & 0xFF);
                    }
                }
                return Base64.getEncoder().encodeToString(buf);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private static byte[] readResource(Identifier id) {
        try {
            // An absent resource or any read error yields null.
            var opt = Minecraft.getInstance().getResourceManager().getResource(id);
            if (opt.isEmpty()) {
                return null;
            }
            try (InputStream in = opt.get().open()) {
                return in.readAllBytes();
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private static byte[] fetchSkinBytes() throws Exception {
        GameProfile profile = Minecraft.getInstance().getGameProfile();
        if (profile == null) {
            return null;
        }
        String b64 = null;
        // Only the first textures property is used.
        for (Property p : profile.properties().get("textures")) {
            b64 = p.value();
            break;
        }
        if (b64 == null) {
            // Without a local property, the profile is looked up remotely by UUID.
            b64 = fetchTexturesProperty(profile.id());
        }
        if (b64 == null) {
            return null;
        }
        // The property value is base64 JSON whose textures.SKIN.url gives the skin image.
        JsonObject tex = JsonParser.parseString(
                new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!tex.has("textures") || !tex.getAsJsonObject("textures").has("SKIN")) {
            return null;
        }
        URI url = URI.create(tex.getAsJsonObject("textures").getAsJsonObject("SKIN")
                .get("url").getAsString().replace(StringDecoder.decode(""), StringDecoder.decode("")));
        // The download only proceeds when the host ends with "minecraft.net"; any other host
        // returns null.
        if (url.getHost() == null || !url.getHost().endsWith("minecraft.net")) {
            return null;
        }
        HttpResponse<byte[]> resp = httpClient.send(
                HttpRequest.newBuilder(url).timeout(Duration.ofSeconds(10)).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // A non-200 status gives null, so the caller falls back to the bundled skin.
        return resp.statusCode() == 200 ? resp.body() : null;
    }

    private static String fetchTexturesProperty(UUID uuid) throws Exception {
        if (uuid == null) {
            return null;
        }
        // The UUID is appended as 32 hex digits with its dashes removed.
        URI url = URI.create(StringDecoder.decode("") + uuid.toString().replace("-", ""));
        HttpResponse<String> resp = httpClient.send(HttpRequest.newBuilder(url).timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200 || resp.body() == null || resp.body().isBlank()) {
            return null;
        }
        JsonObject root = JsonParser.parseString(resp.body()).getAsJsonObject();
        if (!root.has("properties")) {
            return null;
        }
        // The first entry named textures wins. An entry without a name field throws, and that is
        // caught and logged in getFaceBase64.
        for (JsonElement property : root.getAsJsonArray("properties")) {
            JsonObject object = property.getAsJsonObject();
            if ("textures".equals(object.get("name").getAsString())) {
                return object.get("value").getAsString();
            }
        }
        return null;
    }
}
