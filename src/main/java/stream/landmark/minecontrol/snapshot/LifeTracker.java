/*
 * Keeps two figures per world for the first player on the server: health lost and active play
 * time. recordDamage adds clamped losses to lifeLost and pendingLoss. tick adds the wall-clock
 * time between ticks while that player is present and alive, and saves after every 30 s of active
 * time. switchWorld writes the old world synchronously, clears memory and loads the new world's
 * JSON file from the Fabric config directory. Saves run on one daemon thread and carry a sequence
 * number, so writeState never lets an older snapshot overwrite a newer one.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import stream.landmark.minecontrol.MineControl;

/**
 * Life Tracker - measures how many health points the streamer has lost since
 * the last reset and how long the streamer has been active in the current
 * world.
 */
public final class LifeTracker {

    private LifeTracker() {}

    private static final Gson gson = new Gson();

    /**
     * A pause between two ticks longer than this many milliseconds is treated
     * as "the PC was standing still" (sleep or freeze) and NOT counted as
     * play time.
     */
    private static final long MAX_GAP_MS = 5000;
    /** Runtime is written every this many active milliseconds. */
    private static final long SAVE_INTERVAL_MS = 30_000;

    /** Running life loss in health points of the loaded session. */
    private static volatile double lifeLost = 0;
    /** Measured play time in milliseconds (tick-based, sleep-safe). */
    private static volatile long lifeActiveMs = 0;

    /**
     * Health points lost since the last {@link #clearPendingLoss()}. Unlike
     * {@link #lifeLost} it is not cleared by {@link #snapshotAndReset()}.
     */
    private static volatile double pendingLoss = 0;

    /**
     * Wall-clock time of the previous tick; 0 until the first tick after start or after a world
     * switch.
     */
    private static long lastTickMs = 0;
    /**
     * Active time at the last scheduled save; the next save is due once lifeActiveMs is 30000 past
     * it.
     */
    private static long lastSavedMs = 0;
    /** Which world's state is in memory. */
    private static volatile String worldKey = null;
    /** Serializes the asynchronous saves in a fixed order. */
    private static final AtomicLong saveSeq = new AtomicLong();
    /**
     * Highest sequence number already handled; read and set only inside the synchronized
     * writeState.
     */
    private static long appliedSeq = 0;
    /** The tick loop hands every save to a single daemon thread. */
    private static final ExecutorService saveExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "minecontrol-life-save");
                // A daemon thread does not keep the JVM alive, so an async save still queued at
                // shutdown may never run; flushSave writes directly instead.
                t.setDaemon(true);
                return t;
            });

    // ============================================================
    //  Damage
    // ============================================================

    /**
     * Records health point loss of a player.
     * Only life loss of the streamer (the first player on the server) counts;
     * health of other co-op players does not play a role.
     */
    public static void recordDamage(ServerPlayer player, float beforeHP, float afterHP, float maxHp) {
        // Damage to other players, and null players, is ignored before any arithmetic.
        if (player == null || !isFirstPlayer(player)) return;
        // Both values are clamped to maxHp, the lower one also to zero.
        float loss = Math.min(beforeHP, maxHp) - Math.max(0.0f, Math.min(afterHP, maxHp));
        // NaN fails the > 0 test and infinite losses are skipped, so neither enters the totals.
        if (loss > 0 && !Float.isInfinite(loss)) {
            lifeLost += loss;
            pendingLoss += loss;
        }
    }

    private static boolean isFirstPlayer(ServerPlayer player) {
        try {
            MinecraftServer server = player.level().getServer();
            if (server == null) return false;
            List<ServerPlayer> players = server.getPlayerList().getPlayers();
            // An identity comparison: this exact player object must be first in the list.
            return !players.isEmpty() && players.get(0) == player;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ============================================================
    //  Server lifetime
    // ============================================================

    /**
     * Tick - counts play time based on the wall-clock time that passed between
     * two ticks. Only gaps up to {@link #MAX_GAP_MS} are added; a longer gap
     * (PC sleep / server freeze) is discarded.
     */
    public static void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // The first tick after start or after a world switch yields 0 and only sets the baseline.
        long delta = lastTickMs > 0 ? now - lastTickMs : 0;
        lastTickMs = now;

        // lastTickMs has already been updated, so after a discarded long gap counting resumes from
        // the next normal tick.
        if (delta > 0 && delta <= MAX_GAP_MS) {
            // Count active play time only while the first player is present,
            // alive and not removed.
            try {
                List<ServerPlayer> players = server.getPlayerList().getPlayers();
                // Returning inside the try skips both the counting and the save check for this
                // delta.
                if (players.isEmpty()) return;
                ServerPlayer head = players.get(0);
                if (head.isDeadOrDying() || head.isRemoved()) return;
            } catch (Throwable ignored) {
                return;
            }
            lifeActiveMs += delta;
            // Example: with lastSavedMs 30000, lifeActiveMs reaching 60010 triggers a save and
            // moves the baseline to 60010.
            if (lifeActiveMs - lastSavedMs >= SAVE_INTERVAL_MS) {
                lastSavedMs = lifeActiveMs;
                saveAsync();
            }
        }
    }

    // ============================================================
    //  Reset Life
    // ============================================================

    /**
     * Reads the measured life data and resets it to 0.
     */
    public static LifeSnapshot snapshotAndReset() {
        // The loss is rounded to whole points for the snapshot; pendingLoss is left untouched.
        LifeSnapshot snap = new LifeSnapshot((int) Math.round(lifeLost), lifeActiveMs);
        lifeLost = 0;
        lifeActiveMs = 0;
        lastSavedMs = 0;
        // The zeroed state is saved right away, so a restart does not bring back the old values.
        saveAsync();
        return snap;
    }

    /** Returns the current running life loss without resetting. */
    public static int getLifeLost() { return (int) Math.round(lifeLost); }
    /** Current wall-clock time minus the measured play time. */
    public static long getSessionAgeMs() { return System.currentTimeMillis() - lifeActiveMs; }
    /** Measured play time in milliseconds (sleep-safe, tick-based). */
    public static long getLifeActiveMs() { return lifeActiveMs; }
    /** Health points lost since the last {@link #clearPendingLoss()}. */
    public static double getPendingLoss() { return pendingLoss; }
    /** Resets the pending health loss. */
    public static void clearPendingLoss() { pendingLoss = 0; }

    /**
     * Immutable snapshot of the life data at a point in time.
     */
    public record LifeSnapshot(int damageHp, long lifeMs) {
        public int getDamageHp() { return damageHp; }
        public long getLifeMs() { return lifeMs; }
    }

    // ============================================================
    //  Persistence
    // ============================================================

    /**
     * Serialized life state. Gson sets fields missing in the JSON to their
     * default value and ignores unknown fields.
     */
    static final class SaveData {
        float lifeLost;
        long lifeActiveMs;
    }

    /** Switches to another world: saves the previous state, resets and loads. */
    public static synchronized void switchWorld(String key) {
        // Passing the current key does nothing. A null key always goes through: it saves the old
        // state and then has nothing to load.
        if (key != null && key.equals(worldKey)) return;
        // The outgoing world is written synchronously before worldKey changes, so its data lands
        // in its own file.
        flushSave();
        worldKey = key;
        lifeLost = 0;
        lifeActiveMs = 0;
        pendingLoss = 0;
        lastTickMs = 0;
        lastSavedMs = 0;
        loadState();
    }

    /** Immediately synchronously saves the current state. */
    public static synchronized void flushSave() {
        String key = worldKey;
        if (key == null) return;
        // Taking a new sequence number turns any queued async save with a lower number into a
        // no-op.
        writeState(key, (float) lifeLost, lifeActiveMs, saveSeq.incrementAndGet());
    }

    /** Saves asynchronously - the tick loop never blocks. */
    private static void saveAsync() {
        String key = worldKey;
        if (key == null) return;
        // Values are captured on the calling thread, so the worker writes the pair as it was at
        // this moment, even if the fields change later.
        float lost = (float) lifeLost;
        long active = lifeActiveMs;
        long seq = saveSeq.incrementAndGet();
        try {
            saveExecutor.execute(() -> writeState(key, lost, active, seq));
        } catch (Throwable ignored) {
            // executor rejected the task
        }
    }

    /** A stale writer must not overwrite newer state (world switch / reset). */
    private static synchronized void writeState(String key, float lost, long active, long seq) {
        // Example: async save 5 is still queued when flushSave writes 6; when 5 finally runs, it
        // is skipped. A failed write still advances appliedSeq.
        if (seq <= appliedSeq) return;
        appliedSeq = seq;
        try {
            SaveData data = new SaveData();
            data.lifeLost = lost;
            data.lifeActiveMs = active;
            Files.writeString(statePath(key), gson.toJson(data));
        } catch (Exception e) {
            MineControl.LOGGER.debug("life state save failed: {}", e.toString());
        }
    }

    private static void loadState() {
        String key = worldKey;
        if (key == null) return;
        try {
            Path path = statePath(key);
            // A world without a file keeps the zeros set by switchWorld.
            if (!Files.exists(path)) return;
            SaveData data = gson.fromJson(Files.readString(path), SaveData.class);
            // Gson returns null for empty content, which is treated like a missing file.
            if (data == null) return;
            lifeLost = Math.max(0, data.lifeLost);
            lifeActiveMs = Math.max(0, data.lifeActiveMs);
            // Without a baseline the next tick would immediately rewrite.
            lastSavedMs = lifeActiveMs;
        } catch (Exception e) {
            MineControl.LOGGER.debug("life state load failed: {}", e.toString());
        }
    }

    private static Path statePath(String key) {
        // The key is lowercased, every character outside a-z, 0-9, underscore and hyphen becomes
        // an underscore, and at most 64 characters are kept: "My World!" becomes "my_world_".
        String safe = key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        if (safe.length() > 64) safe = safe.substring(0, 64);
        return FabricLoader.getInstance().getConfigDir().resolve("minecontrol-life-" + safe + ".json");
    }
}
