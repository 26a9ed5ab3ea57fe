/*
 * Watches and reduces world load caused by entities and spawner-like blocks. tick runs on every
 * server tick: it advances the spawner queue and samples FPS and tick time every 20 ticks. At
 * least 100 ticks apart, it also scans around each level's first player and queues spawners when
 * there are more than 32. runCleanup counts everything through collectStats, decides per kind what
 * to discard, removes entities in all levels, queues every nearby spawner, logs a summary and
 * hands a JSON report to reporter. The queue, its level and the counters are static and shared by
 * tick and runCleanup.
 */
package stream.landmark.minecontrol.snapshot;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import stream.landmark.minecontrol.MineControl;

/**
 * Lag compensator. Counts the parts of the world that cause lag and
 * removes them on demand.
 *
 *   * TNT, falling blocks, items, display entities and effect mobs are
 *     counted and, if over their limit, removed.
 *   * Monsters and animals near the first player are counted and thinned out.
 *   * Spawner blocks near the first player are turned to stone.
 *
 * Excluded: players are never removed.
 */
public final class LagCompensator {

    private LagCompensator() {}

    /** Counter reset by every cleanup. */
    private static int checksSinceClean = 0;
    /** Level of the last cleanup: 1 without, 2 with escalation. */
    private static int nextLevel = 0;
    /** Tick up to which automatic checks remain suppressed. */
    private static long cooldownUntil = 0;
    /** Diagnostics of the last cleanup. */
    private static long lastCheckTick = -1;
    /**
     * Incremented by each runCleanup and used as its sequence number in the log and the report.
     */
    private static int checkCount = 0;

    /** Last measured client FPS. */
    private static int lastFps = -1;
    /** Last measured average server tick time in ms. */
    private static double lastTickMs = 0.0;

    // ---- Spawner stone sweep -------------------------------------------------
    // Every few seconds, nearby spawner block entities are collected into a
    // queue and turned to stone block by block, spread over several ticks.
    private static final ArrayDeque<BlockPos> spawnerQueue = new ArrayDeque<>();
    /**
     * Level whose block positions are in spawnerQueue; null while no sweep is running. The queue
     * only ever holds positions of one level.
     */
    private static ServerLevel queueLevel = null;
    /**
     * Blocks replaced during the current sweep; logged and cleared when the queue empties.
     */
    private static int stoneCount = 0;
    /**
     * Tick of the last spawner scan, not of the next one; -1 before the first scan.
     */
    private static long nextScanTick = -1;

    /** Receives the JSON report of every cleanup. */
    public static volatile Consumer<JsonObject> reporter = null;

    /** How many spawner blocks to turn to stone per tick at most. */
    private static final int SWEEP_PER_TICK = 3000;


    /** Low seconds reported with each cleanup. */
    private static final int AUTO_MIN_LOW_SECONDS = 30;
    /** Above that many tasks, the effects are cleaned up. */
    private static final int TASK_THRESHOLD = 40;

    /** Mobs within this many blocks of the first player are counted. */
    private static final int MOB_RANGE = 96;
    /** Radius in chunks in which spawners are looked for. */
    private static final int SCAN_RADIUS = 16;

    /** Number of spawner blocks near a player above which turning them to stone starts. */
    private static final int SPAWNER_THRESHOLD = 32;

    // ---- Limits ---------------------------------------------------------------
    /** Above these limits, a cleanup removes the entities. */
    private static final int TNT_LIMIT = 30;
    /** Falling blocks. */
    private static final int FALLING_LIMIT = 80;
    /**
     * Dropped item entities above which a cleanup removes them.
     */
    private static final int ITEM_LIMIT = 150;
    /** Display entities. */
    private static final int DISPLAY_LIMIT = 80;
    /** Effect mobs (mobs tagged with {@link #EFFECT_TAG}). */
    private static final int EFFECT_MOB_LIMIT = 40;
    /**
     * Nearby monsters, and nearby non-monster mobs, above which a cleanup thins them out.
     */
    private static final int MONSTER_LIMIT = 40;
    private static final int ANIMAL_LIMIT = 120;
    /** Monsters kept near the player by a cleanup without escalation. */
    private static final int HOSTILE_RESERVE = 40;

    /** Tag that marks a mob as "effect/temporary" (only these are considered in the effect sweep). */
    public static final String EFFECT_TAG = "mc_fx";

    /**
     * Lightweight check on the server tick: reads no entities, only
     * updates the FPS and tick time once a second and checks spawner blocks
     * around the first player every few seconds, queueing them for
     * removal when there are too many.
     */
    public static void tick(MinecraftServer server) {
        // The sweep runs on every tick, before the once-a-second gate, so a queue keeps draining
        // between samples.
        sweepSpawners(server);

        long now = Scheduler.getTick();
        // Only every 20th tick passes; at 20 ticks per second that is once a second.
        if (now % 20 != 0) return;
        lastFps = currentFps();
        lastTickMs = averageTickMs(server);
        // Start a new spawner scan every 5 seconds at the earliest.
        if (!spawnerQueue.isEmpty() || (nextScanTick >= 0 && now - nextScanTick < 100)) return;
        nextScanTick = now;
        for (ServerLevel level : server.getAllLevels()) {
            // Each level is checked around its own first player; levels without players are
            // skipped.
            ServerPlayer pl = level.players().isEmpty() ? null : level.players().get(0);
            if (pl == null) continue;
            List<BlockPos> spawners = findSpawners(level, pl, SCAN_RADIUS);
            if (spawners.size() > SPAWNER_THRESHOLD) {
                // queueSpawners clears the queue when the level changes. If several levels exceed
                // the threshold in one pass, only the last level's positions stay queued.
                queueSpawners(level, spawners);
                MineControl.LOGGER.info("[LagCompensator] {} spawner blocks around the streamer, turning them to stone", spawners.size());
            }
        }
    }

    /** Hostile spawners (trial spawners, monster spawner) and vaults count as "spawners". */
    private static boolean isSpawnerLike(BlockEntity be) {
        // Vaults count as well, so they add to SPAWNER_THRESHOLD and are replaced like spawners.
        return be instanceof TrialSpawnerBlockEntity
                || be instanceof SpawnerBlockEntity
                || be instanceof VaultBlockEntity;
    }

    /** All spawner-like block entities in the loaded chunks within radiusChunks chunks around the player. */
    public static List<BlockPos> findSpawners(ServerLevel level, ServerPlayer local, int radiusChunks) {
        List<BlockPos> found = new ArrayList<>();
        // Shifting by 4 gives the chunk coordinate. With radius 16 the scan covers 33 by 33 = 1089
        // chunks centred on the player's chunk.
        int cx = local.blockPosition().getX() >> 4;
        int cz = local.blockPosition().getZ() >> 4;
        for (int dx = -radiusChunks; dx <= radiusChunks; dx++)
            for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                LevelChunk chunk;
                // getChunkNow only returns chunks that are already loaded, so unloaded chunks are
                // skipped instead of being loaded. Any exception is treated the same way.
                try { chunk = level.getChunkSource().getChunkNow(cx + dx, cz + dz); }
                catch (Throwable t) { chunk = null; }
                if (chunk == null) continue;
                for (Map.Entry<BlockPos, BlockEntity> e : chunk.getBlockEntities().entrySet()) {
                    // immutable() gives a position that cannot change while it waits in the queue.
                    if (isSpawnerLike(e.getValue())) found.add(e.getKey().immutable());
                }
            }
        return found;
    }

    /** Queues spawner positions for later (spread) sweep. */
    private static void queueSpawners(ServerLevel level, List<BlockPos> positions) {
        // Switching level discards what is left of the other level's queue. The same level just
        // appends, which can add duplicates.
        if (queueLevel != level) spawnerQueue.clear();
        queueLevel = level;
        spawnerQueue.addAll(positions);
    }

    /** A portion of the queue per tick turns to stone. */
    private static void sweepSpawners(MinecraftServer server) {
        if (spawnerQueue.isEmpty() || queueLevel == null) return;
        // At most 3000 positions are handled per tick, so a long list is spread over several
        // ticks.
        for (int i = 0; i < SWEEP_PER_TICK && !spawnerQueue.isEmpty(); i++) {
            BlockPos pos = spawnerQueue.poll();
            try {
                // Each position is checked again when its turn comes. Duplicates, and blocks
                // changed since the scan, are skipped and not counted.
                if (isSpawnerLike(queueLevel.getBlockEntity(pos))) {
                    queueLevel.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
                    stoneCount++;
                }
            } catch (Throwable ignored) {}
        }
        // The end of a sweep is logged once. The counter and the level are then cleared, so the
        // next queue starts fresh.
        if (spawnerQueue.isEmpty()) {
            MineControl.LOGGER.info("[LagCompensator] spawner sweep done, {} blocks turned to stone", stoneCount);
            stoneCount = 0;
            queueLevel = null;
        }
    }

    /**
     * One-time diagnostics: client FPS, server tick ms - and counts of the
     * disruptive game parts.
     */
    public static final class Stats {
        /**
         * Filled by collectStats. tnt, falling, items, displays and effectMobs cover whole levels;
         * monsters and animals only count within MOB_RANGE of each level's first player.
         */
        public int fps, tasks, tnt, falling, items, displays, effectMobs, monsters, animals, spawnerBlocks;
        public double tickMs;
        public String describe() {
            return String.format("%d fps, tick %.0f ms; tasks %d, tnt %d, falling %d, items %d, displays %d, effect mobs %d, monsters %d, animals %d, spawner blocks %d",
                    fps, tickMs, tasks, tnt, falling, items, displays, effectMobs, monsters, animals, spawnerBlocks);
        }
    }

    /** Averaged server tick time in ms (0 if the accessor is missing). */
    static double averageTickMs(MinecraftServer server) {
        // Nanoseconds divided by one million give milliseconds; any Throwable reads as 0.
        try { return server.getAverageTickTimeNanos() / 1_000_000.0; }
        catch (Throwable t) { return 0.0; }
    }

    /** Current client FPS (-1 without a client / on an error). */
    static int currentFps() {
        try {
            // Without a client instance, or on any error, the result is -1.
            Minecraft mc = Minecraft.getInstance();
            return mc == null ? -1 : mc.getFps();
        } catch (Throwable t) { return -1; }
    }

    /** Collects the diagnostics across all levels including spawner search at the first player. */
    public static Stats collectStats(MinecraftServer server) {
        Stats s = new Stats();
        s.fps = currentFps();
        s.tickMs = averageTickMs(server);
        s.tasks = Scheduler.pendingCount();
        for (ServerLevel level : server.getAllLevels()) {
            ServerPlayer local = level.players().isEmpty() ? null : level.players().get(0);
            // Each entity is counted only in the first kind it matches, in the order TNT, falling
            // block, item, display, mob.
            for (Entity e : level.getAllEntities()) {
                if (e == null || e.isRemoved() || e instanceof ServerPlayer) continue;
                if (e instanceof PrimedTnt) { s.tnt++; continue; }
                if (e instanceof FallingBlockEntity) { s.falling++; continue; }
                if (e instanceof ItemEntity) { s.items++; continue; }
                if (e instanceof Display) { s.displays++; continue; }
                if (e instanceof Mob mob) {
                    // Tagged mobs count as effect mobs wherever they are; the range check applies
                    // only to untagged mobs.
                    if (mob.entityTags().contains(EFFECT_TAG)) { s.effectMobs++; continue; }
                    // Comparing squared distances avoids a square root: 96 blocks becomes 9216.
                    if (local != null && mob.distanceToSqr(local) <= (double) MOB_RANGE * MOB_RANGE) {
                        // Every nearby mob that is not a Monster is counted in animals.
                        if (mob instanceof Monster) s.monsters++; else s.animals++;
                    }
                }
            }
            // Spawner blocks are summed across levels, each counted around that level's own first
            // player.
            if (local != null) s.spawnerBlocks += findSpawners(level, local, SCAN_RADIUS).size();
        }
        return s;
    }

    /**
     * Removes entities and queues spawner-block removal. Without
     * {@code full}, only the kinds over their limit are cleaned, and the
     * first MONSTER_LIMIT / ANIMAL_LIMIT monsters and animals are kept;
     * with {@code full}, everything is cleaned. Returns a summary line.
     */
    public static String runCleanup(MinecraftServer server, String reason, boolean full) {
        long now = Scheduler.getTick();
        // The counts are taken once, before any removal, so every decision below rests on the
        // state at call time.
        Stats s = collectStats(server);

        // Without escalation only what is over its limit is cleaned;
        // with escalation everything is.
        boolean doEffects = full || s.tasks > TASK_THRESHOLD;
        List<String> parts = new ArrayList<>();
        if (doEffects) {
            Scheduler.clear();
            parts.add("stopped " + s.tasks + " effect tasks");
        }
        // Registered displays are dropped along with the effects, or when display entities exceed
        // their limit. Failures are ignored so the entity sweep still runs.
        if (doEffects || s.displays > DISPLAY_LIMIT) {
            try { DisplayRegistry.discardAll(); } catch (Throwable ignored) {}
        }
        if (doEffects) {
            try { EffectUtils.restoreTemporaryBlocks(); } catch (Throwable ignored) {}
        }

        boolean doTnt = full || s.tnt > TNT_LIMIT;
        boolean doFalling = full || s.falling > FALLING_LIMIT;
        boolean doItems = full || s.items > ITEM_LIMIT;
        boolean doDisplays = full || s.displays > DISPLAY_LIMIT;
        boolean doEffectMobs = full || s.effectMobs > EFFECT_MOB_LIMIT;
        boolean doMonsters = full || s.monsters > MONSTER_LIMIT;
        boolean doAnimals = full || s.animals > ANIMAL_LIMIT;

        int tnt = 0, falling = 0, items = 0, displays = 0, effectMobs = 0, monsters = 0, animals = 0, spawnersQueued = 0;
        for (ServerLevel level : server.getAllLevels()) {
            ServerPlayer local = level.players().isEmpty() ? null : level.players().get(0);
            // Entities are copied first, so discarding inside the loop never touches the
            // collection being iterated.
            List<Entity> all = new ArrayList<>();
            for (Entity e : level.getAllEntities()) all.add(e);

            List<Mob> hostiles = new ArrayList<>();
            List<Mob> passives = new ArrayList<>();

            for (Entity e : all) {
                if (e == null || e.isRemoved() || e instanceof ServerPlayer) continue;
                if (e instanceof PrimedTnt) {
                    if (doTnt) { e.discard(); tnt++; }
                } else if (e instanceof FallingBlockEntity) {
                    if (doFalling) { e.discard(); falling++; }
                } else if (e instanceof ItemEntity) {
                    if (doItems) { e.discard(); items++; }
                } else if (e instanceof Display) {
                    if (doDisplays) { e.discard(); displays++; }
                } else if (e instanceof Mob mob) {
                    if (mob.entityTags().contains(EFFECT_TAG)) {
                        if (doEffectMobs) { e.discard(); effectMobs++; }
                    } else if (local != null && mob.distanceToSqr(local) <= (double) MOB_RANGE * MOB_RANGE) {
                        if (mob instanceof Monster) hostiles.add(mob); else passives.add(mob);
                    }
                }
            }
            // Without full, the first 40 monsters in iteration order stay. With 55 nearby, indices
            // 40 to 54 are discarded, removing 15; with full, all of them go.
            if (doMonsters) for (int i = full ? 0 : HOSTILE_RESERVE; i < hostiles.size(); i++) { hostiles.get(i).discard(); monsters++; }
            // Animals keep their first 120 in the same way, so 130 nearby lose 10.
            if (doAnimals) for (int i = full ? 0 : ANIMAL_LIMIT; i < passives.size(); i++) { passives.get(i).discard(); animals++; }

            // Spawners are queued whenever any are found near the first player, however few there
            // are and whatever the full flag says.
            if (local != null) {
                List<BlockPos> spawners = findSpawners(level, local, SCAN_RADIUS);
                if (!spawners.isEmpty()) {
                    // A queue from another level is finished now, so queueSpawners does not drop it.
                    while (queueLevel != null && queueLevel != level && !spawnerQueue.isEmpty()) sweepSpawners(server);
                    queueSpawners(level, spawners);
                    spawnersQueued += spawners.size();
                }
            }
        }

        if (tnt > 0) parts.add(tnt + " tnt");
        if (falling > 0) parts.add(falling + " falling blocks");
        if (items > 0) parts.add(items + " items");
        if (displays > 0) parts.add(displays + " displays");
        if (effectMobs > 0) parts.add(effectMobs + " effect mobs");
        if (monsters > 0) parts.add(monsters + " monsters");
        if (animals > 0) parts.add(animals + " animals");
        // Queued spawners are only reported here; sweepSpawners sets the stone on the following
        // ticks.
        if (spawnersQueued > 0) parts.add(spawnersQueued + " spawner blocks to stone (in progress)");

        checkCount++;
        lastCheckTick = now;
        // 600 ticks ahead, which is 30 s at 20 ticks per second.
        cooldownUntil = now + 600L;
        checksSinceClean = 0;
        nextLevel = full ? 2 : 1;

        // When nothing was removed or queued, the summary says so instead of showing an empty
        // list.
        String cleaned = parts.isEmpty() ? "nothing over the line" : String.join(", ", parts);
        String summary = "Lag check (" + reason + (full ? ", full" : "") + "): " + s.describe() + ". Cleaned: " + cleaned + ".";
        MineControl.LOGGER.info("[LagCompensator] #{} {}", checkCount, summary);

        // Hand the report as JSON to the registered consumer.
        Consumer<JsonObject> r = reporter;
        if (r != null) {
            // Errors while building or delivering the report are swallowed, so the cleanup still
            // returns its summary.
            try {
                JsonObject data = new JsonObject();
                data.addProperty("reason", reason);
                data.addProperty("escalate", full);
                data.addProperty("clean_no", checkCount);
                data.addProperty("fps", s.fps);
                data.addProperty("tick_ms", Math.round(s.tickMs));
                // The fixed AUTO_MIN_LOW_SECONDS value, not a measurement.
                data.addProperty("low_seconds", AUTO_MIN_LOW_SECONDS);
                data.addProperty("found", s.describe());
                data.addProperty("cleaned", cleaned);
                r.accept(data);
            } catch (Throwable ignored) {}
        }
        return summary;
    }

    // ---- Try Skills: tryout remnants -----------------------------------------

    /** Number of calls to {@link #removeEffectMobs}. */
    public static volatile int tryCount = 0;

    /**
     * Removes all effect mobs (entities with the {@link #EFFECT_TAG} tag) in
     * all levels.
     */
    public static int removeEffectMobs(MinecraftServer server) {
        // Counted on every call, including calls that remove nothing.
        tryCount++;
        int removed = 0;
        for (ServerLevel level : server.getAllLevels()) {
            List<Entity> all = new ArrayList<>();
            for (Entity e : level.getAllEntities()) all.add(e);
            for (Entity e : all) {
                // Unlike runCleanup, this sweep checks no distance and no limit; only the tag
                // matters. Players never match because ServerPlayer is not a Mob.
                if (e == null || e.isRemoved()) continue;
                if (e instanceof Mob mob && mob.entityTags().contains(EFFECT_TAG)) {
                    mob.discard();
                    removed++;
                }
            }
        }
        // A log line is written only when something was removed.
        if (removed > 0) MineControl.LOGGER.info("[LagCompensator] Try Skills: {} mobs from the last try removed", removed);
        return removed;
    }

    /** Runs {@link #runCleanup} with the given reason and escalation. */
    public static String cleanup(MinecraftServer server, String reason, boolean full) {
        // Delegates directly, so each call also sets the cooldown, counts as a check and sends a
        // report.
        return runCleanup(server, reason, full);
    }

    /** Last measured client FPS (-1 if unknown). */
    public static int getLastFps() { return lastFps; }
    /** Last measured average server tick time in ms. */
    public static double getLastTickMs() { return lastTickMs; }
}
