/* Stand-in for Minecraft's WorldPreset: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    public WorldDimensions createWorldDimensions() { return new WorldDimensions(new NoiseBasedChunkGenerator()); }
}
