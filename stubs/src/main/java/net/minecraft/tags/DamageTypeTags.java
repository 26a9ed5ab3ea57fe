/* Stand-in for Minecraft's DamageTypeTags: a plain replacement holding only what MineControl calls. */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_EFFECTS = TagKey.of(Registries.DAMAGE_TYPE, "bypasses_effects");
    public static final TagKey<DamageType> BYPASSES_RESISTANCE = TagKey.of(Registries.DAMAGE_TYPE, "bypasses_resistance");

    private DamageTypeTags() {}
}
