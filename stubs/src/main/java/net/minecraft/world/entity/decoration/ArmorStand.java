/* Stand-in for Minecraft's ArmorStand: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Rotations;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean showArms;
    private Rotations rightArmPose;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    /**
     * Only stored here, while Minecraft keeps it in synced entity data.
     */
    public void setShowArms(boolean showArms) { this.showArms = showArms; }
    public void setRightArmPose(Rotations pose) { rightArmPose = pose; }
}
