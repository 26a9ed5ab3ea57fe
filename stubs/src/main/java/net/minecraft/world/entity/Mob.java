/* Stand-in for Minecraft's Mob: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Keeps a target and the no-AI and persistence flags; no AI runs. */
public abstract class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean noAi, persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public void setPersistenceRequired() { persistenceRequired = true; }
}
