package stream.landmark.minecontrol.snapshot;

import java.util.Arrays;
import java.util.BitSet;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Surface map of the overworld around the respawn point, kept as a
 * 337x337 grid of 4x4-block cells.
 *
 * <ul>
 * <li>{@link #registerEvents()} wires Fabric's chunk-load/unload events. Every
 * such chunk is sampled into the map through TerrainEncoder.fillColumn(),
 * one call per covered cell.</li>
 * <li>{@link #beginScan(ServerLevel)} + {@link #scanStep} walk the chunks
 * covering the area, one chunk-z row per call, sampling those already in
 * memory.</li>
 * <li>{@link #takeSnapshot()} hands out a copy of the map plus the freshness
 * flags, then clears the flags.</li>
 * </ul>
 * Chunk events are only handled on the server thread.
 */
final class ChunkHeightMap {

    /**
     * Side length of one map cell in blocks.
     */
    static final int CELL_SIZE = 4;
    /**
     * Radius of the surface-height map around the respawn point, in blocks.
     */
    static final int RADIUS = 672;
    /**
     * Grid side length in cells: ceil((2 * RADIUS + 1) / CELL_SIZE).
     */
    static final int GRID_SIDE = (2 * RADIUS + 1 + CELL_SIZE - 1) / CELL_SIZE;

    private ChunkHeightMap() {
    }

    record Snapshot(int centerX, int centerZ, int x0, int z0, int step, int side, int minY, int maxY, short[] heights, byte[] kinds, byte[] colors, BitSet fresh) {
    }

    private static boolean ready = false;
    private static int originX, originZ, minX, minZ, minY, maxY;
    private static short[] heights;
    private static byte[] kinds;
    private static byte[] colors;
    private static BitSet fresh;
    private static int nextChunkZ = Integer.MAX_VALUE;
    private static int lastChunkZ = Integer.MIN_VALUE;
    private static ServerLevel level;
    private static final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    static void registerEvents() {
        ServerChunkEvents.CHUNK_LOAD.register((l, chunk, gen) -> onChunkEvent(l, chunk));
        ServerChunkEvents.CHUNK_UNLOAD.register(ChunkHeightMap::onChunkEvent);
    }

    static void reset() {
        ready = false;
        heights = null;
        kinds = null;
        colors = null;
        fresh = null;
        level = null;
        nextChunkZ = Integer.MAX_VALUE;
    }

    private static void onChunkEvent(ServerLevel l, LevelChunk chunk) {
        try {
            if (l == null || chunk == null || !Level.OVERWORLD.equals(l.dimension())) {
                return;
            }
            MinecraftServer server = l.getServer();
            if (server == null || !server.isSameThread()) {
                return;
            }
            if (!SnapshotManager.isActiveWorld(server))
                return;
            if (!prepare(l))
                return;
            recordChunk(chunk);
        } catch (Throwable ignored) {
        }
    }

    /**
     * (Re)anchors the map on the level's respawn point. When the point has
     * moved, a fresh empty grid is allocated around the new one.
     */
    private static boolean prepare(ServerLevel level) {
        BlockPos pos = BlockPos.ZERO;
        try {
            BlockPos resolved = level.getRespawnData().pos();
            if (resolved != null) {
                pos = resolved;
            }
        } catch (Throwable ignored) {
        }
        if (ready && pos.getX() == originX && pos.getZ() == originZ) {
            return true;
        }
        originX = pos.getX();
        originZ = pos.getZ();
        minX = originX - RADIUS;
        minZ = originZ - RADIUS;
        minY = level.getMinY();
        maxY = level.getMaxY();
        heights = new short[GRID_SIDE * GRID_SIDE];
        kinds = new byte[GRID_SIDE * GRID_SIDE];
        colors = new byte[GRID_SIDE * GRID_SIDE];
        Arrays.fill(heights, (short) (minY - 1));
        fresh = new BitSet(GRID_SIDE * GRID_SIDE);
        ready = true;
        return true;
    }

    /**
     * Samples every grid cell whose corner lies inside the chunk and marks
     * it fresh.
     */
    private static void recordChunk(LevelChunk chunk) {
        ChunkPos cp = chunk.getPos();
        int chunkMinX = cp.getMinBlockX();
        int chunkMinZ = cp.getMinBlockZ();
        int cx0 = Math.max(0, Math.floorDiv(chunkMinX - minX + CELL_SIZE - 1, CELL_SIZE));
        int cx1 = Math.min(GRID_SIDE - 1, Math.floorDiv(chunkMinX + 15 - minX, CELL_SIZE));
        int cz0 = Math.max(0, Math.floorDiv(chunkMinZ - minZ + CELL_SIZE - 1, CELL_SIZE));
        int cz1 = Math.min(GRID_SIDE - 1, Math.floorDiv(chunkMinZ + 15 - minZ, CELL_SIZE));
        for (int cz = cz0; cz <= cz1; cz++) {
            int wz = minZ + cz * CELL_SIZE;
            for (int cx = cx0; cx <= cx1; cx++) {
                int wx = minX + cx * CELL_SIZE;
                int idx = cz * GRID_SIDE + cx;
                TerrainEncoder.fillColumn(chunk, cursor, wx, wz, minY, heights, kinds, colors, null, idx);
                fresh.set(idx);
            }
        }
    }

    /**
     * Starts a progressive scan over the chunks covering the area.
     */
    static void beginScan(ServerLevel l) {
        try {
            if (l == null || !prepare(l)) {
                nextChunkZ = Integer.MAX_VALUE;
                return;
            }
            level = l;
            nextChunkZ = minZ >> 4;
            lastChunkZ = (minZ + 2 * RADIUS) >> 4;
        } catch (Throwable t) {
            nextChunkZ = Integer.MAX_VALUE;
        }
    }

    /**
     * Scans the next chunk-z row. Returns true once the scan is finished.
     */
    static boolean scanStep() {
        if (level == null || nextChunkZ > lastChunkZ || !ready) {
            return true;
        }
        try {
            int cx0 = minX >> 4;
            int cx1 = (minX + 2 * RADIUS) >> 4;
            for (int cx = cx0; cx <= cx1; cx++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, nextChunkZ);
                if (chunk != null) {
                    recordChunk(chunk);
                }
            }
        } catch (Throwable t) {
            nextChunkZ = Integer.MAX_VALUE;
            return true;
        }
        nextChunkZ++;
        return nextChunkZ > lastChunkZ;
    }

    /**
     * A copy of the map plus the set of cells changed since the previous
     * snapshot. The live freshness flags are then cleared for the next one.
     */
    static Snapshot takeSnapshot() {
        if (!ready)
            return null;
        Snapshot snap = new Snapshot(originX, originZ, minX, minZ, CELL_SIZE, GRID_SIDE, minY, maxY, heights.clone(), kinds.clone(), colors.clone(), (BitSet) fresh.clone());
        fresh.clear();
        return snap;
    }
}
