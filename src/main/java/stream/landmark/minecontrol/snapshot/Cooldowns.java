package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-key cooldown registry.
 *
 * <p>Stacking rule <em>within the same key only</em>: if a cooldown for a given key is already
 * active, the new duration is <em>added to the remaining time</em>. Otherwise a fresh window
 * starts at {@code now}. Different keys are fully independent.
 *
 * <p>Static and thread-safe.
 */
public final class Cooldowns {
    private Cooldowns() {}

    public static final String EMPTY = "";

    public static volatile String lastSlug  = "";
    public static volatile String lastLabel = "";

    /** Per-key end timestamps (millis). Key = tag key, value = end-of-cooldown. Absent = inactive. */
    private static final Map<String, Long> cooldownEnds   = new ConcurrentHashMap<>();
    private static final Map<String, Long> cooldownTotals = new ConcurrentHashMap<>();

    /**
     * Start a cooldown for {@code key} or extend the existing one by {@code durationMillis}.
     * Returns {@code true} if a previous cooldown on this key was still active (i.e. this call
     * extended it), {@code false} if it was the first trigger in this window.
     */
    public static boolean startOrExtend(String key, long durationMillis) {
        long now = System.currentTimeMillis();
        Long currentEnd = cooldownEnds.get(key);
        boolean extended = currentEnd != null && currentEnd > now;
        long newEnd = extended ? currentEnd + durationMillis : now + durationMillis;
        cooldownEnds.put(key, newEnd);
        // The total window length is summed when extending and restarted for a fresh window.
        cooldownTotals.merge(key, durationMillis, (oldTotal, added) -> extended ? oldTotal + added : added);
        if (!extended) cooldownTotals.put(key, durationMillis);
        return extended;
    }

    /** @return ms remaining on this cooldown, or 0 if not active. */
    public static long remainingMillis(String key) {
        Long end = cooldownEnds.get(key);
        if (end == null) return 0L;
        return Math.max(0L, end - System.currentTimeMillis());
    }

    /** @return full cooldown width in ms for the current window, or 0 if inactive. */
    public static long getTotalDuration(String key) {
        return remainingMillis(key) > 0L ? cooldownTotals.getOrDefault(key, 1L) : 0L;
    }

    public static boolean isActive(String key) {
        return remainingMillis(key) > 0L;
    }

    /** Snapshot of all currently active built-in cooldown keys. */
    public static List<String> getActiveKeys() {
        List<String> active = new ArrayList<>(3);
        for (String key : new String[]{DISTORT, AI_DISTORT, BLADDER, EMPTY}) {
            if (isActive(key)) {
                active.add(key);
            }
        }
        return active;
    }

    /** Force-reset a cooldown to zero. */
    public static void reset(String key) {
        cooldownEnds.remove(key);
        cooldownTotals.remove(key);
    }

    /** Clears every cooldown. */
    public static void resetAll() {
        cooldownEnds.clear();
        cooldownTotals.clear();
    }

    // Built-in tag keys.
    public static final String DISTORT    = "distort";
    public static final String AI_DISTORT = "ai_distort";
    public static final String BLADDER    = "bladder";

}
