/* Stand-in for Minecraft's Fluids: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.material;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;

/**
 * Has only empty, water and lava, unlike Minecraft, which also defines flowing water and lava.
 */
public final class Fluids {
    public static final Fluid EMPTY = reg("empty", new Fluid(null));
    public static final Fluid WATER = reg("water", new Fluid(FluidTags.WATER));
    public static final Fluid LAVA = reg("lava", new Fluid(FluidTags.LAVA));

    private Fluids() {}

    private static Fluid reg(String name, Fluid fluid) {
        MappedRegistry.<Fluid>of(Registries.FLUID).add(Identifier.withDefaultNamespace(name), fluid);
        return fluid;
    }
}
