package stream.landmark.minecontrol.snapshot;

/**
 * Primary / secondary effect timing clocks.
 *
 * <p>Two independent timers, each with its own start and end time.
 * Call the start method when the effect begins, then poll {@code isXxxRunning()}
 * and {@code xxxProgress()}.
 */
public final class EffectTimers {

  private EffectTimers() {}

  private static volatile long primaryStartMillis = 0L;
  private static volatile long primaryEndMillis  = 0L;
  private static volatile long secondaryStartMillis = 0L;
  private static volatile long secondaryEndMillis   = 0L;

  /** Start (or restart) the primary effect timer for {@code durationMillis}. */
  public static void startPrimary(long durationMillis) {
    primaryStartMillis = System.currentTimeMillis();
    primaryEndMillis   = primaryStartMillis + durationMillis;
  }

  public static boolean isPrimaryRunning() {
    return System.currentTimeMillis() < primaryEndMillis;
  }

  public static float primaryProgress() {
    long now   = System.currentTimeMillis();
    if (now >= primaryEndMillis) return 1.0f;
    long total = Math.max(1L, primaryEndMillis - primaryStartMillis);
    return (float) (now - primaryStartMillis) / total;
  }

  /** Start (or restart) the secondary effect timer for {@code durationMillis}. */
  public static void startSecondary(long durationMillis) {
    secondaryStartMillis = System.currentTimeMillis();
    secondaryEndMillis   = secondaryStartMillis + durationMillis;
  }

  public static boolean isSecondaryRunning() {
    return System.currentTimeMillis() < secondaryEndMillis;
  }

  public static float secondaryProgress() {
    long now   = System.currentTimeMillis();
    if (now >= secondaryEndMillis) return 1.0f;
    long total = Math.max(1L, secondaryEndMillis - secondaryStartMillis);
    return (float) (now - secondaryStartMillis) / total;
  }

  /** Reset both timers to zero. */
  public static void resetTimers() {
    primaryEndMillis   = 0L;
    primaryStartMillis = 0L;
    secondaryEndMillis   = 0L;
    secondaryStartMillis = 0L;
  }
}
