/* Stand-in for Minecraft's Fluid: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** A fluid kind with its tag; only still sources exist in the stand-in. */
public class Fluid {
    private final TagKey<Fluid> tag;
    private final FluidState source;

    public Fluid(TagKey<Fluid> tag) {
        this.tag = tag;
        this.source = new FluidState(this, tag == null ? 0 : 8 / 9f);
    }

    public boolean isSame(Fluid other) { return other == this; }
    public boolean is(TagKey<Fluid> other) { return other.equals(tag); }
    public FluidState defaultFluidState() { return source; }
}
