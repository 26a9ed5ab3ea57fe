/*
 * Rebuilds loaded chunks from the level's generator and writes the result back into the world
 * gradually. regenerateChunk generates biomes and terrain into a detached ProtoChunk, on a
 * background executor when the generator is noise based, then schedules copyChunkBlocks.
 * copyChunkBlocks copies up to 64 columns of differing blocks per tick into the live chunk, within
 * a per-tick change budget shared by all copies. finishChunk closes each chunk and, once every
 * chunk in its RegenBatch is done, plays a single sound, chat line and particle ring. Pending
 * markers and the open batch belong to regenLevel and are reset when a request arrives for another
 * level.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.phys.Vec3;

import stream.landmark.minecontrol.MineControl;

/**
 * Regenerates individual chunks from the level's own generator.
 *
 * <p>Terrain is generated into a detached {@link ProtoChunk}, then its blocks
 * that differ from the live chunk are <em>copied</em> into it over several
 * ticks. Every change is counted against a shared per-tick budget.</p>
 */
public final class ChunkRegenerator {

    /**
     * Hard ceiling for block changes applied within one tick across ALL in-flight
     * regenerations.
     */
    private static final int MAX_CHANGES_PER_TICK = 4000;

    /** Columns (16x16 columns per chunk) committed per copy-task step. */
    private static final int COLUMNS_PER_STEP = 64;

    /**
     * Block update flags for writing repaired terrain into the live chunk:
     * 2 + 16 + 32 + 256. Clients are notified; neighbors are not updated.
     */
    private static final int UPDATE_FLAGS = 306;

    private ChunkRegenerator() {
    }

    /**
     * Groups requests made close together so they share one completion effect; pendingTasks counts
     * chunks still running, and reaching zero ends the batch.
     */
    static final class RegenBatch {
        int pendingTasks = 0;
        int requestedChunks = 0;
        int repairedChunks = 0;
        long lastUsedTime;
        boolean finished = false;
    }

    /** Chunks with an in-flight regeneration, keyed by packed ChunkPos. */
    private static final Set<Long> pendingChunks = new HashSet<>();

    private static RegenBatch currentBatch = null;

    /**
     * Reuses the current batch unless it has finished or was last used more than 25 ticks ago; for
     * example, requests at ticks 100 and 120 share a batch, while one at tick 146 starts a new
     * one. Each call refreshes lastUsedTime, so a steady stream of requests keeps one batch open.
     */
    private static RegenBatch acquireBatch() {
        long currentTick = Scheduler.getTick();
        RegenBatch batch = currentBatch;
        if (batch == null || batch.finished || currentTick - batch.lastUsedTime > 25) {
            batch = new RegenBatch();
            currentBatch = batch;
        }
        batch.lastUsedTime = currentTick;
        return batch;
    }

    /**
     * The counter restarts lazily on the first budget check in a new tick, so changes counted in
     * copyChunkBlocks always belong to the tick stored in changeTick.
     */
    private static long changeTick = -1;
    private static int changeCount = 0;

    private static boolean changeBudgetExhausted() {
        long now = Scheduler.getTick();
        if (now != changeTick) {
            changeTick = now;
            changeCount = 0;
        }
        return changeCount >= MAX_CHANGES_PER_TICK;
    }

    /**
     * Level the pending regenerations belong to; switching to another level
     * clears all state tied to the previous one.
     */
    private static ServerLevel regenLevel;

    /**
     * @return {@code true} if regeneration was started (or is already in flight),
     * {@code false} if the chunk isn't loaded or the level lacks a generator.
     */
    public static boolean regenerateChunk(ServerLevel level, ChunkPos pos) {
        ServerChunkCache chunkSource = level.getChunkSource();
        ChunkGenerator generator = chunkSource.getGenerator();
        RandomState randomState = chunkSource.randomState();
        StructureManager structureManager = level.structureManager();
        if (generator == null || randomState == null || structureManager == null) {
            return false;
        }

        // Only a loaded chunk can be regenerated.
        if (chunkSource.getChunkNow(pos.x(), pos.z()) == null) {
            return false;
        }

        // Resetting drops the old level's pending markers and open batch; generations still
        // running for it see the mismatch when they complete and exit without touching either
        // level.
        if (regenLevel != level) {
            regenLevel = level;
            pendingChunks.clear();
            currentBatch = null;
        }

        long key = pos.pack();
        // A chunk already in flight returns true without starting a second copy or joining the
        // current batch.
        if (!pendingChunks.add(key)) {
            return true; // already in flight
        }

        final ProtoChunk proto = new ProtoChunk(pos, UpgradeData.EMPTY, level, PalettedContainerFactory.create(level.registryAccess()), null);
        // Collects the biomes already present in the 3x3 chunks around the target; the set is
        // later extended with the proto chunk's own palette and passed to terrain and surface
        // generation.
        Set<Holder<Biome>> worldBiomeCache = new HashSet<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                LevelChunk neighbor = chunkSource.getChunkNow(pos.x() + dx, pos.z() + dz);
                if (neighbor != null) {
                    neighbor.collectBiomesInPalette(worldBiomeCache);
                }
            }
        }

        BiomeResolver resolver = generator.getBiomeSource().createUncachedResolver(randomState);
        // Uses the generator's uncached resolver rather than the level's biome manager, so the
        // surface is built against freshly computed biomes.
        BiomeManager biomeManager = new BiomeManager(resolver::getNoiseBiome, BiomeManager.obfuscateSeed(level.getSeed()));

        RegenBatch batch = acquireBatch();
        // Counted before generation starts so the batch cannot finish while this chunk is still
        // generating.
        batch.pendingTasks++;
        batch.requestedChunks++;

        generator.createBiomes(randomState, Blender.empty(), structureManager, proto).thenCompose(finished -> {
            // Noise-based generators go through generateTerrain on a named background executor;
            // any other generator uses its own buildTerrain.
            if (generator instanceof NoiseBasedChunkGenerator nbcg) {
                return CompletableFuture.supplyAsync(() -> {
                    proto.collectBiomesInPalette(worldBiomeCache);
                    generateTerrain(nbcg, finished, randomState, structureManager, biomeManager, worldBiomeCache);
                    return finished;
                }, Util.backgroundExecutor().forName("minecontrolRegen"));
            } else {
                return generator.buildTerrain(finished, Blender.empty(), randomState, structureManager, biomeManager, null, worldBiomeCache);
            }
        }).whenComplete((done, throwable) -> Scheduler.schedule(0L, () -> {
            if (regenLevel != level) {
                return;
            }
            if (throwable != null) {
                finishChunk(level, batch, key, false);
            } else {
                copyChunkBlocks(level, pos, proto, batch, key);
            }
        }));

        return true;
    }

    /**
     * Fills the noise terrain into the chunk with its sections acquired, then
     * builds the surface.
     */
    private static void generateTerrain(NoiseBasedChunkGenerator gen, ChunkAccess access, RandomState state, StructureManager sm, BiomeManager bm, Set<Holder<Biome>> biomes) {
        NoiseGeneratorSettings settings = gen.generatorSettings().value();
        // Clamps the noise settings to the chunk's generation height so the filled volume stays
        // inside its sections.
        NoiseSettings clamped = settings.noiseSettings().clampToHeightAccessor(access.getHeightAccessorForGeneration());

        NoiseChunk noise = gen.createNoiseChunk(access, sm, Blender.empty(), state, clamped);

        DensityVolume volume = noise.volume();
        // Section indices span the noise volume; every section from top to bottom is acquired
        // before doFill writes into them.
        int top = access.getSectionIndex(volume.maxBlockY());
        int bottom = access.getSectionIndex(volume.minBlockY());

        List<LevelChunkSection> acquired = new ArrayList<>();
        for (int sec = top; sec >= bottom; sec--) {
            LevelChunkSection section = access.getSection(sec);
            section.acquire();
            acquired.add(section);
        }
        try {
            gen.doFill(noise, access);
        } finally {
            // Runs in finally so a failed fill still releases every acquired section; the
            // exception then propagates and the chunk finishes as failed.
            for (LevelChunkSection sec : acquired) {
                sec.release();
            }
        }

        gen.buildSurface(access, noise, state, bm, biomes, settings.materialRule().value());
    }

    /**
     * Spreads the column copy over several ticks, compares each block against
     * the currently live chunk, and only writes the deltas.
     */
    private static void copyChunkBlocks(ServerLevel level, ChunkPos pos, ProtoChunk proto, RegenBatch batch, long key) {
        int minY = level.getMinY();
        int maxY = level.getMaxY();
        int baseX = pos.getMinBlockX();
        int baseZ = pos.getMinBlockZ();

        // One-element arrays let the repeating lambda keep its column index and completion flag
        // across ticks.
        final int[] cursor = {0};
        final boolean[] finished = {false};

        Scheduler.scheduleRepeating(0L, 1L, task -> {
            try {
                // Stops with a failure if the level changed or the chunk unloaded between steps.
                if (regenLevel != level || level.getChunkSource().getChunkNow(pos.x(), pos.z()) == null) {
                    task.cancel();
                    finished[0] = true;
                    finishChunk(level, batch, key, false);
                    return;
                }

                BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
                int done = 0;
                // Handles up to 64 of the 256 columns per tick, so a chunk takes at least four
                // ticks; the budget is checked only before each column, so a started column always
                // covers every height from minY to maxY.
                while (cursor[0] < 16 * 16 && done < COLUMNS_PER_STEP && !changeBudgetExhausted()) {
                    // The column index runs along X first: cursor 37 gives lx 5 and lz 2.
                    int lx = cursor[0] & 15;
                    int lz = cursor[0] >> 4;
                    int wx = baseX + lx;
                    int wz = baseZ + lz;
                    for (int y = minY; y <= maxY; y++) {
                        mutable.set(wx, y, wz);
                        BlockState regenerated = proto.getBlockState(mutable);
                        BlockState current = level.getBlockState(mutable);
                        // Reference comparison is enough because block states are shared canonical
                        // instances; unchanged blocks cost no write and no budget.
                        if (regenerated == current) {
                            continue;
                        }

                        BlockPos immutablePos = mutable.immutable();

                        // The old block entity is removed before the new state is written.
                        if (current.hasBlockEntity()) {
                            level.removeBlockEntity(immutablePos);
                        }

                        level.setBlock(immutablePos, regenerated, UPDATE_FLAGS);
                        // Each written block counts toward MAX_CHANGES_PER_TICK across all running
                        // copies.
                        changeCount++;
                    }
                    cursor[0]++;
                    done++;
                }

                if (cursor[0] >= 16 * 16) {
                    task.cancel();
                    finished[0] = true;
                    finishChunk(level, batch, key, true);
                }
            } catch (Throwable t) {
                // Abort this chunk on any failure so its pending marker is still cleared.
                MineControl.LOGGER.warn("[ChunkRegen] copy failed for chunk {} — aborting this chunk", pos, t);
                task.cancel();
                // The flag prevents a second finishChunk call when the exception came from
                // finishChunk itself after the flag was set.
                if (!finished[0]) {
                    finished[0] = true;
                    finishChunk(level, batch, key, false);
                }
            }
        });
    }

    /**
     * Clears the chunk's pending marker and plays one completion effect once
     * every chunk of the batch has finished.
     */
    private static void finishChunk(ServerLevel level, RegenBatch batch, long key, boolean success) {
        // Runs once per chunk whether or not it was repaired; repairedChunks counts only
        // successful copies.
        if (regenLevel == level) pendingChunks.remove(key);
        if (success) batch.repairedChunks++;
        batch.pendingTasks--;

        if (batch.pendingTasks > 0) return; // Batch not finished yet

        batch.finished = true;
        // Cleared only if it is still current, so a newer batch started in the meantime is kept.
        if (currentBatch == batch) currentBatch = null;

        int totalRequested = batch.requestedChunks;
        int totalDone = batch.repairedChunks;

        ServerPlayer player = EffectUtils.firstPlayer(level);
        if (player != null) {
            EffectUtils.playSoundAt(level, player.position(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
            EffectUtils.sendStyledChat(player, "Chunks repaired.", ChatFormatting.GOLD);
        }

        // Particle ring around the player, run once per batch
        int particlesPerTick = Math.min(12, totalRequested * 2);
        final int[] tickCount = {0};
        Scheduler.scheduleRepeating(0L, 1L, effectTask -> {
            int elapsed = tickCount[0]++;
            // The effect lasts 60 ticks and ends early when no player is found.
            if (elapsed >= 60) {
                effectTask.cancel();
                return;
            }
            ServerPlayer p = EffectUtils.firstPlayer(level);
            if (p == null) {
                effectTask.cancel();
                return;
            }
            Vec3 center = p.position();
            // Varies the particles' height above the player between 1.2 and 2.8 blocks over time;
            // their horizontal distance stays at 4 blocks.
            double radius = 2.0 + Math.sin(elapsed * 0.1) * 0.8;
            // Ring density grows with batch size up to 12: three requested chunks give 6
            // particles, covering half the circle because the angles step by one twelfth of a
            // turn.
            for (int i = 0; i < particlesPerTick; i++) {
                double angle = (double) i / 12.0 * 2.0 * Math.PI;
                EffectUtils.spawnParticles(level, ParticleTypes.END_ROD, center.x + Math.cos(angle) * 4.0, center.y + radius, center.z + Math.sin(angle) * 4.0, 1, 0, 0, 0, 0);
            }
        });
    }
}
