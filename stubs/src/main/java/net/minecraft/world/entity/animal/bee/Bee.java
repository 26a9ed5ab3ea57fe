/* Stand-in for Minecraft's Bee: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity.animal.bee;

import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** Keeps whom it is angry at and until when; no AI. */
public class Bee extends Animal {
    private EntityReference<LivingEntity> angerTarget;
    private long angerEndTime;

    public Bee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
    }

    public void setPersistentAngerTarget(EntityReference<LivingEntity> target) { angerTarget = target; }
    public void setPersistentAngerEndTime(long gameTime) { angerEndTime = gameTime; }
    public void startPersistentAngerTimer() { angerEndTime = level().getGameTime() + 600; }
}
