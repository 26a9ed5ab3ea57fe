/* Stand-in for Minecraft's Allay: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity.animal.allay;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Allay extends Mob {
    public Allay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
    }
}
