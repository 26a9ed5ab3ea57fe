/* Stand-in for Minecraft's BiomeSource: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

/** One biome everywhere. */
public class BiomeSource {
    private final Holder<Biome> biome = Holder.direct(new Biome());

    public BiomeResolver createUncachedResolver(RandomState random) { return (x, y, z) -> biome; }
}
