/* Stand-in for Minecraft's DamageSources: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    private static DamageSource of(String msgId, Entity entity) { return new DamageSource(new DamageType(msgId), entity, entity); }

    /**
     * New source each call; Minecraft keeps shared generic, drown, magic.
     */
    public DamageSource generic() { return of("generic", null); }
    public DamageSource drown() { return of("drown", null); }
    public DamageSource magic() { return of("magic", null); }
    public DamageSource lightningBolt() { return of("lightningBolt", null); }
    public DamageSource sting(LivingEntity attacker) { return of("sting", attacker); }
}
