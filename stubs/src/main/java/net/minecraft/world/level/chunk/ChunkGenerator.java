/* Stand-in for Minecraft's ChunkGenerator: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.chunk;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Makes terrain: every generator of the stand-in lays the flat default ground. */
public abstract class ChunkGenerator {
    private final BiomeSource biomeSource = new BiomeSource();

    public BiomeSource getBiomeSource() { return biomeSource; }

    /**
     * The chunk is returned with no biomes filled, unlike Minecraft, which fills them from the
     * biome source.
     */
    public CompletableFuture<ChunkAccess> createBiomes(RandomState random, Blender blender, StructureManager structures, ChunkAccess chunk) {
        return CompletableFuture.completedFuture(chunk);
    }

    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState random, StructureManager structures,
                                                       BiomeManager biomes, NoiseChunk noise, Set<Holder<Biome>> biomeSet) {
        fillGround(chunk, chunk.getMinY(), chunk.getMaxY());
        return CompletableFuture.completedFuture(chunk);
    }

    protected static void fillGround(ChunkAccess chunk, int fromY, int toY) {
        if (!(chunk instanceof ProtoChunk proto)) return;
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++)
                for (int y = Math.max(fromY, chunk.getMinY()); y <= toY && y <= -61; y++)
                    proto.setBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z), Level.flatGround(y));
    }

    /** One above the top ground block that counts for the type. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights, RandomState random) {
        // This scans the fixed ground down from -61, unlike Minecraft, where each generator
        // computes its own height.
        for (int y = -61; y >= heights.getMinY(); y--) if (type.blocks(Level.flatGround(y))) return y + 1;
        return heights.getMinY();
    }
}
