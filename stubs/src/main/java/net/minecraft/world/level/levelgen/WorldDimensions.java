/* Stand-in for Minecraft's WorldDimensions: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record WorldDimensions(ChunkGenerator overworld) {
    public WorldDimensions replaceOverworldGenerator(HolderLookup.Provider registries, ChunkGenerator generator) { return new WorldDimensions(generator); }
}
