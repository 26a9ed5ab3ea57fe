/* Stand-in for Minecraft's Interaction: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Interaction extends Entity {
    public Interaction(EntityType<? extends Interaction> type, Level level) {
        super(type, level);
    }
}
