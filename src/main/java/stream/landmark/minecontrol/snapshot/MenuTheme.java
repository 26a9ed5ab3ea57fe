/*
 * Shared menu styling: optional per-mode background images, a title header, and a dark gradient
 * background. Whether an image file exists is checked once per key and cached, misses included, so
 * later frames do no resource lookups. drawBackground scales the found image to cover the screen
 * and darkens it.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

// Shared styling for the menu screens.
final class MenuTheme {

    private MenuTheme() {}

    // Width-to-height ratio the background image is fitted to.
    static final float TEXT_SCALE = 0.8f;

    // Texture presence is looked up once per key; missing textures map to a sentinel.
    private static final Map<String, Identifier> textureCache = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap cannot hold null values, so this sentinel records "no such file" and the
     * methods below turn it back into null.
     */
    private static final Identifier missingTexture = Identifier.fromNamespaceAndPath("minecontrol", "none");

    /**
     * Returns null when there is no client, no mode or no image, and drawBackground then draws
     * only the gradient.
     */
    static Identifier levelIcon(Minecraft minecraft, String mode) {
        if (minecraft == null || mode == null) {
            return null;
        }

        Identifier icon = textureCache.get(mode);

        if (icon == null) {
            Identifier candidate = Identifier.fromNamespaceAndPath("minecontrol", "textures/menu/" + mode + ".png");
            // A missing resource is cached too, so each frame does not repeat the lookup.
            icon = minecraft.getResourceManager().getResource(candidate).isPresent() ? candidate : missingTexture;

            textureCache.put(mode, icon);
        }

        return icon == missingTexture ? null : icon;
    }

    static Identifier themeIcon(Minecraft minecraft, String theme) {
        if (minecraft == null || theme == null) {
            return null;
        }

        // The "theme_" prefix keeps theme keys apart from mode keys in the shared cache.
        String key = "theme_" + theme;
        Identifier icon = textureCache.get(key);

        if (icon == null) {
            Identifier candidate = Identifier.fromNamespaceAndPath("minecontrol", "textures/menu/" + key + ".png");
            icon = minecraft.getResourceManager().getResource(candidate).isPresent() ? candidate : missingTexture;

            textureCache.put(key, icon);
        }

        return icon == missingTexture ? null : icon;
    }

    // Header: bold white title, a short coloured rule, an optional grey subtitle.
    static void drawTitle(GuiGraphicsExtractor context, Font font, int centerX, int y, String title, String subtitle, int accent) {
        // The accent rule is exactly as wide as the bold heading and 2 pixels tall, 12 pixels
        // below its top.
        MutableComponent heading = Component.literal(title).withStyle(ChatFormatting.BOLD);
        int width = font.width(heading);

        context.centeredText(font, heading, centerX, y, 0xFFFFFFFF);
        context.fill(centerX - width / 2, y + 12, centerX + width / 2, y + 14, accent);

        if (subtitle != null && !subtitle.isEmpty()) {
            context.centeredText(font, subtitle, centerX, y + 19, 0xFF8A8A94);
        }
    }

    /**
     * The gradient is always drawn first, so the screen is never left undrawn when there is no
     * image.
     */
    static void drawBackground(GuiGraphicsExtractor context, Identifier icon, int width, int height) {
        context.fillGradient(0, 0, width, height, 0xFF0C0C12, 0xFF060608);

        if (icon == null) {
            return;
        }

        // Scale the image to cover the screen, cropping horizontally or vertically;
        // a vertical crop keeps a band above the middle of the image.
        float aspect = (float) width / Math.max(1, height);
        // On a wide screen with aspect 1.6, v = 0.8 / 1.6 = 0.5 and u = 1, so half of the image
        // height is shown. On a tall screen with aspect 0.5, v = 1 and u = 0.625.
        float v = Math.min(1.0f, TEXT_SCALE / aspect);
        float u = v >= 1.0f ? Math.min(1.0f, aspect / TEXT_SCALE) : 1.0f;
        // The 0.42 factor places the vertical crop slightly above centre: with v = 0.5 it starts
        // at 0.21 and ends at 0.71.
        float v0 = (1.0f - v) * 0.42f;
        float u0 = (1.0f - u) * 0.5f;

        // UVs are in 0 to 1 texture space, and the cropped region is stretched over the whole
        // screen.
        context.blit(icon, 0, 0, width, height, u0, u0 + u, v0, v0 + v);
        // Dark translucent overlay so text stays readable over the image.
        context.fillGradient(0, 0, width, height, 0xD40A0A10, 0xEE060608);
    }
}
