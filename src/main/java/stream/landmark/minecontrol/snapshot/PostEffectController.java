package stream.landmark.minecontrol.snapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.client.mixin.GameRendererAccessor;

/**
 * Applies a full-screen post effect to the local game through the game renderer's
 * spectated-entity post effect, and re-applies it if it drops.
 *
 * <p>Client-only — the post-effect calls run on the game's main thread.
 */
public final class PostEffectController {
    private PostEffectController() {}

    /** Currently-active post effect id (null = none). Tracked so it can be re-applied. */
    private static Identifier activePostEffect = null;

    public static Identifier getActivePostEffect() {
        return activePostEffect;
    }

    /**
     * Apply a post effect to the local game. Stored so {@link #refreshPostEffect} can re-apply
     * it. Marshalled to the main thread.
     */
    public static void applyPostEffect(Identifier postEffectId) {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            activePostEffect = postEffectId;
            pushPostEffect(client);
        });
    }

    /**
     * Clear the active post effect and the tracked id. Safe to call when none is active.
     */
    public static void clearPostEffect() {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            activePostEffect = null;
            try {
                client.gameRenderer.clearSpectatedEntityPostEffect();
            } catch (Throwable t) {
                // Renderer not ready; nothing to clear.
            }
        });
    }

    /**
     * Re-apply the active post effect if the renderer no longer has it. No-op when none is
     * active or no level is loaded.
     */
    public static void refreshPostEffect(Minecraft client) {
        if (activePostEffect == null || client.level == null) return;
        try {
            if (!activePostEffect.equals(client.gameRenderer.spectatedEntityPostEffect())) {
                pushPostEffect(client);
            }
        } catch (Throwable t) {
            // Ignored; the next refresh tries again.
        }
    }

    /** Push the active effect to the {@code GameRenderer}. Must run on the main thread. */
    private static void pushPostEffect(Minecraft client) {
        if (activePostEffect == null) return;
        try {
            ((GameRendererAccessor) client.gameRenderer).minecontrol$setPostEffect(activePostEffect);
        } catch (Throwable t) {
            // A missing post effect must not crash the render loop. Drop it so we don't retry, and log.
            MineControl.LOGGER.warn("post filter '{}' unavailable: {}", activePostEffect, t.toString());
            activePostEffect = null;
        }
    }
}
