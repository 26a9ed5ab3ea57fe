/* Stand-in for Minecraft's BiomeManager: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.biome;

import java.util.SplittableRandom;

public class BiomeManager {
    public BiomeManager(BiomeResolver source, long seed) {}

    public static long obfuscateSeed(long seed) { return new SplittableRandom(seed).nextLong(); }
}
