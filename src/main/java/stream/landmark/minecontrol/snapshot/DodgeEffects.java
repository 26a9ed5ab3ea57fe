package stream.landmark.minecontrol.snapshot;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Camera and post-effect shade for the dodge effects: switches the camera to third person
 * front, applies the dodge post effect, and restores the original camera type on end.
 */
public final class DodgeEffects {
    private DodgeEffects() {}

    private static final Identifier CLEAR_EFFECT_ID =
            Identifier.fromNamespaceAndPath("minecontrol", "");
    private static final Identifier DODGE_EFFECT_ID =
            Identifier.fromNamespaceAndPath("minecontrol", "neo_dodge");
    /** Camera type before the first dodge, restored by {@link #endEffect}. */
    private static CameraType savedCameraType = null;

    public static void resetEffect() { PostEffectController.applyPostEffect(CLEAR_EFFECT_ID); }

    /** Start the dodge shade (camera switch + neo_dodge post effect) for {@code durationMs}. */
    public static void startDodge(long durationMs) {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            EffectTimers.startPrimary(durationMs);
            try {
                // Save the original perspective only on the first fire.
                if (savedCameraType == null && client.options != null) {
                    savedCameraType = client.options.getCameraType();
                }
                client.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            } catch (Throwable t) { /* camera move unavailable — effect still fires */ }
            PostEffectController.applyPostEffect(DODGE_EFFECT_ID);
        });
    }

    private static final Identifier DODGE_ALT_EFFECT_ID =
            Identifier.fromNamespaceAndPath("minecontrol", "");

    public static void startDodgeAlt(long durationMs) {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            EffectTimers.startSecondary(durationMs);
            try {
                if (savedCameraType == null && client.options != null) {
                    savedCameraType = client.options.getCameraType();
                }
                client.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            } catch (Throwable t) { /* camera move unavailable — effect still fires */ }
            PostEffectController.applyPostEffect(DODGE_ALT_EFFECT_ID);
        });
    }

    /** Reset the timers, clear the post effect and restore the saved camera type. */
    public static void endEffect() {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            EffectTimers.resetTimers();
            PostEffectController.clearPostEffect();
            try {
                if (savedCameraType != null && client.options != null) {
                    client.options.setCameraType(savedCameraType);
                }
            } catch (Throwable t) {
                return;
            } finally {
                savedCameraType = null;
            }
        });
    }
}
