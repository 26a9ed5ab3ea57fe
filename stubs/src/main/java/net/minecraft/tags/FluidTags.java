/* Stand-in for Minecraft's FluidTags: a plain replacement holding only what MineControl calls. */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> LAVA = TagKey.of(Registries.FLUID, "lava");
    public static final TagKey<Fluid> WATER = TagKey.of(Registries.FLUID, "water");

    private FluidTags() {}
}
