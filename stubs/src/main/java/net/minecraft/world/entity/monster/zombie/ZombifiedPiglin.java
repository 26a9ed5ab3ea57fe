/* Stand-in for Minecraft's ZombifiedPiglin: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Keeps whom it is angry at and for how long; no AI. */
public class ZombifiedPiglin extends Monster {
    private EntityReference<LivingEntity> angerTarget;
    private int angerTicks;

    public ZombifiedPiglin(EntityType<? extends ZombifiedPiglin> type, Level level) {
        super(type, level);
    }

    public void setPersistentAngerTarget(EntityReference<LivingEntity> target) { angerTarget = target; }
    public void startPersistentAngerTimer() { angerTicks = 600; }
}
