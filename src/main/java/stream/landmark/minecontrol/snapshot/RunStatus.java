/*
 * Provides the client's active challenge run as a snapshot for display text and world comparisons.
 * currentSnapshot serves a cached value and calls readSnapshot only when invalidateCache has
 * marked it stale or two seconds have passed. readSnapshot reads the active world key from the
 * client config, may clear a pointer to a world that no longer exists, and loads progress from
 * ChallengeRuns. The static helpers then compare or describe a snapshot without touching the
 * cache.
 */
package stream.landmark.minecontrol.snapshot;

import net.minecraft.client.Minecraft;

import stream.landmark.minecontrol.client.MineControlClient;

/**
 * Cached snapshot of the client's active challenge run, refreshed at most every
 * two seconds unless invalidated.
 */
public final class RunStatus {

    private RunStatus() {}

    /**
     * @param mined progress reached so far
     * @param goal progress needed to finish the run
     * @param spent whether the run has any progress
     */
    public record RunSnapshot(String worldKey, long mined, long goal, boolean spent) {
        public String getWorldKey() {
            return worldKey;
        }
        public long getMined() {
            return mined;
        }
        public long getGoal() {
            return goal;
        }
        public boolean isSpent() {
            return spent;
        }
    }

    /**
     * May hold null; a null result is cached like any other, so "no run" is also served for up to
     * two seconds.
     */
    private static RunSnapshot cachedSnapshot = null;
    private static long cacheTime = 0L;
    private static boolean cacheStale = true;

    public static void invalidateCache() {
        cacheStale = true;
    }

    public static RunSnapshot currentSnapshot() {
        long nowMs = System.currentTimeMillis();
        // Both conditions must hold to reuse the cache: with cacheTime 10000, a call at 11999
        // reuses it and a call at 12000 rereads.
        if (!cacheStale && nowMs - cacheTime < 2000L) {
            return cachedSnapshot;
        }
        cachedSnapshot = readSnapshot();
        cacheTime = nowMs;
        cacheStale = false;
        return cachedSnapshot;
    }

    private static RunSnapshot readSnapshot() {
        ModConfig cfg = MineControlClient.instance != null ? MineControlClient.instance.getConfig() : null;
        if (cfg == null) {
            return null;
        }
        String active = cfg.activeChallengeWorld;
        if (active == null || active.isBlank()) {
            return null;
        }

        // Prune a pointer whose world no longer exists.
        try {
            Minecraft mc = Minecraft.getInstance();
            // The existence check runs only while no level is loaded, so a run is never pruned
            // from inside a world; any exception from the client or level source is swallowed and
            // progress is read as if the world exists.
            if (mc != null && mc.level == null && mc.getLevelSource() != null
                    && !mc.getLevelSource().levelExists(active)) {
                cfg.activeChallengeWorld = null;
                cfg.save();
                return null;
            }
        } catch (Throwable ignored) {
        }

        long[] progress = ChallengeRuns.readSavedProgress(active);
        // Index 0 is mined and index 1 is goal; without progress data both fall to zero, giving a
        // snapshot with goal 0 that describeRun treats as having no numbers.
        long mined = progress != null ? progress[0] : 0L;
        long goal = progress != null ? progress[1] : 0L;

        // A finished run, for example 5000 of 5000, yields null just like having no run.
        if (goal > 0 && mined >= goal) {
            return null;
        }
        return new RunSnapshot(active, mined, goal, mined > 0);
    }

    /** True if a different unfinished run than the current world owns the runs. */
    public static boolean isDifferentWorld(RunSnapshot run, String currentWorldKey) {
        // A null current key counts as a different world whenever a run exists.
        return run != null && (currentWorldKey == null || !run.getWorldKey().equals(currentWorldKey));
    }

    /** Sentence describing the other unfinished run. */
    public static String describeRun(RunSnapshot run) {
        if (run == null || !run.isSpent() || run.getGoal() <= 0) {
            return "Your other run stays unfinished.";
        }
        // With 1234 of 5000 and an English default locale this reads "Your run at 1,234 of 5,000
        // stays unfinished."
        return "Your run at " + String.format("%,d", run.getMined()) + " of "
                + String.format("%,d", run.getGoal()) + " stays unfinished.";
    }

    /** Progress fragment for inline use. */
    public static String describeProgress(long mined, long goal) {
        if (mined <= 0 || goal <= 0) {
            return "It stays unfinished.";
        }
        return "It stays at " + String.format("%,d", mined) + " of " + String.format("%,d", goal) + ".";
    }

    /** Whether two level types are the same mode (exact type, or both known modes). */
    public static boolean isSameMode(String levelType, String activeMode) {
        if (levelType == null || activeMode == null) {
            return false;
        }
        if (levelType.equals(activeMode)) {
            return true;
        }
        // So "casual" and "challenge" match each other, while any other type matches only itself.
        return isKnownMode(levelType) && isKnownMode(activeMode);
    }

    private static boolean isKnownMode(String levelType) {
        return "casual".equals(levelType) || "challenge".equals(levelType);
    }
}
