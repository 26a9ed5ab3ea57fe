/*
 * Runs timed client-side distortions: a start call picks a Distortion, marks it active and applies
 * it, and tick counts the duration down and calls reset when it runs out. All state is static, and
 * the start methods change it through mc.execute. Post-chain distortions are installed through
 * GameRendererAccessor and reinstalled periodically. The third-person distortion swaps the camera
 * mode and remembers the previous one. getPostShaderSource serves preloaded shader text for the
 * current distortion.
 */
package stream.landmark.minecontrol.snapshot;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.client.mixin.GameRendererAccessor;

public final class DistortEffects {

    private DistortEffects() {
    }

    /**
     * Each constant carries its preload resource directory, the post chain to install (null for
     * THIRD_PERSON, which only changes the camera) and the vanilla core shader paths it overrides.
     */
    public enum Distortion {
        DISSOLVE("a", Identifier.fromNamespaceAndPath("minecontrol", "distort_dissolve"), new String[0]),
        CHAOS("b", Identifier.fromNamespaceAndPath("minecontrol", "distort_chaos"), new String[0]),
        THIRD_PERSON("c", null, new String[0]);

        final String dir;
        final Identifier postChain;
        // Vanilla shader paths whose source is replaced by this distortion's preloaded
        // shaders in getPostShaderSource.
        final String[] corePaths;

        Distortion(String dir, Identifier postChain, String[] corePaths) {
            this.dir = dir;
            this.postChain = postChain;
            this.corePaths = corePaths;
        }
    }

    private static final Distortion[] EFFECTS = Distortion.values();

    public static final float DEFAULT_STRENGTH = 12.0f;

    /**
     * Keys take the form dir|corePath|v or dir|corePath|f, built identically in preloadShader and
     * getPostShaderSource.
     */
    private static final Map<String, String> preloadedShaders = new HashMap<>();

    static {
        for (Distortion d : EFFECTS) {
            for (String core : d.corePaths) {
                preloadShader(d.dir, core, ".vsh", "v");
                preloadShader(d.dir, core, ".fsh", "f");
            }
        }
    }

    private static void preloadShader(String dir, String core, String ext, String stage) {
        String path = "/assets/minecontrol/distort/" + dir + "/" + core + ext;
        try (InputStream is = DistortEffects.class.getResourceAsStream(path)) {
            // A missing resource is skipped without logging and leaves no entry, so
            // getPostShaderSource returns null for it.
            if (is == null) return;
            byte[] bytes = is.readAllBytes();
            preloadedShaders.put(dir + "|" + core + "|" + stage, new String(bytes, StandardCharsets.UTF_8));
        } catch (Throwable t) {
            MineControl.LOGGER.warn("Distort: failed to preload {}: {}", path, t.toString());
        }
    }

    private static int remainingTicks = 0;
    private static boolean active = false;
    private static Distortion current = EFFECTS[0];
    /**
     * Stays -1 until the first pick, so pickRandomEffect can then choose from every distortion.
     */
    private static int lastEffectIndex = -1;
    /**
     * Non-null only while a third-person distortion has replaced the user's camera type.
     */
    private static CameraType savedCameraType = null;

    private static int postEffectTicks = 0;
    private static final int POST_REAPPLY_INTERVAL_TICKS = 20;

    public static void startRandom(int durationTicks) {
        if (durationTicks <= 0) return;
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // Starting while already active only extends the time to the larger duration and keeps
            // the running distortion; with 40 ticks left, a request for 100 gives 100, and a
            // request for 10 keeps 40.
            remainingTicks = Math.max(remainingTicks, durationTicks);
            if (!active) {
                current = pickRandomEffect();
                lastEffectIndex = current.ordinal();
                active = true;
                applyEffect(mc);
            }
        });
    }

    public static void startEffect(String effectName, int durationTicks) {
        if (durationTicks <= 0) return;
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            remainingTicks = Math.max(remainingTicks, durationTicks);
            // While active, effectName is ignored and only the duration is merged.
            if (!active) {
                current = parseEffect(effectName);
                lastEffectIndex = current.ordinal();
                active = true;
                applyEffect(mc);
            }
        });
    }

    private static Distortion parseEffect(String name) {
        // Null or an unrecognised name falls back to a random pick; matching ignores case and
        // surrounding whitespace.
        if (name == null) return pickRandomEffect();
        return switch (name.toLowerCase(Locale.ROOT).trim()) {
            case "dissolve" -> Distortion.DISSOLVE;
            case "chaos" -> Distortion.CHAOS;
            case "thirdperson", "third_person", "3rd_person" -> Distortion.THIRD_PERSON;
            default -> pickRandomEffect();
        };
    }

    // Picks a random distortion, avoiding the previous one once one has been used.
    private static Distortion pickRandomEffect() {
        if (lastEffectIndex < 0) {
            int idx = (int) (Math.random() * EFFECTS.length);
            return EFFECTS[idx];
        }
        // Draws from one slot fewer and shifts indices at or above the last one up by one, so the
        // previous distortion is skipped; with three effects and last index 1, r is 0 or 1 and
        // becomes 0 or 2.
        int r = (int) (Math.random() * (EFFECTS.length - 1));
        if (r >= lastEffectIndex) r++;
        return EFFECTS[r];
    }

    public static int getSecondsRemaining() {
        if (!active) return 0;
        // Rounds up to whole seconds at 20 ticks each: 21 ticks gives 40 / 20 = 2, 20 ticks gives
        // 1, and 1 tick still reports 1.
        return (remainingTicks + 19) / 20;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isThirdPerson() {
        return active && current == Distortion.THIRD_PERSON;
    }

    public static String getPostShaderSource(Identifier coreId, boolean vertex) {
        // Only minecraft-namespace ids listed in the current distortion's corePaths are replaced;
        // any other id, or a file that was not preloaded, gives null.
        if (coreId == null || !"minecraft".equals(coreId.getNamespace())) return null;
        Distortion d = current;
        if (d == null) return null;
        String path = coreId.getPath();
        boolean ours = false;
        for (String core : d.corePaths) {
            if (core.equals(path)) { ours = true; break; }
        }
        if (!ours) return null;
        return preloadedShaders.get(d.dir + "|" + path + "|" + (vertex ? "v" : "f"));
    }

    // Re-applies the current distortion. No-op when no distortion is active.
    public static void reapply() {
        if (!active) return;
        applyEffect(Minecraft.getInstance());
    }

    public static void stop() {
        reset(Minecraft.getInstance());
    }

    public static void tick(Minecraft mc) {
        if (!active) return;
        // Leaving the world ends the distortion at once and restores the camera.
        if (mc.level == null) {
            stop();
            return;
        }
        remainingTicks--;
        // The call that reaches zero resets instead of reinstalling, so a duration of N ticks ends
        // on the Nth call.
        if (remainingTicks <= 0) {
            reset(mc);
            return;
        }
        if (current.postChain != null) {
            postEffectTicks++;
            // Setting the chain again every 20 ticks brings it back within a second if it was
            // replaced or cleared elsewhere.
            if (postEffectTicks >= POST_REAPPLY_INTERVAL_TICKS) {
                postEffectTicks = 0;
                setPostEffect(mc, current.postChain);
            }
        }
    }

    private static void applyEffect(Minecraft mc) {
        try {
            // The savedCameraType check keeps a repeat apply, such as one from reapply, from
            // overwriting the user's original camera with THIRD_PERSON_BACK.
            if (current == Distortion.THIRD_PERSON && savedCameraType == null && mc.options != null) {
                savedCameraType = mc.options.getCameraType();
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
            if (current.postChain != null) {
                setPostEffect(mc, current.postChain);
            }
        } catch (Throwable t) {
            MineControl.LOGGER.warn("Distort failed to apply: {}", t.toString());
            // Any failure tears the distortion down fully rather than leaving it active but half
            // applied.
            reset(mc);
        }
    }

    private static void setPostEffect(Minecraft mc, Identifier chain) {
        try {
            ((GameRendererAccessor) mc.gameRenderer).minecontrol$setPostEffect(chain);
        } catch (Throwable t) {
            // Failures are only logged and do not reset, so a failing periodic reinstall leaves
            // the distortion running.
            MineControl.LOGGER.warn("Distort: post chain {} failed: {}", chain, t.toString());
        }
    }

    private static void reset(Minecraft mc) {
        active = false;
        remainingTicks = 0;
        postEffectTicks = 0;
        // Errors while clearing the post effect are ignored, so that restoring the camera still
        // runs.
        try { mc.gameRenderer.clearSpectatedEntityPostEffect(); }
        catch (Throwable ignored) { }
        try {
            if (savedCameraType != null && mc.options != null) {
                mc.options.setCameraType(savedCameraType);
            }
        } catch (Throwable ignored) { }
        finally {
            // Cleared in finally so that the next third-person start captures the camera type in
            // use at that moment.
            savedCameraType = null;
        }
    }
}
