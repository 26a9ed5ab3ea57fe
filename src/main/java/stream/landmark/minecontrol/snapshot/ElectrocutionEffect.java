package stream.landmark.minecontrol.snapshot;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Electrocution flash: temporarily selects the {@code minecontrol:electrocuted} post effect
 * through {@link PostEffectController} and clears it once the flash window ends.
 */
public final class ElectrocutionEffect {
    private ElectrocutionEffect() {}

    private static final Identifier ELECTROCUTED_ID =
            Identifier.fromNamespaceAndPath("minecontrol", "electrocuted");

    /** Wall-clock end of the active flash (0 = not flashing). */
    private static volatile long untilMs = 0L;
    /** Whether we currently hold the electrocuted effect (so we know when to release it). */
    private static boolean applied = false;

    /**
     * Trigger the electrocution flash for {@code durationMs}. A second call extends the flash
     * rather than stacking.
     */
    public static void electrocute(long durationMs) {
        untilMs = Math.max(untilMs, System.currentTimeMillis() + durationMs);
        // Apply on the main thread. Another post effect already active is left alone.
        Minecraft.getInstance().execute(() -> {
            Identifier current = PostEffectController.getActivePostEffect();
            if (current == null || ELECTROCUTED_ID.equals(current)) {
                PostEffectController.applyPostEffect(ELECTROCUTED_ID);
                applied = true;
            }
        });
    }

    /** True while a flash window is open (regardless of which shader is currently applied). */
    public static boolean isActive() {
        return System.currentTimeMillis() < untilMs;
    }

    /** Wire the end-of-flash revert. */
    public static void registerTickListener() {
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> {
            if (applied && !isActive()) {
                applied = false;
                // Release only if the electrocuted effect is still the active one.
                if (ELECTROCUTED_ID.equals(PostEffectController.getActivePostEffect())) {
                    PostEffectController.clearPostEffect();
                }
            }
        });
    }
}
