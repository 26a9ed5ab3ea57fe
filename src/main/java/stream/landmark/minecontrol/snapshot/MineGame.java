/*
 * Runs a queue-based chance game for chat users on a Fabric Minecraft server and publishes its
 * live state to a dashboard. A join request enters through enqueuePlayer, which feeds the
 * timing-based macro detector and may start a turn. startTurn, resolveRoll and advanceQueue then
 * chain through Scheduler callbacks, and each step publishes a fresh immutable TurnState that
 * currentView and stateJson read. Outcomes run a catalog action, post a chat line or stack a
 * potion buff on the first online player, and every result goes to the pluggable result sink.
 * Scores, macro flags and applied adjustment ids are written to a JSON file whenever they change.
 * No join is accepted until install binds a server supplier.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

import stream.landmark.minecontrol.MineControl;

/**
 * The Minecraft minigame: chat users queue up for a turn at reaching a chest.
 *
 * <p>Each turn rolls a 15-cell reveal grid of pickaxes, shovels and ender pearls, then
 * resolves with a fixed chance of reaching the chest. Reaching it wins a random catalog
 * redeem, which is executed on the streamer; a user flagged as a macro gets a gear
 * malfunction instead, counted as scrap. A miss grants the streamer a stacking buff.
 * Three or more ender pearls on the grid grant the same player three bonus spins.
 *
 * <p>Scores are persisted to {@code <config>/minecontrol-mine-scores.json} so the
 * leaderboard outlives a restart.
 */
public final class MineGame {

    /**
     * All state is static, so the class is never instantiated.
     */
    private MineGame() {}

    // ─── timing ──────────────────────────────────────────────────────────────
    /** How long items keep cycling in the reveal grid. ~5 seconds. */
    private static final long ROLLING_PHASE_TICKS = 100L;
    /** Delay before a roll's outcome is announced. ~12 seconds. */
    private static final long REVEAL_DELAY_TICKS = 240L;
    /** Result phase before the next player steps up. ~5 seconds. */
    private static final long RESULT_PHASE_TICKS = 100L;
    /** Wall-clock duration of the roll animation the dashboard paints. ~5 seconds. */
    private static final long ROLL_ANIMATION_MS = 5_000L;
    /** Fixed per-roll chance of reaching the chest. */
    private static final double MALFUNCTION_CHANCE = 0.01714285714285714; // ~1.7%

    /** A turn whose phase hasn't advanced in longer than this is treated as dead. */
    private static final long STALE_TURN_MS = 120_000L;

    // ─── effect durations ────────────────────────────────────────────────────
    /** How long the leaderboard widget stays on screen once shown. ~30 seconds. */
    private static final long LEADERBOARD_VISIBLE_MS = 30_000L;
    /** Tracked duration of each buff stack. ~15 seconds. */
    private static final long BUFF_DURATION_MS = 15_000L;
    /** Buff duration in MC ticks (320 ticks = 16 seconds). */
    private static final int BUFF_EFFECT_DURATION_TICKS = 320;
    /** Minimum wait between two showings of the leaderboard widget. */
    private static final long LEADERBOARD_REFRESH_MS = 120_000L;

    // ─── buff definitions ────────────────────────────────────────────────────
    private static final String[] BUFF_TYPES = {
        "vitality", "haste", "speed", "strength"
    };

    // ─── redeem/sub eligibility ──────────────────────────────────────────────
    /** Redeem slugs that are never rolled as a chest reward. */
    private static final java.util.Set<String> EXCLUDED_REDEEMS =
            java.util.Set.of("waving_armor_stand", "light_switch", "bee_allergy", "black_hole");

    // ─── mutable state ───────────────────────────────────────────────────────
    private static volatile long lastRollTick = 0L;
    /**
     * Waiting players in arrival order. The player whose turn is running has already been polled
     * off, so this never holds the current player.
     */
    private static final ConcurrentLinkedQueue<QueueEntry> queue = new ConcurrentLinkedQueue<>();
    /**
     * Lowercased names of everyone waiting plus the player whose turn is running. A name stays
     * reserved through all of that player's bonus spins and is removed only when their last result
     * phase hands off, so a join request sent during one's own turn never queues a second entry.
     */
    private static final java.util.Set<String> queuedNames = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by lowercased username. An entry is created by the first resolved roll, by a dashboard
     * adjustment or by loading the scores file, and it is never removed.
     */
    private static final Map<String, PlayerScore> playerScores = new ConcurrentHashMap<>();

    /**
     * Per-user timing tracker for macro (auto-clicker) detection. A macro sends
     * join requests on a rigid timer — near-constant gaps between them — while a
     * human's gaps are uneven. Each request is recorded; once
     * {@link #MACRO_SAMPLE_SIZE} consecutive gaps show a low coefficient of
     * variation, the user is flagged and loses the right to win until they complete
     * {@link #GOOD_FAITH_ROLLS_TO_CLEAR} rolls or the flag expires.
     */
    static final class MacroTracker {
        final ArrayDeque<Long> attempts = new ArrayDeque<>(); // recent join-request times (ms)
        /**
         * While true, resolveRoll turns a chest hit into a malfunction. It is set by
         * looksLikeMacro, loadScores or a dashboard adjustment, and it is cleared only through
         * clearMacroFlag.
         */
        boolean macro;
        long flaggedAt;          // ms timestamp of the most recent automation flag (decays after 72h)
        int goodFaithRolls;      // completed rolls toward clearing the flag
    }
    /**
     * Keyed by lowercased username. recordAttempt creates a tracker for every requester, including
     * users who are never flagged. Changes to a tracker are made while holding that tracker's own
     * monitor.
     */
    private static final Map<String, MacroTracker> macroTrackers = new ConcurrentHashMap<>();
    /** Rolls required while flagged to clear a macro flag. */
    private static final int GOOD_FAITH_ROLLS_TO_CLEAR = 50;
    /** Max coefficient of variation of inter-click gaps before a sample reads as macro: low = rigid = automated. */
    private static final double MACRO_JITTER_RATIO = 0.021;
    /** A mean gap below this (ms) is never judged as a macro. */
    private static final long MIN_MACRO_MEAN_GAP_MS = 3_000L;
    /** A mean gap above this (ms) is never judged as a macro. */
    private static final long MAX_MACRO_MEAN_GAP_MS = 1_800_000L;
    /** Only count clicks from the last 24 hours. */
    private static final long MACRO_ATTEMPT_WINDOW_MS = 24L * 60L * 60L * 1000L;
    /** Max attempts stored per user so a chatty human can't accumulate unbounded history. */
    private static final int MAX_MACRO_ATTEMPTS = 120;
    /** Need this many consecutive inter-click gaps before we'll judge. 51 clicks → 50 gaps. */
    private static final int MACRO_SAMPLE_SIZE = 50;
    /** Milliseconds a macro flag lasts before it is lifted. Three days. */
    private static final long MACRO_FLAG_DURATION_MS = 3L * 24L * 60L * 60L * 1000L;

    /**
     * The name is lowercased first, so any casing finds the tracker. A null or unknown user reads
     * as not flagged.
     */
    public static boolean isMacroFlagged(String username) {
        if (username == null) return false;
        MacroTracker t = macroTrackers.get(username.toLowerCase(Locale.ROOT));
        return t != null && t.macro;
    }

    /**
     * Record a join request and flag the user as a macro if their request
     * timing reads as a rigid auto-clicker. A flag is lifted after 72 hours.
     * Persists immediately on any change; silent when nothing changed.
     */
    private static void recordAttempt(String username, long now) {
        // Expects the already-lowercased name, which enqueuePlayer passes, so the key matches
        // those used by isMacroFlagged and saveScores.
        MacroTracker t = macroTrackers.computeIfAbsent(username, k -> new MacroTracker());
        boolean changed = false;
        synchronized (t) {
            // The newest timestamp goes to the tail, so the head is always the oldest kept
            // request.
            t.attempts.addLast(now);
            // Drop clicks that are too old or overflow — keep only the last window
            while (t.attempts.size() > MAX_MACRO_ATTEMPTS
                    || (!t.attempts.isEmpty() && now - t.attempts.peekFirst() > MACRO_ATTEMPT_WINDOW_MS)) {
                // Trims from the oldest end. The 121st stored request drops the oldest one, and a
                // request after a silence of more than 24 hours drops all earlier ones. The
                // request just added is never dropped, because its age is zero.
                t.attempts.pollFirst();
            }
            // Lift a flag that has outlasted its duration
            if (t.macro && now - t.flaggedAt >= MACRO_FLAG_DURATION_MS) {
                // clearMacroFlag also empties the deque, including the request just added.
                // looksLikeMacro below then sees too few samples, so a user whose flag lapses
                // cannot be re-flagged in the same call and needs 51 fresh requests first.
                clearMacroFlag(username, t, "72 hours");
                changed = true;
            }
            // Flag (or re-flag) the user if the recent clicks still look automated
            if (looksLikeMacro(t)) {
                // Logged only on the first flag, not on each re-flag of an already flagged user.
                if (!t.macro) {
                    MineControl.LOGGER.info(
                            "[MineWithMe] {} flagged as a macro: no wins until {} good-faith rolls or 72h",
                            username, GOOD_FAITH_ROLLS_TO_CLEAR);
                }
                // Re-flagging an already flagged user refreshes flaggedAt and zeroes
                // goodFaithRolls. Every further rigid request therefore restarts both the 72-hour
                // clock and the 50-roll progress.
                t.macro = true;
                t.flaggedAt = now;
                t.goodFaithRolls = 0;
                changed = true;
            }
        }
        // Persisting happens after the tracker monitor is released. saveScores takes the class
        // monitor instead, so the two locks are never held together here.
        if (changed) {
            saveScores();
            rebuildLeaderboard();
        }
    }

    /**
     * True if the recent click train reads as automated: the last
     * {@link #MACRO_SAMPLE_SIZE} inter-click gaps vary by less than
     * {@link #MACRO_JITTER_RATIO} of their mean (coefficient of variation low =
     * rigid machine timing), and the average gap is sane (a macro is neither
     * millisecond-rapid nor implausibly slow).
     */
    private static boolean looksLikeMacro(MacroTracker t) {
        // 50 gaps need 51 timestamps. When more are stored, only the newest 51 are examined.
        if (t.attempts.size() < MACRO_SAMPLE_SIZE + 1) return false;
        // The array follows deque order, oldest first, so a[n - 1] is the newest request.
        Long[] a = t.attempts.toArray(new Long[0]);
        final int n = a.length;
        double sum = 0;
        double[] gaps = new double[MACRO_SAMPLE_SIZE];
        for (int k = 0; k < MACRO_SAMPLE_SIZE; k++) {
            // gaps[0] is the newest request minus the one before it, and each later k steps one
            // request further back.
            gaps[k] = a[n - 1 - k] - a[n - 2 - k];
            sum += gaps[k];
        }
        double mean = sum / MACRO_SAMPLE_SIZE;
        // Reject mean gaps that are too short or too long to judge.
        if (mean < MIN_MACRO_MEAN_GAP_MS || mean > MAX_MACRO_MEAN_GAP_MS) return false;
        double var = 0;
        for (double g : gaps) var += (g - mean) * (g - mean);
        // Population standard deviation divided by the mean. Gaps alternating 9,800 and 10,200 ms
        // give a mean of 10,000 and a deviation of 200, so cv is 0.02, below 0.021, and the user
        // is flagged. Gaps alternating 9,700 and 10,300 ms give cv 0.03, which is not flagged.
        double cv = Math.sqrt(var / MACRO_SAMPLE_SIZE) / mean;
        return cv < MACRO_JITTER_RATIO;
    }

    /**
     * Count a completed roll of a flagged user toward clearing the macro flag.
     */
    private static void recordGoodFaithRoll(String username) {
        // Expects a lowercased name. With no tracker or no flag this returns at once, so unflagged
        // users never build up progress.
        MacroTracker t = macroTrackers.get(username);
        if (t == null || !t.macro) return;
        boolean changed = false;
        synchronized (t) {
            // Counts every resolved roll of a flagged user, bonus spins included, whether or not
            // the chest was reached.
            t.goodFaithRolls++;
            // On the 50th counted roll the flag is lifted and the request history is wiped.
            if (t.goodFaithRolls >= GOOD_FAITH_ROLLS_TO_CLEAR) {
                clearMacroFlag(username, t, GOOD_FAITH_ROLLS_TO_CLEAR + " good-faith rolls");
                changed = true;
            }
        }
        if (changed) {
            saveScores();
            rebuildLeaderboard();
        }
    }

    /**
     * Lift a user's macro flag and clear its good-faith progress.
     */
    private static void clearMacroFlag(String username, MacroTracker t, String reason) {
        // Every caller holds t's monitor when calling this, which keeps these four writes
        // together.
        t.macro = false;
        t.goodFaithRolls = 0;
        t.flaggedAt = 0L;
        // Wiping the history means detection restarts from zero, so a cleared user must send 51
        // new requests before they can be judged again.
        t.attempts.clear();
        MineControl.LOGGER.info("[MineWithMe] {} is no longer flagged as a macro ({})", username, reason);
    }

    /**
     * This flag alone decides whether enqueuePlayer starts a turn. startTurn sets it; it is
     * cleared when the queue runs dry, by the stale-turn watchdog, and when a resolve fails.
     */
    private static volatile boolean turnActive = false;
    /**
     * Always replaced with a whole new record and never mutated, so a reader that loads it once
     * sees one consistent phase.
     */
    private static volatile TurnState currentTurn = TurnState.IDLE;
    /**
     * An immutable copy rebuilt by refreshQueueNames, letting readers iterate without touching the
     * live queue.
     */
    private static volatile List<String> queueNames = List.of();
    /**
     * Top-ten snapshot rebuilt by rebuildLeaderboard, then swapped in whole.
     */
    private static volatile List<LeaderboardEntry> leaderboard = List.of();
    /** When non-zero and in the future, the leaderboard widget owns the dashboard. */
    private static volatile long leaderboardVisibleUntil = 0L;
    /** Throttle for leaderboard showings. */
    private static volatile long lastLeaderboardRefresh = 0L;

    // ─── public read-side getters ────────────────────────────────────────────
    public record GameView(
            String phase,
            String currentPlayer,
            List<String> queue,
            List<String> rollItems,
            List<String> features,
            boolean won,
            String redeemLabel,
            int redeemCostLmc,
            boolean bonusSpin,
            int bonusSpinsRemaining,
            double winChance,
            /** Wall-clock millis when the current phase started (drives progress bars). */
            long phaseStartMs,
            boolean leaderboardVisible,
            List<LeaderboardEntry> leaderboard,
            boolean active) {
        /** Animation progress 0..1 for the current phase. Computed from {@link #phaseStartMs}. */
        public double progressAt(long nowMs) {
            // The result phase always reads as complete. In the rolling phase, a start 2,500 ms
            // ago gives 0.5 and a start 6,000 ms ago is clamped to 1.0. The idle phase, or a zero
            // start time, gives 0.
            if ("result".equals(phase)) return 1.0;
            if ("rolling".equals(phase) && phaseStartMs > 0) {
                double elapsed = nowMs - phaseStartMs;
                return Math.max(0.0, Math.min(1.0, elapsed / (double) ROLL_ANIMATION_MS));
            }
            return 0.0;
        }

        // ─── record accessors ──────────────────────────────────────────────────

        public String getPhase() { return phase; }
        public String getCurrentPlayer() { return currentPlayer; }
        public List<String> getQueue() { return queue; }
        public List<String> getRollItems() { return rollItems; }
        public List<String> getFeatures() { return features; }
        public boolean isWon() { return won; }
        public String getRedeemLabel() { return redeemLabel; }
        public int getRedeemCostLmc() { return redeemCostLmc; }
        public boolean isBonusSpin() { return bonusSpin; }
        public int getBonusSpinsRemaining() { return bonusSpinsRemaining; }
        public double getWinChance() { return winChance; }
        public long getPhaseStartMs() { return phaseStartMs; }
        public boolean isLeaderboardVisible() { return leaderboardVisible; }
        public List<LeaderboardEntry> getLeaderboard() { return leaderboard; }
        public boolean isActive() { return active; }
    }

    public record LeaderboardEntry(String username, int rolls, int wins, long bitsWon,
                                    boolean macro, int malfunctions, long scrapLmc) {
        // ─── record accessors ──────────────────────────────────────────────────
        public String getUsername() { return username; }
        public int getRolls() { return rolls; }
        public int getWins() { return wins; }
        public long getBitsWon() { return bitsWon; }
        public boolean isMacro() { return macro; }
        public int getMalfunctions() { return malfunctions; }
        public long getScrapLmc() { return scrapLmc; }
    }

    /**
     * Snapshot of the buff state for the live panel render.
     */
    public record BuffView(String type, int stacks, long remainingMs, long totalMs) {
        // ─── record accessors ──────────────────────────────────────────────────
        public String getType() { return type; }
        public int getStacks() { return stacks; }
        public long getRemainingMs() { return remainingMs; }
        public long getTotalMs() { return totalMs; }
    }

    /**
     * Each volatile field is read once into a local, so the view is built from a single snapshot
     * even while turns change.
     */
    public static GameView currentView() {
        long now = System.currentTimeMillis();
        TurnState t = currentTurn;
        List<String> queueSnapshot = queueNames;
        boolean showLb = now < leaderboardVisibleUntil;
        // The game counts as active if a turn is running, anyone is waiting, or the leaderboard
        // window is still open. A single queued name alone is enough.
        boolean active = !"idle".equals(t.phase()) || !queueSnapshot.isEmpty() || showLb;
        return new GameView(
                t.phase(), t.player(), queueSnapshot,
                t.rollItems(), t.features(), t.won(),
                t.redeemLabel(), t.redeemCostLmc(),
                t.bonusSpin(), t.bonusSpinsRemaining(), t.winChance(), t.phaseStartMs(),
                showLb, leaderboard, active);
    }

    // ─── dashboard JSON state ────────────────────────────────────────────────

    /** JSON state blob for the dashboard. */
    public static JsonObject stateJson() {
        // Every field below comes from this one view, so phase, player and grid always describe
        // the same turn.
        GameView v = currentView();
        JsonObject o = new JsonObject();
        o.addProperty("active", v.isActive());
        o.addProperty("phase", v.getPhase());
        // Absent values are written as explicit JSON nulls rather than left out, so the dashboard
        // always sees the same key set.
        if (v.getCurrentPlayer() != null) o.addProperty("current_player", v.getCurrentPlayer());
        else o.add("current_player", JsonNull.INSTANCE);

        JsonArray queue = new JsonArray();
        if (v.getQueue() != null) for (String name : v.getQueue()) queue.add(name);
        o.add("queue", queue);

        // The 15-cell grid for the dashboard's slot reels. Empty strings are blank slots.
        JsonArray grid = new JsonArray();
        if (v.getRollItems() != null) {
            // A null slot is sent as an empty string, the same value rollGrid uses for a blank
            // cell.
            for (String slot : v.getRollItems()) grid.add(slot == null ? "" : slot);
        }
        o.add("grid", grid);

        // A winner is reported only in the result phase. The rolling phase already carries
        // won=false, and idle has no player.
        if (v.isWon() && "result".equals(v.getPhase()) && v.getCurrentPlayer() != null) {
            o.addProperty("winner", v.getCurrentPlayer());
        } else {
            o.add("winner", JsonNull.INSTANCE);
        }
        if (v.getRedeemLabel() != null) o.addProperty("redeem_label", v.getRedeemLabel());
        else o.add("redeem_label", JsonNull.INSTANCE);
        // A zero cost, as on a miss or when idle, is sent as null rather than 0.
        if (v.getRedeemCostLmc() > 0) o.addProperty("redeem_cost_lmc", v.getRedeemCostLmc());
        else o.add("redeem_cost_lmc", JsonNull.INSTANCE);

        o.addProperty("won", v.isWon());
        o.addProperty("win_chance", v.getWinChance());
        o.addProperty("is_bonus_spin", v.isBonusSpin());
        o.addProperty("bonus_spins_remaining", v.getBonusSpinsRemaining());

        JsonArray featuresArr = new JsonArray();
        if (v.getFeatures() != null) for (String f : v.getFeatures()) featuresArr.add(f);
        o.add("features", featuresArr);

        o.addProperty("phase_start_ms", v.getPhaseStartMs());
        // Server-authoritative remaining time for the current phase, from the tick counter.
        if ("rolling".equals(v.getPhase())) {
            // Converts the remaining ticks to milliseconds at 50 ms per tick. If 40 ticks have
            // passed in rolling, this gives (100 − 40) × 50 = 3,000 ms; once the phase overruns,
            // it is clamped to 0. lastRollTick is reset at both phase starts, and idle sends no
            // key at all.
            o.addProperty("phase_left_ms",
                    Math.max(0L, ROLLING_PHASE_TICKS - (Scheduler.getTick() - lastRollTick)) * 50L);
        } else if ("result".equals(v.getPhase())) {
            o.addProperty("phase_left_ms",
                    Math.max(0L, RESULT_PHASE_TICKS - (Scheduler.getTick() - lastRollTick)) * 50L);
        }

        // Each row carries wins, coins won ("lmc"), the macro flag, malfunctions and scrap. The
        // rolls count in the entry is not sent.
        JsonArray lb = new JsonArray();
        if (v.getLeaderboard() != null) {
            for (LeaderboardEntry e : v.getLeaderboard()) {
                JsonObject row = new JsonObject();
                row.addProperty("user", e.getUsername());
                row.addProperty("wins", e.getWins());
                row.addProperty("lmc", e.getBitsWon());
                row.addProperty("macro", e.isMacro());
                row.addProperty("malfunctions", e.getMalfunctions());
                row.addProperty("scrap", e.getScrapLmc());
                lb.add(row);
            }
        }
        o.add("leaderboard", lb);
        o.addProperty("leaderboard_visible", v.isLeaderboardVisible());
        return o;
    }

    public static boolean isDisplayed() {
        GameView v = currentView();
        return v.isActive() || v.isLeaderboardVisible();
    }

    // ─── active buff tracking ────────────────────────────────────────────────
    /** Tracks which buff types are currently active, how stacked, and when they expire. */
    static final class BuffStack {
        /**
         * Fixed at construction. It is also the map key in activeBuffs.
         */
        final String type;
        /**
         * Count of misses for this type within the current expiry window. applyBuff turns it into
         * the effect amplifier as stacks − 1.
         */
        volatile int stacks = 0;
        volatile long expiresAt = 0L; // wall-clock millis when the last effect expires

        BuffStack(String type) {
            this.type = type;
        }
    }
    /**
     * At most one stack per buff type. Entries whose expiry has passed are removed whenever
     * getActiveBuffs or applyBuff runs.
     */
    private static final Map<String, BuffStack> activeBuffs = new ConcurrentHashMap<>();

    public static List<BuffView> getActiveBuffs() {
        long now = System.currentTimeMillis();
        // Expired stacks are pruned before reading, so a type that lapsed starts again at one
        // stack on its next grant.
        activeBuffs.entrySet().removeIf(e -> e.getValue().expiresAt <= now);
        List<BuffView> result = new ArrayList<>(4);
        // Output order follows BUFF_TYPES, not the order in which buffs were granted. totalMs is
        // always the fixed stack duration, so the panel bar runs from 15 seconds down.
        for (String type : BUFF_TYPES) {
            BuffStack bs = activeBuffs.get(type);
            if (bs != null) {
                long remaining = bs.expiresAt - now;
                if (remaining > 0) {
                    result.add(new BuffView(type, bs.stacks, remaining, BUFF_DURATION_MS));
                }
            }
        }
        return result;
    }

    // Receives a {@code mine_result} JSON payload once a turn resolves.
    private static BiConsumer<String, JsonObject> resultSink = (type, data) -> { };

    /** Sets the sink for turn results; null is ignored. */
    public static void setResultSink(BiConsumer<String, JsonObject> sink) {
        // Because null is ignored, once a real sink is installed it can only be replaced by
        // another sink.
        if (sink != null) resultSink = sink;
    }

    // ─── initialization ─────────────────────────────────────────────────────
    private static ModConfig config;
    /**
     * Together with redeemCatalog, this feeds eligibleRedeems. If either is still null, no redeem
     * can be picked and wins pay nothing.
     */
    private static ActionRegistry redeemRegistry;
    private static SkillCatalog redeemCatalog;
    /**
     * The default supplier yields no server, so enqueuePlayer rejects every request until install
     * replaces it.
     */
    private static Supplier<MinecraftServer> serverSupplier = () -> null;
    private static boolean initialized = false;

    /**
     * Wires up the game. Scores are loaded and the stop hook registered on the first call only.
     */
    public static void install(ModConfig cfg,
                               ActionRegistry registry,
                               SkillCatalog catalog,
                               Supplier<MinecraftServer> serverSup) {
        // These references are rebound on every call, even though the one-time setup below runs
        // only once.
        config = cfg;
        redeemRegistry = registry;
        redeemCatalog = catalog;
        serverSupplier = serverSup;

        // A repeated install never reloads the scores file and never registers a second stop hook.
        if (!initialized) {
            initialized = true;
            loadScores();
            // On server stop, only transient state is cleared; scores keep living in memory and on
            // disk.
            ServerLifecycleEvents.SERVER_STOPPING.register(server -> resetState());
        }
    }

    /**
     * Scores, macro trackers, applied adjustment ids and the leaderboard snapshot all survive.
     * Only the queue, the turn and the buff stacks are cleared.
     */
    private static void resetState() {
        // Clear queue, turn and buff state when the server stops
        queue.clear();
        queuedNames.clear();
        activeBuffs.clear();
        turnActive = false;
        currentTurn = TurnState.IDLE;
        queueNames = List.of();
        leaderboardVisibleUntil = 0L;
    }

    /**
     * Add {@code username} to the queue; kicks off a turn if no turn is active.
     * Every request is recorded for macro detection, even from users already queued.
     */
    public static void enqueuePlayer(String username) {
        if (username == null || username.isBlank()) return;
        // With no server bound, the request is dropped before macro tracking, so it is not counted
        // as an attempt.
        if (serverSupplier.get() == null) return;

        long now = System.currentTimeMillis();
        TurnState t = currentTurn;
        // Watchdog: if the current turn has gone silent for too long, drop it so the
        // next person can actually roll.
        if (turnActive && t.phaseStartMs() > 0 && now - t.phaseStartMs() > STALE_TURN_MS) {
            MineControl.LOGGER.warn("[MineWithMe] stale turn ({}) — recovering the queue", t.player());
            // The stale player's name is freed so they can queue again. Their score is untouched.
            if (t.player() != null) queuedNames.remove(t.player().toLowerCase(Locale.ROOT));
            turnActive = false;
            currentTurn = TurnState.IDLE;
        }
        String u = username.toLowerCase(Locale.ROOT);
        // queuedNames answers in constant time. The case-insensitive scan of the queue is a second
        // check against an entry whose name is missing from the set.
        boolean inQueue = queuedNames.contains(u);
        if (!inQueue) {
            for (QueueEntry e : queue) {
                if (e.getUsername().equalsIgnoreCase(username)) {
                    inQueue = true;
                    break;
                }
            }
        }

        // Recorded before the duplicate check, so repeated requests from someone already waiting
        // or playing still count toward macro detection.
        recordAttempt(u, now);

        if (inQueue) return;

        synchronized (MineGame.class) {
            queue.add(new QueueEntry(username, now));
            queuedNames.add(u);
            refreshQueueNames();
            MineControl.LOGGER.info("[MineWithMe] {} joined the queue (size={})", username, queue.size());
            // A turn starts only when none is running; otherwise the new entry waits for the current
            // chain of callbacks to reach it.
            if (!turnActive) advanceQueue(null, 0);
        }
    }

    /**
     * Show the leaderboard widget for a brief window. Throttled.
     */
    public static void showLeaderboard() {
        long now = System.currentTimeMillis();
        // Example: a call 60 s after the last showing does nothing, while a call 120 s after
        // reopens the widget for 30 s with a freshly rebuilt ranking.
        if (now - lastLeaderboardRefresh < LEADERBOARD_REFRESH_MS) return;
        lastLeaderboardRefresh = now;
        rebuildLeaderboard();
        leaderboardVisibleUntil = now + LEADERBOARD_VISIBLE_MS;
    }

    /**
     * Advance to the next player, or free-spin if the previous roll triggered the
     * EnderPearl bonus and the same player gets another go.
     *
     * @param bonusUser      if non-null, grant a free spin to this user
     * @param bonusSpinsLeft how many bonus spins to grant (0 = normal advance)
     */
    private static synchronized void advanceQueue(String bonusUser, int bonusSpinsLeft) {
        // A bonus spin skips the queue, so the same player keeps the turn and everyone waiting
        // keeps their place.
        if (bonusUser != null && bonusSpinsLeft > 0) {
            // Free spin for the same player — skip the queue advance entirely
            startTurn(bonusUser, true, bonusSpinsLeft - 1);
            return;
        }

        QueueEntry next = queue.poll();
        // With nobody waiting, the game returns to idle, and the next join request starts a turn
        // again.
        if (next == null) {
            turnActive = false;
            currentTurn = TurnState.IDLE;
            refreshQueueNames();
            return;
        }
        startTurn(next.getUsername(), false, 0);
    }

    private static void startTurn(String username, boolean bonusSpin, int bonusSpinsRemaining) {
        // Set before anything else, so a join request arriving during setup queues instead of
        // starting a second turn.
        turnActive = true;
        List<String> rollItems = rollGrid();
        List<String> features = computeFeatures(rollItems);
        // The chance is worked out for display only and travels with the turn. The actual roll in
        // resolveRoll ignores it.
        double winChance = computeWinChance(rollItems, features);
        refreshQueueNames();
        // The tick is captured before the new state is published, so phase_left_ms never measures
        // the new phase against the previous start.
        lastRollTick = Scheduler.getTick();
        currentTurn = new TurnState("rolling", username, rollItems, features, false,
                null, 0, bonusSpin, bonusSpinsRemaining, winChance, System.currentTimeMillis());
        MineControl.LOGGER.info("[MineWithMe] Starting turn for {}{}", username,
                bonusSpin ? " (BONUS SPIN, " + bonusSpinsRemaining + " remaining)" : "");

        // The callback captures this turn's grid, features and chance, so later changes to
        // currentTurn cannot alter how this turn resolves.
        Scheduler.schedule(ROLLING_PHASE_TICKS, () -> {
            try {
                resolveRoll(username, rollItems, features, bonusSpin, bonusSpinsRemaining, winChance);
            } catch (Exception e) {
                MineControl.LOGGER.warn("[MineWithMe] resolveRoll failed for {}: {}", username, e.toString());
                queuedNames.remove(username.toLowerCase(Locale.ROOT));
                turnActive = false;
                advanceQueue(null, 0);
            }
        });
    }

    private static void resolveRoll(String username, List<String> rollItems, List<String> features,
                                    boolean bonusSpin, int bonusSpinsRemaining, double winChance) {
        // A flagged macro may still reach the chest, but cannot win — it just ends in a
        // malfunction. Everyone else is unchanged. The same single roll makes the call.
        String u = username.toLowerCase(Locale.ROOT);
        // The name is lowercased to match the tracker keys.
        boolean dontWin = isMacroFlagged(u);
        // The outcome for the chance to reach the chest
        boolean isMiftu = EffectUtils.threadRandom().nextDouble() < MALFUNCTION_CHANCE;
        boolean won = !dontWin && isMiftu;

        // Every resolved roll of a flagged user counts toward clearing the flag, whatever the
        // outcome.
        if (dontWin) recordGoodFaithRoll(u); // good-faith completed roll toward clearing the flag

        // Keyed by lowercase, but the stored display name is overwritten with this request's
        // casing, so the latest spelling is shown.
        PlayerScore score = playerScores.computeIfAbsent(username.toLowerCase(Locale.ROOT), k -> new PlayerScore(username));
        score.username = username;
        score.rolls++;

        String redeemLabel = null;
        int redeemCostLmc = 0;
        if (won) {
            // The win is counted before a redeem is picked, so it still counts when no eligible
            // redeem exists.
            score.wins++;
            SkillCatalog.Skill chosen = rollRedeem();
            if (chosen != null) {
                // Coins are the price in cents, rounded. A price of 2.50 gives 250.
                redeemCostLmc = (int) Math.round(chosen.getPriceUsd() * 100.0);
                score.bitsWon += redeemCostLmc;
                redeemLabel = chosen.getLabel() != null ? chosen.getLabel() : chosen.getSlug();
                MineControl.LOGGER.info("[MineWithMe] {} WON! Redeem={} ({} LMC)", username, redeemLabel, redeemCostLmc);

                final String slug = chosen.getSlug();
                final String msg = redeemLabel + " (" + redeemCostLmc + " coins)";
                final String result = "reached the chest! PunchTrees Won: " + msg + " | " + describeStats(score);
                final String content = EffectUtils.toMention(username) + " " + result;
                // REVEAL_DELAY_TICKS is longer than RESULT_PHASE_TICKS, so this callback runs
                // after the turn has been handed on. It uses only the captured values and never
                // reads currentTurn.
                Scheduler.schedule(REVEAL_DELAY_TICKS, () -> {
                    // Announce in chat first, then fire the win
                    executeRedeem(username, slug, content);
                    sendResult(username, true, result, 0);
                });
            } else {
                MineControl.LOGGER.warn("[MineWithMe] No eligible redeems — win pays nothing");
            }
        } else if (dontWin && isMiftu) {
            // Flagged, but the chance-to-reach still rolled true: the gear malfunctions instead of winning.
            SkillCatalog.Skill chosen = rollRedeem();
            // If no redeem is eligible, no malfunction is counted and no result is sent for this
            // roll.
            if (chosen != null) {
                redeemCostLmc = (int) Math.round(chosen.getPriceUsd() * 100.0);
                redeemLabel = chosen.getLabel() != null ? chosen.getLabel() : chosen.getSlug();
                score.malfunctions++;
                score.scrapLmc += redeemCostLmc;
                MineControl.LOGGER.info("[MineWithMe] {} reached the chest while flagged: gear malfunction #{} ({} LMC scrap)",
                        username, score.malfunctions, redeemCostLmc);
                final String result = "reached the chest! Won: " + redeemLabel + " (" + redeemCostLmc + " coins)"
                        + " | " + describeStats(score);
                final String content = EffectUtils.toMention(username) + " " + result;
                final int scrap = redeemCostLmc;
                Scheduler.schedule(REVEAL_DELAY_TICKS, () -> {
                    // This announcement reads like a win, but the sink receives won=false with the
                    // scrap amount.
                    announceToStreamer(content);
                    sendResult(username, false, result, scrap);
                });
            }
        } else {
            // Miss and not a malfunction
            Scheduler.schedule(REVEAL_DELAY_TICKS, () -> handleMiss(username));
        }

        // Trigger enderpearl feature
        int bonusAfterThis = bonusSpinsRemaining + (features.contains("triple_enderpearl") ? 3 : 0);

        // Persisting on every roll keeps roll counts on disk, although loadScores drops records
        // that hold only rolls.
        saveScores();
        rebuildLeaderboard();
        lastRollTick = Scheduler.getTick();
        // Publishes the result phase with the updated spin count, which the dashboard shows while
        // this phase lasts.
        currentTurn = new TurnState("result", username, rollItems, features, won,
                redeemLabel, redeemCostLmc, bonusSpin, bonusAfterThis, winChance, System.currentTimeMillis());

        Scheduler.schedule(RESULT_PHASE_TICKS, () -> {
            // With spins left, the player's queue name stays reserved and the same player rolls
            // again.
            if (bonusAfterThis > 0) {
                advanceQueue(username, bonusAfterThis);
            } else {
                // Only the final roll of a player's chain frees the name, allowing them to rejoin
                // the queue.
                queuedNames.remove(username.toLowerCase(Locale.ROOT));
                advanceQueue(null, 0);
            }
        });
    }

    /** Tier-weighted reward — cheap rewards dominate, rare ones are a small slice. */
    private static SkillCatalog.Skill rollRedeem() {
        // The tiers split as 80% for 0–99 coins, 19.9% for 100–999 and 0.1% for 1,000 and up. A
        // draw of 0.85 picks from 100–999.
        double tierRoll = EffectUtils.threadRandom().nextDouble();
        if (tierRoll < 0.80) return pickRedeemInRange(0, 99);
        if (tierRoll < 0.999) return pickRedeemInRange(100, 999);
        return pickRedeemInRange(1000, Integer.MAX_VALUE);
    }

    /** Summary of this player's cumulative wins, malfunctions, coins and scrap. */
    private static String describeStats(PlayerScore score) {
        StringBuilder sb = new StringBuilder();
        // Example: 1 win, no malfunctions and 250 coins give "1 win · 250 coins total". Scrap and
        // malfunctions appear only when they are above zero.
        sb.append(score.wins).append(" win").append(score.wins != 1 ? "s" : "");
        if (score.malfunctions > 0) {
            sb.append(", ").append(score.malfunctions).append(" gear malfunction")
                .append(score.malfunctions != 1 ? "s" : "");
        }
        sb.append(" \u00B7 ").append(score.bitsWon).append(" coins");
        if (score.scrapLmc > 0) {
            sb.append(", ").append(score.scrapLmc).append(" scrap metal");
        }
        sb.append(" total");
        return sb.toString();
    }

    private static void announceToStreamer(String contents) {
        // The first player in the server list is treated as the streamer. With nobody online, the
        // message is dropped.
        ServerPlayer p = firstOnlinePlayer(serverSupplier.get());
        if (p != null) EffectUtils.sendStyledChat(p, contents, ChatFormatting.GOLD);
    }

    /** Announce the win in chat, then execute the random dashboard redeem. */
    private static void executeRedeem(String username, String slug, String content) {
        ServerPlayer p = firstOnlinePlayer(serverSupplier.get());
        // With nobody online, neither the announcement nor the action happens, yet sendResult
        // still reports the win afterwards.
        if (p == null) return;
        // Win announcement
        EffectUtils.sendStyledChat(p, content, ChatFormatting.GOLD);

        PlayerAction action = redeemRegistry.get(slug);
        // A slug that is no longer registered is announced but not run. eligibleRedeems checked
        // registration only at pick time.
        if (action == null) return;
        if (config != null && !config.effectsEnabled) {
            MineControl.LOGGER.info("[MineWithMe] effects disabled — {} win not executed", slug);
            return;
        }
        try {
            // The action gets a donation event with the winner's name and zero amounts, since the
            // win is not paid by a donation.
            DonationEvent donation = new DonationEvent(username, "", 0, 0.0);
            // Any throwable is caught, so a failing action cannot break the scheduled callback
            // that sends the result.
            action.execute(p.level(), p, donation);
        } catch (Throwable t) {
            MineControl.LOGGER.warn("[MineWithMe] Failed to execute redeem {}: {}", slug, t.toString());
        }
    }

    /** The player didn't reach the chest — grant a buff. */
    private static void handleMiss(String username) {
        String buffLabel = null;
        try {
            // A failed grant still produces a result message, just without the buff part.
            buffLabel = grantRandomBuff();
        } catch (Exception e) {
            MineControl.LOGGER.warn("[MineWithMe] Buff grant failed: {}", e.toString());
        }

        String result = "didn't reach the chest. SSSsss" + (buffLabel != null ? " Streamer buff: " + buffLabel + " (+1 stack)" : "");
        String content = EffectUtils.toMention(username) + " " + result;
        ServerPlayer p = firstOnlinePlayer(serverSupplier.get());
        // The chat line is posted only if someone is online, but the sink is notified either way.
        if (p != null) EffectUtils.sendStyledChat(p, content, ChatFormatting.GRAY);

        sendResult(username, false, result, 0);
    }

    /** Hand the turn's outcome to the result sink. */
    private static void sendResult(String username, boolean won, String displayText, int recievedScrap) {
        // Throwables are swallowed so a failing sink cannot stop the scheduled callback that
        // called it.
        try {
            JsonObject data = new JsonObject();
            data.addProperty("user", username);
            data.addProperty("won", won);
            data.addProperty("result", displayText);
            // Negative scrap is clamped to 0. Running totals are added only when a score exists
            // for the lowercased name.
            data.addProperty("scrap", Math.max(0, recievedScrap));
            PlayerScore score = username == null ? null : playerScores.get(username.toLowerCase(Locale.ROOT));
            if (score != null) {
                data.addProperty("wins_total", score.wins);
                data.addProperty("scrap_total", score.scrapLmc);
            }
            resultSink.accept("mine_result", data);
        } catch (Throwable ignored) {}
    }

    // ─── buff system ─────────────────────────────────────────────────────────

    /** Picks a random buff type, grants it, and returns the type. */
    private static String grantRandomBuff() {
        // Each of the four types is equally likely.
        String type = BUFF_TYPES[EffectUtils.threadRandom().nextInt(BUFF_TYPES.length)];
        applyBuff(type);
        return type;
    }

    private static void applyBuff(String type) {
        long now = System.currentTimeMillis();

        // Expire buffs that have run out of time
        activeBuffs.entrySet().removeIf(e -> e.getValue().expiresAt <= now);

        // Each grant adds a stack and restarts the 15-second window. Three misses on "haste"
        // inside one window give amplifier 2.
        BuffStack stack = activeBuffs.computeIfAbsent(type, BuffStack::new);
        stack.stacks++;
        stack.expiresAt = now + BUFF_DURATION_MS;
        int amplifier = stack.stacks - 1;

        ServerPlayer streamer = firstOnlinePlayer(serverSupplier.get());
        // The stack is counted even when nobody is online, so the panel shows it although no
        // effect was applied.
        if (streamer == null) {
            MineControl.LOGGER.warn("[MineWithMe] No online player for buff: {}", type);
            return;
        }

        Holder<MobEffect> effect = effectFor(type);
        if (effect != null) {
            // The applied effect lasts 320 ticks, a little longer than the 15 s the stack is
            // tracked.
            EffectUtils.applyEffect(streamer, effect, BUFF_EFFECT_DURATION_TICKS, amplifier);
        }
    }

    private static Holder<net.minecraft.world.effect.MobEffect> effectFor(String type) {
        // Maps each buff name to a vanilla effect. An unknown name yields null, and applyBuff then
        // skips the effect.
        return switch (type) {
            case "vitality" -> MobEffects.REGENERATION;
            case "haste" -> MobEffects.HASTE;
            case "speed" -> MobEffects.SPEED;
            case "strength" -> MobEffects.STRENGTH;
            default -> null;
        };
    }

    // ─── reveal grid generation ──────────────────────────────────────────────
    private static final String[] PICKAXES = {
        "wooden_pickaxe", "stone_pickaxe", "iron_pickaxe", "diamond_pickaxe"
    };
    private static final String[] SHOVELS = {
        "wooden_shovel", "stone_shovel", "iron_shovel", "diamond_shovel"
    };

    /** Roll a 15-cell grid. Empty string = blank slot. */
    private static List<String> rollGrid() {
        // Most cells are blank; the rest hold a pickaxe, a shovel or an ender pearl.
        ThreadLocalRandom r = EffectUtils.threadRandom();
        List<String> g = new ArrayList<>(15);
        // Each cell is filled with chance 0.40. A filled cell holds a pickaxe or a shovel at 45%
        // each and an ender pearl at 10%, so a grid holds about 6 items and 0.6 pearls on average.
        for (int i = 0; i < 15; i++) {
            if (r.nextDouble() < 0.40) {
                double kind = r.nextDouble();
                if (kind < 0.45) g.add(PICKAXES[r.nextInt(PICKAXES.length)]);
                else if (kind < 0.90) g.add(SHOVELS[r.nextInt(SHOVELS.length)]);
                else g.add("ender_pearl");
            } else {
                g.add("");
            }
        }
        // Returned unmodifiable, because the list is shared by the TurnState and the scheduled
        // resolve.
        return List.copyOf(g);
    }

    private static List<String> computeFeatures(List<String> grid) {
        List<String> found = new ArrayList<>(2);
        long pearls = grid.stream().filter("ender_pearl"::equals).count();
        // Three or more pearls anywhere on the grid trigger the bonus spins in resolveRoll.
        if (pearls >= 3) found.add("triple_enderpearl");

        boolean hasPick = grid.stream().anyMatch(n -> n.contains("pickaxe"));
        boolean hasShovel = grid.stream().anyMatch(n -> n.contains("shovel"));
        // The feature needs at least one pickaxe and at least one shovel. Blank cells match
        // neither.
        if (hasPick && hasShovel) found.add("mine_feature");
        return List.copyOf(found);
    }

    /**
     * Win chance shown on the dashboard; the actual roll does not use it. Folds in
     * the weighted value of the reveal grid — better tools weigh more — then
     * scales it between a floor and a ceiling, boosted by the grid features.
     */
    private static double computeWinChance(List<String> grid, List<String> features) {
        double weight = 0.0;
        for (String item : grid) {
            if (item == null || item.isEmpty() || item.equals("ender_pearl")) continue;
            // Blanks and pearls add nothing. One diamond pickaxe adds 5 × 20 × 0.5 = 50, and one
            // wooden shovel adds 1 × 3 × 0.5 = 1.5.
            weight += oreValue(item) * oreWeight(item) * 0.5;
        }
        // Normalize: the heaviest useful grid lands ~1.0 before the floor/ceiling.
        double norm = Math.min(1.0, weight / 280.0);
        double min = 0.005;   // 0.5%
        double max = 0.32;    // 32% before feature boosts
        // Maps norm 0 to 0.005 and norm 1 to 0.32. A single diamond tool lands at about 0.0613.
        double ratio = min + norm * (max - min);
        // Triple pearls multiply by 2.8, capped at 0.75. A 0.32 base becomes 0.75, not 0.896.
        if (features.contains("triple_enderpearl")) ratio = Math.min(0.75, ratio * 2.8);
        // Below a ratio of 0.2, the 15% multiplier is the smaller bonus; above 0.2, the flat +0.03
        // is. For example, 0.0613 becomes about 0.0704.
        if (features.contains("mine_feature")) ratio = Math.min(ratio * 1.15, ratio + 0.03);
        return ratio;
    }

    /**
     * The checks run from best to worst, and any item without diamond, iron or stone in its name
     * falls through to the wooden value.
     */
    private static int oreValue(String item) {
        if (item.contains("diamond")) return 5;
        if (item.contains("iron")) return 3;
        if (item.contains("stone")) return 2;
        return 1; // wooden
    }

    private static int oreWeight(String item) {
        // Multiplied by oreValue, which spreads the tiers steeply: diamond counts 100 per tool
        // against 3 for wood, before halving.
        if (item.contains("diamond")) return 20;
        if (item.contains("iron")) return 10;
        if (item.contains("stone")) return 6;
        return 3; // wooden
    }

    // ─── catalog interaction ─────────────────────────────────────────────────

    /**
     * All catalog redeems eligible to be picked as a chest reward: they have a
     * slug, are registered in the action registry, and are not in
     * {@link #EXCLUDED_REDEEMS}.
     */
    private static List<SkillCatalog.Skill> eligibleRedeems() {
        // Rebuilt from the catalog on every pick, so catalog or registry changes take effect on
        // the next reward.
        List<SkillCatalog.Skill> pool = new ArrayList<>();
        if (redeemCatalog == null || redeemRegistry == null) return pool;
        // Skills without a slug, excluded slugs and slugs with no registered action are all
        // skipped.
        for (SkillCatalog.Skill skill : redeemCatalog.getSelectableSkills()) {
            String slug = skill.getSlug();
            if (slug == null) continue;
            if (EXCLUDED_REDEEMS.contains(slug)) continue; // never roll these as a chest reward
            if (redeemRegistry.get(slug) == null) continue; // must be implemented
            pool.add(skill);
        }
        return pool;
    }

    /**
     * Find a dashboard redeem whose coin cost falls inside {@code [min, max]}.
     * {@code cost = Math.round(skill.getPriceUsd() * 100)}, so 1 coin = $0.01.
     */
    private static SkillCatalog.Skill pickRedeemInRange(int minLmc, int maxLmc) {
        List<SkillCatalog.Skill> candidates = eligibleRedeems();

        // Pass 1 — exact range match
        List<SkillCatalog.Skill> inRange = new ArrayList<>();
        for (SkillCatalog.Skill s : candidates) {
            // Uses the same cents rounding as resolveRoll, so a picked redeem always pays the cost
            // it was filtered by.
            long cost = Math.round(s.getPriceUsd() * 100.0);
            if (cost >= minLmc && cost <= maxLmc) inRange.add(s);
        }
        if (!inRange.isEmpty()) {
            return inRange.get(EffectUtils.threadRandom().nextInt(inRange.size()));
        }

        // Pass 2 — fall back to any eligible redeem.
        if (!candidates.isEmpty()) {
            MineControl.LOGGER.warn("[MineWithMe] No redeems in {}-{} LMC, falling back to any eligible (pool={})",
                    minLmc, maxLmc, candidates.size());
            return candidates.get(EffectUtils.threadRandom().nextInt(candidates.size()));
        }

        MineControl.LOGGER.warn("[MineWithMe] No eligible redeems found at all");
        // Null reaches resolveRoll, where a win then pays nothing and a flagged hit is not
        // counted.
        return null;
    }

    // ─── queue + leaderboard helpers ─────────────────────────────────────────
    private static void refreshQueueNames() {
        List<String> names = new ArrayList<>();
        // Reads the live queue in arrival order. Callers run this after every change to the queue.
        for (QueueEntry e : queue) names.add(e.getUsername());
        queueNames = List.copyOf(names);
    }

    private static void rebuildLeaderboard() {
        List<PlayerScore> all = new ArrayList<>(playerScores.values());
        // Sorted by wins, highest first, with coins won breaking ties.
        all.sort((a, b) -> {
            if (b.wins != a.wins) return Integer.compare(b.wins, a.wins);
            return Long.compare(b.bitsWon, a.bitsWon);
        });
        List<LeaderboardEntry> snap = new ArrayList<>(Math.min(10, all.size()));
        for (PlayerScore p : all) {
            if (snap.size() >= 10) break;
            // Players with only rolls are skipped, and the cap applies after skipping, so the ten
            // shown all have a win, coins or a malfunction.
            if (p.wins <= 0 && p.bitsWon <= 0 && p.malfunctions <= 0) continue;
            // The macro flag is looked up by the stored display name, which isMacroFlagged
            // lowercases to the tracker key.
            snap.add(new LeaderboardEntry(p.username, p.rolls, p.wins, p.bitsWon,
                    isMacroFlagged(p.username), p.malfunctions, p.scrapLmc));
        }
        leaderboard = List.copyOf(snap);
    }

    // ─── types ───────────────────────────────────────────────────────────────

    /** Cumulative scoreboard entry, persisted to the scores file. */
    static final class PlayerScore {
        /**
         * Display name, updated on each roll. The map key stays the lowercase form.
         */
        String username;
        int rolls = 0;
        int wins = 0;
        int malfunctions = 0;
        long scrapLmc = 0; // coins scrapped in-game by gear malfunctions
        /**
         * Coins won from real wins. Scrap from malfunctions is kept apart in scrapLmc.
         */
        long bitsWon = 0;

        PlayerScore(String username) {
            this.username = username;
        }
    }

    /** Per-queue-slot snapshot (username + when they joined). */
    record QueueEntry(String username, long queuedAt) {
        // ─── record accessors ──────────────────────────────────────────────────
        public String getUsername() { return username; }
        public long getQueuedAt() { return queuedAt; }
    }

    /** Per-turn state — immutable, republished atomically on every transition. */
    record TurnState(
            String phase,
            String player,
            List<String> rollItems,
            List<String> features,
            boolean won,
            String redeemLabel,
            int redeemCostLmc,
            boolean bonusSpin,
            int bonusSpinsRemaining,
            double winChance,
            long phaseStartMs) {
        /**
         * The idle state's 0.02 chance is what the dashboard shows between turns.
         */
        static final TurnState IDLE = new TurnState(
                "idle", null, List.of(), List.of(), false,
                null, 0, false, 0, 0.02, 0L);

        // ─── record accessors ──────────────────────────────────────────────────
        public String getPhase() { return phase; }
        public String getPlayer() { return player; }
        public List<String> getRollItems() { return rollItems; }
        public List<String> getFeatures() { return features; }
        public boolean isWon() { return won; }
        public String getRedeemLabel() { return redeemLabel; }
        public int getRedeemCostLmc() { return redeemCostLmc; }
        public boolean isBonusSpin() { return bonusSpin; }
        public int getBonusSpinsRemaining() { return bonusSpinsRemaining; }
        public double getWinChance() { return winChance; }
        public long getPhaseStartMs() { return phaseStartMs; }
    }

    // ─── JSON persistence ────────────────────────────────────────────────────
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private static Path scoresPath() {
        // Resolved inside the Fabric config directory on every load and save.
        return FabricLoader.getInstance().getConfigDir().resolve("minecontrol-mine-scores.json");
    }

    /** Flat, GSON-friendly on-disk shape of a player's score and macro flag. */
    static final class ScoreRecord {
        String username;
        int rolls;
        int wins;
        long bitsWon;
        int malfunctions;
        long scrapLmc;
        /**
         * Saved only while the flag is set; otherwise it stays false and the flag time and
         * progress stay at 0.
         */
        boolean macro;                 // 72h-decaying flag
        long macroFlaggedAt;           // last flag timestamp, drives the decay
        int macroGoodFaithRolls;       // progress toward clearing the flag
    }

    static final class ScoreFile {
        /**
         * Holds one record per scored player, plus one for each flagged user who has no score yet.
         */
        List<ScoreRecord> scores = new ArrayList<>();
        /** Adjustment ids already applied, persisted so a restart doesn't apply them twice. */
        List<String> appliedAdjustments = new ArrayList<>();
    }

    /** Adjustment ids applied this run (and on disk) — the idempotency guard. */
    private static final java.util.Set<String> appliedAdjustments = ConcurrentHashMap.newKeySet();

    /**
     * Apply dashboard-pushed leaderboard adjustments (an operator correcting a
     * player's stats). Each carries a unique {@code id}; one is applied at most
     * once and remembered across restarts. Persists and rebuilds when anything changed.
     */
    public static void applyDashboardAdjustments(JsonArray adjustments) {
        // Null or empty input returns without touching the disk.
        if (adjustments == null || adjustments.isEmpty()) return;
        boolean changed = false;
        for (JsonElement el : adjustments) {
            if (!el.isJsonObject()) continue;
            JsonObject a = el.getAsJsonObject();
            String id = getString(a, "id");
            String user = getString(a, "user");
            // Entries without an id or user, and ids already applied, are skipped entirely, which
            // makes resending the same batch harmless.
            if (id == null || user == null || user.isBlank() || appliedAdjustments.contains(id)) continue;
            String key = user.toLowerCase(Locale.ROOT);
            // An adjustment for an unknown user creates a score entry for them.
            PlayerScore ps = playerScores.computeIfAbsent(key, k -> new PlayerScore(user));
            // Values replace the stored numbers rather than adding to them, and negatives become
            // 0. A missing or non-numeric field leaves the old value.
            if (getLong(a, "wins") != null) ps.wins = (int) Math.max(0, getLong(a, "wins"));
            if (getLong(a, "malfunctions") != null) ps.malfunctions = (int) Math.max(0, getLong(a, "malfunctions"));
            if (getLong(a, "lmc") != null) ps.bitsWon = Math.max(0, getLong(a, "lmc"));
            if (getLong(a, "scrap") != null) ps.scrapLmc = Math.max(0, getLong(a, "scrap"));
            // Macro override: flip the flag AND (via the tracker) zero the good-faith counter.
            if (a.has("macro") && !a.get("macro").isJsonNull()) {
                MacroTracker trk = macroTrackers.computeIfAbsent(key, k -> new MacroTracker());
                synchronized (trk) {
                    // Setting the flag on an already flagged user restarts its clock and zeroes
                    // its progress. Clearing it on an unflagged user does nothing.
                    if (a.get("macro").getAsBoolean()) {
                        trk.macro = true;
                        trk.flaggedAt = System.currentTimeMillis(); // reset so the 72h decay starts fresh
                        trk.goodFaithRolls = 0;
                    } else if (trk.macro) {
                        clearMacroFlag(key, trk, "dashboard");
                    }
                }
            }
            // An entry that changes no field is still recorded as applied and still causes a save.
            appliedAdjustments.add(id);
            changed = true;
            MineControl.LOGGER.info("[MineWithMe] applied adjustment {} for {}", id, user);
        }
        if (changed) {
            saveScores();
            rebuildLeaderboard();
        }
    }

    private static String getString(JsonObject o, String k) {
        // Returns null unless the key holds a primitive, so objects, arrays and JSON nulls all
        // read as absent.
        return o.has(k) && !o.get(k).isJsonNull() && o.get(k).isJsonPrimitive()
                ? o.get(k).getAsString() : null;
    }

    /** Read an integer adjustment field, or null when missing / not a number. */
    private static Long getLong(JsonObject o, String k) {
        // A string that cannot be read as a number throws inside getAsLong, and the catch turns
        // that into null.
        try {
            return o.has(k) && !o.get(k).isJsonNull() && o.get(k).isJsonPrimitive()
                    ? o.get(k).getAsLong() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void loadScores() {
        try {
            Path p = scoresPath();
            // A missing file leaves the maps empty, as on a fresh install.
            if (!Files.exists(p)) return;
            ScoreFile sf = gson.fromJson(Files.readString(p), ScoreFile.class);
            if (sf == null || sf.scores == null) return;
            // Applied ids are restored before any records, so adjustments already applied are not
            // applied again after a restart.
            if (sf.appliedAdjustments != null) appliedAdjustments.addAll(sf.appliedAdjustments);
            for (ScoreRecord r : sf.scores) {
                if (r == null || r.username == null || r.username.isBlank()) continue;
                // Keep a record only if it has wins, coins, malfunctions or a macro flag.
                if (r.wins <= 0 && r.bitsWon <= 0 && !r.macro && r.malfunctions <= 0) continue;
                PlayerScore ps = new PlayerScore(r.username);
                ps.rolls = r.rolls;
                ps.wins = r.wins;
                ps.malfunctions = r.malfunctions;
                ps.scrapLmc = r.scrapLmc;
                ps.bitsWon = r.bitsWon;
                String key = r.username.toLowerCase(Locale.ROOT);
                playerScores.put(key, ps);
                // A restored flag keeps its flag time and progress, but has no request history, so
                // detection starts afresh.
                if (r.macro) {
                    MacroTracker trk = macroTrackers.computeIfAbsent(key, k -> new MacroTracker());
                    trk.macro = true;
                    trk.flaggedAt = r.macroFlaggedAt;
                    trk.goodFaithRolls = r.macroGoodFaithRolls;
                }
            }
            // The ranking is rebuilt from the loaded data so the dashboard has one before any
            // roll.
            rebuildLeaderboard();
        } catch (Exception e) {
            // On a read or parse failure, whatever was loaded before the error is kept, and the
            // rest of startup continues.
            MineControl.LOGGER.warn("[MineWithMe] Failed to load scores", e);
        }
    }

    /**
     * Synchronized on the class, so two saves from different threads never write the file at the
     * same time.
     */
    private static synchronized void saveScores() {
        try {
            ScoreFile sf = new ScoreFile();
            for (PlayerScore p : playerScores.values()) {
                ScoreRecord r = new ScoreRecord();
                r.username = p.username;
                r.rolls = p.rolls;
                r.wins = p.wins;
                r.malfunctions = p.malfunctions;
                r.scrapLmc = p.scrapLmc;
                r.bitsWon = p.bitsWon;
                // The tracker is looked up by the lowercased display name, which matches the key
                // every caller uses.
                MacroTracker trk = macroTrackers.get(p.username.toLowerCase(Locale.ROOT));
                if (trk != null && trk.macro) {
                    r.macro = true;
                    r.macroFlaggedAt = trk.flaggedAt;
                    r.macroGoodFaithRolls = trk.goodFaithRolls;
                }
                sf.scores.add(r);
            }
            // A macro flagged purely for automation has no score record yet — persist the flag too.
            for (Map.Entry<String, MacroTracker> e : macroTrackers.entrySet()) {
                MacroTracker trk = e.getValue();
                // Flagged users who have no score yet are written with the lowercase key as their
                // name and zero stats; loadScores keeps them because the flag is set.
                if (!trk.macro || playerScores.containsKey(e.getKey())) continue;
                ScoreRecord r = new ScoreRecord();
                r.username = e.getKey();
                r.macro = true;
                r.macroFlaggedAt = trk.flaggedAt;
                r.macroGoodFaithRolls = trk.goodFaithRolls;
                sf.scores.add(r);
            }
            sf.appliedAdjustments = new ArrayList<>(appliedAdjustments);
            // The whole file is rewritten each time, pretty-printed. A failed write is only
            // logged.
            Files.writeString(scoresPath(), gson.toJson(sf));
        } catch (Exception e) {
            MineControl.LOGGER.warn("[MineWithMe] Failed to save scores", e);
        }
    }

    // ─── boilerplate: first-online player ────────────────────────────────────
    private static ServerPlayer firstOnlinePlayer(MinecraftServer server) {
        if (server == null) return null;
        // The first player in the server's list is the one treated as the streamer everywhere in
        // this class.
        List<ServerPlayer> all = server.getPlayerList().getPlayers();
        return all.isEmpty() ? null : all.get(0);
    }
}
