/* Stand-in for Fabric API's ServerLivingEntityEvents: a plain replacement holding only what MineControl calls. */
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Only the two after-events exist in this stub. Fabric API also has ALLOW_DAMAGE and ALLOW_DEATH,
 * whose listeners can cancel the damage or death.
 */
public final class ServerLivingEntityEvents {
    public static final Event<AfterDamage> AFTER_DAMAGE = new Event<>(ls -> (entity, source, base, taken, blocked) -> ls.forEach(l -> l.afterDamage(entity, source, base, taken, blocked)));
    public static final Event<AfterDeath> AFTER_DEATH = new Event<>(ls -> (entity, source) -> ls.forEach(l -> l.afterDeath(entity, source)));

    public interface AfterDamage {
        void afterDamage(LivingEntity entity, DamageSource source, float baseDamageTaken, float damageTaken, boolean blocked);
    }

    public interface AfterDeath {
        void afterDeath(LivingEntity entity, DamageSource source);
    }
}
