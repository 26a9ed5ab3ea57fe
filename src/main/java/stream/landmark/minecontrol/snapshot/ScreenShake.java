package stream.landmark.minecontrol.snapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side screen shake state.
 *
 * <p>Shakes add a strength and a duration that decays tick by tick;
 * {@link #computeOffset()} turns the current state into two offsets.
 *
 * <p>Shake intensity can be scaled by distance to the impact point with a linear
 * falloff: nearby shakes are strong, distant shakes are faint, and anything
 * beyond the given radius (default {@link #DEFAULT_RADIUS} blocks) is ignored.
 */
public final class ScreenShake {
  private ScreenShake() {}

  private static int remainingTicks = 0;
  private static int maxTicks = 0;
  private static float strength = 0.0f;

  /** Base shake amplitude, scaled by strength and the fade envelope. */
  private static final float BASE_AMPLITUDE = 2.4f;

  /** Default range in blocks within which screen shake is perceptible. */
  public static final double DEFAULT_RADIUS = 48.0;

  /**
   * Adds camera shake regardless of distance.
   * Dispatched to the client thread; safe to call from any thread.
   *
   * @param amount shake strength, clamped to at most 1
   * @param ticks  number of game ticks the shake persists
   */
  public static void addShake(double amount, int ticks) {
    if (ticks <= 0 || amount <= 0) return;
    float clamped = (float) Math.min(1.0, amount);
    Minecraft.getInstance().execute(() -> {
      remainingTicks = Math.max(remainingTicks, ticks);
      maxTicks = Math.max(maxTicks, ticks);
      strength = Math.max(strength, clamped);
    });
  }

  /**
   * Adds screen shake scaled by the player's distance to an impact origin.
   * Shakes whose distance factor is at or below 0.02 are discarded.
   * Dispatched to the client thread; safe to call from any thread.
   *
   * @param amount base strength before distance scaling
   * @param ticks  number of game ticks the shake persists
   * @param origin world position of the impact; null means no origin is known
   * @param radius effective radius in blocks; shake scales to zero at this distance
   */
  public static void addShakeFrom(double amount, int ticks, Vec3 origin, double radius) {
    if (origin == null) { addShake(amount, ticks); return; }
    Minecraft mc = Minecraft.getInstance();
    mc.execute(() -> {
      if (mc.player == null) return;
      double dist   = mc.player.position().distanceTo(origin);
      double factor = 1.0 - (dist / Math.max(1.0, radius));
      if (factor <= 0.02) return;
      float adjusted = (float) Math.min(1.0, amount * factor);
      if (adjusted <= 0.0f || ticks <= 0) return;
      remainingTicks = Math.max(remainingTicks, ticks);
      maxTicks       = Math.max(maxTicks, ticks);
      strength       = Math.max(strength, adjusted);
    });
  }

  /**
   * Convenience wrapper around {@link #addShakeFrom} with the default shake radius.
   *
   * @param amount base strength before distance scaling
   * @param ticks  number of game ticks the shake persists
   * @param origin world position of the impact
   */
  public static void addShakeNear(double amount, int ticks, Vec3 origin) {
    addShakeFrom(amount, ticks, origin, DEFAULT_RADIUS);
  }

  /** Immediately cancels all active screen shake. */
  public static void reset() {
    remainingTicks = 0;
    maxTicks = 0;
    strength = 0.0f;
  }

  /**
   * Decays the remaining shake duration by one tick.
   * When the world is unloaded or the player dies, the shake is cancelled.
   *
   * @param mc the Minecraft client singleton
   */
  public static void tick(Minecraft mc) {
    if (remainingTicks <= 0) return;
    if (mc.level == null) { reset(); return; }
    if (mc.player != null && mc.player.isDeadOrDying()) { reset(); return; }
    remainingTicks--;
    if (remainingTicks <= 0) reset();
  }

  /**
   * Computes the current shake offsets.
   * Uses two summed sine waves per axis for an irregular shake pattern.
   * Amplitude decays along a smooth-step envelope.
   *
   * @return a two-element array of offsets, or {@code null} if no shake is active
   */
  public static float[] computeOffset() {
    if (remainingTicks <= 0 || maxTicks <= 0 || strength <= 0.0f) return null;
    float fade      = remainingTicks / (float) maxTicks;
    // Smooth-step envelope.
    float envelope = fade * fade * (3.0f - 2.0f * fade);
    float amplitude = BASE_AMPLITUDE * strength * envelope;
    double t = System.nanoTime() / 1_000_000.0;
    // Stacked sines at unrelated frequencies.
    float shakeRoll = amplitude * (Mth.sin((float) (t * 0.061)) * 0.6f
        + Mth.sin((float) (t * 0.127 + 2.1)) * 0.4f);
    float shakePitch = amplitude * (Mth.sin((float) (t * 0.083 + 1.3)) * 0.6f
        + Mth.sin((float) (t * 0.047 + 0.7)) * 0.4f);
    return new float[]{shakeRoll, shakePitch};
  }
}
