/* Stand-in for Minecraft's FluidState: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public record FluidState(Fluid getType, float getOwnHeight) {
    public boolean isEmpty() { return getType == Fluids.EMPTY; }
    public boolean isSource() { return !isEmpty(); }
    public boolean is(TagKey<Fluid> tag) { return getType.is(tag); }
}
