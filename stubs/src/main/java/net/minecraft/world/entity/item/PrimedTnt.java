/* Stand-in for Minecraft's PrimedTnt: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Lit TNT: counts its fuse down each tick, then explodes (recorded by the level) and is removed. */
public class PrimedTnt extends Entity {
    private int fuse = 80;
    private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        super(EntityTypes.TNT, level);
        setPos(x, y, z);
        this.owner = owner;
    }

    @Override
    public void tick() {
        super.tick();
        if (--fuse <= 0) {
            discard();
            level().explode(this, getX(), getY(), getZ(), 4.0f, false, Level.ExplosionInteraction.TNT);
        }
    }
}
