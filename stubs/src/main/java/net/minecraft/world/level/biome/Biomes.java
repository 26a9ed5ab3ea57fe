/* Stand-in for Minecraft's Biomes: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.biome;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Biomes {
    public static final ResourceKey<Biome> THE_VOID = reg("the_void"), PLAINS = reg("plains"), NETHER_WASTES = reg("nether_wastes"),
            SNOWY_PLAINS = reg("snowy_plains"), DESERT = reg("desert");

    private Biomes() {}

    private static ResourceKey<Biome> reg(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        // Each key also registers an empty Biome, unlike Minecraft's bare keys.
        MappedRegistry.<Biome>of(Registries.BIOME).add(id, new Biome());
        return ResourceKey.create(Registries.BIOME, id);
    }
}
