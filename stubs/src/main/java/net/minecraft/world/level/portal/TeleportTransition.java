/* Stand-in for Minecraft's TeleportTransition: a plain replacement holding only what MineControl calls. */
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Where a teleport (or respawn) puts an entity, and what runs after it. */
public record TeleportTransition(ServerLevel newLevel, Vec3 position, boolean missingRespawnBlock, PostTeleportTransition postTeleportTransition) {
    public TeleportTransition withPosition(Vec3 position) { return new TeleportTransition(newLevel, position, missingRespawnBlock, postTeleportTransition); }

    public static final PostTeleportTransition DO_NOTHING = entity -> {};

    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(net.minecraft.world.entity.Entity entity);
    }
}
