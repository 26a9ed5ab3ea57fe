/* Stand-in for Minecraft's NoiseChunk: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

public record NoiseChunk(DensityVolume volume) {
}
