/* Stand-in for Minecraft's TrimMaterials: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.item.equipment.trim;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** TrimMaterial keys; loading this class adds the values to their registry. */
public final class TrimMaterials {
    public static final ResourceKey<TrimMaterial> AMETHYST = register("amethyst");
    public static final ResourceKey<TrimMaterial> RESIN = register("resin");

    private static ResourceKey<TrimMaterial> register(String name) {
        return MappedRegistry.<TrimMaterial>of(Registries.TRIM_MATERIAL).add(Identifier.withDefaultNamespace(name), new TrimMaterial()).key();
    }
}
