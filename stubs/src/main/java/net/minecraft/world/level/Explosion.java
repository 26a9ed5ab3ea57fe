/* Stand-in for Minecraft's Explosion: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** One explosion as the level recorded it, with the entities it pushed. */
public record Explosion(Entity source, Vec3 center, float radius, boolean fire, Level.ExplosionInteraction interaction, List<Entity> hit) {
}
