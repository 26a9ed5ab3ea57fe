/* Stand-in for Minecraft's MobEffects: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Named effects registered under "minecraft:<name>". */
public final class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = register("blindness", false);
    public static final Holder<MobEffect> DARKNESS = register("darkness", false);
    public static final Holder<MobEffect> GLOWING = register("glowing", false);
    public static final Holder<MobEffect> HASTE = register("haste", true);
    public static final Holder<MobEffect> HUNGER = register("hunger", false);
    public static final Holder<MobEffect> JUMP_BOOST = register("jump_boost", true);
    public static final Holder<MobEffect> LEVITATION = register("levitation", false);
    public static final Holder<MobEffect> NAUSEA = register("nausea", false);
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", true);
    public static final Holder<MobEffect> POISON = register("poison", false);
    public static final Holder<MobEffect> REGENERATION = register("regeneration", true);
    public static final Holder<MobEffect> RESISTANCE = register("resistance", true);
    public static final Holder<MobEffect> SLOWNESS = register("slowness", false);
    public static final Holder<MobEffect> SPEED = register("speed", true);
    public static final Holder<MobEffect> STRENGTH = register("strength", true);
    public static final Holder<MobEffect> WEAKNESS = register("weakness", false);
    public static final Holder<MobEffect> WITHER = register("wither", false);

    /**
     * Effects here carry only a beneficial flag, with no category, colour or attribute modifiers,
     * unlike Minecraft's, where speed or strength add attribute modifiers to the entity.
     */
    private static Holder<MobEffect> register(String name, boolean beneficial) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, Identifier.withDefaultNamespace(name), new MobEffect(beneficial));
    }
}
