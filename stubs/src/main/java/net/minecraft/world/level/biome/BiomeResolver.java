/* Stand-in for Minecraft's BiomeResolver: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int x, int y, int z);
}
