/*
 * Rebuilds a world's snapshot map from saved chunks on one background worker. start copies
 * everything it needs from the ServerLevel into a RestoreContext on the calling thread. runRestore
 * then asks SnapshotService where this world's run stands and resumes from there. It builds one
 * trimmed map for each zone not yet done and commits each with processNow, then scans the
 * spawn-centred grid in bands of chunk rows committed with commitRestoreStep, and ends with
 * finishRun. Every chunk read is followed by pauseFor, and the shared cancelled flag, set by stop,
 * an interruption or a newer start end the run early without finishing it.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import stream.landmark.minecontrol.MineControl;

/**
 * Rebuilds a world's snapshot map from the chunks saved on disk, on a low-priority daemon thread:
 * each chunk's NBT is read from the region storage and decoded without loading the chunk into
 * the level. After each chunk the worker pauses in proportion to what that chunk cost, so it only
 * uses a share of the CPU, and it stops as soon as it is cancelled.
 */
final class MapRestorer {

    /** Half-size, in blocks, of the square read around each zone. */
    static final int DEFAULT_RADIUS = 128;

    /** Trimmed zone maps have a half-size that is a multiple of this many blocks. */
    private static final int ROUND_STEP = 8;

    /** A column counts as disturbed when the generator's surface stands at least this many
     *  blocks above it. */
    private static final int MIN_DEPTH_DELTA = 2;

    /** Share of time the reading may use (25%): after each chunk the thread rests what that
     *  chunk cost times (1 - DUTY_CYCLE) / DUTY_CYCLE. */
    private static final double DUTY_CYCLE = 0.25;

    /** Chunk rows read between two commits of the restored grid. */
    private static final int BATCH_SIZE = 8;

    /**
     * The worker most recently started; written only by start and stop, which interrupts it.
     */
    private static volatile Thread restoreThread;
    /**
     * Stop signal shared by the server thread and the worker: start clears it and stop sets it.
     * Every chunk loop and every sleep checks it through isCancelled, which also stops a worker
     * that was interrupted or is no longer the one most recently started.
     */
    private static volatile boolean cancelled;

    /** True when the restore was cancelled, the calling worker was interrupted, or it is no
     *  longer the worker most recently started. */
    private static boolean isCancelled() {
        Thread current = Thread.currentThread();
        return cancelled || current.isInterrupted() || restoreThread != current;
    }

    /** Last world a restore was started for; a repeated start for the same world is ignored.
     * Reset only by {@link #stop()}. */
    private static String lastWorldKey;

    /**
     * Static-only holder; never instantiated.
     */
    private MapRestorer() {
    }

    /** Everything the worker needs, captured once on the server thread so the worker never
     *  touches the {@code ServerLevel}. */
    record RestoreContext(
            String worldKey,
            SimpleRegionStorage storage,
            ChunkGenerator generator,
            RandomState random,
            LevelHeightAccessor heights,
            PalettedContainerFactory factory,
            List<RespawnManager.ZoneAnchor> zones,
            int spawnRadius,
            int deaths,
            int groundCenterX,
            int groundCenterZ,
            int minY,
            int maxY,
            long dayTime,
            long gameTime
    ) {
        public String getWorldKey() {
            return worldKey;
        }

        public SimpleRegionStorage getStorage() {
            return storage;
        }

        public ChunkGenerator getGenerator() {
            return generator;
        }

        public RandomState getRandom() {
            return random;
        }

        public LevelHeightAccessor getHeights() {
            return heights;
        }

        public PalettedContainerFactory getFactory() {
            return factory;
        }

        public List<RespawnManager.ZoneAnchor> getZones() {
            return zones;
        }

        public int getSpawnRadius() {
            return spawnRadius;
        }

        public int getDeaths() {
            return deaths;
        }

        public int getGroundCenterX() {
            return groundCenterX;
        }

        public int getGroundCenterZ() {
            return groundCenterZ;
        }

        public int getMinY() {
            return minY;
        }

        public int getMaxY() {
            return maxY;
        }

        public long getDayTime() {
            return dayTime;
        }

        public long getGameTime() {
            return gameTime;
        }
    }

    /**
     * Starts restoring the map of a world on a background thread, once per world key until
     * {@link #stop()}. Does nothing without a world key or without zones.
     */
    static void start(ServerLevel level, SnapshotManager.ZoneSet zones, String worldKey) {
        // A repeated key, or a start with nothing to restore, returns before touching the level or
        // creating a thread.
        if (worldKey == null || worldKey.equals(lastWorldKey) || zones == null || zones.zones().isEmpty()) {
            return;
        }
        // The key is recorded before anything can fail, so a start that throws below is not
        // retried for the same world until stop() clears it.
        lastWorldKey = worldKey;
        try {
            ServerChunkCache chunkSource = level.getChunkSource();
            BlockPos spawn = BlockPos.ZERO;
            // The respawn lookup is isolated: if it throws or yields null, the grid stays centred
            // on 0, 0 instead of aborting the start.
            try {
                BlockPos respawn = level.getRespawnData().pos();
                if (respawn != null) {
                    spawn = respawn;
                }
            } catch (Throwable ignored) {
            }
            // Zones are copied into an immutable list and the clocks are read now, so later
            // changes on the server thread do not reach the worker.
            RestoreContext ctx = new RestoreContext(
                    worldKey,
                    chunkSource.chunkMap,
                    chunkSource.getGenerator(),
                    chunkSource.randomState(),
                    LevelHeightAccessor.create(level.getMinY(), level.getHeight()),
                    level.palettedContainerFactory(),
                    List.copyOf(zones.zones()),
                    zones.spawnRadius(),
                    zones.deaths(),
                    spawn.getX(), spawn.getZ(),
                    level.getMinY(),
                    level.getMaxY(),
                    level.getOverworldClockTime(),
                    level.getGameTime()
            );
            // Cleared before the new thread exists so the worker does not see a cancel left over
            // from an earlier stop.
            cancelled = false;
            Thread thread = new Thread(() -> runRestore(ctx), "minecontrol-restore");
            // A daemon thread never keeps the JVM alive at shutdown.
            thread.setDaemon(true);
            // MIN priority: the reading only takes the CPU left free.
            thread.setPriority(Thread.MIN_PRIORITY);
            // Published before start() so that a stop() right after can always interrupt it.
            restoreThread = thread;
            thread.start();
        } catch (Throwable throwable) {
            // A startup error must never crash the server.
            MineControl.LOGGER.debug("[snapshots] restore not started: {}", throwable.toString());
        }
    }

    /**
     * Cancels any running restore and forgets the last world, so the next start() for the same
     * world runs again. The flag is set before the interrupt, so a worker woken from a sleep or a
     * read sees it.
     */
    static void stop() {
        cancelled = true;
        lastWorldKey = null;
        Thread thread = restoreThread;
        restoreThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private static void runRestore(RestoreContext ctx) {
        try {
            // Resume: ask where this world's map restore stands.
            SnapshotService.RunStatus status = null;
            // Up to 40 attempts, each waiting at most 20 s for the status and then 15 s before the
            // next, stopping early on cancel; a failed or timed-out fetch counts as no answer.
            for (int i = 0; i < 40 && !isCancelled(); i++) {
                try {
                    status = SnapshotService.fetchRunStatus(ctx.getWorldKey()).get(20, java.util.concurrent.TimeUnit.SECONDS);
                } catch (Exception ignored) {
                    status = null;
                }
                if (status != null) break;
                if (!sleepUnlessCancelled(15_000L)) return;
            }
            // No status after every attempt, a run already done, or a cancel: there is nothing to
            // restore.
            if (status == null || status.done() || isCancelled()) return;
            // Mode 1 selects disturbance mode, where inhabited columns are also compared with the
            // generator's surface.
            boolean disturbance = status.mode() == 1;
            long startedAt = System.currentTimeMillis();
            MineControl.LOGGER.info("[snapshots] restoring the map of this world ({} zones{})",
                    ctx.getZones().size(),
                    disturbance ? ", damage from the generator's terrain" : "");

            // 1) The zones: live map plus, in disturbance mode, the generator's heights.
            int order = 0;
            for (RespawnManager.ZoneAnchor zone : ctx.getZones()) {
                if (isCancelled()) return;
                // Zones listed in zonesDone were committed by an earlier run and are skipped,
                // which lets an interrupted run resume.
                if (status.zonesDone().contains(zone.getKey())) continue; // already restored
                // order only advances for zones actually built, and it goes into the capture's
                // timestamp.
                SnapshotService.Capture capture = buildZoneMap(ctx, zone, disturbance, status.runId(), order++);
                // A null map means a cancel happened inside the build; either way the run ends
                // without calling finishRun.
                if (capture == null || isCancelled()) return;
                if (!SnapshotService.processNow(capture)) return; // commit failed: stop here
            }

            // 2) The grid (progressive: a commit every BATCH_SIZE chunk rows, so an interrupted
            // reading keeps what was already committed).
            if (!status.groundDone()) {
                // groundRowsDone is the number of chunk rows already committed, and restoreGrid
                // resumes after them.
                if (!restoreGrid(ctx, disturbance, status.runId(), status.groundRowsDone())) return;
            }
            if (isCancelled()) return;
            // Reached only when every zone and the whole grid have been committed, in this run or
            // in earlier ones.
            SnapshotService.finishRun(ctx.getWorldKey(), status.runId());
            MineControl.LOGGER.info("[snapshots] map restored in {} s",
                    (System.currentTimeMillis() - startedAt) / 1000L);
        } catch (Throwable throwable) {
            // Any unexpected error ends the worker with a warning; finishRun is not called, so the
            // run stays unfinished.
            MineControl.LOGGER.warn("[snapshots] restore stopped: {}", throwable.toString());
        }
    }

    /** Reads and decodes the chunk — null if it does not exist, reading failed or the restore
     * was cancelled. */
    private static ChunkSnapshot readChunk(RestoreContext ctx, int chunkX, int chunkZ) {
        // Checked first so no new disk read starts after a cancel.
        if (isCancelled()) {
            return null;
        }
        try {
            // Reads the stored NBT through the region storage without loading the chunk into the
            // level, waiting at most 10 s; an empty result means no chunk is saved there.
            Optional<CompoundTag> nbt = ctx.getStorage().read(new ChunkPos(chunkX, chunkZ)).get(10, TimeUnit.SECONDS);
            if (nbt.isEmpty()) {
                return null;
            }
            // Decoded against the world bottom and height captured in the context.
            return ChunkSnapshot.load(nbt.get(), ctx.getMinY(), ctx.getHeights().getHeight(), ctx.getFactory());
        } catch (InterruptedException interrupted) {
            // Interruption (shutdown or cancellation mid-reading): get out.
            // Sets the interrupt flag again after get() cleared it, so the next pauseFor sees it
            // and returns false before sleeping.
            Thread.currentThread().interrupt();
            return null;
        } catch (Throwable ignored) {
            return null; // unreadable chunk: we do not paint it, we move on
        }
    }

    /** The generator's surface height of a column: one below the top of
     * {@code WORLD_SURFACE_WG}, or -32768 if it cannot be computed. */
    static short surfaceHeight(RestoreContext ctx, int x, int z) {
        // The result is narrowed to short, and -32768 is the sentinel that resolveHeight tests
        // for.
        try {
            return (short) (ctx.getGenerator().getBaseHeight(x, z,
                    Heightmap.Types.WORLD_SURFACE_WG, ctx.getHeights(), ctx.getRandom()) - 1);
        } catch (Throwable ignored) {
            return -32768; // generator unavailable: no damage detectable
        }
    }

    /**
     * Generator surface heights memoized on a coarse grid of {@code cellSize} blocks and resolved
     * per column by bilinear interpolation between the 4 cell corners; a column that looks
     * disturbed is recomputed exactly before its height is used.
     */
    static final class HeightCache {
        private final RestoreContext world;
        /**
         * Spacing of the memoized corners in blocks: 4 for zone maps, 8 for the grid.
         */
        private final int cellSize;
        /** Worker thread only: generator heights memoized per cell corner. */
        private final Map<Long, Short> cache = new HashMap<>();

        HeightCache(RestoreContext world, int cellSize) {
            this.world = world;
            this.cellSize = cellSize;
        }

        private short cachedHeight(int x, int z) {
            // Packs x into the high 32 bits and z into the low 32 bits, so every corner gets its
            // own key; x=1, z=-1 gives 0x1FFFFFFFF.
            long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
            Short cached = cache.get(key);
            if (cached == null) {
                cached = surfaceHeight(world, x, z);
                // Past 50,000 entries the whole map is dropped and refilled on demand; the results
                // stay the same, only recomputed.
                if (cache.size() > 50_000) {
                    cache.clear(); // bounds the memoized grid
                }
                cache.put(key, cached);
            }
            return cached;
        }

        /** Generator height for a column whose map height is {@code column}: the exact generator
         * height when it stands at least {@link #MIN_DEPTH_DELTA} above the column, otherwise
         * the column itself. */
        short resolveHeight(int x, int z, int column) {
            int c = cellSize;
            // floorDiv rounds toward minus infinity, so negative coordinates land in the right
            // cell: with c=4, x=-1 gives ax=-4, not 0.
            int ax = Math.floorDiv(x, c) * c;
            int az = Math.floorDiv(z, c) * c;
            short h00 = cachedHeight(ax, az);
            short h10 = cachedHeight(ax + c, az);
            short h01 = cachedHeight(ax, az + c);
            short h11 = cachedHeight(ax + c, az + c);
            // If any corner is the sentinel, no estimate is made and the column's own height comes
            // back, so no damage is recorded.
            if (h00 == -32768 || h10 == -32768
                    || h01 == -32768 || h11 == -32768) {
                return (short) column; // generator unavailable: we paint nothing
            }
            // fx and fz are the position inside the cell, in [0, 1): with c=4, x=6 gives ax=4 and
            // fx=0.5.
            double fx = (double) (x - ax) / c;
            double fz = (double) (z - az) / c;
            // Bilinear blend of the four corners: at fx=0.5, fz=0 it is the mean of h00 and h10.
            double estimate = h00 * (1 - fx) * (1 - fz) + h10 * fx * (1 - fz)
                    + h01 * (1 - fx) * fz + h11 * fx * fz;
            // Cheap test first: when the estimate stands less than MIN_DEPTH_DELTA above the
            // column, the generator is never asked about this exact column.
            if (estimate - column < MIN_DEPTH_DELTA) {
                return (short) column;
            }
            // The interpolation says the column is deep: confirm with the exact generator height.
            short exact = x == ax && z == az ? h00 : surfaceHeight(world, x, z);
            // The estimate can overshoot, so only the exact height decides: column 60 with exact
            // 61 returns 60, and with exact 63 returns 63.
            if (exact == -32768 || exact - column < MIN_DEPTH_DELTA) {
                return (short) column;
            }
            return exact;
        }
    }

    /**
     * Reads every chunk overlapping the square of DEFAULT_RADIUS around the zone and fills one
     * entry per block column. It then trims the square around the farthest disturbance and wraps
     * the result in a Capture. Returns null on cancel.
     */
    private static SnapshotService.Capture buildZoneMap(RestoreContext ctx, RespawnManager.ZoneAnchor zone,
                                                        boolean readGenerator, UUID runId, int order) {
        final int centerX = zone.getX();
        final int centerZ = zone.getZ();
        final int radius = DEFAULT_RADIUS;
        // Side 257 for radius 128; the index is (z - originZ) * side + (x - originX).
        final int side = radius * 2 + 1;
        final int columns = side * side;
        short[] tops = new short[columns];
        byte[] states = new byte[columns];
        byte[] tints = new byte[columns];
        byte[] waterDepths = new byte[columns];
        short[] past = new short[columns];
        // minY - 1 marks a column with no chunk data, since no real top lies below the world; in
        // past, -32768 means no generator height.
        Arrays.fill(tops, (short) (ctx.getMinY() - 1));
        Arrays.fill(past, (short) -32768);

        int originX = centerX - radius;
        int originZ = centerZ - radius;
        int captured = 0, maxDelta = 0;
        java.util.IdentityHashMap<net.minecraft.world.level.block.state.BlockState, Byte> stateCodes =
                new java.util.IdentityHashMap<>();
        HeightCache heights = new HeightCache(ctx, 4);
        // Chunk coordinates come from an arithmetic shift, which floors for negatives: a centre of
        // 0 gives blocks -128..128, so chunks -8..8, 17 per axis.
        for (int chunkZ = originZ >> 4; chunkZ <= (originZ + side - 1) >> 4; chunkZ++) {
            for (int chunkX = originX >> 4; chunkX <= (originX + side - 1) >> 4; chunkX++) {
                if (isCancelled()) return null;
                long start = System.nanoTime();
                ChunkSnapshot diskChunk = readChunk(ctx, chunkX, chunkZ);
                if (diskChunk != null) {
                    // Only chunks with inhabited time above zero are compared with the generator,
                    // so untouched terrain is never counted as damage.
                    boolean local = diskChunk.getInhabitedTime() > 0;
                    // Clipped to the square, so edge chunks contribute only the columns inside it.
                    int minX = Math.max(chunkX << 4, originX), maxX = Math.min((chunkX << 4) + 15, originX + side - 1);
                    int minZ = Math.max(chunkZ << 4, originZ), maxZ = Math.min((chunkZ << 4) + 15, originZ + side - 1);
                    for (int z = minZ; z <= maxZ; z++) {
                        for (int x = minX; x <= maxX; x++) {
                            int i = (z - originZ) * side + (x - originX);
                            diskChunk.fillColumn(x, z, tops, states, tints, waterDepths, i, stateCodes);
                            captured++;
                            // Columns whose state code is 1 are never compared with the generator.
                            if (readGenerator && local && states[i] != 1) {
                                short ground = heights.resolveHeight(x, z, tops[i]);
                                past[i] = ground;
                                // maxDelta keeps the Chebyshev distance from the centre of the
                                // farthest column lying at least MIN_DEPTH_DELTA below the
                                // generator's surface.
                                if (ground - tops[i] >= MIN_DEPTH_DELTA) {
                                    maxDelta = Math.max(maxDelta, Math.max(
                                            Math.abs(x - centerX), Math.abs(z - centerZ)));
                                }
                            }
                        }
                    }
                }
                // Every chunk, even a missing one, is followed by a throttling pause; false means
                // cancelled.
                if (!pauseFor(start)) return null;
            }
        }

        // Trim to just past the farthest disturbance, rounded up to ROUND_STEP, keeping at least
        // 96 blocks on each side of the zone.
        int need = maxDelta + 8;
        // Worked values: maxDelta 50 gives need 58, rounded to 64 and raised to 96; maxDelta 110
        // gives 120; any maxDelta above 120 is capped at the radius, 128.
        int half = Math.max(96, Math.min(radius, ((need + ROUND_STEP - 1) / ROUND_STEP) * ROUND_STEP));
        // offset is how many rows and columns are dropped on each side: half 96 gives a 193-wide
        // map starting at offset 32.
        int trimmed = half * 2 + 1, offset = radius - half;
        short[] tTops = new short[trimmed * trimmed];
        short[] tPast = new short[trimmed * trimmed];
        byte[] tStates = new byte[tTops.length], tTints = new byte[tTops.length],
                tWater = new byte[tTops.length];
        // Copies the centre square row by row, so the zone column stays at the centre of the
        // trimmed map.
        for (int row = 0; row < trimmed; row++) {
            int src = (row + offset) * side + offset, dst = row * trimmed;
            System.arraycopy(tops, src, tTops, dst, trimmed);
            System.arraycopy(past, src, tPast, dst, trimmed);
            System.arraycopy(states, src, tStates, dst, trimmed);
            System.arraycopy(tints, src, tTints, dst, trimmed);
            System.arraycopy(waterDepths, src, tWater, dst, trimmed);
        }

        // The trimmed half-size is passed where the full radius would go, and the generator
        // heights are attached only in disturbance mode.
        return new SnapshotService.Capture(
                ctx.getWorldKey(),
                System.currentTimeMillis() + order, // unique per zone
                ctx.getDayTime(),
                ctx.getGameTime(),
                false,
                false,
                zone.getKey(),
                zone.getX(),
                zone.getZ(),
                half,
                ctx.getMinY(),
                ctx.getMaxY(),
                tTops,
                tStates,
                tTints,
                tWater,
                captured,
                null,
                List.of(),
                0L,
                ctx.getZones(),
                ctx.getSpawnRadius(),
                ctx.getDeaths(),
                null,
                "restore",
                List.of(),
                true,
                readGenerator ? tPast : null, // damage from the generator's terrain (disturbance mode)
                runId
        );
    }

    /**
     * Scans a 337 by 337 grid of sampled columns, one every 4 blocks, reaching 672 blocks on each
     * side of the spawn, and commits it in bands. startRow is the number of chunk rows already
     * committed. Returns false on a cancel or a failed commit, and true once the last row is
     * committed.
     */
    private static boolean restoreGrid(RestoreContext ctx, boolean readGenerator, UUID runId, int startRow) {
        int cell = 4;
        int margin = 672;
        int originX = ctx.getGroundCenterX() - margin;
        int originZ = ctx.getGroundCenterZ() - margin;
        // 337 = 2 * 672 / 4 + 1, so the last sample lands exactly at originX + 1344.
        int side = 337;
        short[] tops = new short[side * side];
        byte[] states = new byte[tops.length], tints = new byte[tops.length];
        short[] past = new short[tops.length];
        Arrays.fill(tops, (short) (ctx.getMinY() - 1));
        Arrays.fill(past, (short) -32768);
        java.util.IdentityHashMap<net.minecraft.world.level.block.state.BlockState, Byte> stateCodes =
                new java.util.IdentityHashMap<>();
        HeightCache heights = new HeightCache(ctx, 8);
        // Columns with no chunk on disk keep their pre-filled values.
        int firstChunkZ = originZ >> 4, lastChunkZ = (originZ + margin * 2) >> 4;
        int firstChunkX = originX >> 4, lastChunkX = (originX + margin * 2) >> 4;
        // Progressive commit by band of chunk rows: every BATCH_SIZE rows, the grid so far is
        // committed together with the columns read since the last commit.
        java.util.BitSet dirtyRect = new java.util.BitSet(tops.length);
        int pending = 0;
        // Resumes after the committed rows: startRow 16 begins at the 17th row, and a negative
        // value starts at the first.
        for (int chunkZ = firstChunkZ + Math.max(0, startRow); chunkZ <= lastChunkZ; chunkZ++) {
            for (int chunkX = firstChunkX; chunkX <= lastChunkX; chunkX++) {
                if (isCancelled()) {
                    return false;
                }
                long chunkStart = System.nanoTime();
                ChunkSnapshot diskChunk = readChunk(ctx, chunkX, chunkZ);
                if (diskChunk != null) {
                    boolean local = diskChunk.getInhabitedTime() > 0;
                    int chunkMinX = chunkX << 4, chunkMinZ = chunkZ << 4;
                    // Grid columns (multiples of 'cell' from the origin) inside this chunk.
                    int columnMinX = Math.max(0, Math.floorDiv(chunkMinX - originX + cell - 1, cell));
                    int columnMaxX = Math.min(side - 1, Math.floorDiv(chunkMinX + 15 - originX, cell));
                    int columnMinZ = Math.max(0, Math.floorDiv(chunkMinZ - originZ + cell - 1, cell));
                    int columnMaxZ = Math.min(side - 1, Math.floorDiv(chunkMinZ + 15 - originZ, cell));
                    for (int gz = columnMinZ; gz <= columnMaxZ; gz++) {
                        int z = originZ + gz * cell;
                        for (int gx = columnMinX; gx <= columnMaxX; gx++) {
                            int x = originX + gx * cell;
                            int i = gz * side + gx;
                            // Grid samples carry no water depth, hence the null array.
                            diskChunk.fillColumn(x, z, tops, states, tints, null, i, stateCodes);
                            dirtyRect.set(i);
                            if (readGenerator && local && states[i] != 1) {
                                // Unlike zone maps, the grid stores every resolved height,
                                // including those equal to the column's own height.
                                past[i] = heights.resolveHeight(x, z, tops[i]);
                            }
                        }
                    }
                }
                if (!pauseFor(chunkStart)) {
                    return false;
                }
            }
            // Band complete: committed once BATCH_SIZE bands are pending, or at the last row.
            boolean lastRow = chunkZ == lastChunkZ;
            if (++pending >= BATCH_SIZE || lastRow) {
                // The arrays are cloned because the loop keeps writing into them after the commit.
                ChunkHeightMap.Snapshot partial = new ChunkHeightMap.Snapshot(ctx.getGroundCenterX(), ctx.getGroundCenterZ(),
                        originX, originZ, cell, side, ctx.getMinY(), ctx.getMaxY(),
                        tops.clone(), states.clone(), tints.clone(), (BitSet) dirtyRect.clone());
                if (!SnapshotService.commitRestoreStep(ctx.getWorldKey(), runId, partial,
                        readGenerator ? past.clone() : null, chunkZ - firstChunkZ + 1, lastRow)) {
                    return false; // commit failed: stop here
                }
                // Cleared only after a successful commit, so the next commit marks just the cells
                // read since this one.
                dirtyRect.clear();
                pending = 0;
            }
        }
        return true;
    }

    /** Yields CPU time after one chunk: the pause is {@code elapsed × (1 − DUTY_CYCLE) ÷
     *  DUTY_CYCLE}, clamped between 2 ms and 2 s. Returns false once cancelled. */
    private static boolean pauseFor(long chunkStart) {
        // Worked values: a chunk taking 40 ms gives 120 ms of rest, 0 ms gives 2 ms, and 1 s would
        // give 3 s but is capped at 2 s.
        long elapsedMillis = (System.nanoTime() - chunkStart) / 1_000_000L;
        return sleepUnlessCancelled(Math.max(2L,
                Math.min(2_000L, (long) (elapsedMillis * (1.0 - DUTY_CYCLE) / DUTY_CYCLE))));
    }

    private static boolean sleepUnlessCancelled(long millis) {
        // Checked before sleeping so a cancel already set skips the wait.
        if (isCancelled()) return false;
        try {
            Thread.sleep(millis);
            // Checked again after waking, since stop() may have set the flag during the sleep.
            return !isCancelled();
        } catch (InterruptedException interrupted) {
            // Interrupted: stop the restore.
            // Sets the interrupt flag again after the thrown exception cleared it.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
