/*
 * Tracks a mining challenge run in which mined blocks count toward a goal that paid events raise.
 * Near the end, an optional reset goal lets paid credit wipe the mined count and start the climb
 * again. addMined and addFromPaidCents are the two inputs: each carries fractions, updates
 * counters, then saves, publishes to the static ControlState fields for the HUD and runs the
 * change listener. Completion and reset are reported through GoalListener and ResetListener.
 * Counters persist as JSON in the Fabric config directory, one file per save key set through
 * setWorld, or a global file before any key is set.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import stream.landmark.minecontrol.MineControl;

/**
 * Challenge-run state machine. Mined blocks and active time only count in
 * challenge mode.
 *
 * <p>Block counting: each {@link #addMined(double)} call carries fractions over
 * and increments BOTH {@link #blocksMined} and {@link #blocksTotal} by whole
 * blocks. Headline progress = blocks_mined / blocks_to_be_mined.</p>
 *
 * <p>Blocks earned via <b>paid</b> events add to the <b>goal</b>
 * (blocks_to_be_mined), not the mined count.</p>
 *
 * <p><b>Reset goal</b> (optional, via {@code ModConfig.resetGoalEnabled}): once
 * the mined count crosses {@code 100 - resetTriggerPct}% of the goal, a reset
 * goal becomes active. Paid-credit blocks then fill {@code resetGoalProgress},
 * and mined blocks fill {@code resetGoalMined}. When
 * {@code resetGoalProgress >= resetGoalTarget}, mined drops to 0,
 * {@code resetCount++}, and the reset goal is retired. This can repeat, up to
 * {@code maxResets} when that is positive.</p>
 */
public class ChallengeRuns {
    /**
     * Settings are read from this object at each call rather than cached, except the active reset
     * target, which refreshResetGoalTarget recomputes.
     */
    private final ModConfig cfg;
    /**
     * Mined count toward the current goal; cleared by triggerReset, reset and setWorld, and
     * clamped to blocksToBeMined at completion.
     */
    private long blocksMined = 0;
    private long blocksTotal = 0; // gross mined count, not cleared by a reset goal
    private long activeMs = 0; // active time while challenge mode is on

    /**
     * The goal, which grows with paid credit and adjustGoal. It is floored at 1 after adjustGoal,
     * a load or setWorld, and survives a reset-goal reset.
     */
    private long blocksToBeMined;
    /**
     * Latches once the reset goal has started for this climb, so it starts at most once until
     * triggerReset, reset or setWorld clears it.
     */
    private boolean reachedFinalStretch = false;
    /**
     * Set by the first addMined that reaches the goal; while set, addMined and addFromPaidCents
     * ignore their input.
     */
    private boolean completionTriggered = false;
    /**
     * Times the goal was reached; kept by reset() but cleared by setWorld before loading.
     */
    private int completions = 0;

    // Reset-goal state.
    private boolean resetGoalActive = false;
    /**
     * Paid-credit blocks needed to trigger a reset, taken from resetGoalTargetFor(resetCount); 0
     * whenever no reset goal is active.
     */
    private long resetGoalTarget = 0;
    /** Paid-credit blocks toward the next reset. Kept separate from normal challenge progress. */
    private long resetGoalProgress = 0;
    /** Blocks mined while the reset goal is active. */
    private long resetGoalMined = 0;
    /** Cumulative ms drained from the reset goal credit. */
    private long resetGoalDrainMs = 0;
    /**
     * Resets triggered so far; it indexes the target growth and is checked against cfg.maxResets.
     */
    private int resetCount = 0;
    /** Fractional carry for paid-cent credit, so sub-block amounts don't drop. */
    private double paidFraction = 0.0;

    /**
     * No-op defaults, so the fire sites never need a null check before a listener is set.
     */
    private Runnable changeListener = () -> {};
    private GoalListener goalListener = () -> {};
    private ResetListener resetListener = (mined, credit) -> {};

    /**
     * The goal starts at cfg.startingBlocks, then loadState overwrites it from the global file if
     * one exists, since worldKey is still null here.
     */
    public ChallengeRuns(ModConfig cfg) {
        this.cfg = cfg;
        this.blocksToBeMined = cfg.startingBlocks;
        loadState();
        publishState();
    }

    /** Project live state into the static {@link ControlState} for the HUD. */
    private void publishState() {
        // Remaining paid blocks before a reset: target 200 with progress 150 gives 50. The value
        // is 0 when no reset goal is active.
        ControlState.sessionStart = resetGoalActive ? Math.max(0L, resetGoalTarget - resetGoalProgress) : 0L;
        ControlState.sessionTotal = resetGoalCredit(); // credit backing the reset goal
    }

    public void setChangeListener(Runnable listener) { this.changeListener = listener; }
    public void setGoalListener(GoalListener listener) { this.goalListener = listener; }
    public void setResetListener(ResetListener listener) { this.resetListener = listener; }

    public boolean isChallengeMode() { return cfg.isChallengeMode(); }

    public long getBlocksMined() { return blocksMined; }
    public long getBlocksTotal() { return blocksTotal; }
    public long getBlocksToBeMined() { return blocksToBeMined; }

    /**
     * Clamped so an over-full goal reads 0 rather than a negative count.
     */
    public long getRemaining() {
        return Math.max(0, blocksToBeMined - blocksMined);
    }

    public int getCompletions() { return completions; }
    public long getActiveMs() { return activeMs; }
    public boolean isChallengeComplete() { return completionTriggered && isChallengeMode(); }

    public boolean isResetGoalActive() { return resetGoalActive; }
    public long getResetGoalTarget() { return resetGoalTarget; }
    public long getResetGoalProgress() { return resetGoalProgress; }

    /** Blocks mined while the reset goal is active. */
    public long getResetGoalMined() { return resetGoalMined; }

    /**
     * Credit backing the reset goal: mined blocks converted to ms, minus whatever
     * has been drained since the goal became active. Clamped so it can never be
     * negative.
     */
    public long resetGoalCredit() {
        if (!resetGoalActive) return 0L;
        // Example: resetGoalMined 10 at MS_PER_BLOCK 30 gives 300 ms; after 120 ms has been
        // drained, the credit is 180.
        return Math.max(0L, resetGoalMined * DamageResistanceRule.MS_PER_BLOCK - resetGoalDrainMs);
    }

    /**
     * Drain {@code ms} from the reset goal credit, capped at the full credit.
     * No-op when no reset goal is active, or for zero/negative input.
     */
    public void addResetGoalDrain(long ms) {
        if (!resetGoalActive || ms <= 0) return;
        // Caps the drain total at the gross credit so the credit bottoms out at 0. With 10 mined
        // (300 ms), draining 250 and then 100 leaves the drain at 300, not 350.
        resetGoalDrainMs = Math.min(resetGoalMined * DamageResistanceRule.MS_PER_BLOCK, resetGoalDrainMs + ms);
        publishState();
    }
    public int getResetCount() { return resetCount; }

    public double getProgressPct() {
        // A non-positive goal counts as complete rather than dividing by zero.
        if (blocksToBeMined <= 0) return 100.0;
        // Example: 250 of 1000 gives 25.0; an overshoot is capped at 100.
        return Math.min(100.0, ((double) blocksMined / (double) blocksToBeMined) * 100.0);
    }

    public double getResetGoalPct() {
        // The zero-target guard avoids a divide by zero on a cleared or restored state.
        if (!resetGoalActive || resetGoalTarget == 0) return 0.0;
        return Math.min(100.0, ((double) resetGoalProgress / (double) resetGoalTarget) * 100.0);
    }

    /** Fractional carry for block counting, so sub-block pop amounts don't drop. */
    private double minedFraction = 0.0;

    /** Add active time for the stats panel. */
    public void addActiveMs(long ms) {
        // Casual mode and non-positive durations are ignored.
        if (!isChallengeMode() || ms <= 0) return;
        activeMs += ms;
    }

    /**
     * Add mined blocks. Increments both counters equally. No-op in casual. When this
     * pushes {@code blocksMined} to the goal, fires the completion trigger.
     */
    public void addMined(double blocks) {
        if (!isChallengeMode() || blocks <= 0) return;
        // Frozen once the goal is complete — progress only resumes after a reset.
        // (See {@link #triggerReset}.)
        if (completionTriggered) return;
        // Example: a carry of 0.4 plus 0.7 is 1.1, so one block counts and 0.1 carries to the next
        // call. Anything under one whole block returns without saving or notifying.
        minedFraction += blocks;
        long whole = (long) Math.floor(minedFraction);
        if (whole <= 0) return;
        minedFraction -= whole;
        blocksMined += whole;
        blocksTotal += whole;
        // Checked after raising the mined count, so this very batch can cross the trigger and then
        // count toward resetGoalMined just below.
        maybeStartResetGoal();
        if (resetGoalActive && cfg.resetGoalEnabled) {
            resetGoalMined += whole;
        }
        // Main completion: first event where progress reaches the goal.
        if (blocksMined >= blocksToBeMined && !completionTriggered) {
            // Completion retires any active reset goal and its bank. reachedFinalStretch stays
            // set, so no new reset goal starts until triggerReset, reset or setWorld clears it.
            completionTriggered = true;
            completions++;
            resetGoalActive = false;
            resetGoalProgress = 0;
            resetGoalTarget = 0;
            resetGoalMined = 0;
            resetGoalDrainMs = 0;
            // Clamp overshoot so the UI reads 100% and counters stay coherent
            // (mined == goal).
            blocksMined = blocksToBeMined;
            goalListener.onComplete();
        }
        // Saves only when the new count lands exactly on a multiple of 50 or at the goal: 149 + 1
        // saves, but 149 + 2 does not.
        if (blocksMined % 50 == 0 || blocksMined >= blocksToBeMined) saveState();
        publishState();
        changeListener.run();
    }

    /**
     * Paid events in challenge mode convert cents to blocks at
     * {@code cfg.centsPerBlock} and add them to the main goal. While the reset
     * goal is active, the same blocks also count toward it.
     *
     * <p>Guards:
     * <ul>
     *   <li>No-op if {@code cfg.paidEventsAddBlocks} is false.</li>
     *   <li>No-op if the main challenge has completed.</li>
     *   <li>If the reset goal isn't active yet, checks whether it should start.</li>
     * </ul></p>
     */
    public void addFromPaidCents(double cents) {
        if (!isChallengeMode() || !cfg.paidEventsAddBlocks) return;
        if (completionTriggered) return;
        // A centsPerBlock below 1 is treated as 1, and negative cents add nothing.
        double cpb = Math.max(1, cfg.centsPerBlock);
        // Example: 250 cents at 100 per block adds 2.5, so 2 blocks join the goal and 0.5 carries.
        paidFraction += Math.max(0.0, cents) / cpb;
        long whole = (long) Math.floor(paidFraction);
        if (whole <= 0) return;
        paidFraction -= whole;
        // Paid blocks raise the goal, which lowers the progress percent instead of adding mined
        // blocks.
        blocksToBeMined += whole;
        if (resetGoalActive && cfg.resetGoalEnabled) {
            resetGoalProgress += whole;
            // Reaching the target triggers the reset inside this call; the save, publish and
            // listener calls below then record the post-reset state.
            if (resetGoalProgress >= resetGoalTarget) {
                triggerReset();
            }
        } else {
            // Without an active reset goal, the usual start check runs against the new, larger
            // goal.
            maybeStartResetGoal();
        }
        saveState();
        publishState();
        changeListener.run();
    }

    private void maybeStartResetGoal() {
        // Starting is skipped when the feature is off or a positive reset cap is used up; a
        // maxResets of 0 or less means unlimited.
        if (!cfg.resetGoalEnabled) return;
        if (cfg.maxResets > 0 && resetCount >= cfg.maxResets) return;
        // A resetTriggerPct of 0 or less falls back to 20, so the goal starts at 80% progress, for
        // example 800 of 1000 mined.
        double triggerAt = 100.0 - (cfg.resetTriggerPct <= 0 ? 20 : cfg.resetTriggerPct);
        if (!reachedFinalStretch && !resetGoalActive && getProgressPct() >= triggerAt) {
            reachedFinalStretch = true;
            resetGoalActive = true;
            // The target grows with resetCount, so each reset costs at least as much as the one
            // before.
            resetGoalTarget = resetGoalTargetFor(resetCount);
            resetGoalProgress = 0;
            // Fresh bank + clean drain for the new goal.
            resetGoalMined = 0;
            resetGoalDrainMs = 0;
        }
    }

    /**
     * Target (in paid-credit blocks) for reset goal number {@code resetIndex}
     * (0-based). {@code add} grows linearly; anything else doubles per reset,
     * saturating at {@code Long.MAX_VALUE}. A {@code resetGoalCapBlocks} of at
     * least 1000 caps the result.
     */
    public long resetGoalTargetFor(int resetIndex) {
        long rawTarget = baseTargetFor(resetIndex);
        long cap = cfg.resetGoalCapBlocks;
        // Caps under 1000 are ignored: a cap of 500 leaves an 8000 target as is, while a cap of
        // 5000 lowers it to 5000.
        return cap >= 1000L ? Math.min(rawTarget, cap) : rawTarget;
    }

    /** The uncapped target before clamping. */
    private long baseTargetFor(int resetIndex) {
        // Base and increment are floored at 1 and a negative index at 0, so the target is always
        // at least 1.
        long base = Math.max(1L, cfg.resetGoalBaseBlocks);
        int idx = Math.max(0, resetIndex);
        if ("add".equals(cfg.resetGoalGrowth)) {
            long inc = Math.max(1L, cfg.resetGoalGrowthBlocks);
            // Checks base + inc * idx against Long.MAX_VALUE before multiplying. Example: base
            // 100, inc 50 and idx 2 give 200.
            if (idx > 0 && inc > (Long.MAX_VALUE - base) / idx) return Long.MAX_VALUE;
            return base + inc * idx;
        }
        // Doubling, saturating on overflow.
        if (idx >= 62 || base > (Long.MAX_VALUE >> idx)) return Long.MAX_VALUE;
        return base << idx;
    }

    /** Recompute the active reset target, e.g. after a settings reload. */
    public void refreshResetGoalTarget() {
        // With no active goal there is no target to refresh; an unchanged target also skips the
        // save and the notification.
        if (!resetGoalActive) return;
        long next = resetGoalTargetFor(resetCount);
        if (next == resetGoalTarget) return;
        resetGoalTarget = next;
        saveState();
        publishState();
        changeListener.run();
    }

    private void triggerReset() {
        // Snapshot what this reset banked before clearing, so listeners can report it.
        long earnedMined = resetGoalMined;
        // Read before the clears below, since resetGoalCredit returns 0 once resetGoalActive is
        // false.
        long earnedCredit = resetGoalCredit();
        // Consume the whole bank — nothing carries into the post-reset state.
        resetGoalMined = 0;
        resetGoalDrainMs = 0;
        resetCount++;
        // Only the mined count restarts; blocksToBeMined and blocksTotal carry over, so the next
        // climb faces the grown goal.
        blocksMined = 0;
        reachedFinalStretch = false;
        completionTriggered = false;
        resetGoalActive = false;
        resetGoalProgress = 0;
        resetGoalTarget = 0;
        // Fired after the state is cleared but with the snapshotted bank; the caller saves and
        // publishes afterwards.
        resetListener.onReset(earnedMined, earnedCredit);
    }

    /**
     * Adjust the goal by {@code deltaBlocks}, keeping it at least 1, and check
     * whether the reset goal should start.
     */
    public void adjustGoal(long deltaBlocks) {
        // Floored at 1, so goal 10 with a delta of -50 becomes 1. A reduced goal can push progress
        // past the trigger and start a reset goal here.
        blocksToBeMined = Math.max(1, blocksToBeMined + deltaBlocks);
        maybeStartResetGoal();
        saveState();
        publishState();
        changeListener.run();
    }

    /** Reset all run progress, including the reset count. Completions are kept. */
    public void reset() {
        // The goal returns to cfg.startingBlocks and all reset state clears, so the maxResets cap
        // counts from zero again.
        blocksMined = 0;
        blocksToBeMined = cfg.startingBlocks;
        reachedFinalStretch = false;
        completionTriggered = false;
        resetGoalActive = false;
        resetGoalProgress = 0;
        resetGoalTarget = 0;
        resetGoalMined = 0;
        resetGoalDrainMs = 0;
        blocksTotal = 0;
        activeMs = 0;
        resetCount = 0;
        saveState();
        publishState();
        changeListener.run();
    }

    // --- Persistence ---
    //
    // Per-world: each save key has its own state file
    // `config/minecontrol-state-{worldKey}.json`; without a key, a single global
    // `config/minecontrol-state.json` is used.

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Per-world save key, or null for the global fallback. Set by {@link #setWorld}. */
    private String worldKey = null;

    /**
     * Scope subsequent saves/loads to a specific save key. Saves the current
     * state first, then clears everything and loads the new key's state.
     * Idempotent — calling with the same key no-ops.
     */
    public synchronized void setWorld(String key) {
        // A repeated non-null key returns early. Null always falls through, so passing null twice
        // still saves, clears and reloads the global state.
        if (key != null && key.equals(worldKey)) return;
        // Saved under the old key first, so switching worlds writes out the outgoing progress
        // before it is cleared.
        saveState();
        worldKey = key;
        // Reset everything, then load this world's persisted challenge state.
        // Missing files keep empty-world defaults: blocksMined=0, goal=startingBlocks.
        blocksMined = 0;
        blocksTotal = 0;
        activeMs = 0;
        // Floored at 1 here, unlike in the constructor, so a zero startingBlocks still gives a
        // usable goal.
        blocksToBeMined = Math.max(1L, cfg.startingBlocks);
        reachedFinalStretch = false;
        completionTriggered = false;
        completions = 0;
        resetGoalActive = false;
        resetGoalTarget = 0;
        resetGoalProgress = 0;
        resetGoalMined = 0;
        resetGoalDrainMs = 0;
        resetCount = 0;
        // The paid carry is not in SavedState, so each world starts with no partial paid block.
        paidFraction = 0.0;
        loadState();
        // Bring a restored active reset goal in line with the current settings.
        if (resetGoalActive) {
            // A loaded target may have been computed under different settings; recomputing and
            // saving keeps the file and the live target in step.
            long next = resetGoalTargetFor(resetCount);
            if (next != resetGoalTarget) {
                resetGoalTarget = next;
                saveState();
            }
        }
        publishState();
        changeListener.run();
    }

    /**
     * Raw on-disk progress for a world's save key, WITHOUT mutating live state.
     * Reads the same per-key file {@link #setWorld}/{@link #loadState} would.
     *
     * @return {@code [mined, goal]} (goal floored to ≥1), or {@code null} if the
     *         key is blank, no state exists, or the file can't be read.
     */
    public static long[] readSavedProgress(String key) {
        // Blank or null keys return null, so this method never reads the global file.
        if (key == null || key.isBlank()) return null;
        try {
            Path file = net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
                    .resolve("minecontrol-state-" + sanitizeWorldKey(key) + ".json");
            if (!Files.exists(file)) return null;
            // Uses the same SavedState layout that saveState writes; a malformed file falls into
            // the catch and returns null.
            var s = GSON.fromJson(Files.readString(file), SavedState.class);
            if (s == null) return null;
            // Mined is returned as stored; only the goal is floored to 1, matching loadState.
            return new long[] { s.blocksMined, Math.max(1, s.blocksToBeMined) };
        } catch (Exception e) {
            return null;
        }
    }

    private static String sanitizeWorldKey(String raw) {
        // Lower-cases the key and swaps other characters for underscores, so "My World!" becomes
        // "my_world_". It then trims to 64 characters so the file name stays bounded.
        String s = raw.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9-_]", "_");
        return s.length() > 64 ? s.substring(0, 64) : s;
    }

    private java.nio.file.Path stateFile() {
        net.fabricmc.loader.api.FabricLoader loader = net.fabricmc.loader.api.FabricLoader.getInstance();
        java.nio.file.Path dir = loader.getConfigDir();
        // With no key yet, the global file is used; the constructor loads it before any setWorld.
        if (worldKey == null) {
            return dir.resolve("minecontrol-state.json"); // global fallback
        }
        return dir.resolve("minecontrol-state-" + sanitizeWorldKey(worldKey) + ".json");
    }

    /**
     * Gson maps these field names straight to JSON keys. Neither fractional carry is among them,
     * so carries never persist.
     */
    static final class SavedState {
        long blocksMined, blocksTotal, activeMs, blocksToBeMined, resetGoalTarget,
                resetGoalProgress, resetGoalMined, resetGoalDrainMs;
        boolean reachedFinalStretch, completionTriggered, resetGoalActive;
        int completions, resetCount;
    }

    private void loadState() {
        try {
            java.nio.file.Path path = stateFile();
            if (!java.nio.file.Files.exists(path)) return;
            String json = java.nio.file.Files.readString(path);
            SavedState s = GSON.fromJson(json, SavedState.class);
            if (s == null) return;
            blocksMined = s.blocksMined;
            // Total is kept at least equal to the mined count, so a file lacking blocksTotal reads
            // as equal to mined.
            blocksTotal = Math.max(s.blocksTotal, s.blocksMined);
            activeMs = Math.max(0, s.activeMs);
            blocksToBeMined = Math.max(1, s.blocksToBeMined);
            reachedFinalStretch = s.reachedFinalStretch;
            completionTriggered = s.completionTriggered;
            completions = s.completions;
            resetGoalActive = s.resetGoalActive;
            resetGoalTarget = s.resetGoalTarget;
            resetGoalProgress = s.resetGoalProgress;
            // Bank and drain are floored at 0, so a negative stored drain can't lift the credit
            // above the mined bank.
            resetGoalMined = Math.max(0, s.resetGoalMined);
            resetGoalDrainMs = Math.max(0, s.resetGoalDrainMs);
            resetCount = s.resetCount;
        } catch (Exception e) {
            // A read or parse failure is logged and leaves whatever state was set before the call.
            MineControl.LOGGER.warn("Failed to load challenge state", e);
        }
    }

    /**
     * Shares the instance lock with setWorld, so a save from another thread waits out a world
     * switch in progress.
     */
    public synchronized void saveState() {
        try {
            SavedState s = new SavedState();
            s.blocksMined = blocksMined;
            s.blocksTotal = blocksTotal;
            s.activeMs = activeMs;
            s.blocksToBeMined = blocksToBeMined;
            s.reachedFinalStretch = reachedFinalStretch;
            s.completionTriggered = completionTriggered;
            s.completions = completions;
            s.resetGoalActive = resetGoalActive;
            s.resetGoalTarget = resetGoalTarget;
            s.resetGoalProgress = resetGoalProgress;
            s.resetGoalMined = resetGoalMined;
            s.resetGoalDrainMs = resetGoalDrainMs;
            s.resetCount = resetCount;
            java.nio.file.Path path = stateFile();
            // Overwrites the whole file; failures are only logged, and the in-memory state is
            // unaffected.
            java.nio.file.Files.writeString(path, GSON.toJson(s));
        } catch (Exception e) {
            MineControl.LOGGER.warn("Failed to save challenge state", e);
        }
    }

    /**
     * Keys are snake_case, and LinkedHashMap keeps them in insertion order for stable output.
     */
    public Map<String, Object> toStatusMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("mode", isChallengeMode() ? "challenge" : "casual");
        m.put("blocks_mined", blocksMined);
        m.put("blocks_total", blocksTotal);
        // Whole seconds, truncated, so 1999 ms reads 1.
        m.put("active_seconds", activeMs / 1000L);
        m.put("goal", blocksToBeMined);
        m.put("remaining", getRemaining());
        // Rounds to one decimal place: 33.333 becomes 333.33, rounds to 333, and reads 33.3.
        m.put("progress_pct", Math.round(getProgressPct() * 10.0) / 10.0);
        m.put("reset_goal_active", resetGoalActive);
        m.put("reset_goal_target", resetGoalTarget);
        m.put("reset_goal_progress", resetGoalProgress);
        m.put("challenge_complete", isChallengeComplete());
        m.put("completions", completions);
        m.put("reset_count", resetCount);
        return m;
    }

    /**
     * Called once each time addMined first reaches the goal, after the counters are clamped but
     * before the save.
     */
    public interface GoalListener {
        void onComplete();
    }

    /**
     * Called from triggerReset, after a paid event fills the reset target.
     */
    public interface ResetListener {
        /**
         * A reset just triggered. {@code minedBlocks} is the reset-goal mined
         * bank that was spent; {@code creditMs} is the drain-reduced credit
         * backing it.
         */
        void onReset(long minedBlocks, long creditMs);
    }
}
