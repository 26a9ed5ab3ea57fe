/*
 * Counts how often each user triggers each slug within a sliding 6-second window and exposes the
 * live counts for display. recordAndCount updates one user:slug entry, keeps the map at 256 keys
 * or fewer, and bumps version. getActiveEntries builds a sorted snapshot and caches it until the
 * scheduler tick or version changes. When disabled through the flag or the supplier, usage is
 * still recorded, but callers always get a count of 1.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RateLimiter {
    private static final long WINDOW_MS = 6000;
    private static final int MAX_KEYS = 256;

    record UsageEntry(int count, long lastMs) {}

    private final Map<String, UsageEntry> usage = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    private volatile java.util.function.BooleanSupplier enabledSupplier = null;

    public void setEnabledSupplier(java.util.function.BooleanSupplier supplier) {
        this.enabledSupplier = supplier;
    }
    private volatile CachedSnapshot cache;

    public record UsageSummary(String user, String slug, int count, long remainingMs) {}
    record CachedSnapshot(long tick, long mod, List<UsageSummary> list) {}
    private volatile long version;

    /**
     * The window slides because each call refreshes lastMs. Calls 5 s apart keep counting: calls
     * at 0, 5000 and 10000 ms give 1, 2 and 3. A gap over 6000 ms restarts the count at 1, e.g. a
     * call at 16001 ms.
     */
    public int recordAndCount(String user, String slug, long nowMs) {
        String key = user + ":" + slug;
        UsageEntry updated = usage.compute(key, (k, existing) ->
                existing == null || nowMs - existing.lastMs() > WINDOW_MS
                        ? new UsageEntry(1, nowMs)
                        : new UsageEntry(existing.count() + 1, nowMs));
        int count = updated.count();

        // Over 256 keys, expired entries are removed first. If there are still too many, the entry
        // with the oldest lastMs is evicted, one full scan per eviction, until the cap holds.
        if (usage.size() > MAX_KEYS) {
            usage.entrySet().removeIf(e -> nowMs - e.getValue().lastMs() > WINDOW_MS);
            while (usage.size() > MAX_KEYS) {
                String oldestKey = null;
                long oldestMs = Long.MAX_VALUE;
                for (var entry : usage.entrySet()) {
                    if (entry.getValue().lastMs() < oldestMs) {
                        oldestMs = entry.getValue().lastMs();
                        oldestKey = entry.getKey();
                    }
                }
                if (oldestKey != null) {
                    usage.remove(oldestKey);
                } else {
                    break;
                }
            }
        }
        version++;

        java.util.function.BooleanSupplier sup = this.enabledSupplier;
        // A supplier, when set, takes precedence over the boolean flag.
        boolean en = sup != null ? sup.getAsBoolean() : enabled;
        return en ? count : 1;
    }

    public List<UsageSummary> getActiveEntries(long nowMs) {
        long tick = Scheduler.getTick();
        long mod = version;
        CachedSnapshot c = cache;
        // Within one tick and with no recorded change, the cached list is returned as is, so
        // remainingMs reflects the nowMs of whichever call built it.
        if (c != null && c.tick() == tick && c.mod() == mod) {
            return c.list();
        }

        usage.entrySet().removeIf(e -> nowMs - e.getValue().lastMs() > WINDOW_MS);
        var tmp = new ArrayList<UsageSummary>();
        for (var entry : usage.entrySet()) {
            var usageEntry = entry.getValue();
            long remaining = WINDOW_MS - (nowMs - usageEntry.lastMs());
            if (remaining <= 0) continue;
            String key = entry.getKey();
            int sep = key.indexOf(':');
            String u = sep > 0 ? key.substring(0, sep) : key;
            String slug = sep > 0 ? key.substring(sep + 1) : "";
            tmp.add(new UsageSummary(u, slug, usageEntry.count(), remaining));
        }
        // Highest count comes first, with ties broken by the most time remaining.
        tmp.sort((a, b) -> a.count() != b.count()
                ? Integer.compare(b.count(), a.count())
                : Long.compare(b.remainingMs(), a.remainingMs()));
        var list = Collections.unmodifiableList(tmp);
        this.cache = new CachedSnapshot(tick, mod, list);
        return list;
    }

    public void reset() {
        usage.clear();
        this.cache = null;
        this.version++;
    }
}
