/* Stand-in for Minecraft's FlatLevelSource: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

public class FlatLevelSource extends net.minecraft.world.level.chunk.ChunkGenerator {
    public final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) { this.settings = settings; }
}
