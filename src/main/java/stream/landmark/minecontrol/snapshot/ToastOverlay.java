package stream.landmark.minecontrol.snapshot;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;

import stream.landmark.minecontrol.client.mixin.BossOverlayAccessor;

/**
 * Short-lived notification panel drawn near the top of the screen.
 * Callers use {@link #show(String)} with a one-liner. The toast auto-dismisses
 * after a few seconds; its fade is driven by elapsed time.
 */
public final class ToastOverlay {

    private ToastOverlay() {}

    /** How long a toast stays on screen in total. */
    private static final long TOAST_MS = 3000L;
    /** Fade-out duration at the tail of the toast. */
    private static final long FADE_MS = 300L;

    record Toast(String text, long shownAt) {
        public String getText() { return text; }
        public long getShownAt() { return shownAt; }
    }

    private static volatile Toast current = null;

    /** Show a message as a toast. Replaces any toast currently on screen. */
    public static void show(String text) {
        if (text == null || text.isBlank()) return;
        current = new Toast(text, System.currentTimeMillis());
    }

    public static void register() {
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("minecontrol", "toast"),
                (ctx, tickCounter) -> {
                    // Skipped on the HUD layer while a screen is open; the screen hook below draws it then.
                    if (Minecraft.getInstance().gui.screen() != null) return;
                    render(ctx);
                }
        );

        // Also draw on top of every screen once it has been initialised.
        ScreenEvents.AFTER_INIT.register((client, screen, sw, sh) ->
                ScreenEvents.afterExtract(screen).register((s, ctx, mx, my, td) -> render(ctx))
        );
    }

    /**
     * Vertical offset (pixels) needed while a screen is open to clear vanilla's status
     * effect icons: 26 when only beneficial effects show an icon, 52 when any other
     * effect does (second row). Zero when the open screen hides the effect list or no
     * world/player is present.
     */
    private static int effectOffset(Minecraft mc) {
        if (mc.player == null || mc.level == null) return 0;
        if (mc.gui.screen() != null && mc.gui.screen().showsActiveEffects()) return 0;

        int maxIconHeight = 0;
        for (MobEffectInstance effect : mc.player.getActiveEffects()) {
            if (!effect.showIcon()) continue;
            int h = effect.getEffect().value().isBeneficial() ? 26 : 52;
            maxIconHeight = Math.max(maxIconHeight, h);
        }
        return maxIconHeight;
    }

    /**
     * Vertical offset (pixels) needed to clear the boss bars at the top centre:
     * 19 px per bar for at most 4 bars, minus 2. On a {@link TrySkillsScreen} the
     * height is scaled by {@code (screenWidth - 148) / screenWidth}.
     */
    private static int bossBarHeight(Minecraft mc, int screenWidth) {
        if (mc.level == null) return 0;
        try {
            int barCount = ((BossOverlayAccessor) mc.gui.hud.getBossOverlay())
                    .minecontrol$events().size();
            if (barCount <= 0) return 0;
            float rightScale = 1.0F;
            if (mc.gui.screen() instanceof TrySkillsScreen && screenWidth > 0) {
                rightScale = (float) Math.max(0, screenWidth - 12 - 136) / (float) screenWidth;
            }
            int height = 19 * Math.min(barCount, 4) - 2;
            return (int) Math.ceil(height * rightScale);
        } catch (Throwable t) {
            return 0; // never let bar mirroring break the toast
        }
    }

    private static void render(GuiGraphicsExtractor ctx) {
        Toast t = current;
        if (t == null) return;
        String text = t.getText();

        long elapsed = System.currentTimeMillis() - t.getShownAt();
        if (elapsed > TOAST_MS) {
            // Expired: clear it unless a newer toast has already replaced it.
            if (current == t) {
                current = null;
            }
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int screenW = mc.getWindow().getGuiScaledWidth();
        int padding = 8;

        // Move below the goal widget while it was drawn near the top within the last 500 ms.
        int[] goalBounds = HudOverlay.elementBounds.get("goal");
        boolean goalVisibleRecently =
                System.currentTimeMillis() - HudOverlay.goalShownAt < 500;
        if (goalBounds != null && goalVisibleRecently && mc.gui.screen() == null
                && goalBounds[1] < 80) {
            padding = goalBounds[1] + goalBounds[3] + 6;
        }

        int textW = font.width(text);
        int boxW = textW + 16;
        int boxH = 16;
        int x = screenW / 2 - boxW / 2;
        int y = padding;
        // With a screen open, move below effect icons / boss bars and align to the right edge.
        if (mc.gui.screen() != null) {
            int clearance = Math.max(effectOffset(mc), bossBarHeight(mc, screenW));
            y = 6 + clearance;
            x = Math.max(4, (screenW - boxW) - 6);
        }

        int alpha = 255;
        if (elapsed > TOAST_MS - FADE_MS) {
            float f = (TOAST_MS - elapsed) / (float) FADE_MS;
            alpha = Math.max(8, Math.round(255 * f));
        }

        int bgColor = (alpha * 200 / 255) << 24;
        int borderColor = (alpha << 24) | 0xF2C14E; // accent

        ctx.fill(x, y, x + boxW, y + boxH, bgColor);
        ctx.fill(x, y + boxH - 1, x + boxW, y + boxH, borderColor);
        ctx.centeredText(font, Component.literal(text), x + boxW / 2, y + 4,
                (alpha << 24) | 0xFFFFFF);
    }
}
