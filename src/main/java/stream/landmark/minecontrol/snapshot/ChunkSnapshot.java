/*
 * Reads block states and the surface heightmap from one chunk's saved NBT without loading the
 * chunk into a world. load rejects unsuitable tags and decodes the MOTION_BLOCKING heightmap into
 * bit storage. The constructor files each section tag by its vertical index. getBlockState decodes
 * a section's block palette the first time it is needed and caches it. fillColumn combines the
 * heightmap and block lookups to fill one entry in each of several parallel per-column arrays, and
 * it reuses the single cursor field on every call.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

/** A read-only view over one chunk's serialized NBT. Section palettes are decoded lazily on
 * first access and then cached. */
final class ChunkSnapshot {
    /**
     * baseY is the world's minimum Y and baseSection is its section index; minY -64 gives -4.
     */
    private final int baseY;
    private final int baseSection;
    private final long inhabitedTime;
    private final SimpleBitStorage heightmap;
    /**
     * Both arrays are indexed from the lowest section. A sectionTags entry is null when the
     * section is absent or failed to decode, and a sections entry stays null until that section is
     * first read.
     */
    private final CompoundTag[] sectionTags;
    private final PalettedContainer<BlockState>[] sections;
    private final PalettedContainerFactory paletteFactory;
    /**
     * Reused by every fillColumn call so no BlockPos is allocated per column.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    /** null = chunk data unusable (other data version, not yet FULL status, missing or bad heightmap) */
    static ChunkSnapshot load(CompoundTag protoChunkTag, int minY, int height,
                              PalettedContainerFactory paletteFactory) {
        if (protoChunkTag == null) {
            return null;
        }
        // Only chunk data written with this exact data version is read.
        if (protoChunkTag.getIntOr("DataVersion", -1) != 5023) {
            return null;
        }
        // Only chunks that reached FULL status are read; earlier stages may still change.
        ChunkStatus status = SerializableChunkData.getChunkStatusFromTag(protoChunkTag);
        if (status == null || !status.isOrAfter(ChunkStatus.FULL)) {
            return null;
        }
        CompoundTag heightmaps = protoChunkTag.getCompoundOrEmpty("Heightmaps");
        long[] heightmapData = heightmaps.getLongArray("MOTION_BLOCKING").orElse(null);
        if (heightmapData == null) {
            return null;
        }
        SimpleBitStorage bitStorage;
        try {
            // Entries range from 0 to height, so they need ceillog2(height + 1) bits. A height of
            // 384 gives 9 bits, with 256 entries, one per column.
            int heightmapBitsPerEntry = Mth.ceillog2(height + 1);
            bitStorage = new SimpleBitStorage(heightmapBitsPerEntry, 16 * 16, heightmapData);
        } catch (RuntimeException e) {
            return null;
        }
        return new ChunkSnapshot(minY, height, bitStorage, protoChunkTag.getListOrEmpty("sections"),
                paletteFactory, protoChunkTag.getLongOr("InhabitedTime", 0));
    }

    @SuppressWarnings("unchecked")
    private ChunkSnapshot(int minY, int height, SimpleBitStorage heightmap, ListTag sectionTags,
                          PalettedContainerFactory paletteFactory, long inhabitedTime) {
        this.baseY = minY;
        // The arithmetic shift rounds down for negative values, so -64 gives -4.
        this.baseSection = minY >> 4;
        this.heightmap = heightmap;
        this.paletteFactory = paletteFactory;
        this.inhabitedTime = inhabitedTime;
        // Rounds up to whole 16-block sections: 384 gives 24.
        int sectionCount = (height + 15) >> 4;
        this.sectionTags = new CompoundTag[sectionCount];
        this.sections = new PalettedContainer[sectionCount];
        for (int i = 0; i < sectionTags.size(); i++) {
            CompoundTag sectionTag = sectionTags.getCompoundOrEmpty(i);
            // A section with Y -4 and baseSection -4 lands at index 0. A tag without Y reads as
            // Byte.MIN_VALUE, which falls below index 0 unless the base section is that low, so it
            // is skipped along with any out-of-range index.
            int sectionIndex = sectionTag.getByteOr("Y", Byte.MIN_VALUE) - baseSection;
            if (sectionIndex >= 0 && sectionIndex < sectionCount) {
                this.sectionTags[sectionIndex] = sectionTag;
            }
        }
    }

    long getInhabitedTime() {
        return inhabitedTime;
    }

    BlockState getBlockState(int x, int y, int z) {
        // For example, y 70 is section 4; with baseSection -4 that gives index 8.
        int sectionIndex = (y >> 4) - baseSection;
        if (sectionIndex < 0 || sectionIndex >= this.sections.length) {
            // Positions above or below the chunk read as air rather than throwing.
            return Blocks.AIR.defaultBlockState();
        }
        PalettedContainer<BlockState> section = this.sections[sectionIndex];
        if (section == null) {
            CompoundTag sectionTag = this.sectionTags[sectionIndex];
            Tag blockStatesTag = sectionTag == null ? null : sectionTag.get("block_states");
            if (blockStatesTag == null) {
                return Blocks.AIR.defaultBlockState();
            }
            section = this.paletteFactory.blockStatesContainerCodec().parse(NbtOps.INSTANCE, blockStatesTag)
                    .result().orElse(null);
            if (section == null) {
                // Dropping the tag means a failed decode is not retried; later reads of this
                // section hit the null-tag check and return air.
                this.sectionTags[sectionIndex] = null;
                return Blocks.AIR.defaultBlockState();
            }
            this.sections[sectionIndex] = section;
        }
        // The low four bits give the position inside the 16x16x16 section.
        return section.get(x & 15, y & 15, z & 15);
    }

    int getHeight(int x, int z) {
        // The index is x + z*16. The stored value counts up from baseY to one above the top
        // motion-blocking block, so with baseY -64 a stored 133 gives Y 68, and 0 gives baseY - 1.
        int sectionRelativeY = this.heightmap.get((x & 15) + ((z & 15) * 16));
        return sectionRelativeY + this.baseY - 1;
    }

    void fillColumn(int blockX, int blockZ, short[] surfaceYs, byte[] climateCodes,
                    byte[] blockLights, byte[] liquidYs, int index, Map<BlockState, Byte> codeCache) {
        int surfaceY = getHeight(blockX, blockZ);
        // An empty column has no surface: it gets Y baseY - 1, climate code 1, and zero in the
        // optional arrays.
        if (surfaceY < this.baseY) {
            surfaceYs[index] = (short) (this.baseY - 1);
            climateCodes[index] = 1;
            // blockLights and liquidYs may be null when the caller does not need them.
            if (blockLights != null) {
                blockLights[index] = 0;
            }
            if (liquidYs != null) {
                liquidYs[index] = 0;
            }
            return;
        }
        // The block one above the surface is checked first, because the heightmap can sit below a
        // cover block.
        BlockState blockState = getBlockState(blockX, surfaceY + 1, blockZ);
        // A transparent cover block above the heightmap surface is used in place of the surface block.
        if (TerrainEncoder.isThinCover(blockState)) {
            surfaceY++;
        } else {
            blockState = getBlockState(blockX, surfaceY, blockZ);
        }
        this.cursor.set(blockX, surfaceY, blockZ);
        surfaceYs[index] = (short) surfaceY;
        // codeCache is shared across calls so each distinct block state is coded once.
        climateCodes[index] = TerrainEncoder.cachedCodeIn(blockState, codeCache);
        if (blockLights != null) {
            // EmptyBlockGetter gives the lookup no neighbouring blocks; only the state and the
            // cursor position feed it.
            blockLights[index] = TerrainEncoder.mapColor(blockState, EmptyBlockGetter.INSTANCE, this.cursor);
        }
        if (liquidYs != null) {
            liquidYs[index] = TerrainEncoder.partialHeight(blockState, EmptyBlockGetter.INSTANCE, this.cursor);
        }
    }
}
