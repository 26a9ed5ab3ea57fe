/* Stand-in for Minecraft's ChunkAccess: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.chunk;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;

/** A 16-wide column of blocks at a chunk position. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos pos;
    private final LevelHeightAccessor heights;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heights) {
        this.pos = pos;
        this.heights = heights;
    }

    public ChunkPos getPos() { return pos; }
    public int getMinY() { return heights.getMinY(); }
    public int getHeight() { return heights.getHeight(); }
    public LevelHeightAccessor getHeightAccessorForGeneration() { return heights; }
    public LevelChunkSection getSection(int index) { return new LevelChunkSection(); }

    /** The stand-in keeps no biomes in chunks, so none are added. */
    public void collectBiomesInPalette(Set<Holder<Biome>> biomes) {}
}
