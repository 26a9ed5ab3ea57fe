/* Stand-in for Minecraft's Attributes: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/**
 * Each holder is direct and has only a default value, without Minecraft's registry entry or
 * minimum and maximum.
 */
public final class Attributes {
    public static final Holder<Attribute> ATTACK_DAMAGE = Holder.direct(new Attribute(2.0));
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = Holder.direct(new Attribute(1.0));
    public static final Holder<Attribute> FOLLOW_RANGE = Holder.direct(new Attribute(32.0));
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = Holder.direct(new Attribute(0.0));
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute(20.0));
    public static final Holder<Attribute> MOVEMENT_SPEED = Holder.direct(new Attribute(0.1));
}
