/* Stand-in for Minecraft's NoiseBasedChunkGenerator: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.levelgen;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

/** The generator of normal worlds; in the stand-in its noise fill lays the flat default ground too. */
public class NoiseBasedChunkGenerator extends net.minecraft.world.level.chunk.ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings = Holder.direct(new NoiseGeneratorSettings(new NoiseSettings(-64, 384)));

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }

    public NoiseChunk createNoiseChunk(ChunkAccess chunk, StructureManager structures, Blender blender, RandomState random, NoiseSettings noise) {
        return new NoiseChunk(new DensityVolume(noise.minY(), noise.minY() + noise.height() - 1));
    }

    public void doFill(NoiseChunk noise, ChunkAccess chunk) { fillGround(chunk, noise.volume().minBlockY(), noise.volume().maxBlockY()); }

    /** The flat ground has its surface already. */
    public void buildSurface(ChunkAccess chunk, NoiseChunk noise, RandomState random, BiomeManager biomes, Set<Holder<Biome>> biomeSet, Object rule) {}
}
