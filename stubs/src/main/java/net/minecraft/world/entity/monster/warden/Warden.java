/* Stand-in for Minecraft's Warden: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Keeps its target and anger level; no AI. */
public class Warden extends Monster {
    private int anger;

    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
    }

    public void setAttackTarget(LivingEntity target) { setTarget(target); }

    public void increaseAngerAt(Entity entity, int amount, boolean playSound) { anger += amount; }
}
