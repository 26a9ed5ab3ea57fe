/* Stand-in for Minecraft's WorldPresets: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPresets {
    public static final ResourceKey<WorldPreset> NORMAL = reg("normal"), AMPLIFIED = reg("amplified");

    private WorldPresets() {}

    /**
     * The registries are ignored and a fresh preset is built, unlike Minecraft, which reads the
     * registered normal preset.
     */
    public static WorldDimensions createNormalWorldDimensions(HolderLookup.Provider registries) { return new WorldPreset().createWorldDimensions(); }

    private static ResourceKey<WorldPreset> reg(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        MappedRegistry.<WorldPreset>of(Registries.WORLD_PRESET).add(id, new WorldPreset());
        return ResourceKey.create(Registries.WORLD_PRESET, id);
    }
}
