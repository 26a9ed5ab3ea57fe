/*
 * Holds control-session state as public volatile fields, some static and shared by every instance,
 * others tied to one instance, so that each single read or write is seen across threads without
 * locking. Compound updates such as incrementing a counter are not atomic through these fields
 * alone. The recent-entry list is the one structure guarded by the instance monitor, and
 * showMessage both records the last message and raises a toast.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Shared volatile state. */
public class ControlState {
    public static volatile int pendingHits = 0;

    public static volatile long lastEventAt = -1L;

    public static volatile int lastIndex    = -1;

    public static volatile int progressIndex = 0;

    public static volatile int  streak      = 0;

    public static volatile long startedAt   = 0L;

    /**
     * Instance flags, unlike the static ones around them, belong to whichever ControlState object
     * a caller holds.
     */
    public volatile boolean active  = true;
    public volatile boolean connected = false;
    public volatile boolean challenge = true;
    public static volatile boolean suspended = false;
    public static volatile boolean debugEnabled = false;
    public volatile boolean finished = false;
    public volatile boolean resetGoalActive = false;

    public static volatile String lastMessage = null;

    public static volatile int    pollCount   = 0;

    public volatile String  mode          = "casual";

    public volatile long    blocksMined   = 0L;
    public volatile long    goal          = 0L;
    public volatile double  progress      = 0.0;
    public volatile int     completions   = 0;
    public volatile double  rate       = 0.0;
    public static volatile long sessionStart = 0L;
    public static volatile long sessionTotal = 0L;
    public static volatile boolean sessionDone = false;
    public static volatile long lastSeen = 0L;
    public static volatile long lastTick = 0L;

    public static volatile int kills = 0;
    public static volatile int deaths = 0;
    public static volatile int spawns = 0;

    public static volatile int jumps = 0;
    public static volatile int hits = 0;
    public static volatile int misses = 0;
    public static volatile int shots = 0;
    public static volatile int buildCount = 0;
    public static volatile int fallCount = 0;
    public static volatile boolean warned = false;
    public static volatile int retries = 0;
    public static volatile int attempts = 0;
    public static volatile int errors = 0;

    // === Recent entries ===
    /** Single recent entry: a user and a label. */
    public record ViewerEntry(String user, String label) {
        public String getUser() { return user; }
        public String getLabel() { return label; }
    }

    /**
     * Newest entry sits at the front; reached only inside synchronized methods, since ArrayDeque
     * itself is not thread-safe.
     */
    private final Deque<ViewerEntry> recentEntries = new ArrayDeque<>();
    /**
     * Cap on entries kept: a sixth push drops the oldest.
     */
    private static final int MAX_RECENT = 5;

    /** Adds an entry at the front and keeps only the newest {@link #MAX_RECENT}. */
    public synchronized void push(String user, String label) {
        recentEntries.addFirst(new ViewerEntry(user, label));
        // Trims from the tail, so only the oldest entries are evicted; with the cap at 5 one
        // removal per push is enough.
        while (recentEntries.size() > MAX_RECENT) {
            recentEntries.removeLast();
        }
    }

    public synchronized List<ViewerEntry> getRecent() {
        // Returns a copy taken under the lock, newest first, so callers can iterate without
        // holding the monitor.
        return new ArrayList<>(recentEntries);
    }

    // === Rewards ===
    public record Donation(String slug, String label, long cents) {
        public String getSlug()  { return slug; }
        public String getLabel() { return label; }
        public long   getCents() { return cents; }
    }

    /**
     * Starts as an immutable empty list; replacing the whole reference publishes a new set of
     * rewards to readers at once.
     */
    public volatile List<Donation> rewards = List.of();

    public static volatile RateLimiter currentPlan;
    public static volatile String    currentSource;

    /** Shows a titled status line as a toast and keeps it as the last message. */
    public void showMessage(String title, String text) {
        // lastMessage is static, so every instance shares and overwrites the same last message.
        lastMessage = title + ": " + text;
        ToastOverlay.show(lastMessage);
    }
}
