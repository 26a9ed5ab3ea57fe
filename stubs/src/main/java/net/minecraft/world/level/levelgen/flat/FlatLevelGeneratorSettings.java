/* Stand-in for Minecraft's FlatLevelGeneratorSettings: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.levelgen.flat;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/** A flat world's layers (bottom up) and biome, as given. */
public record FlatLevelGeneratorSettings(Optional<?> structureOverrides, Holder<Biome> biome, List<FlatLayerInfo> layers) {
    /** The layers are kept as given, so there is nothing to recompute. */
    public void updateLayers() {}

    public FlatLevelGeneratorSettings withBiomeAndLayers(List<FlatLayerInfo> layers, Optional<?> structureOverrides, Holder<Biome> biome) {
        return new FlatLevelGeneratorSettings(structureOverrides, biome, layers);
    }
}
