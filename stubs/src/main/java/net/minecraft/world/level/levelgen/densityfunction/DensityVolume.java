/* Stand-in for Minecraft's DensityVolume: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.levelgen.densityfunction;

public record DensityVolume(int minBlockY, int maxBlockY) {
}
