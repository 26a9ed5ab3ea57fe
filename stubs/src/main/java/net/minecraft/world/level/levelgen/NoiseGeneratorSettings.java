/* Stand-in for Minecraft's NoiseGeneratorSettings: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings) {
    /** The stand-in has no surface rules. */
    public Holder<Object> materialRule() { return Holder.direct(null); }
}
